/*
 * Drives the first screen. onCreate registers for PlaylistManager's broadcasts and asks it to load
 * PLAYLIST_FILENAME. A NOT_LOADED reply starts an EXPAND from the bundled resource arrays, and a
 * LOADED or EXPANDED reply fills the grid from the current playlist. Tapping a track opens a
 * progress dialog, guarded by a timeout, then the info dialog built from the info fields.
 */
package com.ralvetia.ZikosAppsDev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: loads the playlist (building and saving it from the bundled tracks on the first
 * start), shows its tracks in a grid and shows a track's info when it is tapped.
 */
public class AudioplayerActivity extends Activity {

    /**
     * The same name is loaded in onCreate and given as the save target when expanding, so an
     * expanded and saved playlist is the one the load asks for.
     */
    static final String PLAYLIST_FILENAME = "playlist.dat";
    private static final String PLAYLIST_ID = "bundled";
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The guard fires after 10 seconds if the tag read has not removed it by then.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    /**
     * These six values are read in this order by composeTrackInfoText, paired by index with the
     * track_info_labels array, so that array needs at least six entries in the same order.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoPath = "";
    boolean trackInfoShown;
    String trackInfoErrorLocation;

    private String trackInfoText = "";
    private final Handler handler = new Handler();
    private Runnable trackInfoGuard;
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver receiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        setContentView(grid);

        // The receiver is registered before the load starts, so the reply to that load can't
        // arrive unheard.
        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Dropping pending callbacks stops the timeout guard and a posted fallback from running
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Builds the playlist from the bundled arrays into an empty current playlist and saves it.
     */
    private void expandBundledPlaylist() {
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).build());
        Intent intent = new Intent(PlaylistManager.getPackagePrefix() + "action.EXPAND", null,
                this, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        // Saving is requested so the expanded playlist is written to the file that onCreate loads.
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        startService(intent);
    }

    /**
     * Shows the progress dialog, then the info dialog once the tags are read. A file that can't
     * be read leaves the guard to close the progress dialog and tell the user.
     */
    void showTrackInfo(AudioItem item) {
        showDialog(DIALOG_GETTING_TRACK_INFO);
        // Removing the previous guard first means a second tap doesn't leave an older timeout
        // running next to the new one.
        handler.removeCallbacks(trackInfoGuard);
        trackInfoGuard = new TrackInfoTimeout(this);
        handler.postDelayed(trackInfoGuard, TRACK_INFO_TIMEOUT_MILLIS);
        // Tags are read only from a regular local file. A URI, a missing file or a null path goes
        // to the fallback, which is posted rather than run in place so the progress dialog is
        // shown before it.
        if (item.path != null && new File(item.path).isFile()) {
            new TrackInfoLoader(new TrackInfoLoadListener(this, item)).load(item.path);
        } else {
            handler.post(new TrackInfoFallback(this, item));
        }
    }

    static void showTrackDetails(AudioplayerActivity activity, AudioItem item, TrackInfo info) {
        // A track counts as tagged only if artist, album or year is non-null; a title alone is not
        // enough. Otherwise null is passed on, as it is when info itself is null.
        boolean hasTags = info != null && (info.artist != null || info.album != null || info.year != null);
        new TrackInfoDialogCallback(activity, item).onTrackDetails(hasTags ? info : null);
    }

    /**
     * Removes the pending guard.
     */
    static void removeTrackInfoGuard(AudioplayerActivity activity) {
        activity.handler.removeCallbacks(activity.trackInfoGuard);
    }

    /**
     * Composes the info dialog's text, one line for each field that has a value.
     */
    static void composeTrackInfoText(AudioplayerActivity activity) {
        StringBuilder text = new StringBuilder();
        String[] values = {activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoYear, activity.infoComment, activity.infoPath};
        String[] labels = activity.getResources().getStringArray(R.array.track_info_labels);
        for (int i = 0; i < values.length; i++) {
            // Empty or null values are skipped. For example, a title "Song", an empty artist and a
            // path "/a.mp3" give two lines, labels[0] with "Song" and labels[5] with "/a.mp3". The
            // trim removes the final newline.
            if (values[i] != null && values[i].length() > 0) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        activity.trackInfoText = text.toString().trim();
    }

    /**
     * Removes the info dialog so that the next showDialog builds it with the new text.
     */
    static void removeTrackInfoDialog(AudioplayerActivity activity) {
        // showDialog reuses a dialog it has already created, so without this the old text would be
        // shown again.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        // Any other id falls to the platform default.
        return super.onCreateDialog(id);
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED triggers the bundled build; LOADED and EXPANDED both show whatever
            // is the current playlist.
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandBundledPlaylist();
            } else {
                adapter.show(PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> tracks = new ArrayList<>();

        void show(Playlist playlist) {
            tracks.clear();
            // A null playlist leaves the grid empty instead of failing.
            if (playlist != null) {
                tracks.addAll(playlist.tracks);
            }
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            cell.setMinHeight(120);
            cell.setPadding(24, 24, 24, 24);
            return new TrackHolder(cell);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // The listener is set on every bind, so a recycled cell opens the track it shows now.
            holder.title.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
