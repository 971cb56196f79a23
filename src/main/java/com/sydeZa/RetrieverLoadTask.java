package com.sydeZa;

import android.media.MediaMetadataRetriever;

/**
 * Opens a MediaMetadataRetriever on a track, for StreamLoaderTask and AssetLoaderTask, and hands it
 * to the listener, which reads the tags and releases it. A retriever that a cancel kept from the
 * listener is released here.
 */
abstract class RetrieverLoadTask<Params> extends InfoTask<Params, MediaMetadataRetriever>
{
    private final StreamLoaderTask.StreamLoadedListener listener;

    RetrieverLoadTask(StreamLoaderTask.StreamLoadedListener listener)
    {
        this.listener = listener;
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
