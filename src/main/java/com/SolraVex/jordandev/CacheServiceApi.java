/*
 * Lists the calls a bound client makes on the audio cache, all by key: item state, lock and
 * progress, file paths, deletion and downloads.
 */
package com.SolraVex.jordandev;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. AudioCacheService implements it, and
 * ServiceBinder.getService hands the service to the client.
 */
public interface CacheServiceApi {

    /**
     * AudioCacheMap.setStatus calls this only when the status actually changes, on the thread that
     * set it, after releasing the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    String getCacheDirectory();

    CacheItem getItem(String key);

    void setItemLocked(String key, boolean locked);

    void setItemStatus(String key, CacheItem.Status newStatus);

    void setItemProgress(String key, int totalBytes);

    void setItemStatusProgress(String key, int totalBytes, CacheItem.Status newStatus);

    boolean isTracked(String key);

    boolean isCached(String key);

    boolean deleteItem(String key);

    boolean downloadDefault(String key);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent playIntent);

    String getFilePath(String key);

    String getFileName(String key);
}
