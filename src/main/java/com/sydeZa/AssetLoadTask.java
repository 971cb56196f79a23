package com.sydeZa;

/**
 * StreamLoadTask for a bundled track, executed with the asset's AssetFileDescriptor (which it
 * closes).
 */
final class AssetLoadTask extends StreamLoadTask
{
    AssetLoadTask(InfoTaskListener listener)
    {
        super(listener);
    }

    AssetLoadTask(InfoCallback callback)
    {
        super(callback);
    }
}
