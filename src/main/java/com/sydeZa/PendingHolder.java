package com.sydeZa;

import com.sydeZa.CacheItem.CacheState;

/**
 * Something that holds pending cache items and reports their status changes.
 */
public interface PendingHolder {

    interface StatusListener {
        void onStatusChanged(String key, CacheState itemState);
    }
}
