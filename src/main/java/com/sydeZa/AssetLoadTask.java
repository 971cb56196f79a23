package com.sydeZa;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * StreamLoadTask for a bundled track, executed with the asset's AssetFileDescriptor (which it
 * closes).
 */
final class AssetLoadTask extends InfoTask<AssetFileDescriptor, TrackInfo>
{
    private final InfoTaskListener listener;
    private final InfoCallback callback;

    AssetLoadTask(InfoTaskListener listener)
    {
        this.listener = listener;
        this.callback = null;
    }

    AssetLoadTask(InfoCallback callback)
    {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    TrackInfo load(AssetFileDescriptor afd) throws IOException
    {
        return TrackInfo.read(open(afd));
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
