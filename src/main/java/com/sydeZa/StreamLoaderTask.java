package com.sydeZa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Opens a MediaMetadataRetriever on a track's URL or file path, and hands it to the listener,
 * which reads the tags and releases it.
 */
class StreamLoaderTask extends InfoTask<Object, MediaMetadataRetriever>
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
    MediaMetadataRetriever load(Object source) throws IOException
    {
        return open(source);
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
