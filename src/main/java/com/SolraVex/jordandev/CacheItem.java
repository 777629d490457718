/*
 * A plain mutable record that AudioCacheMap creates, changes under its own lock and writes to JSON
 * field by field; a new item is READY, unlocked, with an empty path and zero progress.
 */
package com.SolraVex.jordandev;

/**
 * What an AudioCacheMap keeps for one key: its status, whether it is locked in the cache, the
 * path of its file and the download progress in bytes.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public Status status = Status.READY;
    public boolean locked;
    public String filePath = "";
    public int progress;

    /**
     * The item for a key that is not there: READY, unlocked, with no file.
     */
    public static CacheItem getEmpty() {
        return new CacheItem();
    }
}
