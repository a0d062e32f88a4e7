/*
 * Runs playlist loading, expanding and saving as queued background work on an IntentService, and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so the static getStatus, isLoading and isBusy
 * helpers can read progress from any context. A load reads a stored file through
 * Playlist.PlaylistLoader and may reject it as stale. An expand appends tracks from string-array
 * resources to the static current playlist and can then save the result, and a save writes the
 * current playlist to a file. Cancel requests act in onStartCommand on the main thread by flagging
 * the running loader or expander, and the worker checks those flags once its step returns.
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

public class Audioplayer_1589913671_266baa7443_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD= "com.example.audio.Audioplayer_1589913671_266baa7443.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.audio.Audioplayer_1589913671_266baa7443.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.audio.Audioplayer_1589913671_266baa7443.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.audio.Audioplayer_1589913671_266baa7443.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.audio.Audioplayer_1589913671_266baa7443.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.audio.Audioplayer_1589913671_266baa7443.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.audio.Audioplayer_1589913671_266baa7443.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audio.Audioplayer_1589913671_266baa7443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.example.audio.Audioplayer_1589913671_266baa7443.PlaylistManager.broadcast.ERROR";

    // Intent Extras
    private static final String EXTRA_FILENAME = "com.example.audio.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra, so an absent extra falls back to DEFAULT_MAX_AGE, while zero or a
     * negative value turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.audio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.example.audio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.audio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand intent's filename is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared Preferences name
    private static final String PREFS_NAME = "com.example.audio.Audioplayer_1589913671_266baa7443.PlaylistManager";

    // Persisted state
    private static final String KEY_STATUS = "STATUS";

    // Defaults
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; this class replaces it only after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; its name is sent in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the task being run so that onStartCommand and onDestroy, on the main thread, can
     * cancel it; each load or save replaces it, and each expand replaces expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, before any intent is handled, so every broadcast method can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker after a load and before an
     * expand; nothing in this class clears it again.
     */
    private volatile boolean cancelled;

    /**
     * The name given to super labels the IntentService worker thread, which runs onHandleIntent
     * for one intent at a time.
     */
    public Audioplayer_1589913671_266baa7443_PlaylistManager() {
        super("Audioplayer_1589913671_266baa7443_PlaylistManager");
    }

    /**
     * Its max age of 0 turns off the staleness check in loadPlaylist, so a readable file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1589913671_266baa7443_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the playlist only when the file was read, not cancelled and not stale; otherwise it
     * returns null and leaves the outcome in status, which onHandleIntent copies into its
     * broadcast. The loader goes into the field before load starts so that a cancel arriving
     * during the read can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before the read, so the time the read itself takes does not add to the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed load leaves result null; a cancelled one leaves the status
                // at LOADING, a failed one sets ERROR_LOADING below.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    final long age = now - loader.lastModified;
                    // A negative age means the stored timestamp lies in the future, and it is
                    // treated as stale. Example: with maxAge 86,400,000 and a lastModified 90,000,000
                    // ms old, the playlist is stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

                        setStatus(PlaylistStatus.STALE);
                    } else {

                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status last persisted by setStatus, from any instance; UNKNOWN when nothing is
     * stored. The stored text must be a PlaylistStatus constant name because valueOf throws
     * IllegalArgumentException otherwise, and setStatus only ever writes name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getPrefix() { return PREFS_NAME + "."; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * On success it sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast, and the
     * return after the success broadcast is what keeps that path from running.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the given playlist and kept in the field; onDestroy
            // leaves it running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {

                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preferences always get the same value; commit writes synchronously, so a
     * getStatus call made right after returns this status.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {

        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {

            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries whatever status holds when it is sent, so each caller here sets the
     * error status first.
     */
    private void broadcastError(String filename, String existingPlaylistId) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {

            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (existingPlaylistId != null) {

            intent.putExtra(EXTRA_PLAYLIST_ID, existingPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING count as busy, but LOADING does not.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is not cancelled, so stopping the service does not break off a file
        // write; any other running or pending loader is cancelled by setting its state directly,
        // as onStartCommand does.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {

            loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, and each branch persists
     * its starting status before doing any work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the filename is checked, so an empty name moves the
                // status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Besides the cancel flag and the loader, an expander left over from an earlier
                // expand is checked too; any of them marks the load CANCELLED_LOADING even if a
                // playlist was read.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    // If we have a playlist, broadcast PLAYLIST_LOADED
                    if (playlist != null) {

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced before sendBroadcast, so a receiver that
                        // calls getCurrentPlaylist gets the playlist named in this broadcast.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {

                    // Nothing was loaded, or the stored playlist was stale
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist playlist = null;

                // The static field is copied once into a local, so the whole expansion works on
                // one playlist even if setCurrentPlaylist replaces it meanwhile.
                final Playlist currentPlaylist = Audioplayer_1589913671_266baa7443_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {

                    playlistId = currentPlaylist.id;
                    // Each ID defaults to 0 when absent; all four must name string-array resources
                    // for the getStringArray calls below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then rejects it, which ends in ERROR_SAVING after EXPANDED.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that was already received skips building the expander, so playlist
                    // stays null below.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {

                        final Resources resources = getResources();
                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The track index, mode, position and options are copied so the built
                                // playlist keeps those of the playlist it extends.
                                expander.trackIndex = currentPlaylist.trackIndex;
                                expander.mode = currentPlaylist.mode;
                                expander.trackPosition = currentPlaylist.trackPosition;
                                expander.options = currentPlaylist.options;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel that arrives during expansion throws the
                    // result away and the static current playlist is left as it was.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; the static field is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1589913671_266baa7443_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving starts only after EXPANDED is persisted and broadcast, so the
                        // status then moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {

                            savePlaylist(playlist, filename);
                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {

                    // Expanding needs a current playlist from an earlier load or from
                    // setCurrentPlaylist; without one, the error broadcast carries neither a
                    // filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever the static current playlist holds; when it is null the result is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * CANCEL can reach a load or expand that is still running on the worker. super is still
     * called, so CANCEL is queued as well and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {

                    loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }

                if (expander != null) {

                    expander.cancel();
                }

                // Stopping leads to onDestroy, which checks again for a loader or expander that is
                // running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
