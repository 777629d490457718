/*
 * Drives PlaylistManager by calling onHandleIntent directly with action intents and recording the
 * local broadcasts it sends back. Tests write small JSON playlists into app-private files, then
 * load, expand or save them. Each one checks the reply's action and STATUS extra, the static last
 * playlist, AudioService.playlist and the stored status. setUp resets the static last playlist so
 * one test's load does not carry into the next.
 */
package com.SolraVex.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are built as PREFIX + "action." + name, and reply names as PREFIX +
     * "broadcast." + name.
     */
    static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * Extra keys are this literal plus an upper-case name, so the literal must match the keys the
     * manager reads and writes.
     */
    static final String EXTRA = "com.ExampleDev.jordandev.PlaylistManager.extra.";

    private Application app;
    private PlaylistManager manager;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Replies are kept in arrival order, so index 1 is the second broadcast sent for one intent.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        PlaylistManager.setLastPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // A filter matches only intents whose categories it all holds, so replies carrying DEFAULT
        // still reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops a test's recorder from collecting broadcasts sent during later
        // tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** Hands the intent to the manager as its worker thread would. */
    private Intent handle(Intent intent) {
        // Clearing first makes index 0 the first reply to this intent. If nothing was sent, get(0)
        // throws and the test fails.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        AudioCacheServiceTest.idle();
        return broadcasts.get(0);
    }

    private Intent action(String action) {
        return new Intent(PREFIX + "action." + action);
    }

    /**
     * nanoTime gives each call its own file name. savedAt becomes the timestamp field, and the
     * file always holds one track.
     */
    private String writePlaylist(long savedAt) throws Exception {
        String name = "playlist" + System.nanoTime();
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(("{\"id\":\"p1\",\"title\":\"Mix\",\"author\":\"Ann\",\"timestamp\":" + savedAt
                    + ",\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\",\"type\":\"music\"}]}").getBytes("UTF-8"));
        }
        return name;
    }

    /**
     * Timestamp 1 makes the file very old. Callers use the returned playlist only as a starting
     * point for expand, save and cancel.
     */
    private Playlist load() throws Exception {
        handle(PlaylistManager.newLoadIntent(app, writePlaylist(1)));
        return PlaylistManager.getLastPlaylist();
    }

    @Test
    public void loadPublishesTheFreshPlaylist() throws Exception {
        // A timestamp of now gives a FRESH stored status.
        String name = writePlaylist(System.currentTimeMillis());
        Intent reply = handle(action("LOAD").putExtra(EXTRA + "FILENAME", name));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", reply.getAction());
        assertEquals("p1", reply.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getLastPlaylist();
        assertEquals("Mix", playlist.title);
        assertEquals("A", playlist.tracks.get(0).title);
        // The loaded playlist is the very object handed to AudioService.
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void staleMissingOrEmptyFilesAreNotLoaded() throws Exception {
        // 2 * 86400000 ms is two days before now, which gives the STALE status.
        String stale = writePlaylist(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("STALE", handle(action("LOAD").putExtra(EXTRA + "FILENAME", stale)).getStringExtra(EXTRA + "STATUS"));

        Intent missing = handle(PlaylistManager.newLoadIntent(app, "missing" + System.nanoTime()));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        String empty = "empty" + System.nanoTime();
        // A zero-byte file exists but holds no playlist, and is reported as not loaded just as a
        // missing file is.
        app.openFileOutput(empty, Context.MODE_PRIVATE).close();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", handle(PlaylistManager.newLoadIntent(app, empty)).getAction());
        // None of the three failed loads leaves a last playlist behind.
        assertNull(PlaylistManager.getLastPlaylist());
    }

    @Test
    public void expandTakesTracksFromTheArraysAndSaves() throws Exception {
        load();
        String name = "expanded" + System.nanoTime();
        // Built-in Android string arrays supply the files, titles, descriptions and track types by
        // resource id, and their lengths differ.
        Intent expand = action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "FILENAME", name)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", handle(expand).getAction());
        // SAVE_AFTER_EXPANDING produces a second reply after the expand reply.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = PlaylistManager.getLastPlaylist();
        String[] files = app.getResources().getStringArray(android.R.array.phoneTypes);
        String[] titles = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(titles[1], expanded.tracks.get(1).title);
        // titles.length indexes past the titles array but inside the longer files array, so that
        // track has a null title.
        assertNull(expanded.tracks.get(titles.length).title);
        // The author is carried over from the loaded template playlist.
        assertEquals("Ann", expanded.author);
        assertSame(expanded, AudioService.playlist);

        // Reloading the saved file shows that every expanded track was written.
        handle(PlaylistManager.newLoadIntent(app, name));
        assertEquals(files.length, PlaylistManager.getLastPlaylist().tracks.size());
    }

    @Test
    public void saveWritesTheLastPlaylistOrReportsAnError() throws Exception {
        // With no playlist loaded there is nothing to save, so a FILENAME alone still gives ERROR.
        Intent none = handle(action("SAVE").putExtra(EXTRA + "FILENAME", "none"));
        assertEquals(PREFIX + "broadcast.ERROR", none.getAction());
        assertEquals("ERROR_SAVING", none.getStringExtra(EXTRA + "STATUS"));

        load();
        // Once a playlist is loaded, a missing FILENAME still gives ERROR_SAVING.
        assertEquals("ERROR_SAVING", handle(action("SAVE")).getStringExtra(EXTRA + "STATUS"));

        String name = "saved" + System.nanoTime();
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(action("SAVE").putExtra(EXTRA + "FILENAME", name)).getAction());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(name).exists());
    }

    @Test
    public void cancelStopsLoadsAndExpansions() throws Exception {
        Playlist template = load();
        // CANCEL goes through onStartCommand, not onHandleIntent, and it affects the load and
        // expand handled after it.
        manager.onStartCommand(action("CANCEL"), 0, 1);

        Intent load = handle(PlaylistManager.newLoadIntent(app, writePlaylist(1)));
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        Intent expand = handle(action("EXPAND"));
        // Even a cancelled expansion names the template it started from, and the last playlist
        // stays the same object.
        assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
        assertEquals("p1", expand.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(template, PlaylistManager.getLastPlaylist());
    }

    @Test
    public void cancelledLoaderAndExpanderStop() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set to CANCELLED before load, so load reads nothing and timestamp keeps its
        // default of 0.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        loader.load(app, writePlaylist(1));
        assertTrue(loader.isCancelled());
        assertEquals(0, loader.timestamp);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "t").withTracks(new String[]{"a"}, new String[0], new String[0], new String[0]);
        // Cancelling before build makes build return null.
        expander.cancel();
        assertNull(expander.build());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() throws Exception {
        // LOADING is written straight into the manager's preferences file, so the helpers are
        // tested without running a load.
        app.getSharedPreferences("com.ExampleDev.jordandev.Audioplayer_1605421174_5100c8a3ae.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();

        assertTrue(PlaylistManager.isLoading(app));
        assertFalse(PlaylistManager.isExpanding(app));
        assertFalse(PlaylistManager.isSavingOrExpanding(app));

        // A completed load replaces the stored LOADING status.
        load();
        assertFalse(PlaylistManager.isLoading(app));
    }
}
