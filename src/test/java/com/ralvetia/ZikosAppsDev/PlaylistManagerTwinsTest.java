package com.ralvetia.ZikosAppsDev;

import static com.ralvetia.ZikosAppsDev.PlaylistManagerTest.assertSamePlaylist;
import static com.ralvetia.ZikosAppsDev.PlaylistManagerTest.samplePlaylist;
import static com.ralvetia.ZikosAppsDev.TestSupport.context;
import static com.ralvetia.ZikosAppsDev.TestSupport.last;
import static com.ralvetia.ZikosAppsDev.TestSupport.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589913671_266baa7443_PlaylistManager.setCurrentPlaylist(null);
        TestSupport.resetBroadcasts();
    }

    @Test
    public void audioplayerPlaylistManagerSavesAndLoads() {
        String prefix = AudioplayerPlaylistManager.getPreferencesName();
        List<Intent> broadcasts = listen(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED");
        Playlist saved = samplePlaylist();
        AudioplayerPlaylistManager.setCurrentPlaylist(saved);
        TestSupport.run(AudioplayerPlaylistManager.class,
                new Intent(prefix + "action.SAVE", null, context(), AudioplayerPlaylistManager.class)
                        .putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", "twin.dat"));
        assertNotNull(last(broadcasts, prefix + "broadcast.PLAYLIST_SAVED"));

        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        TestSupport.run(AudioplayerPlaylistManager.class,
                AudioplayerPlaylistManager.createLoadIntent(context(), "twin.dat"));
        assertNotNull(last(broadcasts, prefix + "broadcast.PLAYLIST_LOADED"));
        assertSamePlaylist(saved, AudioplayerPlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH,
                AudioplayerPlaylistManager.readStatus((ContextWrapper) context()));
    }

    @Test
    public void numberedPlaylistManagerSavesAndLoads() {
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
    }
}
