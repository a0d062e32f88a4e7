/*
 * Runs playlist load, expand and save requests as an IntentService, handling one queued intent at
 * a time on a worker thread and reporting each outcome through local broadcasts. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so static helpers can
 * tell other components whether work is in progress. The most recently loaded or expanded playlist
 * is kept in a static field, and expand and save requests read it as their input, so a successful
 * load or expand must come first. A cancel intent is acted on in onStartCommand, ahead of the
 * queue, by flagging the running tasks.
 */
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

public class AudioplayerPlaylistManager extends IntentService {
    private static final String NAME_PREFIX = "com.example.musicapp.Audioplayer_1589897812_4311932b0c.PlaylistManager.";

    private static final String BROADCAST_PREFIX = NAME_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_PREFIX = NAME_PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Extras use their own prefix, distinct from NAME_PREFIX, so senders and receivers must read
     * and write them through these constants rather than building keys from the action or
     * broadcast names.
     */
    private static final String EXTRA_PREFIX = "com.example.musicapp.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFERENCES_NAME = "com.example.musicapp.Audioplayer_1589897812_4311932b0c.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Shared by every instance and by static callers; it is written by setCurrentPlaylist and by
     * the loaded and expanded broadcast helpers, and read as the source for expand and save
     * requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the current load, or the loader wrapping a playlist during a save, so
     * the cancel path and onDestroy can reach whichever task is active.
     */
    private volatile Playlist.PlaylistLoader playlistTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by a cancel intent and never reset, so once true it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public static String getPreferencesName() {
        return NAME_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
     * without this extra, onHandleIntent would fall back to its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here and also in isBusySaving, because an expand request can end with a
        // save when SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1589897812_4311932b0c_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the value persisted by saveStatus, so it reflects the last setStatus call even after
     * the service has stopped; with no stored key it returns UNKNOWN. The stored string must be
     * one of the enum names, as valueOf requires.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains(KEY_STATUS) ?
                   PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS,
                                                                      PlaylistStatus.UNKNOWN.name())) :
                   PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is flagged cancelled by
        // setting the task state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistTask != null) {
                if (playlistTask.isPending() || playlistTask.isRunning()) {
                    playlistTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
            }
        }
        // An expander is cancelled whatever the status.
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here rather than in onHandleIntent because onStartCommand runs on the main
            // thread at once, while the worker may still be busy with an earlier intent that would
            // otherwise hold the cancel back.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistTask != null) {
                    playlistTask
                        .state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation flag wins over a loaded playlist: the status left by
                    // loadPlaylist is replaced with CANCELLED_LOADING and an error is sent
                    // instead.
                    if (cancelled || (playlistTask != null && playlistTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status left by loadPlaylist, such as STALE or NOT_FOUND, goes out as
                        // EXTRA_STATUS so receivers can tell why nothing was loaded.
                        broadcastPlaylistNotLoaded(filename);
                    }

                    return;
                }
                // Reached only when the filename is null or empty; a null filename leaves the
                // error broadcast without EXTRA_FILENAME.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The source is read once here, so a later change to currentPlaylist does not
                // affect this request.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save; a null one passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expandTask != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expandTask.trackIndex = sourcePlaylist.trackIndex;
                                expandTask.mode = sourcePlaylist.mode;
                                expandTask.trackPosition = sourcePlaylist.trackPosition;
                                expandTask.options = sourcePlaylist.options;
                                playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel raised during addTracks or build overrides the built playlist.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService is told about the expanded playlist. The broadcast that
                        // follows makes it currentPlaylist, and only then is the result saved.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist; with no current playlist or no filename, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and the file is fresh; otherwise it
     * returns null with the reason in status. A cancelled load returns null and leaves status at
     * LOADING, which onHandleIntent then turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistTask = new Playlist.PlaylistLoader();
        if (playlistTask != null) {
            try {
                // The start time is taken before load, so age is measured from when the request
                // began. Example: start 1,000,000, lastModified 900,000 gives age 100,000, which is
                // fresh under the 86,400,000 default.
                long startTime = System.currentTimeMillis();
                playlistTask.load(this, filename);
                if (!playlistTask.isCancelled() && !playlistTask.hasFailed()) {
                    // Stale example: with max age 86,400,000, a file modified 90,000,000 ms before
                    // start has age 90,000,000 and is STALE; a lastModified later than startTime
                    // gives a negative age, which is also STALE.
                    long fileAge = (startTime - playlistTask.lastModified);
                    // With a positive max age, files that are too old or dated in the future are stale.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the playlist before the loaded broadcast is sent
                        // and before currentPlaylist is updated.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException x) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException x) {
                x.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist
            // find the new playlist; a null playlist sends nothing.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename each end in ERROR_SAVING with an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // playlistTask now holds the save task, so a cancel intent reaches it through
            // onStartCommand, while onDestroy leaves it alone because status is SAVING.
            playlistTask = new Playlist.PlaylistLoader(playlist);
            if (playlistTask != null) {
                try {
                    playlistTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException x) {
                    x.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error path shares this one action, so EXTRA_STATUS is what lets receivers tell
        // cancellation from failure.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field serves this instance's broadcasts; the persisted copy serves readStatus callers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences =
            getSharedPreferences(SHARED_PREFERENCES_NAME,
                                 Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, which here is the worker
                // thread, so the value is stored before the next step runs.
                editor.commit();
            }
        }
    }
}
