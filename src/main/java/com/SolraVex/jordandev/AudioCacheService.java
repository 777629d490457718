/*
 * Keeps one audio cache map as the current cache and drives separate loader, saver, updater and
 * downloader services through intents. It reacts to their local broadcasts by updating the map,
 * its own bookkeeping and a foreground download notification, then re-announces each outcome as an
 * AudioCache broadcast. A static registry maps cache file names to maps, so a map can be reached
 * by name. Saves and loads are tracked one at a time in savingFile and loadingFile. A load asked
 * for during a save waits in queuedLoad until the saver reports back. Unsaved changes are found by
 * comparing lastModifiedTime with lastSaveTime, and are saved when the active download count falls
 * to zero and on destroy.
 */
package com.SolraVex.jordandev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every CacheServiceApi method near the end of the class goes to currentCache. Each one returns a
 * neutral value ("", false or the empty item) or does nothing while currentCache is null, which is
 * the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheServiceApi {

    /**
     * Name of the cache file the current map belongs to, set only by setCurrentFile. download()
     * sends it with each request as AUDIO_CACHE_FILENAME, so the downloader receiver can tell
     * whether a result belongs to the current file. SAVE_CACHE and LOAD_CACHE requests with no
     * name fall back to it once it is non-empty.
     */
    String currentFileName = "";

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Stamped by status changes and completed loads. Unsaved changes exist only while it is
     * strictly greater than lastSaveTime.
     */
    private long lastModifiedTime;
    /**
     * Set only when the saver reports SAVED for the file in savingFile. A cancelled or failed save
     * leaves it alone, so the changes still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Keys of downloads seen as started but not yet finished. It is null instead of empty: it is
     * created on the first add and set back to null when the last key is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheServiceApi.StatusListener listener;
    /**
     * File name of the save in flight, or "" when there is none. Saver results for any other name
     * are ignored, and a load asked for while this is non-empty is deferred.
     */
    private String savingFile;
    /**
     * File name of the load in flight, or "". A second loadCache for the same name is skipped, and
     * CANCELLED, ERROR and FILE_NOT_FOUND results are only acted on when they match it.
     */
    private String loadingFile;
    /**
     * Static, so it is shared by all instances and outlives a destroyed service. It is created
     * lazily by registerCache, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Count of downloads keeping the service in the foreground. Terminal events decrement it and
     * clamp it at zero, and reaching zero triggers a save and stopForeground.
     */
    private int activeDownloads;

    /**
     * Local in-process broadcasts, used both to receive helper results and to send AudioCache
     * events.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same builder
     * that backs the foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver field is non-null only while registered. onCreate checks for null so it never
     * registers twice, and onDestroy sets the field back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    static int getDefaultCacheSize(){ return DEFAULT_CACHE_SIZE; }

    /**
     * Ignores null or empty names. A null map removes the entry instead of being stored, which
     * matters because ConcurrentHashMap rejects null values.
     */
    public static void registerCache(String fileName, AudioCacheMap cache){
        if (fileName != null && fileName.length() > 0){
            if (caches == null){
                caches = new ConcurrentHashMap<>();
            }
            if ( cache != null){
                caches.put(fileName, cache);
            }
            else{
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before any
     * registration has created the registry.
     */
    public static AudioCacheMap getCache(String fileName){
        if (fileName != null && fileName.length() > 0){
            if (caches != null){
                return caches.get(fileName);
            }
        }
        return null;
    }

    /**
     * Records a boolean "notfound_" + name flag in the private "AudioCacheService" preferences.
     * Empty names are skipped, and apply() writes the change asynchronously.
     */
    private static void markNotFound(Context context, String file){
        if (file != null && file.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Receives the saver's outcome. SAVED, CANCELLED and ERROR all end the save the same way, by
     * clearing savingFile and starting any deferred load, and they differ only in what is
     * broadcast and whether the save time is stamped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Results for a file other than savingFile are dropped. This covers a save that
                // was replaced by a later startSaver for another name.
                if (fileName != null && fileName.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    // savingFile must be cleared before loadCache runs, because loadCache defers
                    // again whenever savingFile is non-empty; otherwise the queued load would be
                    // parked forever.
                    savingFile = "";

                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        // Cleared here as well, because loadCache clears it only when it actually
                        // starts the load. It does not start it when the name is already loading.
                        queuedLoad = "";
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if (queuedLoad != null && queuedLoad.length() > 0){
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedLoad != null && queuedLoad.length() > 0){
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * finished under another cache file. Only SAVED re-broadcasts the download; CANCELLED and
     * ERROR only do the pending-set and counter bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
                    // The caller's play intent is fired once the entry has been recorded. A
                    // CanceledException means its target is gone, so it is swallowed.
                    if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null){
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                                // ignored
                            }
                        }
                    }
                    // Only keys still pending affect the counter. For example, with two downloads
                    // active, the first SAVED brings it to 1 and keeps the notification; the
                    // second brings it to 0, saves changes and removes the notification.
                    if (isQueued(key)) {
                        if (pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Clamping keeps the count at zero when more terminal events arrive than
                        // starts were counted, so the next download counts up from zero.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives loader results. A LOADED flagged MERGE_AND_DELETE absorbs another file's registered
     * map into the current one. A plain LOADED switches the current file, and the other actions
     * only end the tracked load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.length() > 0){
                    if (intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)){
                        // Merges the current cache into the loaded one, then deletes the loaded file
                        boolean merged = false;
                        // A merge is skipped when the loaded name is the current file, or when no
                        // map was registered under it.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap cache = AudioCacheService.getCache(fileName);
                            if (cache != null) {
                                // The listeners are reattached so status changes and deletions on
                                // the adopted map reach this service.
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // Adding the old entries into the loaded map, and then
                                // re-registering it under currentFileName, keeps the current file
                                // name while swapping in the combined map.
                                if (cache != currentCache && currentCache != null) {
                                    cache.addAll(currentCache);
                                }
                                currentCache = cache;
                                AudioCacheService.registerCache(currentFileName, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background, and the
                                // callback takes no action.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // After a merge, the source name is flagged in preferences and
                                // removed from the registry, so getCache no longer returns its
                                // map.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(fileName);
                                    }
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged entries are stamped as a change, so the next
                            // saveIfChanged writes them under the current name.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)){
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedLoad)) {
                            queuedLoad = "";
                        }
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last, after setCurrentFile has run, so loadCache skips this name
                        // while loadingFile still holds it.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)){
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // A missing file during a merge only flags the name, with no broadcast. A missing
                // file on a normal load is reported as an error and ends that load.
                if (intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)){
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Errors from merge loads are ignored silently.
                if (!intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives downloader events. fileName is the cache file name the download was started under;
     * isCurrent is true when that is the current file. Events act on the current map when the
     * download belongs to the current file or the current map already tracks the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName));

            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || currentCache.containsKey(key)) {
                        String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // The key is also recorded as pending here, so a tracked download started
                        // elsewhere is treated as queued by later events.
                        addPendingDownload(key);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.audioplayer.extra.FROM_URI", key);
                        broadcast.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || currentCache.containsKey(key)) {
                        String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        // DOWNLOADED entries are locked. The status change goes through
                        // statusListener, which stamps lastModifiedTime and broadcasts
                        // STATUS_CHANGE.
                        currentCache.setLocked(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null){
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {
                                    // ignored
                                }
                            }
                        }
                        // Read before the key is removed from pendingDownloads, because isQueued
                        // would return false after the removal.
                        boolean isQueued = (isCurrent || isQueued(key));
                        if (pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (isQueued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started under another cache file is handed to AudioCacheUpdater
                    // as SET_DOWNLOADED, with all original extras plus name, key and path, so that
                    // file's map records it. This can run even when the current map also tracked
                    // the key. Its outcome returns through AudioCacheUpdaterReceiver.
                    if (!isCurrent){
                        String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent savePart = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                savePart.putExtras(intent.getExtras());
                            }
                            savePart.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", fileName);
                            savePart.putExtra("com.example.audioplayer.extra.KEY", key);
                            savePart.putExtra("com.example.audioplayer.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, savePart);
                        }
                    }
                }
            }
            else if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || currentCache.containsKey(key)) {
                        // Missing byte counts default to 0. Both are narrowed to int for
                        // setProgress.
                        long completed = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
                        String destinationFile = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

                        // Update the notification with the current progress
                        String fileText = "";
                        if (destinationFile != null) {
                            // The shown name is the text after the last '/', or after the last
                            // '\\' when there is no '/'. For example, "/data/cache/song.mp3"
                            // becomes "song.mp3", and a path with no separator is shown whole.
                            int nameStart = destinationFile.lastIndexOf('/');
                            if (nameStart < 0) {
                                nameStart = destinationFile.lastIndexOf('\\');
                            }
                            if (nameStart >= 0) {
                                fileText = destinationFile.substring(nameStart + 1);
                            }
                            else{
                                fileText = destinationFile;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileText)
                                .setProgress((int) total, (int) completed, false)
                                .build();
                        // The same id as startForeground, so this updates the foreground
                        // notification instead of adding another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)){
                // Cancelled download
                String key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || currentCache.containsKey(key)) {
                        currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                        // Cancelled downloads of the current file, or pending ones, end the same
                        // way as completed ones. The key is dropped, the count decremented, and at
                        // zero changes are saved and the notification removed.
                        if (isCurrent || isQueued(key)) {
                            if (pendingDownloads != null){
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()){
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download had an error
                String key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || currentCache.containsKey(key)) {
                        currentCache.setStatus(key, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                        // The downloader's message is sent in the FILE extra. Without one,
                        // broadcastError sends FILE as "".
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.audioplayer.extra.FILE", message);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else{
                            broadcastError();
                        }
                        if (isCurrent || isQueued(key)) {
                            if (pendingDownloads != null){
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()){
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Service methods

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. The "audio_cache" id here must match the
        // id used by getNotificationBuilder. The channel is low importance, hidden on the lock
        // screen and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already created a map. It is replaced only if null or the EMPTY
        // map, and the status listener is attached here because the initializer only sets the
        // delete listener.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY){
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;

        // Each receiver listens only for its helper's actions in the DEFAULT category, which
        // matches the category the broadcasts in this class carry.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }

        if (loaderReceiver == null){
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null){
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no helper result can change state during teardown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is reset before saveIfChanged, so a save still in flight for the current
            // file does not block this final save in startSaver.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map by name, so after currentCache is dropped below, the map
        // stays reachable in the static registry.
        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START and SET_ITEM requests only return here. A missing FILENAME falls back to
        // currentFileName once it is set. With ONLY_IF_CHANGED, a save runs only when
        // hasUnsavedChanges is true.
        String action = intent.getAction();
        if (!action.equals("com.example.audioplayer.AudioCache.action.START")) {
            if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0){
                    fileName = currentFileName;
                }
                if (!intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            }
            else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")){
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0){
                    fileName = currentFileName;
                }
                loadCache(fileName);
            }
            else if (!action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
                    String key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                    download(
                            key,
                            intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT")
                    );
                } else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
                    String key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                    deleteItem(key);
                }
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver these requests.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    // Notification methods

    private NotificationCompat.Builder getNotificationBuilder(){
        if (notificationBuilder == null){
            // Ongoing and alert-once, so the frequent progress updates neither make the
            // notification dismissible nor alert again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification){
        // Each download that is started adds one here. Each terminal
        // event (downloaded, cancelled or error) subtracts one, and the foreground notification is
        // only removed when the count is back to zero.
        activeDownloads++;
        // Repeated calls with the same id replace the one notification instead of stacking.
        startForeground(R.id.audio_download_notification, notification);
    }

    // Download management

    private void addPendingDownload(String key){
        if (pendingDownloads == null){
            // ArraySet ignores duplicates, so adding a key already pending leaves its size
            // unchanged.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isQueued(String key){
        // Null keys and a null set both read as not queued.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: a change stamped in the same millisecond as the save counts as saved.
        return (lastModifiedTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Always saves the current map under currentFileName. startSaver ignores an empty
            // name, so nothing is saved before a current file is set.
            startSaver(currentFileName, currentCache);
        }
    }

    // Local broadcasts

    void broadcastSaved(String fileName){
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String key, String path){
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioplayer.extra.FROM_URI", key);
        broadcast.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path){
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioplayer.extra.FROM_URI", key);
        broadcast.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName){
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName){
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String key, String path){
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioplayer.extra.FROM_URI", key);
        broadcast.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same action as broadcastErrorMessage, but with an empty FILE extra and no ERROR_MESSAGE, for
     * failures with no key or message to report.
     */
    final void broadcastError(){
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioplayer.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * FILE carries the item key here, and ERROR_MESSAGE carries the text.
     */
    final void broadcastErrorMessage(String key, String message){
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.example.audioplayer.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Attached to the current map. Every status change marks the cache as modified, which is how
     * download progress makes saveIfChanged save. The status travels as its enum name.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastModifiedTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.audioplayer.extra.STATUS", status.name());
            broadcast.putExtra("com.example.audioplayer.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Turns delete results from the map into DELETED broadcasts, or into an error message that
     * names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else{
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    @Override
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getCacheDirectory();
        }
        else{
            return "";
        }
    }

    /**
     * A single slot: a second load requested during the same save replaces the first, and only the
     * last one runs when the save ends.
     */
    private String queuedLoad = "";
    /**
     * Field initializers run in textual order, so deleteListener above is already set when this
     * map is built. The status listener is attached later in onCreate.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * If a map is registered under fileName, it becomes current, after the previous map's entries
     * are added to it when merging is asked for and the maps differ. Otherwise a new empty map is
     * registered under the name and loadCache is called for it. In both cases currentFileName is
     * updated last.
     */
    final void setCurrentFile(String fileName, boolean mergeOldCacheWithNewCacheIfLoaded){
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            AudioCacheService.registerCache(fileName, currentCache);
            loadCache(fileName);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (mergeOldCacheWithNewCacheIfLoaded && currentCache != null && cache != currentCache) {
                cache.addAll(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    final void saveCache(String fileName){
        // Always saves the current map. startSaver registers it under the given name, so saving
        // under a different name also makes getCache return the current map for that name.
        startSaver(fileName, currentCache);
    }

    final void loadCache(String fileName){
        // Null or empty names, and the name already loading, are ignored. While a save is in
        // flight the request is kept in queuedLoad instead.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            if (savingFile != null && savingFile.length() > 0) {
                // Deferred while a save runs; the saver receiver starts it when the save ends.
                queuedLoad = fileName;
                return;
            }
            Intent loading = new Intent(this, AudioCacheLoader.class);
            loading.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
            // loadingFile is set before the loader starts, so the loader receiver accepts results
            // for this name.
            loadingFile = fileName;
            startService(loading);
            if (fileName.equals(queuedLoad)){
                queuedLoad = "";
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap cacheMap){
        // Skips a save of the name already being saved. A save of a different name replaces
        // savingFile, so the saver receiver then ignores the earlier save's result.
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFile)) {
            Intent savePart = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            savePart.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
            savingFile = fileName;
            ContextCompat.startForegroundService(this, savePart);
        }
    }

    @Override
    public CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        else{
            // Without a map, the empty item is returned instead of null.
            return CacheItem.getEmpty();
        }
    }

    @Override
    public void setItemLocked(String key, boolean locked) {
        if (currentCache != null) {
            currentCache.setLocked(key, locked);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.Status newStatus) {
        if (currentCache != null) {
            currentCache.setStatus(key, newStatus);
        }
    }

    @Override
    public void setItemProgress(String key, int totalBytes) {
        if (currentCache != null) {
            currentCache.setProgress(key, totalBytes);
        }
    }

    @Override
    public void setItemStatusProgress(String key, int totalBytes, CacheItem.Status newStatus) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, totalBytes, newStatus);
        }
    }

    @Override
    public boolean isTracked(String key) {
        if (currentCache != null) {
            return currentCache.containsKey(key);
        }
        else{
            return false;
        }
    }

    @Override
    public boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        else{
            return false;
        }
    }

    @Override
    public boolean deleteItem(final String key) {
        // Requires a non-empty key, connectivity and an item the map reports as cached. It returns
        // true whenever those hold, even when no path is stored, and the outcome of the actual
        // deletion arrives later as a DELETED or ERROR broadcast.
        if (currentCache != null && key != null && key.length() > 0) {
            if (ConnectivityCheck.isAvailable()) {
                if (currentCache.isCached(key)) {
                    final String filePath = currentCache.getFilePath(key);
                    if (filePath != null && filePath.length() > 0) {
                        final AudioCacheMap cache = currentCache;
                        if (new File(filePath).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // Runs later, and acts on the map the file was deleted from,
                                    // even if the service has switched files or been destroyed.
                                    if (success) {
                                        cache.setLocked(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            currentCache.setLocked(key, false);
                            currentCache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean downloadDefault(String key) {
        // Downloads without overwrite or autoplay.
        return download(key, false, false, null);
    }

    @Override
    public boolean download(final String key, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        // A key already pending returns true without sending another request.
        if (isQueued(key)){
            return true;
        }

        if (currentCache == null || key == null || key.length() == 0) {
            return false;
        }
        // Unless overwrite is set, a cached entry whose file still exists is marked READY and
        // announced as ALREADY_IN_CACHE. A cached entry whose file is missing falls through and
        // downloads again.
        if (!overwrite && currentCache.isCached(key)) {
            final String filePath = currentCache.getFilePath(key);
            if (new File(filePath).exists()) {
                currentCache.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, filePath);
                return true;
            }
        }

        // Without connectivity, false is returned and the entry is left unchanged.
        if (ConnectivityCheck.isAvailable()) {
            currentCache.setStatus(key, CacheItem.Status.QUEUED);
            // The directory is created first so the downloader can write to the path that
            // createFilePath builds inside it.
            new File(currentCache.getCacheDirectory()).mkdirs();
            String path = currentCache.createFilePath(key);
            currentCache.setFilePath(key, path);
            Intent download = new Intent(this, FileDownloader.class);

            download.putExtra("com.example.audioplayer.extra.FROM_URI", key);
            download.putExtra("com.example.audioplayer.extra.TO_PATH", currentCache.getFilePath(key));

            download.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
            download.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoPlay);
            download.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFileName);

            download.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());

            if (playIntent != null) {
                download.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", playIntent);
            }

            // overwrite only decides whether the cache check above is skipped; the downloader
            // always receives false here.
            download.putExtra("com.example.audioplayer.extra.OVERWRITE", false);

            ArrayList<String> rejectedMimeTypes = new ArrayList<>();
            rejectedMimeTypes.add("text/html"); // reject HTML files
            download.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", rejectedMimeTypes);

            startService(download);
            // The notification and pending entry are added after the request starts, and the
            // notification counts this download in activeDownloads.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            addPendingDownload(key);
            return true;
        }

        return false;
    }

    @Override
    public String getFilePath(String key){
        if (currentCache != null) {
            // Returns "" without a map. With a map, the result is whatever the map stores for the
            // key.
            return currentCache.getFilePath(key);
        }
        else{
            return "";
        }
    }

    @Override
    public String getFileName(String key){
        if (currentCache != null) {
            // Returns "" when there is no current map.
            return currentCache.getFileName(key);
        }
        else{
            return "";
        }
    }
}
