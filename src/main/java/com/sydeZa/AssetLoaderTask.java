package com.sydeZa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * StreamLoaderTask for a bundled track: opens a MediaMetadataRetriever on the asset's descriptor
 * (which it closes) and hands it to the listener, which reads the tags and releases it.
 */
final class AssetLoaderTask extends InfoTask<AssetFileDescriptor, MediaMetadataRetriever>
{
    private final StreamLoaderTask.StreamLoadedListener listener;

    AssetLoaderTask(StreamLoaderTask.StreamLoadedListener listener)
    {
        this.listener = listener;
    }

    @Override
    MediaMetadataRetriever load(AssetFileDescriptor afd) throws IOException
    {
        return open(afd);
    }

    @Override
    void deliver(MediaMetadataRetriever retriever)
    {
        listener.onStreamLoaded(retriever);
    }

    @Override
    void fail(String error)
    {
        listener.onError(error);
    }

    @Override
    void discard(MediaMetadataRetriever retriever)
    {
        release(retriever);
    }
}
