/*
 * Looks up a track's artist, album and year on a new background thread and reports the result on
 * the main looper through a TrackInfoListener. Each load call starts its own thread, so results
 * for several loads can arrive in any order. A path that is not a regular file is reported as
 * ERROR_FILE_NOT_FOUND without opening it, and a RuntimeException while reading the file is
 * reported as ERROR_UNREADABLE.
 */
package com.ralvetia.ZikosAppsDev;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Reads a track's tags from its file on a worker thread and tells the listener on the main thread.
 */
public class TrackInfoLoader {

    public interface TrackInfoListener {
        void onTrackInfo(TrackInfo information);

        /**
         * code is ERROR_FILE_NOT_FOUND or ERROR_UNREADABLE.
         */
        void onTrackInfoError(String fileLocation, int code);
    }

    public static final int ERROR_FILE_NOT_FOUND = -1;
    public static final int ERROR_UNREADABLE = -3;

    private final TrackInfoListener listener;
    /**
     * Bound to the main looper whatever thread builds the loader, so listener calls always run on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TrackInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    public void load(final String fileLocation) {
        new Thread(() -> {
            // isFile is false for directories as well as for missing paths.
            if (!new File(fileLocation).isFile()) {
                mainHandler.post(() -> listener.onTrackInfoError(fileLocation, ERROR_FILE_NOT_FOUND));
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(fileLocation);
                // extractMetadata returns null for a tag the file lacks, so any of the three
                // details can be null.
                final TrackInfo information = new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                mainHandler.post(() -> listener.onTrackInfo(information));
            } catch (RuntimeException e) {
                mainHandler.post(() -> listener.onTrackInfoError(fileLocation, ERROR_UNREADABLE));
            } finally {
                try {
                    // release is declared to throw IOException, so it needs its own catch; a
                    // failure here is only printed, and the result has already been posted.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "TrackInfoLoader").start();
    }
}
