package com.sydeZa;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * StreamLoadTask for a bundled track, executed with the asset's AssetFileDescriptor (which it
 * closes).
 */
final class AssetLoadTask extends TagLoadTask<AssetFileDescriptor>
{
    AssetLoadTask(InfoTaskListener listener)
    {
        super(listener, null);
    }

    AssetLoadTask(InfoCallback callback)
    {
        super(null, callback);
    }

    @Override
    TrackInfo load(AssetFileDescriptor afd) throws IOException
    {
        return TrackInfo.read(open(afd));
    }
}
