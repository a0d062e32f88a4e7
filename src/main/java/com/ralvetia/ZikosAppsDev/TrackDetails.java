package com.ralvetia.ZikosAppsDev;

/**
 * The artist, album and year shown in the track info dialog.
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String year;

    public TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
