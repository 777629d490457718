/*
 * Handles only SET_DOWNLOADED intents, in the foreground with AudioCacheSaver's notification. It
 * prefers the map AudioCacheService has registered under the file name, so a live cache gets the
 * change and its statusListener hears it; otherwise it builds an unregistered map from the file,
 * or from nothing, changes that and writes it back. One local broadcast carrying KEY always
 * follows.
 */
package com.SolraVex.jordandev;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is no longer current: in that cache (the
 * registered map, else the file, else a new map) KEY is set downloaded to PATH and the file is
 * written. Reports SAVED with the autoplay extras it was given, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions are dropped without a broadcast and without entering the
        // foreground.
        if (intent == null || !"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        String fileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
        // Starts as ERROR and becomes SAVED only after the write succeeds, so a failure carries
        // KEY but no PATH or autoplay extras.
        Intent broadcast = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file is fine: the new map starts empty and writeTo creates the file.
                if (file.exists()) {
                    cache.readFrom(file);
                }
            }
            // Path and lock are set before the status, so a statusListener hearing DOWNLOADED
            // finds the item complete; the lock also keeps it from being evicted by later puts.
            cache.setFilePath(key, path);
            cache.setLocked(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // For a registered map this writes its whole state, not only this key.
            cache.writeTo(file);

            broadcast.setAction("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.example.audioplayer.extra.PATH", path);
            broadcast.putExtra("com.example.audioplayer.extra.AUTOPLAY", intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false));
            // Forwarded only when present, so a receiver finds no extra rather than a null one.
            PendingIntent playIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
            if (playIntent != null) {
                broadcast.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", playIntent);
            }
        }
        catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioplayer.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
