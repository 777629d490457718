/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * twice: as a PlaylistStatus persisted in shared preferences, and as a local broadcast.
 * onHandleIntent dispatches on the action. LOAD goes through loadPlaylist. EXPAND goes through
 * expandPlaylist and then, if asked, savePlaylist. SAVE goes straight to savePlaylist. Every
 * successful load or expand replaces the static lastPlaylist, which later EXPAND and SAVE intents
 * work from. The loader and expander fields are shared with the main thread, which cancels them.
 * The worker checks the cancelled flag and those objects after each step, before publishing
 * anything.
 */
package com.SolraVex.jordandev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread. Every status change is also written to shared preferences,
 * so other components can read it through readStatus without binding.
 */
public class PlaylistManager extends IntentService {

    // Action prefix
    private static final String ACTION_PREFIX = "com.ExampleDev.jordandev.Audioplayer_1605421174_5100c8a3ae.PlaylistManager.";

    // Intent actions
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * onHandleIntent and onStartCommand compare incoming actions with these constants by equals,
     * so senders must use exactly these strings.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Intent broadcast actions
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * All of these go out through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach only
     * receivers registered inside this process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_PREFIX = "com.ExampleDev.jordandev.PlaylistManager.extra.";
    /**
     * Extras use their own prefix, separate from ACTION_PREFIX. Senders must use exactly these
     * keys, or the absent extra falls back to its default in onHandleIntent.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Application state
    private static Playlist lastPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
     * loader or expander the worker thread most recently assigned here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Assigned only in expandPlaylist and never cleared, so it keeps the last expander after that
     * intent ends. The LOAD branch also consults its cancelled state.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Transient state
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL in onStartCommand and never reset. The LOAD and EXPAND branches both
     * treat it as cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded reply read it,
     * so it names the outcome just recorded. It starts as UNKNOWN in each new instance, while the
     * persisted copy keeps the previous instance's last value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Persistent state
    private static final String APP_PREFERENCES = "com.ExampleDev.jordandev.Audioplayer_1605421174_5100c8a3ae.PlaylistManager";
    /**
     * The only key written to APP_PREFERENCES. saveStatus writes it and readStatus reads it.
     */
    private static final String PREF_STATUS = "STATUS";

