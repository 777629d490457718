/*
 * Drives AudioCacheService end to end under Robolectric, against a local HTTP server. The server
 * returns a fixed 20000-byte audio body, or a small HTML page for paths ending in .html. Commands
 * go in through onStartCommand. The IntentServices the service starts (downloader, saver, loader)
 * are taken from the shadow application and run by hand with run. The main looper is then idled so
 * local broadcasts reach the recorder. Each test checks the recorded broadcasts, the cache
 * entries, the files on disk and the foreground notification.
 */
package com.SolraVex.jordandev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * These prefixes have to match the ones the service and its helpers use, or the filter below
     * records nothing.
     */
    static final String EXTRA = "com.example.audioplayer.extra.";
    static final String ACTION = "com.example.audioplayer.AudioCache.action.";
    static final String BROADCAST = "com.example.audioplayer.AudioCache.broadcast.";
    /**
     * Filled with (byte) i in setUp, giving a known pattern that downloaded files are compared
     * against byte for byte.
     */
    static final byte[] AUDIO = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * The Accept header of the most recent request, recorded by the server handler.
     */
    private String acceptHeader;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Overwritten on every PROGRESS broadcast, so it holds the notification as of the last
     * progress report.
     */
    private Notification progressNotification;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                // Registered after the service, so its notification is already posted.
                progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes("UTF-8") : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The nanoTime segment keeps URLs, and so the cache file names derived from them, distinct
        // between tests.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime();

        // Only onCreate runs here. Tests deliver commands themselves through command.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // Only these actions, plus the PROGRESS broadcast, are recorded. Anything else the service
        // sends is ignored.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        server.stop(0);
    }

    static void idle() {
        // Runs every task queued on the paused main looper, which is where local broadcasts are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for results that come from AsyncTask. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds, before the final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static Intent nextStarted() {
        // Pops the next intent passed to startService, or returns null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Plays Android's part for an IntentService that was asked for: creates it and hands it the intent. */
    static Object run(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        // create runs onCreate. getDeclaredMethod only finds a method the class itself declares,
        // so the target must override onHandleIntent directly.
        Object started = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(started, intent);
        // Idling afterwards delivers the broadcasts the handler sent before the caller checks
        // them.
        idle();
        return started;
    }

    private void runAllStarted() throws Exception {
        // Loops until the queue is empty, so services started by the ones it runs are run as well.
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            run(intent);
        }
    }

    /**
     * Later matches overwrite found, so this returns the newest broadcast for the action, or null
     * if none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                found = intent;
            }
        }
        return found;
    }

    private void command(Intent intent) {
        // Every command uses start id 1.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private String download(String url) throws Exception {
        command(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        // The DOWNLOAD command must start FileDownloader as the next service. Running it by hand
        // performs the HTTP fetch on the test thread.
        Intent downloader = nextStarted();
        assertEquals(FileDownloader.class.getName(), downloader.getComponent().getClassName());
        run(downloader);
        // Returns the path the service recorded for the URL, which tests then check on disk.
        return service.getFilePath(url);
    }

    @Test
    public void boundServiceIsTheApiAndBroadcastsStatusChanges() {
        command(new Intent(ACTION + "START"));
        // onBind returns a ServiceBinder, and its service is used only through the CacheServiceApi
        // interface.
        @SuppressWarnings("unchecked")
        CacheServiceApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();

        api.setItemStatusProgress("k", 10, CacheItem.Status.QUEUED);
        api.setItemStatus("k", CacheItem.Status.QUEUED);
        idle();

        assertTrue(api.isTracked("k"));
        assertFalse(api.isCached("k"));
        assertEquals(10, api.getItem("k").progress);
        // Exactly one broadcast is expected in total, so the test requires that START sends none
        // and that setting QUEUED twice broadcasts once.
        assertEquals(1, broadcasts.size());
        assertEquals("QUEUED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void downloadCachesTheFileOnceAndEndsTheNotification() throws Exception {
        String url = base + "/song.mp3";
        String path = download(url);

        assertEquals("audio/*", acceptHeader);
        assertNotNull(last("DOWNLOADING"));
        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isCached(url));
        // The last progress notification shows the file name and a progress equal to the full body
        // length, 20000.
        assertEquals(new File(path).getName(), progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached URL returns true, broadcasts ALREADY_IN_CACHE with the
        // same path and starts no downloader.
        assertTrue(service.downloadDefault(url));
        idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(nextStarted());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoplaySendsItsPendingIntent() throws Exception {
        // A broadcast PendingIntent, so sending it shows up among the shadow application's
        // broadcast intents.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + "/a.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        run(nextStarted());

        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void refusedMimeTypeEndsInErrorWithNoFile() throws Exception {
        // The .html path makes the server answer with text/html, which the download must refuse.
        String url = base + "/page.html";
        String path = download(url);

        assertNotNull(last("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(new File(path).exists());
        // After the refusal, neither the target file nor its .part sibling may remain.
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/gone.mp3";
        String path = download(url);

        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url));
        // Deletion finishes asynchronously, so await polls for the DELETED broadcast.
        await(() -> last("DELETED") != null);

        assertEquals(url, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertFalse(service.isCached(url));
        // Deleting an entry that is no longer cached returns false.
        assertFalse(service.deleteItem(url));

        String other = base + "/late.mp3";
        download(other);
        assertTrue(service.deleteItem(other));
        // The map is kept before destroy so it can still be checked after the service is gone.
        AudioCacheMap cache = service.currentCache;
        controller.destroy();
        // A deletion started just before destroy must still complete and broadcast DELETED for
        // that URL.
        await(() -> last("DELETED").getStringExtra(EXTRA + "FROM_URI").equals(other));
        assertFalse(cache.isCached(other));
    }

    @Test
    public void saveWritesTheCacheFileAndSkipsWhenUnchanged() throws Exception {
        String name = "save" + System.nanoTime();
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", name));
        // SAVE_CACHE starts a separate saver service, run here by hand. The written file is then
        // read into a fresh map to compare.
        run(nextStarted());

        assertEquals(name, last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(app.getFileStreamPath(name));
        assertEquals(CacheItem.Status.QUEUED, saved.getItem("k").status);

        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // With ONLY_IF_CHANGED and nothing changed since the last save, no saver service is
        // started.
        assertNull(nextStarted());
    }

    @Test
    public void loadSwitchesToTheFileAndReportsAMissingOne() throws Exception {
        String name = "load" + System.nanoTime();
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setFilePath("k", "/music/k.mp3");
        stored.setLocked("k", true);
        stored.writeTo(app.getFileStreamPath(name));

        service.setCurrentFile(name, false);
        // setCurrentFile queues a loader service for the named file instead of loading it at once.
        run(nextStarted());

        assertEquals(name, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("k"));
        // getFileName returns the last path component of the stored path.
        assertEquals("k.mp3", service.getFileName("k"));

        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing" + System.nanoTime()));
        run(nextStarted());
        assertNotNull(last("ERROR"));
    }

    @Test
    public void loadWaitsForARunningSave() throws Exception {
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saving" + System.nanoTime()));
        Intent saver = nextStarted();
        String name = "queued" + System.nanoTime();
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", name));
        // While a save is in flight, the LOAD_CACHE request is held back rather than started.
        assertNull(nextStarted());

        run(saver);
        // Finishing the save releases the held request, which starts AudioCacheLoader with the
        // requested filename.
        Intent loader = nextStarted();
        assertEquals(AudioCacheLoader.class.getName(), loader.getComponent().getClassName());
        assertEquals(name, loader.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeAndDeleteTakesTheFileIntoTheCurrentCache() throws Exception {
        String name = "merge" + System.nanoTime();
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setStatus("old", CacheItem.Status.DOWNLOADED);
        stored.writeTo(app.getFileStreamPath(name));
        service.setItemStatus("new", CacheItem.Status.QUEUED);

        // The loader is started directly with MERGE_AND_DELETE, not through a service command.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MERGE_AND_DELETE", true));
        run(nextStarted());

        assertEquals(name, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // Entries from the file and from the current cache both survive the merge.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("old").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("new").status);
        // The merged file is no longer registered as a cache, and its file on disk is removed
        // asynchronously.
        assertNull(AudioCacheService.getCache(name));
        await(() -> !app.getFileStreamPath(name).exists());
    }

    @Test
    public void downloadForAFormerCacheFileIsRecordedThere() throws Exception {
        String former = "former" + System.nanoTime();
        String url = base + "/late.mp3";
        service.setCurrentFile(former, false);
        // The download is requested while "former" is current, and the current file changes before
        // any queued service runs. runAllStarted then runs the loaders and the downloader in
        // order.
        assertTrue(service.downloadDefault(url));
        service.setCurrentFile("now" + System.nanoTime(), false);
        runAllStarted();

        assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The result must be recorded in the cache file that was current at request time, not in
        // the new one.
        assertFalse(service.isCached(url));
        AudioCacheMap recorded = new AudioCacheMap(10, null);
        recorded.readFrom(app.getFileStreamPath(former));
        assertTrue(recorded.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
