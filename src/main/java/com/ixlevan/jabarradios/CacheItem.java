/*
 * A plain holder of mutable public fields for one cached track; whoever holds it sets them
 * directly, with no checks.
 */
package com.ixlevan.jabarradios;

/**
 * One entry of the audio cache: the file a track is downloaded to, whether it is there, its size,
 * and the state of the track in the cache and the player.
 */
public class CacheItem {

    /**
     * Download steps and playback steps share this one enum, so an item is in exactly one of them
     * at a time.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    public String fileName = "";
    public boolean downloaded;
    public int size;
    public CacheState state = CacheState.NONE;
    /** Where the track resumes playing, in milliseconds. */
    public int playbackPosition;

    public CacheItem() {
    }

    /** A new item with no file, for keys that the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
