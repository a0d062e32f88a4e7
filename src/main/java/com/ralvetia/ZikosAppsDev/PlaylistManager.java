package com.ralvetia.ZikosAppsDev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles one queued request at a time on a worker thread. Cancellation arrives
 * on the main thread through onStartCommand, which is why the task, status and cancelled fields
 * are volatile.
 */
public class PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
     * callers. onHandleIntent replaces it only after a load or expansion that succeeded and was
     * not cancelled.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the most recent load or save task and is never cleared once that task ends.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;

    private volatile PlaylistStatus status;

    /**
     * Set only by a cancel request and never reset. Once it is true, every later load or expand
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    // Actions supported by the PlaylistManager:

    // Load the playlist with the specified filename.
    private static final String ACTION_LOAD_PLAYLIST =
            "com.example.player.Audioplayer_1589913661_aba6542479.PlaylistManager." +
            "action.LOAD";
    // Save the current playlist.
    private static final String ACTION_SAVE_PLAYLIST =
            "com.example.player.Audioplayer_1589913661_aba6542479.PlaylistManager." +
            "action.SAVE";
    // Load additional tracks into the current playlist.
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.example.player.Audioplayer_1589913661_aba6542479.PlaylistManager." +
            "action.EXPAND";
    // Stop the operation currently being performed (load or expand).
    private static final String ACTION_CANCEL_CURRENT_OPERATION =
            "com.example.player.Audioplayer_1589913661_aba6542479.PlaylistManager." +
            "action.CANCEL";

    // Extra data specified with the LOAD_PLAYLIST, SAVE_PLAYLIST and EXPAND_PLAYLIST actions:

    // String: The filename of the playlist to load or save.
    public static final String EXTRA_FILENAME =
            "com.example.player.PlaylistManager.extra.FILENAME";
    // long: Maximum age of the playlist file to be loaded, in milliseconds (load only).
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // true to save the current playlist after completing expansion, false otherwise.
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // The resource id of the string array containing the names of the files to be
    // added (expand only).
    public static final String EXTRA_FILES_RES_ID =
            "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    // The resource id of the string array containing the titles of the files to be
    // added (expand only).
    public static final String EXTRA_TITLES_RES_ID =
            "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    // The resource id of the string array containing the descriptions of the files to be
    // added (expand only).
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // The resource id of the string array containing the track type of each of the files
    // to be added (expand only).
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcast actions supported by PlaylistManager:

    // Playlist loaded successfully. Contains extra data EXTRA_FILENAME and
    // EXTRA_PLAYLIST_ID.
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.example.player.Audioplayer_1589913661_aba6542479.PlaylistManager." +
            "broadcast.PLAYLIST_LOADED";
    // Playlist could not be loaded. Contains extra data EXTRA_STATUS and
    // EXTRA_FILENAME.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.example.player.Audioplayer_1589913661_aba6542479.PlaylistManager." +
            "broadcast.PLAYLIST_NOT_LOADED";
    // Playlist expanded successfully. Contains extra data EXTRA_PLAYLIST_ID.
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.example.player.Audioplayer_1589913661_aba6542479.PlaylistManager." +
            "broadcast.PLAYLIST_EXPANDED";
    // Playlist saved successfully. Contains extra data EXTRA_FILENAME.
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.example.player.Audioplayer_1589913661_aba6542479.PlaylistManager." +
            "broadcast.PLAYLIST_SAVED";
    // An operation failed or was cancelled. Contains extra data EXTRA_STATUS and
    // optionally also EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
    public static final String BROADCAST_ERROR =
            "com.example.player.Audioplayer_1589913661_aba6542479.PlaylistManager." +
            "broadcast.ERROR";

    // Extra data for broadcast events (other than EXTRA_FILENAME, which uses
    // the same value as above):

    // String: The ID of the playlist saved, loaded or expanded.
    public static final String EXTRA_PLAYLIST_ID =
            "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
    // String: A string representation of the PlaylistStatus value,
    // indicating the state of the PlaylistManager (generally for error conditions).
    public static final String EXTRA_STATUS =
            "com.example.player.PlaylistManager.extra.STATUS";

    // Shared preference filename.
    private static final String SHARED_PREFERENCES_NAME =
            "com.example.player.Audioplayer_1589913661_aba6542479.PlaylistManager";

    // Shared preference keys.
    private static final String STATUS_KEY = "STATUS";

    /**
     * The name labels the worker thread. Status starts as UNKNOWN in memory only; the persisted
     * value stays as it was until the first setStatus.
     */
    public PlaylistManager() {
        super("Audioplayer_1589913661_aba6542479_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any existing file is
     * accepted. Without this extra the handler would default to one day.
     */
    static Intent createLoadIntent(
            Context context,
            String filename) {
        // Set up the intent to load playlist intent for the specified file.
        Intent launchIntent = new Intent(
                PlaylistManager.ACTION_LOAD_PLAYLIST,
                null, context,
                PlaylistManager.class);
        launchIntent.putExtra(
                PlaylistManager.EXTRA_FILENAME,
                filename);
        launchIntent.putExtra(
                PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return launchIntent;
    }

    /**
     * Returns null whenever no playlist was built: a stale file, a missing file, an I/O error, or
     * a loader that was cancelled or failed. A failed loader sets ERROR_LOADING; a cancelled one
     * leaves status as the caller set it.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillisecs) {
        // Attempt to load the playlist with the specified filename.
        Playlist loadedPlaylist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                long currentTime = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() &&
                    !fileTask.hasFailed()) {
                    // Check the age of the file.
                    long fileAge = currentTime - fileTask.lastModified;
                    // Age is checked only when maxAgeMillisecs > 0. A modification time in the
                    // future gives a negative age and counts as stale. Example: with 86400000 ms,
                    // a file last modified 90000000 ms before the load started is stale.
                    if (maxAgeMillisecs > 0 &&
                        (fileAge < 0 ||
                         fileAge > maxAgeMillisecs)) {
                        // File found, but its age is invalid or too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // File found and not too old, attempt to create the playlist from it.
                        loadedPlaylist = fileTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This runs before the caller checks for cancellation, so the audio
                        // service is told of the load even when onHandleIntent then reports it as
                        // cancelled.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                else if (fileTask.hasFailed()) {
                    // The loader failed without throwing.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance. A missing key
     * gives UNKNOWN. valueOf throws IllegalArgumentException if the stored string is not an enum
     * name; saveStatus avoids this by storing name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Read the status from the shared preferences file.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString(
                                STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * SHARED_PREFERENCES_NAME followed by a dot.
     */
    public static String getPackagePrefix() {
        return SHARED_PREFERENCES_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving. Like an IOException, it ends in
     * ERROR_SAVING plus an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename) {
        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {
            // Save the specified playlist to the specified file.
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(
                filename,
                null);
    }

    /**
     * Updates the field first, then persists it. commit() writes synchronously, so readStatus sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(
                STATUS_KEY,
                playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        // Indicate that the playlist has been saved.
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_FILENAME,
                filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(
            String key,
            PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(
                        key,
                        playlistStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(
            String filename,
            String playlistId) {
        Intent intent = new Intent();
        // Indicate that a problem occurred during an operation on the playlist.
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so callers must call setStatus before broadcastError.
        intent.putExtra(
                PlaylistManager.EXTRA_STATUS,
                status.name());
        if (filename != null) {
            intent.putExtra(
                    EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING) ||
               (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING) ||
               (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * broadcaster must exist before any request is handled. onCreate runs before onStartCommand
     * and onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Get a broadcaster, used to broadcast messages locally.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is never aborted here, but a load is. Expansion is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING &&
            fileTask != null &&
            (fileTask.isPending() || fileTask.isRunning())) {
            // Abort the current file operation, unless saving.
            fileTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            // Abort the current expansion attempt, regardless of state.
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, after any earlier queued intent has
     * finished.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Broadcasts PLAYLIST_LOADED if the requested playlist has been loaded successfully,
        // and PLAYLIST_NOT_LOADED if not.
        // Broadcasts PLAYLIST_EXPANDED if the current playlist has been expanded
        // successfully.
        // Broadcasts PLAYLIST_SAVED if the playlist has been saved successfully.
        // Broadcasts ERROR if an operation failed or was cancelled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Parse the extras containing arguments to be used for operation.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86400000 ms, i.e. 24 hours, and applies only when the extra is
                // absent; createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null ||
                    "".equals(filename)) {
                    // No filename specified.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(
                            filename,
                            null);
                }
                else {
                    // Attempt to load the playlist with the specified filename.
                    Playlist loadedPlaylist = loadPlaylist(
                            filename,
                            maxAgeMillisecs);

                    // Cancellation is checked only after loadPlaylist returns. The flag or the
                    // task state may have been set from onStartCommand in the meantime.
                    if (!cancelled &&
                        (fileTask == null ||
                         !fileTask.isCancelled()) &&
                        (expandTask == null ||
                         !expandTask.isCancelled())) {
                        if (loadedPlaylist != null) {
                            // The playlist was loaded successfully, so broadcast the ID of the
                            // playlist.
                            if (loadedPlaylist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = loadedPlaylist;
                                playlistLoadedIntent.putExtra(
                                        EXTRA_FILENAME,
                                        filename);
                                playlistLoadedIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        loadedPlaylist.id);
                                broadcaster.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else {
                            // The playlist could not be loaded.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is STALE, NOT_FOUND or ERROR_LOADING. It is FRESH if
                            // createPlaylist returned null.
                            playlistNotLoadedIntent.putExtra(
                                    EXTRA_STATUS,
                                    status.name());
                            playlistNotLoadedIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            broadcaster.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                    else {
                        // Operation has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(
                                filename,
                                null);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Requested expansion of the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // First, check that there is a current playlist.
                Playlist playlistToExpand =
                        currentPlaylist;
                if (playlistToExpand == null) {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            null);
                    return;
                }
                // Kept so that error broadcasts name the playlist as it was before expansion.
                String originalPlaylistId = playlistToExpand.id;
                // Parse the extras containing arguments to be used for operation.
                int filesArrayResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0);
                int titlesArrayResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0);
                int descriptionsArrayResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                int trackTypesArrayResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0);
                // The name with which the expanded playlist is saved, if saving is requested.
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // A null filename still passes this check. Saving then goes ahead and savePlaylist
                // reports ERROR_SAVING.
                boolean saveExpandedPlaylist =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                Playlist expandedPlaylist = null;
                // Checked once before expansion. A cancel that arrives during expansion is caught
                // through expandTask below.
                if (cancelled) {
                    // Operation has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(
                            null,
                            playlistToExpand.id);
                }
                else if (playlistToExpand != null) {
                    // A playlist has been loaded, expand it with the specified arrays.
                    Resources res = getResources();
                    if (res != null) {
                        expandTask = new Playlist.PlaylistExpander(
                                playlistToExpand.id,
                                playlistToExpand.title);
                        if (expandTask != null) {
                            final String[] fileArray = res.getStringArray(filesArrayResId);
                            final String[] titlesArray = res.getStringArray(titlesArrayResId);
                            final String[] descriptionsArray =
                                    res.getStringArray(descriptionsArrayResId);
                            final String[] trackTypesArray =
                                    res.getStringArray(trackTypesArrayResId);
                            // Copies the current track index, mode, position and options so the
                            // expanded playlist carries the same values.
                            expandTask.trackIndex = playlistToExpand.trackIndex;
                            expandTask.mode = playlistToExpand.mode;
                            expandTask.trackPosition = playlistToExpand.trackPosition;
                            expandTask.options = playlistToExpand.options;
                            expandedPlaylist = expandTask.addTracks(
                                    fileArray,
                                    titlesArray,
                                    descriptionsArray,
                                    trackTypesArray).build();
                        }
                    }
                }

                // A cancelled expansion discards any playlist already built, and currentPlaylist
                // is left unchanged.
                if (expandTask != null && expandTask.isCancelled()) {
                    // The expansion was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(
                            null,
                            originalPlaylistId);
                }
                else if (expandedPlaylist != null) {
                    // The playlist was expanded successfully.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Inform interested parties that the playlist has been expanded.
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so receivers calling getCurrentPlaylist
                        // see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(playlistExpandedIntent);
                    }
                    // Saving runs after the expanded broadcast and overwrites status, so the final
                    // persisted status is SAVED or ERROR_SAVING rather than EXPANDED.
                    if (saveExpandedPlaylist) {
                        savePlaylist(
                                expandedPlaylist,
                                filename);
                    }
                }
                else {
                    // The expansion failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            originalPlaylistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist with the specified file name.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(
                        currentPlaylist,
                        filename);
            }
            else if (ACTION_CANCEL_CURRENT_OPERATION.equals(action)) {
                // This is handled by the onStartCommand method.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancellation requests are handled immediately to make them more responsive.
            if (ACTION_CANCEL_CURRENT_OPERATION.equals(action)) {
                // Cancel this operation. The remaining code should gracefully exit when the
                // cancelled flag is set.
                cancelled = true;
                if (fileTask != null) {
                    // Cancel the current file loading.
                    fileTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
                if (expandTask != null) {
                    // Cancel the current expansion.
                    expandTask.cancel();
                }
                // Stopping the service quits its worker looper, so intents still queued behind the
                // current one are not handled. onDestroy also cancels the running task.
                stopSelf();
            }
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(
                intent,
                flags,
                startId);
    }
}
