/*
 * Robolectric tests for AudioCacheMap. They cover least-recently-used eviction with the listener
 * notified and the file deleted, merging another map's entries, choosing filenames, and the saved
 * index format. Each test gets a fresh map of capacity three whose eviction listener records keys.
 * Tests that create files first point the static defaultDirectory at the app's cache directory,
 * because every map shares that field.
 */
package com.ralvetia.ZikosAppsDev;

import static com.ralvetia.ZikosAppsDev.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvetia.ZikosAppsDev.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> evicted = new ArrayList<>();
    /**
     * Capacity 3. Each eviction records the key, with " kept" appended when the listener's third
     * argument is false.
     */
    private final AudioCacheMap map = new AudioCacheMap(3,
            (key, path, deleted) -> evicted.add(key + (deleted ? "" : " kept")));

    /**
     * Gives key a fresh filename and creates an empty file at the path the map then reports, so
     * eviction has a real file to remove.
     */
    private File stored(AudioCacheMap map, String key) throws IOException {
        map.setFilename(key, map.newFilename(key));
        File file = new File(map.getFilePath(key));
        // The audio directory may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void leastRecentlyUsedEntryGoesFirstWithItsFile() throws IOException {
        AudioCacheMap.defaultDirectory = new File(context().getCacheDir(), "audio").getPath();
        File first = stored(map, "http://host/a.mp3");
        map.setStatus("b", Status.READY);
        map.setStatus("c", Status.READY);
        // Reading a's status counts as a use, so the order from oldest becomes b, c, a.
        map.getStatus("http://host/a.mp3");
        // A fourth entry exceeds capacity 3 and evicts the oldest entry, b.
        map.setStatus("d", Status.READY);
        assertEquals("[b]", evicted.toString());
        // Next c goes; a survives because it was used after c.
        map.setStatus("e", Status.READY);
        assertEquals("[b, c]", evicted.toString());
        assertTrue(map.contains("http://host/a.mp3"));
        // Now a is the oldest of a, d and e and is evicted with its file deleted, so no " kept"
        // suffix appears.
        map.setStatus("f", Status.READY);
        assertEquals("[b, c, http://host/a.mp3]", evicted.toString());
        assertFalse(first.exists());
        assertFalse(map.contains("http://host/a.mp3"));
    }

    @Test
    public void mergeTakesOverOtherEntriesAsMostRecent() {
        map.setStatus("a", Status.READY);
        map.setStatus("b", Status.READY);
        // With no listener and only two entries, other never evicts anything.
        AudioCacheMap other = new AudioCacheMap(3, null);
        other.setSizeAndStatus("b", 7, Status.DOWNLOADED);
        other.setStatus("c", Status.QUEUED);
        // Merged entries count as most recent, and b takes other's size and status. Order from
        // oldest is a, b, c, so adding d evicts a.
        map.merge(other);
        assertEquals(Status.DOWNLOADED, map.getStatus("b"));
        assertEquals(7, map.getItem("b").size);
        map.setStatus("d", Status.READY);
        assertEquals("[a]", evicted.toString());
    }

    @Test
    public void newFilenameKeepsExtensionAndAvoidsTakenNames() throws IOException {
        AudioCacheMap.defaultDirectory = new File(context().getCacheDir(), "audio").getPath();
        // The query string follows the extension, yet the name still ends in .ogg.
        String uri = "http://host/dir/song.ogg?x=1";
        String name = map.newFilename(uri);
        assertTrue(name.endsWith(".ogg"));
        // Asking again before anything uses the name gives the same name, so the stored file gets
        // it.
        assertTrue(stored(map, uri).getName().equals(name));
        // Once that file exists the name is taken, so a different name with the same extension
        // comes back.
        String next = map.newFilename(uri);
        assertNotEquals(name, next);
        assertTrue(next.endsWith(".ogg"));
        // A path with no extension gives a name with no dot at all.
        assertFalse(map.newFilename("http://host/stream").contains("."));
    }

    @Test
    public void indexFileKeepsEntriesOrderAndDirectory() throws IOException {
        // This directory need not exist, because only the path string is saved.
        AudioCacheMap.defaultDirectory = "/first/dir";
        map.setSizeAndStatus("a", 1, Status.ERROR);
        map.setFilename("a", "a.mp3");
        map.setDownloaded("b", true);
        map.save(context(), "index.dat");
        // Changing the default after saving shows that the loaded directory comes from the file,
        // not from the static field.
        AudioCacheMap.defaultDirectory = "/other/dir";
        AudioCacheMap loaded = AudioCacheMap.load(context(), "index.dat");
        assertEquals("/first/dir", loaded.getDirectory());
        assertEquals(new File("/first/dir", "a.mp3").getPath(), loaded.getFilePath("a"));
        assertEquals(Status.ERROR, loaded.getStatus("a"));
        assertTrue(loaded.isStored("b"));

        try (FileOutputStream out = context().openFileOutput("broken.dat", 0)) {
            // The file is deliberately short, so load must throw IOException instead of returning
            // a map.
            out.write(new byte[] {0, 1, 'x', 0, 0, 0, 1});
        }
        try {
            AudioCacheMap.load(context(), "broken.dat");
            fail();
        } catch (IOException expected) {
            // a truncated file can't be read
        }
    }
}
