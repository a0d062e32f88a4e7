package com.ralvetia.ZikosAppsDev;

/**
 * The tags read from a track's file; each is null when the file has none. They are the details
 * the track info dialog shows.
 */
public class TrackInfo extends TrackDetails {

    public TrackInfo(String artist, String album, String year) {
        super(artist, album, year);
    }
}
