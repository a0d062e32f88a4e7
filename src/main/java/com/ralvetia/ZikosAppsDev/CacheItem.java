package com.ralvetia.ZikosAppsDev;

/**
 * One entry of the audio cache: the file that a source URI is downloaded into.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The source URI the entry is kept under; empty for the item that stands for no item.
     */
    public final String key;
    /**
     * Name of the file in the cache directory; empty until one is chosen.
     */
    public String filename = "";
    public int size;
    public Status status = Status.READY;
    public boolean downloaded;

    CacheItem(String key) {
        this.key = key;
    }

    CacheItem(CacheItem other) {
        this(other.key);
        filename = other.filename;
        size = other.size;
        status = other.status;
        downloaded = other.downloaded;
    }

    /**
     * Returned where there is no such item.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
