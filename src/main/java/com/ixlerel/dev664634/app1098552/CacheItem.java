package com.ixlerel.dev664634.app1098552;

/**
 * One entry of an {@link AudioCacheMap}: what the cache knows about a track, keyed there by its
 * URL.
 */
public class CacheItem {

    /**
     * The download states come from the cache service, the playback states from the screen.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Name of the downloaded file, the last segment of path. Empty while there is no file.
     */
    public String fileName = "";

    /**
     * Absolute path of the downloaded file. Empty while there is no file.
     */
    public String path = "";

    public CacheState state = CacheState.NONE;

    /**
     * True while the downloaded file is kept as the track's cached copy.
     */
    public boolean pinned;

    /**
     * Size in bytes, 0 when unknown.
     */
    public int size;

    /**
     * Returns a new item with no file, state NONE and not pinned.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