    // Maximum age of a playlist in milliseconds. Set to a day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * IntentService uses this name for its worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
     * age is accepted.
     */
    static Intent newLoadIntent(final Context context, final String filename) {
        // An explicit component plus the action, so startService reaches this service and
        // onHandleIntent takes the LOAD branch.
        Intent result = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        result.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        // The explicit 0L matters. Without this extra, onHandleIntent falls back to
        // DEFAULT_MAX_AGE_MILLISECS, a one-day limit.
        result.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or in the FAILED state.
     * When cancelled, the status is left as the caller set it; FAILED gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist result = null;

        // A new loader for each call, stored in the field so a CANCEL on the main thread can mark
        // it CANCELLED while load is running.
        playlistLoader = new Playlist.PlaylistLoader();

        try {
            // Taken before load so the time spent loading does not count toward the file's
            // age.
            final long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            // The timestamp is read only when the loader neither was cancelled nor ended FAILED.
            if (!this.playlistLoader.isCancelled() && (this.playlistLoader.state != Playlist.PlaylistLoader.State.FAILED)) {
                final long ageMillis = now - this.playlistLoader.timestamp;
                // A negative age (a timestamp in the future) is also treated as stale. With
                // maxAgeMillis 86400000, a file saved 25 h ago has age 90000000 and is
                // rejected as STALE.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    // too old
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    // The Playlist is built from the loader's data, and AudioService hears of it
                    // before onHandleIntent decides whether to publish it.
                    result = new Playlist(this.playlistLoader, this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (this.playlistLoader.state == Playlist.PlaylistLoader.State.FAILED) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (final FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch has to stay ahead of the
            // general one to yield NOT_FOUND.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Stored values are enum constant names, so renaming a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException on a value persisted earlier.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Uses the same preferences name and mode as saveStatus, so any component of the app reads
        // what the service wrote.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PlaylistManager.APP_PREFERENCES, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents use, without changing the status or
     * sending a broadcast.
     */
    static void setLastPlaylist(final Playlist playlist) {
        PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING with an error
     * broadcast, the same as an IOException. Only a successful save returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            this.setStatus(PlaylistStatus.SAVING);

            // The save runs through a PlaylistLoader wrapping the playlist. Storing it in the
            // field lets onStartCommand reach it, while onDestroy leaves it alone because status
            // is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                // Sent only after SAVED has been committed, so a receiver that calls readStatus
                // already sees SAVED.
                this.broadcastPlaylistSaved(filename);
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the persisted one in step. commit writes synchronously, so
     * readStatus in another component sees the value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {

        // Carries only the filename and no status extra, since the status is always SAVED when
        // this is sent.
        final Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum's name as a string, the form that readStatus parses back with valueOf.
     */
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences prefs = this.getSharedPreferences(PlaylistManager.APP_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, playlistStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so setStatus must be called before this.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return PlaylistManager.lastPlaylist;
    }

    /**
     * Reads the persisted value, not the instance field, so it can be called from any component
     * whether or not the service is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True during a save and also during an expand, since an EXPAND may end with a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before any onHandleIntent, so every broadcast helper can
        // rely on this being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not mark a save in
        // progress as cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)) {
            // Only a PENDING or RUNNING loader is marked. A finished, failed or already cancelled
            // loader keeps its state.
            if ((this.playlistLoader.state == Playlist.PlaylistLoader.State.PENDING) || (this.playlistLoader.state == Playlist.PlaylistLoader.State.RUNNING)) {
                this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.PlaylistExpander.State.PENDING) || (this.playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING))) {
            // The expander is cancelled through its own method, whereas the loader has its state
            // field written directly.
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // briefly even for a request that ends in ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                // With no extra, the limit is DEFAULT_MAX_AGE_MILLISECS, 86400000 ms. Intents from
                // newLoadIntent always send 0 instead, which turns the check off.
                final long maxAgeMillis = intent.getLongExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading entirely and ends in ERROR_LOADING with
                // an error broadcast.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading and takes precedence, so a playlist
                    // loaded just before a CANCEL is reported as CANCELLED_LOADING and is not
                    // published.
                    if (cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Published only here, after the cancellation check, so a cancelled load
                        // never replaces the previous playlist.
                        PlaylistManager.lastPlaylist = playlist;

                        final Intent reply = new Intent();
                        reply.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);

                        reply.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
                        // Receivers get the filename and id here. The Playlist object itself is
                        // reached through getLastPlaylist.
                        reply.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcastManager.sendBroadcast(reply);
                    } else {
                        // Reached for STALE, NOT_FOUND, ERROR_LOADING, or a loader that ended
                        // without a result. The status extra tells receivers which one.
                        final Intent reply = new Intent();
                        reply.setAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);

                        reply.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
                        reply.putExtra(PlaylistManager.EXTRA_FILENAME, filename);

                        this.broadcastManager.sendBroadcast(reply);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (PlaylistManager.ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted before the template is checked, so isExpanding and
                // isLoading report true until one of the outcomes below replaces it.
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the most recently loaded or expanded playlist.
                // Without one, the expand fails with ERROR_EXPANDING.
                final Playlist template = PlaylistManager.lastPlaylist;
                if (template != null) {
                    // Captured before expansion so error broadcasts name the template even after
                    // lastPlaylist is replaced.
                    final String templateId = template.id;

                    // A missing resource id reads as 0 and is passed unchanged to expandPlaylist.
                    final int filesResId = intent.getIntExtra(PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off here. A null filename passes this check,
                    // but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;

                    // A CANCEL handled before this intent skips expansion entirely, and the check
                    // below then reports CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        expandedPlaylist = null;
                    } else {
                        expandedPlaylist = this.expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, template);
                    }

                    // Cancellation is checked before the result, so an expansion that finished
                    // just as CANCEL arrived is dropped and lastPlaylist keeps the template.
                    if (this.cancelled || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, templateId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before lastPlaylist is replaced and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // From now on a later EXPAND starts from this expanded playlist rather
                        // than the loaded one, and a later SAVE writes it.
                        PlaylistManager.lastPlaylist = expandedPlaylist;

                        final Intent reply = new Intent();
                        reply.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only the new playlist's id is sent. The template's id is not part of the
                        // success broadcast.
                        reply.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        this.broadcastManager.sendBroadcast(reply);

                        // The status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING, all
                        // within this one intent.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, templateId);
                    }
                } else {
                    // Without a template neither a filename nor an id is known, so the error
                    // broadcast carries only the status.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);

                // Saves whatever lastPlaylist currently holds. If nothing has been loaded or
                // expanded yet, this ends in ERROR_SAVING.
                this.savePlaylist(PlaylistManager.lastPlaylist, filename);
            } else if (PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the work in
        // progress instead of waiting behind it. The cancelled flag stays set for the rest of this
        // service instance's life.
        if (intent != null) {
            // Only CANCEL is acted on here. Every other action goes straight to the queue
            // untouched.
            if (PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    // The state is written directly and unconditionally, on whatever loader the
                    // worker thread assigned last.
                    this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // Asks for the service to stop. onDestroy then runs on the main thread and cancels
                // any loader or expander still PENDING or RUNNING.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * All four ids must name string-array resources. The intent extras default to 0, for which
     * getStringArray throws Resources.NotFoundException.
     */
    private Playlist expandPlaylist(final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId, final Playlist template) {

        Playlist result = null;

        // If there are no resources, expansion is skipped and null is returned, which
        // onHandleIntent reports as ERROR_EXPANDING.
        final Resources resources = this.getResources();
        if (resources != null) {

            // Stored in the field before the resource lookups and build, so a CANCEL or onDestroy
            // can reach it while it works.
            this.playlistExpander = new Playlist.PlaylistExpander(template.id, template.title);

            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);

            // The template's metadata is copied before build, so the expanded playlist keeps
            // it while getting the tracks from the resource arrays.
            this.playlistExpander.description = template.description;
            this.playlistExpander.category = template.category;
            this.playlistExpander.author = template.author;
            this.playlistExpander.artwork = template.artwork;

            // build yields the expanded Playlist, which is the only non-null result this method
            // returns.
            result = this.playlistExpander.withTracks(files, titles, descriptions, trackTypes).build();
        }

        return result;
    }


}
