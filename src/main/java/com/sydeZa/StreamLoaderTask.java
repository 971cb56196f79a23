package com.sydeZa;

import android.media.MediaMetadataRetriever;

/**
 * Opens a MediaMetadataRetriever on a track's URL or file path.
 */
final class StreamLoaderTask extends RetrieverLoadTask<String>
{
    interface StreamLoadedListener
    {
        /** The retriever, with the track's data source set; the listener releases it. */
        void onStreamLoaded(MediaMetadataRetriever mediaMetadataRetriever);

        void onError(String errorMessage);
    }

    StreamLoaderTask(StreamLoadedListener listener)
    {
        super(listener);
    }

    @Override
    MediaMetadataRetriever load(String uri)
    {
        return open(uri);
    }
}
