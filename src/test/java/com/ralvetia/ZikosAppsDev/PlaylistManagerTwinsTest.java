/*
 * Runs the same save, load and expand round trip on AudioplayerPlaylistManager and on
 * Audioplayer_1589913671_266baa7443_PlaylistManager. The two take the same action names under
 * their own prefixes and read extras under their own key prefixes. Each test listens for that
 * class's SAVED and LOADED broadcasts, saves samplePlaylist to twin.dat, clears it and loads it
 * back, and checks the status is FRESH. It then expands with the bundled arrays and checks that
 * the status is EXPANDED and that AudioService holds the class's current playlist.
 */
package com.ralvetia.ZikosAppsDev;

import static com.ralvetia.ZikosAppsDev.PlaylistManagerTest.assertSamePlaylist;
import static com.ralvetia.ZikosAppsDev.PlaylistManagerTest.samplePlaylist;
import static com.ralvetia.ZikosAppsDev.TestSupport.context;
import static com.ralvetia.ZikosAppsDev.TestSupport.last;
import static com.ralvetia.ZikosAppsDev.TestSupport.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTwinsTest {

    @After
    public void tearDown() {
        // Each class keeps its own static current playlist, so both have to be cleared.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589913671_266baa7443_PlaylistManager.setCurrentPlaylist(null);
        TestSupport.resetBroadcasts();
    }

    /**
     * Expands the twin's current playlist with the bundled arrays; extraPrefix names its extras.
     */
    private static <T extends Service> void expand(Class<T> type, String prefix, String extraPrefix) {
        // The four resource-id extras are named extraPrefix plus the key, so each class is sent
        // the keys it reads.
        TestSupport.run(type, new Intent(prefix + "action.EXPAND", null, context(), type)
                .putExtra(extraPrefix + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extraPrefix + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
    }

    @Test
    public void audioplayerPlaylistManagerSavesAndLoads() {
        // The same prefix starts both the action and the broadcast names of this class.
        String prefix = AudioplayerPlaylistManager.getPreferencesName();
        List<Intent> broadcasts = listen(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED");
        Playlist saved = samplePlaylist();
        AudioplayerPlaylistManager.setCurrentPlaylist(saved);
        TestSupport.run(AudioplayerPlaylistManager.class,
                new Intent(prefix + "action.SAVE", null, context(), AudioplayerPlaylistManager.class)
                        .putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", "twin.dat"));
        assertNotNull(last(broadcasts, prefix + "broadcast.PLAYLIST_SAVED"));

        // Clearing first means the assertion below can only pass if the load filled the playlist
        // from twin.dat.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        TestSupport.run(AudioplayerPlaylistManager.class,
                AudioplayerPlaylistManager.createLoadIntent(context(), "twin.dat"));
        assertNotNull(last(broadcasts, prefix + "broadcast.PLAYLIST_LOADED"));
        assertSamePlaylist(saved, AudioplayerPlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH,
                AudioplayerPlaylistManager.readStatus((ContextWrapper) context()));

        expand(AudioplayerPlaylistManager.class, prefix, "com.example.musicapp.PlaylistManager.extra.");
        assertEquals(PlaylistStatus.EXPANDED, AudioplayerPlaylistManager.readStatus((ContextWrapper) context()));
        // Expanding hands the class's current playlist to AudioService as the very same object.
        assertSame(AudioplayerPlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
    }

    @Test
    public void numberedPlaylistManagerSavesAndLoads() {
        // This class takes its prefix from getPrefix and reports its status through getStatus, not
        // readStatus.
        String prefix = Audioplayer_1589913671_266baa7443_PlaylistManager.getPrefix();
        List<Intent> broadcasts = listen(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED");
        Playlist saved = samplePlaylist();
        Audioplayer_1589913671_266baa7443_PlaylistManager.setCurrentPlaylist(saved);
        TestSupport.run(Audioplayer_1589913671_266baa7443_PlaylistManager.class,
                new Intent(prefix + "action.SAVE", null, context(),
                        Audioplayer_1589913671_266baa7443_PlaylistManager.class)
                        .putExtra("com.example.audio.PlaylistManager.extra.FILENAME", "twin.dat"));
        assertNotNull(last(broadcasts, prefix + "broadcast.PLAYLIST_SAVED"));

        Audioplayer_1589913671_266baa7443_PlaylistManager.setCurrentPlaylist(null);
        TestSupport.run(Audioplayer_1589913671_266baa7443_PlaylistManager.class,
                Audioplayer_1589913671_266baa7443_PlaylistManager.createLoadIntent(context(), "twin.dat"));
        assertNotNull(last(broadcasts, prefix + "broadcast.PLAYLIST_LOADED"));
        assertSamePlaylist(saved, Audioplayer_1589913671_266baa7443_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589913671_266baa7443_PlaylistManager
                .getStatus((ContextWrapper) context()));

        expand(Audioplayer_1589913671_266baa7443_PlaylistManager.class, prefix, "com.example.audio.PlaylistManager.extra.");
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1589913671_266baa7443_PlaylistManager
                .getStatus((ContextWrapper) context()));
        // As with the other class, AudioService ends up holding this class's current playlist
        // after the expansion.
        assertSame(Audioplayer_1589913671_266baa7443_PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
    }
}
