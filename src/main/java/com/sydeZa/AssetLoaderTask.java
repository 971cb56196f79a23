package com.sydeZa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * StreamLoaderTask for a bundled track: opens the retriever on the asset's descriptor (which it
 * closes).
 */
final class AssetLoaderTask extends RetrieverLoadTask<AssetFileDescriptor>
{
    AssetLoaderTask(StreamLoaderTask.StreamLoadedListener listener)
    {
        super(listener);
    }

    @Override
    MediaMetadataRetriever load(AssetFileDescriptor afd) throws IOException
    {
        return open(afd);
    }
}
