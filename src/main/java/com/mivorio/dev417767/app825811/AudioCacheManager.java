/*
 * Holds only the StatusListener callback type that AudioCacheMap notifies for each url.
 */
package com.mivorio.dev417767.app825811;

/**
 * The offline audio cache.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }
}
