package com.alratia.lagusunda.terlengkap;

/**
 * One entry of the download cache.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Every lookup that finds nothing gets this one instance, so a change to it would show up for
     * all missing keys.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** Local file path of the download, "" when none. */
    public String path = "";
    /** True once the file has been fully downloaded. */
    public boolean complete;
    public CacheState state = CacheState.NONE;
    /** Download progress (0-100). */
    public int progress;
    /** Last status code reported with setItemStatusAt. */
    public int statusCode;

    public CacheItem() {
    }

    /** The shared empty item (state NONE); do not modify it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
