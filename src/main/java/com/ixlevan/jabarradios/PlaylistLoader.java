/*
 * Declares the contract between the audio cache service and its clients: a single call folds a
 * named cache file into the current one, and a nested listener receives each entry's key with its
 * new state.
 */
package com.ixlevan.jabarradios;

/**
 * What AudioCacheService offers its clients about the cache that belongs to their playlist: a
 * cache file of another name is folded into the current cache, and its entries' status changes are
 * reported.
 */
public interface PlaylistLoader {

    /** Told of each status change of a cache entry, by its key. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /**
     * Loads the cache file cacheName, unless it is the current one or was already found missing,
     * merges it into the current cache and deletes it.
     */
    void loadIfNotMissing(String cacheName);
}
