/*
 * Exercises PlaylistManager's SAVE, LOAD, EXPAND and CANCEL actions by running intents through
 * TestSupport.run, while listen records the LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR
 * broadcasts. Each test sets the static current playlist and runs one or more intents. It then
 * checks the broadcast actions and their status extras, the current playlist, the playlist
 * AudioService holds, and the status persisted in shared preferences. samplePlaylist and
 * assertSamePlaylist are also used by the twins tests. tearDown clears the static playlist and the
 * broadcast record so that no test sees another's state.
 */
package com.ralvetia.ZikosAppsDev;

import static com.ralvetia.ZikosAppsDev.TestSupport.context;
import static com.ralvetia.ZikosAppsDev.TestSupport.last;
import static com.ralvetia.ZikosAppsDev.TestSupport.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = PlaylistManager.getPackagePrefix();
    private static final String LOADED = PlaylistManager.BROADCAST_PLAYLIST_LOADED;
    private static final String NOT_LOADED = PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String EXPANDED = PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
    private static final String SAVED = PlaylistManager.BROADCAST_PLAYLIST_SAVED;
    private static final String ERROR = PlaylistManager.BROADCAST_ERROR;

    /**
     * JUnit builds a new instance for each test, so each test starts with its own empty list.
     */
    private final List<Intent> broadcasts = listen(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);

    @After
    public void tearDown() {
        PlaylistManager.setCurrentPlaylist(null);
        TestSupport.resetBroadcasts();
    }

    static Playlist samplePlaylist() {
        // The second description is null, so a round trip also has to carry null strings.
        Playlist playlist = new Playlist.PlaylistExpander("favourites", "My favourites")
                .addTracks(new String[] {"/music/a.mp3", "/music/b.ogg"},
                        new String[] {"Alpha", "Beta"},
                        new String[] {"first", null},
                        new String[] {"music", "speech"})
                .build();
        // Index, mode, position and options are all set away from defaults, so a save or load that
        // dropped any of them would fail assertSamePlaylist.
        playlist.trackIndex = 1;
        playlist.mode = 2;
        playlist.trackPosition = 12345L;
        playlist.options = 7;
        return playlist;
    }

    /**
     * Compares field by field, track by track, because a loaded playlist is a different object
     * from the saved one.
     */
    static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.title, actual.title);
        assertEquals(expected.trackIndex, actual.trackIndex);
        assertEquals(expected.mode, actual.mode);
        assertEquals(expected.trackPosition, actual.trackPosition);
        assertEquals(expected.options, actual.options);
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            AudioItem want = expected.tracks.get(i);
            AudioItem got = actual.tracks.get(i);
            assertEquals(want.title, got.title);
            assertEquals(want.path, got.path);
            assertEquals(want.description, got.description);
            assertEquals(want.trackType, got.trackType);
        }
    }

    private static Intent action(String name, String filename) {
        // The explicit component makes the intent go to PlaylistManager; the action is the package
        // prefix plus "action." plus the name.
        Intent intent = new Intent(PREFIX + "action." + name, null, context(), PlaylistManager.class);
        if (filename != null) {
            intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        }
        return intent;
    }

    private static Intent expandIntent() {
        // EXPAND takes the resource ids of four parallel string arrays: files, titles,
        // descriptions and track types.
        return action("EXPAND", null)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    private Intent only(String action) {
        // Fails if the run sent anything besides the one expected broadcast.
        assertEquals(1, broadcasts.size());
        assertEquals(action, broadcasts.get(0).getAction());
        return broadcasts.get(0);
    }

    @Test
    public void savedPlaylistLoadsBackWholeAndTellsAudioService() {
        Playlist saved = samplePlaylist();
        PlaylistManager.setCurrentPlaylist(saved);
        TestSupport.run(PlaylistManager.class, action("SAVE", "list.dat"));
        assertEquals("list.dat", only(SAVED).getStringExtra(PlaylistManager.EXTRA_FILENAME));
        // Status is SAVED right after a save and turns FRESH once the file is loaded back.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus((ContextWrapper) context()));

        // Clearing both the playlist and the broadcasts makes the assertions below see only what
        // the load produced.
        PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        TestSupport.run(PlaylistManager.class, PlaylistManager.createLoadIntent(context(), "list.dat"));
        assertEquals("favourites", only(LOADED).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertSamePlaylist(saved, PlaylistManager.getCurrentPlaylist());
        // The loaded playlist is the very object handed to AudioService, not a copy.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus((ContextWrapper) context()));
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        TestSupport.run(PlaylistManager.class, PlaylistManager.createLoadIntent(context(), "none.dat"));
        // A missing file is reported on NOT_LOADED, not on ERROR.
        assertEquals("NOT_FOUND", only(NOT_LOADED).getStringExtra(PlaylistManager.EXTRA_STATUS));

        PlaylistManager.setCurrentPlaylist(samplePlaylist());
        TestSupport.run(PlaylistManager.class, action("SAVE", "old.dat"));
        File file = context().getFileStreamPath("old.dat");
        // Backdating the file two days (2 × 86400000 ms) against a one-day maximum age makes it
        // older than allowed, so the load reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        broadcasts.clear();
        TestSupport.run(PlaylistManager.class, PlaylistManager.createLoadIntent(context(), "old.dat")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L));
        assertEquals("STALE", only(NOT_LOADED).getStringExtra(PlaylistManager.EXTRA_STATUS));

        try (FileOutputStream out = context().openFileOutput("broken.dat", 0)) {
            // Two bytes that are not a saved playlist make the load fail with ERROR_LOADING.
            out.write(new byte[] {1, 0});
        }
        broadcasts.clear();
        TestSupport.run(PlaylistManager.class, PlaylistManager.createLoadIntent(context(), "broken.dat"));
        assertEquals("ERROR_LOADING", only(NOT_LOADED).getStringExtra(PlaylistManager.EXTRA_STATUS));

        broadcasts.clear();
        TestSupport.run(PlaylistManager.class, PlaylistManager.createLoadIntent(context(), ""));
        // An empty filename is reported on the ERROR broadcast rather than NOT_LOADED, with the
        // same ERROR_LOADING status.
        assertEquals("ERROR_LOADING", only(ERROR).getStringExtra(PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandAddsBundledTracksKeepsPlaceAndSaves() {
        Playlist original = samplePlaylist();
        PlaylistManager.setCurrentPlaylist(original);
        TestSupport.run(PlaylistManager.class, expandIntent()
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "expanded.dat"));

        // With EXTRA_SAVE_AFTER_EXPANDING the expansion is announced first, then the save.
        assertEquals(EXPANDED, broadcasts.get(0).getAction());
        assertEquals(SAVED, broadcasts.get(1).getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.getPlaylist());
        String[] titles = context().getResources().getStringArray(R.array.playlist_titles);
        String[] files = context().getResources().getStringArray(R.array.playlist_files);
        // The expanded track list matches the bundled arrays exactly in length and order.
        assertEquals(titles.length, expanded.tracks.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], expanded.tracks.get(i).title);
            assertEquals(files[i], expanded.tracks.get(i).path);
        }
        // The playlist's id and place (position, options, mode, index) carry over from the
        // playlist being expanded.
        assertEquals(original.id, expanded.id);
        assertEquals(original.trackPosition, expanded.trackPosition);
        assertEquals(original.options, expanded.options);
        assertEquals(original.mode, expanded.mode);
        assertEquals(original.trackIndex, expanded.trackIndex);

        PlaylistManager.setCurrentPlaylist(null);
        TestSupport.run(PlaylistManager.class, PlaylistManager.createLoadIntent(context(), "expanded.dat"));
        // Loading the saved file gives back the expanded playlist, so the save really followed the
        // expansion.
        assertSamePlaylist(expanded, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandWithoutCurrentPlaylistFails() {
        TestSupport.run(PlaylistManager.class, expandIntent());
        assertEquals("ERROR_EXPANDING", only(ERROR).getStringExtra(PlaylistManager.EXTRA_STATUS));
        // A failed expansion leaves no playlist behind.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsQueuedLoadAndExpand() {
        Playlist current = samplePlaylist();
        PlaylistManager.setCurrentPlaylist(current);
        TestSupport.run(PlaylistManager.class, action("SAVE", "list.dat"));
        broadcasts.clear();

        TestSupport.run(PlaylistManager.class,
                PlaylistManager.createLoadIntent(context(), "list.dat"), action("CANCEL", null));
        assertEquals("CANCELLED_LOADING", only(ERROR).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertSame(current, PlaylistManager.getCurrentPlaylist());

        broadcasts.clear();
        TestSupport.run(PlaylistManager.class, expandIntent(), action("CANCEL", null));
        // The first ERROR tells of the cancel; the failed expansion then reports its own.
        Intent error = broadcasts.get(0);
        assertEquals(ERROR, error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(PlaylistManager.EXTRA_STATUS));
        // The cancel report names the id of the playlist that was being expanded.
        assertEquals(current.id, error.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertSame(current, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusQueriesReadWhatAnotherContextPersisted() {
        ContextWrapper other = new ContextWrapper(context());
        // The preferences file is named by the prefix without its last character.
        String prefs = PREFIX.substring(0, PREFIX.length() - 1);
        // With nothing stored, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(other));
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // Writing each status name under STATUS with commit, then reading through another
            // ContextWrapper, shows the status is read from preferences each time, not kept in
            // memory.
            context().getSharedPreferences(prefs, 0).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, PlaylistManager.readStatus(other));
            assertEquals(status == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(other));
            assertEquals(status == PlaylistStatus.EXPANDING || status == PlaylistStatus.LOADING,
                    PlaylistManager.isLoadingOrExpanding(other));
            assertEquals(status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING,
                    PlaylistManager.isSavingOrExpanding(other));
        }
        // No current playlist is set here, so the save fails; it persists ERROR_SAVING and
        // broadcasts ERROR.
        TestSupport.run(PlaylistManager.class, action("SAVE", "x.dat"));
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStatus(other));
        assertFalse(PlaylistManager.isSavingOrExpanding(other));
        assertNotNull(last(broadcasts, ERROR));
    }
}
