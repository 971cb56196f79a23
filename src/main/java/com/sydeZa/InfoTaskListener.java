package com.sydeZa;

/**
 * Hears how a lookup of AssetLoadTask, StreamLoadTask or PlaybackLoadTask ended, on the main thread.
 */
interface InfoTaskListener
{
    /** The track's info: stream statistics, or the tags as its song title; LoadedItem.empty() when there is none. */
    void onLoadFinished(LoadedItem loadedItem);

    /** The lookup failed; reason says why, in words a user can read. */
    void onLoadFailed(String reason);
}
