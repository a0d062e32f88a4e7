/*
 * Holds a playlist's id, title, saved play position and ordered AudioItem tracks. PlaylistLoader
 * moves a playlist to and from an app-private file, and PlaylistExpander builds one from parallel
 * string arrays. The file layout is id, title, trackIndex, mode, trackPosition, options, a track
 * count, then four strings per track. Each string is preceded by a boolean that marks null. Both
 * helpers keep a TaskState that goes from PENDING to RUNNING, then to FINISHED unless a cancel or
 * an IOException has already set it to CANCELLED or FAILED.
 */
package com.ralvetia.ZikosAppsDev;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the player's place in it. PlaylistLoader reads and writes it in the
 * app's private files; PlaylistExpander builds it from string arrays.
 */
public class Playlist {
    public final String id;
    public final String title;
    public int trackIndex;
    public int mode;
    public long trackPosition;
    public int options;
    /**
     * The list object is never replaced: the loader fills a new playlist's list while reading, and
     * the expander appends to its own through addTracks.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Package-private, so outside code gets playlists from the nested helpers; trackIndex, mode,
     * trackPosition and options start at zero.
     */
    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist file (no-argument constructor) or saves a playlist (the other one). The
     * file holds the fields in order, then the track count and each track's four strings.
     */
    public static class PlaylistLoader {

        /**
         * PlaylistExpander keeps its own state in this same enum.
         */
        public enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load between tracks.
         */
        public volatile TaskState state = TaskState.PENDING;
        /**
         * Modification time of the file loaded, in milliseconds.
         */
        public long lastModified;
        /**
         * Set by the saving constructor, or by a load that read every track; save reads its
         * fields, so a saving loader needs it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == TaskState.RUNNING;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == TaskState.FAILED;
        }

        /**
         * Throws FileNotFoundException when the app has no such file.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and keeps the CANCELLED state.
            if (isCancelled()) {
                return;
            }
            state = TaskState.RUNNING;
            // A missing file throws from openFileInput in the resource header, and the catch below
            // still covers it, so the state becomes FAILED before the exception propagates.
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                // Arguments are evaluated left to right, so the first string read is the id and
                // the second is the title, which is the order save writes them.
                Playlist read = new Playlist(readString(in), readString(in));
                read.trackIndex = in.readInt();
                read.mode = in.readInt();
                read.trackPosition = in.readLong();
                read.options = in.readInt();
                // The count is read once; zero or a negative count gives an empty track list. For
                // example, a count of 2 reads eight more strings.
                for (int count = in.readInt(); count > 0; count--) {
                    // Returning here skips the assignment to playlist and finish, so a cancelled
                    // load keeps the previous playlist and the CANCELLED state; the stream still
                    // closes.
                    if (isCancelled()) {
                        return;
                    }
                    // The strings are read as title, path, description and trackType, which is the
                    // order save writes them and the order PlaylistExpander passes them.
                    read.tracks.add(new AudioItem(
                            readString(in), readString(in), readString(in), readString(in)));
                }
                // Assigned only after every track has been read, so a failure or cancel partway
                // through never exposes a partial playlist.
                playlist = read;
            } catch (IOException e) {
                state = TaskState.FAILED;
                throw e;
            }
            // Runs after the stream closes; a cancel that arrives after the last track still
            // leaves CANCELLED in place.
            finish();
        }

        /**
         * Returns the playlist from a finished load or from the saving constructor, and null if
         * neither supplied one.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes every track whatever the state. MODE_PRIVATE replaces an existing file instead of
         * appending to it.
         */
        public void save(Context context, String filename) throws IOException {
            state = TaskState.RUNNING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                out.writeInt(playlist.trackIndex);
                out.writeInt(playlist.mode);
                out.writeLong(playlist.trackPosition);
                out.writeInt(playlist.options);
                // The count goes before the tracks so that load knows how many four-string groups
                // follow.
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    writeString(out, item.title);
                    writeString(out, item.path);
                    writeString(out, item.description);
                    writeString(out, item.trackType);
                }
            } catch (IOException e) {
                state = TaskState.FAILED;
                throw e;
            }
            finish();
        }

        /**
         * Only RUNNING moves to FINISHED, so a CANCELLED state set by another thread during the
         * work is kept.
         */
        private void finish() {
            if (state == TaskState.RUNNING) {
                state = TaskState.FINISHED;
            }
        }

        /**
         * Mirrors writeString: a false flag means null, and no UTF data follows it.
         */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        /**
         * writeUTF throws UTFDataFormatException when a string's encoded form exceeds 65535 bytes.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a playlist with the given id and title from parallel arrays of files, titles,
     * descriptions and track types; the public fields are copied into it.
     */
    public static class PlaylistExpander {
        /**
         * These four fields are copied into the playlist by build.
         */
        public int trackIndex;
        public int mode;
        public long trackPosition;
        public int options;
        private final Playlist playlist;
        /**
         * Private, unlike the loader's state, so cancel is the only way another thread changes it.
         */
        private volatile PlaylistLoader.TaskState state = PlaylistLoader.TaskState.PENDING;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * A cancel stops the adding before the next track.
         */
        public PlaylistExpander addTracks(
                String[] files,
                String[] titles,
                String[] descriptions,
                String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.TaskState.RUNNING;
            // The loop runs to files.length, so titles, descriptions and trackTypes must be at
            // least that long. A cancel is checked before each track, and tracks already added
            // stay in the list.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (state == PlaylistLoader.TaskState.RUNNING) {
                state = PlaylistLoader.TaskState.FINISHED;
            }
            return this;
        }

        /**
         * Copies the public fields on every call, so values set after addTracks still apply. The
         * same Playlist object comes back each time, so a later addTracks also grows a playlist
         * already returned.
         */
        public Playlist build() {
            playlist.trackIndex = trackIndex;
            playlist.mode = mode;
            playlist.trackPosition = trackPosition;
            playlist.options = options;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.TaskState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.TaskState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.TaskState.RUNNING;
        }
    }
}
