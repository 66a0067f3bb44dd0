package com.alratia.lagusunda.terlengkap;

/**
 * A store of download cache items, keyed by the source URL (or another key).
 */
public interface CacheStore {
    /** The item for the key, or CacheItem.empty() when there is none. */
    CacheItem getItem(String keyOrPath);

    void setListener(CacheListener listener);

    /** Folder that downloaded files are written to. */
    String getCacheDirectory();

    void setItemProgress(String keyOrPath, int progress);

    /**
     * Stores the status code and the new state of the item together.
     */
    void setItemStatusAt(String keyOrPath, int statusCode, CacheItem.CacheState status);

    void setItemPath(String keyOrPath, String path);

    void setItemComplete(String keyOrPath, boolean complete);

    /**
     * True when any item is stored for the key, complete or not. isCached also needs the download
     * to be complete.
     */
    boolean hasItem(String keyOrPath);

    /** True when the item exists and its download is complete. */
    boolean isCached(String keyOrPath);

    CacheItem.CacheState getItemStatus(String keyOrPath);

    void setItemStatus(String keyOrPath, CacheItem.CacheState status);

    /** The stored file path of the item, or "". */
    String getFilePath(String keyOrPath);

    /** The last segment of the stored file path, or "". */
    String getFileName(String keyOrPath);

    /** A new file path inside the cache directory for the key. */
    String generateFilePath(String keyOrPath);
}
