/*
 * Keeps per-URL download state in an access-ordered LinkedHashMap guarded by the object's monitor.
 * Every public setter goes through obtain, which creates a missing entry with put, and put trims
 * the map to its size by evicting unlocked entries from the least recently used end and handing
 * their files to FileDeleteTask. Listeners run outside the lock: statusListener from setStatus on
 * the caller's thread, deleteListener from the delete task's result on the main thread. writeTo
 * and readFrom turn the whole map into one JSON object and back, and createFilePath picks an
 * unused file name in the cache directory.
 */
package com.SolraVex.jordandev;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a URL key to its CacheItem, holding at most size entries. Past that, the least recently
 * used entry that is not locked goes, and its file is deleted with FileDeleteTask. A cache file
 * holds the map as one JSON object keyed by URL, oldest entry first.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A shared map of size 0: each put evicts every other unlocked entry, so it holds at most the
     * newest entry plus locked ones.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read into a local only when a delete finishes, so setting or clearing it affects deletes
     * already queued.
     */
    public DeleteListener deleteListener;
    public CacheServiceApi.StatusListener statusListener;

    /**
     * Checked only after a put; locked entries are never removed, so the map can stay above this
     * when too many are locked.
     */
    private final int size;
    // Access order: the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // get counts as an access in this map, so even a read moves the key to the most recent end
        // and shields it from eviction.
        CacheItem item = items.get(key);
        // The fallback is a new object each call, so changing it never touches the map; a tracked
        // key returns the map's own item, whose changes do show.
        return (item != null) ? item : CacheItem.getEmpty();
    }

    /**
     * Tells statusListener when the status changes, after the map is unlocked.
     */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem.Status oldStatus;
        synchronized (this) {
            // obtain creates a missing entry, which may evict others, and marks this key as most
            // recently used.
            CacheItem item = obtain(key);
            oldStatus = item.status;
            item.status = status;
        }
        // Read once, so a listener cleared by another thread between the check and the call can't
        // turn into null at the call.
        CacheServiceApi.StatusListener listener = statusListener;
        // Only a real change notifies: setting DOWNLOADING twice reports once.
        if (oldStatus != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setLocked(String key, boolean locked) {
        obtain(key).locked = locked;
    }

    public synchronized void setProgress(String key, int totalBytes) {
        obtain(key).progress = totalBytes;
    }

    public void setProgressAndStatus(String key, int totalBytes, CacheItem.Status status) {
        // Two separate lock holds: another thread can run between them and see the new progress
        // with the old status.
        setProgress(key, totalBytes);
        setStatus(key, status);
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Never null: an unknown key or null path gives "", and getFileName then gives "" as well.
        return (item != null && item.filePath != null) ? item.filePath : "";
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A path that is set but not locked does not count as cached.
        return item != null && item.locked && item.filePath != null && item.filePath.length() > 0;
    }

    /**
     * A path in the cache directory named after the URL's last segment, numbered where a file or
     * another entry already holds that name: "a.mp3", then "a-1.mp3".
     */
    public synchronized String createFilePath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        // A key ending in a slash leaves nothing, hence the fallback name.
        if (name.length() == 0) {
            name = "audio";
        }
        // dot > 0 keeps a name that starts with its only dot whole: ".mix" has no extension, so
        // its next free name is ".mix-1".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getCacheDirectory(), name);
        // Both the disk and the map's stored paths are checked, so a path already stored for an
        // entry whose file is not on disk yet is skipped too; the loop tries a-1, a-2 and so on
        // until neither holds the name.
        for (int i = 1; file.exists() || holdsPath(file.getAbsolutePath()); i++) {
            file = new File(getCacheDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Android sets java.io.tmpdir to the app's cache folder.
     */
    public String getCacheDirectory() {
        // Only builds the path; the folder is not created here.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * The other map's entries go in as copies, replacing those of the same key.
     */
    public void addAll(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its lock and read into this one under this lock, so the
        // two locks are never held together.
        synchronized (other) {
            // Copying an access-ordered map keeps its current order, so entries go in least recent
            // first and the other map's most recent key ends most recent here as well.
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem from = entry.getValue();
                // New items, so later changes in either map leave the other alone; these puts can
                // evict this map's own entries once it is over its size.
                CacheItem item = new CacheItem();
                item.status = from.status;
                item.locked = from.locked;
                item.filePath = from.filePath;
                item.progress = from.progress;
                put(entry.getKey(), item);
            }
        }
    }

    public void writeTo(File file) throws IOException {
        String text;
        // Iterating entrySet is not an access, so writing leaves the eviction order as it was;
        // only building the text holds the lock, the file is written after release.
        synchronized (this) {
            try {
                JSONObject json = new JSONObject();
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("status", item.status.name())
                            .put("locked", item.locked)
                            .put("path", item.filePath)
                            .put("progress", item.progress));
                }
                text = json.toString();
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }
        // FileOutputStream replaces whatever the file held before.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }

    /**
     * Adds the entries of a cache file. A missing file throws FileNotFoundException, and one that
     * holds no cache map an IOException.
     */
    public void readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) >= 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        finally {
            in.close();
        }
        try {
            // Parsing happens before the lock is taken; only the inserts hold it.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            synchronized (this) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject entry = json.getJSONObject(key);
                    CacheItem item = new CacheItem();
                    // valueOf throws IllegalArgumentException for an unknown name and the getters
                    // throw JSONException for a missing or mistyped field; both become
                    // IOException, and entries read before the bad one stay in the map.
                    item.status = CacheItem.Status.valueOf(entry.getString("status"));
                    item.locked = entry.getBoolean("locked");
                    item.filePath = entry.getString("path");
                    item.progress = entry.getInt("progress");
                    // Entries go in file order through put, so a file with more unlocked entries
                    // than size keeps only the last ones: with size 2 and unlocked A, B, C, B and
                    // C remain and A's file is queued for deletion.
                    put(key, item);
                }
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * The caller must hold the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Puts the item, then, while the map is over its size, drops the least recently used entries
     * that are not locked, deleting their files.
     */
    private void put(String key, CacheItem item) {
        // Replacing an existing key also moves it to the most recent end.
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
        // Example with size 2 holding locked A and unlocked B: putting C makes 3, A is skipped as
        // locked, B is removed and its file deleted, leaving A and C. The loop also ends when the
        // iterator runs out, so with every older entry locked the map stays over size.
        while (items.size() > size && entries.hasNext()) {
            Map.Entry<String, CacheItem> eldest = entries.next();
            // The item just put is never removed, even when size is 0.
            if (!eldest.getValue().locked && eldest.getValue() != item) {
                entries.remove();
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        // A null or empty path, or a file already gone, starts no task, so deleteListener hears
        // nothing for it.
        if (path != null && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * A linear scan comparing exact strings, so only the same absolute path form matches.
     */
    private boolean holdsPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }
}
