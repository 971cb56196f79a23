package com.sydeZa;

/**
 * Reads a track's tags from its URL or file path.
 */
final class StreamLoadTask extends TagLoadTask<String>
{
    StreamLoadTask(InfoTaskListener listener)
    {
        super(listener, null);
    }

    StreamLoadTask(InfoCallback callback)
    {
        super(null, callback);
    }

    @Override
    TrackInfo load(String uri)
    {
        return TrackInfo.read(open(uri));
    }
}
