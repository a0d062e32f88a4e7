package com.ralvetia.ZikosAppsDev;

/**
 * The tags read from a track's file; each is null when the file has none.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
