package com.sydeZa;

/**
 * StreamLoaderTask for a bundled track, executed with the asset's AssetFileDescriptor (which it
 * closes).
 */
final class AssetLoaderTask extends StreamLoaderTask
{
    AssetLoaderTask(StreamLoaderTask.StreamLoadedListener listener)
    {
        super(listener);
    }
}
