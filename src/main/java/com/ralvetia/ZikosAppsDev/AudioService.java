package com.ralvetia.ZikosAppsDev;

/**
 * The playback side that the playlist services tell of each playlist they load or expand. It keeps
 * the playlist handed to it, the one playback would use; no player is written here.
 */
public class AudioService {

    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
