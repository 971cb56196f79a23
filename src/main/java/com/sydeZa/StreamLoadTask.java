package com.sydeZa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags from its URL or file path. An InfoTaskListener gets them as a LoadedItem
 * (TrackInfo.toLoadedItem()), an InfoCallback as the TrackInfo itself.
 */
class StreamLoadTask extends InfoTask<Object, TrackInfo>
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
    TrackInfo load(Object source) throws IOException
    {
        MediaMetadataRetriever retriever = open(source);
        try
        {
            return new TrackInfo(retriever);
        }
        finally
        {
            release(retriever);
        }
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
