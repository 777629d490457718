/*
 * Holds a playlist's fields and tracks and moves them to and from JSON. PlaylistLoader reads a
 * file from the app's private files into a JSONObject that the Playlist(loader, context)
 * constructor unpacks, or writes a Playlist with a timestamp added. PlaylistExpander builds a
 * Playlist directly from parallel arrays. Both helpers keep a volatile state that another thread
 * can set to CANCELLED, and their loops check it to stop early.
 */
package com.SolraVex.jordandev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A playlist file, in the app's private files, holds one JSON object:
 * the playlist's fields, its tracks and the time it was saved.
 */
public class Playlist {

    /**
     * All four fields are final, and any may be null when the source lacks it.
     */
    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    String id;
    String title;
    String description;
    String category;
    String author;
    String artwork;
    final List<Track> tracks = new ArrayList<>();

    /**
     * Used only by PlaylistExpander, which fills the fields itself.
     */
    private Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    Playlist(final PlaylistLoader loader, final Context context) {
        // The loader must have FINISHED; before that its json is still null. Fields absent from
        // the file come out null.
        final JSONObject json = loader.json;
        this.id = json.optString("id", null);
        this.title = json.optString("title", null);
        this.description = json.optString("description", null);
        this.category = json.optString("category", null);
        this.author = json.optString("author", null);
        this.artwork = json.optString("artwork", null);
        final JSONArray array = json.optJSONArray("tracks");
        // A missing tracks array gives no tracks, and elements that are not objects are skipped.
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            final JSONObject track = array.optJSONObject(i);
            if (track != null) {
                this.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
            }
        }
    }

    private JSONObject toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (final Track track : this.tracks) {
            array.put(new JSONObject().put("file", track.file).put("title", track.title)
                    .put("description", track.description).put("type", track.type));
        }
        // Uses the names the constructor reads, so a saved playlist loads back; a null field is
        // dropped, since put with a null value removes the key, and it reads back as null.
        return new JSONObject().put("id", this.id).put("title", this.title).put("description", this.description)
                .put("category", this.category).put("author", this.author).put("artwork", this.artwork)
                .put("tracks", array);
    }

    /**
     * Loads a playlist file, or saves one. State is set to CANCELLED from the main thread to stop
     * a load.
     */
    static class PlaylistLoader {

        enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        /**
         * volatile so a CANCELLED set by another thread is seen by the read loop.
         */
        volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds. */
        long timestamp;
        /**
         * Set only once a file parses and has an id; stays null otherwise.
         */
        private JSONObject json;
        /**
         * Null for the no-argument loader, which can therefore only load: save needs a playlist.
         */
        private final Playlist playlist;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when reading
         * fails; FAILED when the file holds no playlist.
         */
        void load(final Context context, final String name) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (this.isCancelled()) {
                return;
            }
            this.state = State.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final InputStream in = context.openFileInput(name);
            try {
                final byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // Checked between buffers; returning here leaves json unset and state
                    // CANCELLED, and the finally still closes the stream.
                    if (this.isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                final JSONObject read = new JSONObject(bytes.toString("UTF-8"));
                // Any JSON object without an id counts as no playlist.
                if (!read.has("id")) {
                    throw new JSONException("no playlist in " + name);
                }
                // optLong gives 0 when the file has no timestamp.
                this.timestamp = read.optLong("timestamp");
                this.json = read;
                // A cancel arriving after parsing keeps CANCELLED even though json is now set.
                if (!this.isCancelled()) {
                    this.state = State.FINISHED;
                }
            } catch (final JSONException e) {
                // Malformed text and a missing id both end here; load returns normally, so the
                // caller must check state.
                this.state = State.FAILED;
            }
        }

        void save(final Context context, final String name) throws IOException {
            // One clock reading goes into the file and into timestamp, so both agree.
            final long now = System.currentTimeMillis();
            final String text;
            try {
                text = this.playlist.toJson().put("timestamp", now).toString();
            } catch (final JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces an existing file of that name.
            final OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Reached only after the write and close succeed; on failure the old timestamp and
            // state remain.
            this.timestamp = now;
            this.state = State.FINISHED;
        }

        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
    }

    /**
     * Builds a playlist with the given id and title from arrays of track files, titles,
     * descriptions and types.
     */
    static class PlaylistExpander {

        enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        private final String id;
        private final String title;
        /**
         * Not final and not in the constructor: set these directly before build.
         */
        String description;
        String category;
        String author;
        String artwork;
        volatile State state = State.PENDING;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Must be called before build, with non-null arrays; they are kept as given, not copied,
         * and files sets the number of tracks.
         */
        PlaylistExpander withTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * One track for each file, the other arrays read at the same index (null past their
         * end). Null once cancelled.
         */
        Playlist build() {
            if (this.isCancelled()) {
                return null;
            }
            this.state = State.RUNNING;
            final Playlist result = new Playlist();
            result.id = this.id;
            result.title = this.title;
            result.description = this.description;
            result.category = this.category;
            result.author = this.author;
            result.artwork = this.artwork;
            // Example: three files and two titles give three tracks, the third with a null title;
            // titles beyond the files are ignored.
            for (int i = 0; i < this.files.length; i++) {
                // Checked before each track; a cancel midway returns null and drops the partial
                // playlist.
                if (this.isCancelled()) {
                    return null;
                }
                result.tracks.add(new Track(this.files[i], at(this.titles, i), at(this.descriptions, i), at(this.trackTypes, i)));
            }
            this.state = State.FINISHED;
            return result;
        }

        /**
         * Only sets the flag; a build on another thread notices at its next check.
         */
        void cancel() {
            this.state = State.CANCELLED;
        }

        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        private static String at(final String[] values, final int index) {
            // The array must not be null; an index past its end gives null.
            return (index < values.length) ? values[index] : null;
        }
    }
}
