package com.sydeZa;

import android.media.MediaMetadataRetriever;

/**
 * Opens a MediaMetadataRetriever on a track's URL or file path, and hands it to the listener,
 * which reads the tags and releases it.
 */
final class StreamLoaderTask extends InfoTask<String, MediaMetadataRetriever>
{
    interface StreamLoadedListener
    {
        /** The retriever, with the track's data source set; the listener releases it. */
        void onStreamLoaded(MediaMetadataRetriever mediaMetadataRetriever);

        void onError(String errorMessage);
    }

    private final StreamLoadedListener listener;

    StreamLoaderTask(StreamLoadedListener listener)
    {
        this.listener = listener;
    }

    @Override
    MediaMetadataRetriever load(String uri)
    {
        return open(uri);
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
