package com.sydeZa;

/**
 * One record of the audio cache: whether the track's file is downloaded, its state, the file's
 * name relative to the cache directory, and a count (download progress or resume position).
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String relativePath = "";
    public int count;

    /**
     * A record with every field at its default: not downloaded, NONE, no file name.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.state = state;
        item.relativePath = relativePath;
        item.count = count;
        return item;
    }
}
