package com.sydeZa;

/**
 * Reads a track's tags from its URL or file path. An InfoTaskListener gets them as a LoadedItem
 * (TrackInfo.toLoadedItem()), an InfoCallback as the TrackInfo itself, or null when they could
 * not be read.
 */
final class StreamLoadTask extends InfoTask<String, TrackInfo>
{
    private final InfoTaskListener listener;
    private final InfoCallback callback;

    StreamLoadTask(InfoTaskListener listener)
    {
        this.listener = listener;
        this.callback = null;
    }

    StreamLoadTask(InfoCallback callback)
    {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    TrackInfo load(String uri)
    {
        return TrackInfo.read(open(uri));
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
            listener.onLoadCanceled(error);
        }
        else
        {
            callback.onInfoLoaded(null);
        }
    }
}
