package com.sydeZa;

/**
 * Gets a track's tags from AssetLoadTask or StreamLoadTask, on the main thread.
 */
interface InfoCallback
{
    /** The tags, or null when they could not be read. */
    void onInfoLoaded(TrackInfo trackInfo);
}
