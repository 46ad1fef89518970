/*
 * Exercises AudioCacheMap on its own: least-recently-used eviction past its capacity, with the
 * file's deletion reported to the eviction callback; status changes reaching the statusListener
 * field; a write/read round trip through byte streams; and mergeFrom joining two maps. Each test
 * builds its own maps, so the tests share no state.
 */
package com.alriren.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void itemPastCapacityEvictsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        List<String> reports = new ArrayList<>();
        // A capacity of 2 with a callback that records each evicted URI and its deleted flag, so a
        // third item forces exactly one eviction.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> reports.add(uri + " " + deleted));
        // A real file on disk lets the test check that evicting b deletes the file, not just the
        // entry.
        File fileB = File.createTempFile("track", ".mp3");
        map.setItemPath("a", "");
        map.setItemPath("b", fileB.getPath());
        // Touching a makes b the least recently used of the two; without this call the older
        // entry, a, would be the one evicted.
        map.isCached("a"); // a is now used after b

        // Adding c brings the map to three items against a capacity of two: b goes and a stays.
        map.setItemFlag("c", true);

        assertTrue(map.hasItem("a"));
        assertFalse(map.hasItem("b"));
        assertFalse(fileB.exists());
        // One report only, for b, with deleted true because its file existed and was removed.
        assertEquals(List.of("b true"), reports);
    }

    @Test
    public void statusChangesReachTheListener() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(4, null);
        // Set after construction; the null eviction callback goes unused here, since two items
        // never exceed a capacity of four.
        map.statusListener = (uri, status) -> changes.add(uri + " " + status);

        map.setItemStatus("a", CacheItem.Status.QUEUED);
        // The combined progress and status update fires the listener once, with the new status.
        map.setItemProgressAndStatus("a", 50, CacheItem.Status.DOWNLOADING);

        assertEquals(List.of("a QUEUED", "a DOWNLOADING"), changes);
    }

    @Test
    public void mapWrittenAndReadBackHoldsTheSameItems() throws Exception {
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setItemPath("a", "/cache/a.mp3");
        map.setItemFlag("a", true);
        map.setItemStatus("a", CacheItem.Status.DOWNLOADED);
        // b gets only a status, never a flag or path, so after the round trip it must read as not
        // cached while keeping ERROR.
        map.setItemStatus("b", CacheItem.Status.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(4, null);
        // A fresh map of the same capacity, filled only from the bytes written above.
        read.read(new ByteArrayInputStream(out.toByteArray()));

        assertTrue(read.isCached("a"));
        assertEquals("/cache/a.mp3", read.getItemPath("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, read.getItem("a").status);
        assertFalse(read.isCached("b"));
        assertEquals(CacheItem.Status.ERROR, read.getItem("b").status);
    }

    @Test
    public void mergeFromTakesTheOtherMapsNewerItems() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setItemStatus("kept", CacheItem.Status.DOWNLOADED);
        map.setItemStatus("both", CacheItem.Status.QUEUED);
        AudioCacheMap newer = new AudioCacheMap(4, null);
        newer.setItemPath("both", "/cache/both.mp3");
        newer.setItemFlag("both", true);
        newer.setItemStatus("both", CacheItem.Status.DOWNLOADED);

        // kept exists only in map and must survive; both exists in each map, and the other map's
        // path, flag and status replace its QUEUED entry.
        map.mergeFrom(newer);

        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("kept").status);
        assertTrue(map.isCached("both"));
        assertEquals("/cache/both.mp3", map.getItemPath("both"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("both").status);
    }
}
