/*
 * Runs on the IntentService worker thread: it puts the service in the foreground, looks up the map
 * AudioCacheService holds under the given file name, writes it with AudioCacheMap.writeTo to the
 * file of that name in the files folder, and always answers with one local broadcast carrying the
 * file name. buildNotification is shared with AudioCacheUpdater, so both show the same kind of
 * ongoing notification.
 */
package com.SolraVex.jordandev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, in the
 * foreground, and reports SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id 2, so the two services' notifications stay separate.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service started with startForegroundService, on the channel
     * that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Called for every intent before any file work, as Android requires of a service started
        // with startForegroundService.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR unless writeTo returns normally; with no registered map the write is skipped
        // entirely.
        String action = "com.example.audioplayer.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                // getFileStreamPath rejects a name with a path separator by throwing
                // IllegalArgumentException, caught below.
                cache.writeTo(getFileStreamPath(fileName));
                action = "com.example.audioplayer.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
