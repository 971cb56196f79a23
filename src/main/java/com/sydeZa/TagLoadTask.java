package com.sydeZa;

/**
 * Reads a track's tags, for StreamLoadTask and AssetLoadTask. An InfoTaskListener gets them as a
 * LoadedItem (TrackInfo.toLoadedItem()), an InfoCallback as the TrackInfo itself, or null when
 * they could not be read.
 */
abstract class TagLoadTask<Params> extends InfoTask<Params, TrackInfo>
{
    private final InfoTaskListener listener;
    private final InfoCallback callback;

    TagLoadTask(InfoTaskListener listener, InfoCallback callback)
    {
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    void deliver(TrackInfo trackInfo)
    {
        if (listener != null)
        {
            listener.onLoadFinished(trackInfo.toLoadedItem());
        }
        else
        {
            callback.onInfoLoaded(trackInfo);
        }
    }

    @Override
    void fail(String error)
    {
        if (listener != null)
        {
            listener.onLoadFailed(error);
        }
        else
        {
            callback.onInfoLoaded(null);
        }
    }
}
