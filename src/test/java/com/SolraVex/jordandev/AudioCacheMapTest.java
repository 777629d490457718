/*
 * Checks AudioCacheMap under Robolectric. An entry counts as cached only when it is both locked
 * and given a file path. Adding past the size limit evicts the oldest unlocked entry and deletes
 * its file through the callback. New file paths take the URL's file name inside the cache
 * directory, with a numeric suffix when that name is taken.
 */
package com.SolraVex.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void onlyALockedEntryWithAFileIsCached() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setLocked("locked", true);
        map.setFilePath("path", "/music/a.mp3");
        map.setLocked("both", true);
        map.setFilePath("both", "/music/b.mp3");

        assertFalse(map.isCached("locked"));
        assertFalse(map.isCached("path"));
        assertTrue(map.isCached("both"));
        assertFalse(map.isCached("absent"));
        assertFalse(map.containsKey("absent"));
    }

    @Test
    public void pastItsSizeTheOldestUnlockedEntryAndItsFileGo() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The callback records the key and success flag. A capacity of 2 means the third entry
        // forces exactly one eviction.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File file = File.createTempFile("evicted", ".mp3");
        map.setLocked("kept", true);
        map.setFilePath("evicted", file.getAbsolutePath());
        // The third entry overflows the map. "kept" is locked, so "evicted" is the oldest unlocked
        // entry and is removed.
        map.setStatus("new", CacheItem.Status.QUEUED);

        assertTrue(map.containsKey("kept"));
        assertFalse(map.containsKey("evicted"));
        assertTrue(map.containsKey("new"));
        // Deletion completes asynchronously, so await polls until the callback has run.
        AudioCacheServiceTest.await(() -> !deleted.isEmpty());
        assertEquals("evicted true", deleted.get(0));
        assertFalse(file.exists());
    }

    @Test
    public void newFilePathsAreNamedAfterTheUrlAndNotTaken() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // nanoTime keeps the name unique, so no file left from another run occupies it.
        String name = "track" + System.nanoTime();
        // The query string is dropped from the derived name, leaving name plus ".mp3".
        String first = map.createFilePath("http://host/music/" + name + ".mp3?session=1");
        assertEquals(new File(map.getCacheDirectory(), name + ".mp3").getAbsolutePath(), first);

        map.setFilePath("other", first);
        // The first path is now held by another key, so the same name from a different host gets
        // "-1" before the extension.
        assertEquals(name + "-1.mp3", new File(map.createFilePath("http://elsewhere/" + name + ".mp3")).getName());
    }
}
