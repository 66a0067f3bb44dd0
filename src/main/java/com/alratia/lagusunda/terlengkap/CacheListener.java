package com.alratia.lagusunda.terlengkap;

/**
 * Told when the state of a cache item changes.
 */
public interface CacheListener {
    /**
     * Receives the key or path of the item that changed and its new state.
     */
    void onStatusChanged(String keyOrPath, CacheItem.CacheState status);
}
