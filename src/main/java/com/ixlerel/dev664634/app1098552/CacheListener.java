package com.ixlerel.dev664634.app1098552;

/**
 * Marks a listener of the audio cache.
 */
public interface CacheListener {

    /**
     * Told each time an item of an {@link AudioCacheMap} changes its state.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState cacheState);
    }
}
