package com.ralvetia.ZikosAppsDev;

/**
 * One track of a playlist. The path is the track's file or URI.
 */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
