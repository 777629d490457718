/*
 * Handles each queued intent on the IntentService worker thread: it resolves the file name against
 * the app's files folder, reads that file into a fresh AudioCacheMap, hands the map to
 * AudioCacheService.registerCache, and always ends with one local broadcast whose action says how
 * it went. The file name and the MERGE_AND_DELETE flag are echoed so a receiver can match the
 * answer to its request.
 */
package com.SolraVex.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map and registers it with
 * AudioCacheService: LOADED, FILE_NOT_FOUND when there is no file, ERROR when it can't be read.
 * MERGE_AND_DELETE is passed back on every broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // The name labels the IntentService worker thread.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        // Starts as ERROR, so a null or empty name, a read failure or a rejected name all end
        // here; only the two branches below replace it.
        String action = "com.example.audioplayer.AudioCacheLoader.broadcast.ERROR";
        if (fileName != null && fileName.length() > 0) {
            try {
                // getFileStreamPath throws IllegalArgumentException for a name holding a path
                // separator, which the catch turns into ERROR.
                File file = getFileStreamPath(fileName);
                if (!file.exists()) {
                    action = "com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
                }
                else {
                    // The map is registered only after readFrom returns, so a file that fails
                    // halfway never becomes the registered cache; a file deleted after the exists
                    // check also ends as ERROR.
                    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    cache.readFrom(file);
                    AudioCacheService.registerCache(fileName, cache);
                    action = "com.example.audioplayer.AudioCacheLoader.broadcast.LOADED";
                }
            }
            catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Sent even when nothing loaded, and FILENAME may be null here.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        broadcast.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
