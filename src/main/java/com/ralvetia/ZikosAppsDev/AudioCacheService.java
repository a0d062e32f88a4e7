/*
 * Keeps a cache of downloaded audio files keyed by their source uri, in which each cache map is
 * stored under a named file and one map at a time is the active one. Loading, saving, recording
 * downloads into other files and fetching files are handed to other services by intents, and their
 * replies come back as local broadcasts to the four inner receivers, which update the active map
 * and rebroadcast the outcome to the rest of the app. A static registry of maps by filename lets
 * those services find a map, since the loader and saver intents carry only the filename. download
 * raises a counter each time it starts the foreground notification, and finishDownload lowers it,
 * saving unsaved changes and dropping the notification once it reaches zero. Status changes stamp
 * lastChangeTime and a completed save sets lastSaveTime, and the pair tells whether the active map
 * holds unsaved edits.
 */
package com.ralvetia.ZikosAppsDev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ralvetia.ZikosAppsDev.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves AudioCacheApi to bound clients through the binder returned by onBind, and takes the same
 * kinds of requests as start intents in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry of cache maps by cache filename, shared by every instance because it is static; it
     * stays null until the first putCache creates it, so each reader checks for null first.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Name of the load in progress, or empty; loadFile will not start a second load for the same
     * name while it is set, and loader replies are matched against it.
     */
    private String loadingFilename;
    /**
     * Name of the save in progress, or empty; startSaver skips a save for the same name while it
     * is set, and only saver replies carrying this name are acted on.
     */
    private String savingFilename;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name under which the active map is saved and loaded; empty means no file has been chosen
     * yet, and switchFile then merges the default map into the first file chosen.
     */
    private String currentFilename = "";
    /**
     * Name of a load waiting for the running save to end; each saver reply starts it and clears
     * it, and loadFile clears it when it starts that same name itself.
     */
    private String queuedFilename = "";
    /**
     * Observer given to every map this service creates or activates; a removed entry whose file
     * was deleted is broadcast as DELETED, and one whose file could not be deleted is reported as
     * an error naming the path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(@NonNull String key, @NonNull String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built before onCreate runs, so this default map exists from the start; onCreate only
     * replaces it when it is null or the shared EMPTY map, and attaches the status listener to it.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), evictionListener);
    /**
     * Every status change stamps lastChangeTime, so isChanged reports unsaved state until a save
     * started after it completes. It is then broadcast locally and forwarded to externalListener,
     * if one is set.
     */
    private AudioCacheApi.StatusListener itemStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(@NonNull String key, @NonNull Status newStatus) {
            // track cache state for background save
            lastChangeTime = System.currentTimeMillis();

            // broadcast status change
            Intent statusIntent = new Intent();
            // The status travels as the enum constant's name string, and the item key travels in
            // the FILE extra.
            statusIntent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.example.app.extra.STATUS", newStatus.name());
            statusIntent.putExtra("com.example.app.extra.FILE", key);
            localBroadcastManager.sendBroadcast(statusIntent);

            // externalListener is optional and set through setStatusListener, so it may be null
            // here.
            if (externalListener != null) {
                externalListener.onStatusChanged(key, newStatus);
            }
        }
    };

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground notification starts not yet matched by finishDownload; finishDownload
     * clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Uris whose download is in flight; removePending sets it back to null once it empties, so
     * every use first checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the last status change; with lastSaveTime it drives isChanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the current save was started; copied into lastSaveTime when that save reports SAVED.
     */
    private long savingStartTime;
    private StatusListener externalListener;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Counts first, then shows the notification; each call has to be matched by one
     * finishDownload. Every call uses the same notification id, so repeated calls update one
     * notification rather than adding new ones.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Asks AudioCacheUpdater to record a finished download into a cache file that is not the
     * active one. It does nothing when any of the three strings is null or empty, and the reply
     * comes back to AudioCacheUpdaterReceiver.
     */
    private void startUpdater(
        @NonNull String cacheFilename,
        @NonNull String fromUri,
        @NonNull String toFile,
        Intent downloadedIntent
    ) {
        if (cacheFilename != null && !cacheFilename.isEmpty()
            && fromUri != null && !fromUri.isEmpty()
            && toFile != null && !toFile.isEmpty()
        ) {
            Intent updateIntent = new Intent(
                "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class
            );
            // The downloader's extras are copied first, so autoplay and its pending intent travel
            // along; the putExtra calls that follow win over any copied extra with the same name,
            // such as the cache filename.
            if (downloadedIntent != null) {
                updateIntent.putExtras(downloadedIntent.getExtras());
            }
            updateIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updateIntent.putExtra("com.example.app.extra.KEY", fromUri);
            updateIntent.putExtra("com.example.app.extra.PATH", toFile);
            // On Android 8 and later this starts the updater as a foreground service, which is
            // allowed even when the app is in the background.
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Registers map under cacheFilename, or unregisters the name when map is null; a null or empty
     * name is ignored. The registry is created on first use.
     */
    public static void putCache(@NonNull String cacheFilename, AudioCacheMap map) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(cacheFilename, map);
                } else {
                    cacheMaps.remove(cacheFilename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(@NonNull String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Stores a true flag under "notfound_" plus the filename in private preferences;
     * mergeAndDelete reads it to skip names that are missing or already merged. apply writes the
     * change in the background, and nothing shown clears the flag.
     */
    private static void markNotFound(@NonNull Context context, @NonNull String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers map under the name first, so the saver can find it by name alone, then records the
     * save as in progress. A save for the name already being saved is skipped, as are a null or
     * empty name and a null map.
     */
    private void startSaver(@NonNull String cacheFilename, @NonNull AudioCacheMap map) {
        if (cacheFilename != null && cacheFilename.length() > 0
            && map != null
            && !cacheFilename.equals(savingFilename)
        ) {
            final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCache(cacheFilename, map);
            saveIntent.putExtra("com.example.app.extra.FILENAME", cacheFilename);
            savingFilename = cacheFilename;
            // The start time is taken before the saver runs, so a change stamped while the save is
            // under way stays newer than lastSaveTime and still counts as unsaved.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Makes the map registered under filename the active cache and sets currentFilename last. If
     * no map is registered yet, the previous active map is replaced by a new one, which takes over
     * its entries only when merging, and a load is started. The LOADED reply for the current name
     * calls this again with merge, so whatever map is then registered under the name takes over
     * the entries gathered meanwhile.
     */
    private void activateCache(@NonNull String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        // Example: with currentFilename empty, switchFile("a") gets here with merge true and no
        // map "a", so a new map takes over the default map's entries, is registered as "a" and a
        // load of "a" begins.
        if (newCache == null) {
            // no map registered yet: start with a new one and load it from storage
            AudioCacheMap previousCache = cache;
            cache = new AudioCacheMap(defaultCapacity(), evictionListener);
            if (merge && (previousCache != null)) {
                cache.merge(previousCache);
            }
            // A new map has no listener of its own, so without this line its status changes would
            // not reach itemStatusListener or be stamped for saving.
            cache.statusListener = itemStatusListener;
            putCache(filename, cache);
            loadFile(filename);
        } else {
            // A map registered by another service gets both listeners here, so its evictions and
            // status changes reach this service once it is active.
            newCache.observer = evictionListener;
            newCache.statusListener = itemStatusListener;
            // if merging, copy the default cache contents into the new active cache
            if (merge && (cache != null) && (newCache != cache)) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Merges the active map into the map registered under filename, makes the result active and
     * registers it under currentFilename, then deletes filename's stored file, flags the name as
     * not found and unregisters it. Returns false, doing nothing, when the name is null, empty,
     * the current one or has no registered map.
     */
    private boolean mergeCache(@NonNull String filename) {
        boolean merged = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap newCache = getCache(filename);
            if (newCache != null) {
                // merge the current cache into the loaded map and make it the active one
                if (newCache != null) {
                    newCache.observer = evictionListener;
                    newCache.statusListener = itemStatusListener;
                    if ((newCache != cache) && (cache != null)) {
                        newCache.merge(cache);
                    }
                    cache = newCache;
                    // register the merged map under the current filename
                    putCache(currentFilename, cache);
                }
                // remove metadata file if exists
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean successful) {}
                    });
                    deleter.execute(path);
                }
                // The flag stops a later mergeAndDelete for this name from starting another load
                // of it.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                merged = true;
            }
        }
        return merged;
    }

    /**
     * Tells local listeners that the map for filename is ready; sent after a normal load of the
     * current file and after a merge.
     */
    final void broadcastLoaded(@NonNull String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Saves the active map under the given name, whichever name that is.
     */
    private void saveCache(@NonNull String filename) {
        startSaver(filename, cache);
    }

    /**
     * Saves the active map under currentFilename only when it holds changes newer than the last
     * completed save.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    private void broadcastAlreadyInCache(@NonNull String fromUri, @NonNull String path) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.example.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Example: a change at 1000 after a save that began at 900 gives 1000 > 900, so the map still
     * counts as changed even once that save completes.
     */
    private boolean isChanged() { return (lastChangeTime > lastSaveTime); }

    /**
     * Built once and reused, so progress updates edit the same builder; "audio_cache" is the
     * channel onCreate sets up.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(),
                    "audio_cache"
            ).setContentTitle(
                getString(R.string.status_downloading)
            ).setCategory(
                Notification.CATEGORY_SERVICE
            ).setSmallIcon(
                android.R.drawable.stat_sys_download
            ).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts AudioCacheLoader with a plain startService; a null or empty name, or one already
     * loading, is ignored. The reply reaches AudioCacheLoaderReceiver.
     */
    final void loadFile(@NonNull String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.example.app.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Forwards to the active map; after onDestroy sets cache to null these setters do nothing.
     */
    public final void setItemSize(@NonNull String key, int entrySize) {
        if (cache != null) {
            cache.setSize(key, entrySize);
        }
    }

    public final void setItemSizeAndStatus(@NonNull String key, int entrySize, @NonNull Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, entrySize, status);
        }
    }

    /**
     * A status set on the active map reaches itemStatusListener, which stamps the change and
     * broadcasts it.
     */
    public final void setItemStatus(@NonNull String key, @NonNull Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Broadcasts that the file for fromUri at path was deleted; used by the eviction observer and
     * by deleteDownload.
     */
    final void broadcastDeleted(@NonNull String fromUri, @NonNull String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.example.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastCancelled(@NonNull String filename) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelIntent);
    }

    /**
     * Asks the loader to load filename in merge mode; its LOADED reply makes mergeCache fold the
     * active map into that file's map and delete the file. Names flagged as not found, and the
     * current name, are skipped.
     */
    public final void mergeAndDelete(@NonNull String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;


            if (filename.length() > 0) {
                SharedPreferences preferences =
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notfound = preferences.getBoolean("notfound_" + filename, false);
                }
            }

            // This load is not recorded in loadingFilename, so it does not block a normal load,
            // and its replies are told apart by the MERGE_AND_DELETE extra.
            if (!notfound && !filename.equals(currentFilename)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.app.extra.FILENAME", filename);
                loadIntent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Error broadcast naming the file or key it concerns along with a readable message.
     */
    final void broadcastErrorMessage(@NonNull String file, @NonNull String message) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        statusIntent.putExtra("com.example.app.extra.FILE", file);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Error broadcast with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Makes filename the active cache file. The same name does nothing; when no name was chosen
     * yet the default map is merged into the new file; otherwise the old map is registered and
     * saved under its own name before the new one is activated without merging. An empty name is
     * ignored.
     */
    public final void switchFile(@NonNull String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    activateCache(filename, true);
                    return;
                }
                // Registering before saving lets the saver find the outgoing map by its name even
                // after cache points at the new map.
                putCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            // Also reached when cache is null, after onDestroy, so a new map is built and loaded.
            activateCache(filename, false);
        }
    }

    /**
     * True only when the set exists, the uri is not null and the uri is in the set.
     */
    final boolean isPending(@NonNull String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Drops the set itself once it is empty, so isPending stays cheap and no empty set is kept.
     */
    private void removePending(@NonNull String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * ArraySet keeps the memory small for the few downloads expected at once; adding an existing
     * uri changes nothing.
     */
    private void addPending(@NonNull String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns true when the uri is already pending, already stored with an existing file, or a
     * download was started. Returns false for a null or empty uri, a null cache, or when offline.
     * The foreground notification is started before any of these checks; the already-cached end
     * and the false end start no download, so each calls finishDownload itself.
     */
    public final boolean download(String fromUri,
                                  boolean overwrite,
                                  boolean autoPlay,
                                  @Nullable PendingIntent pendingIntent) {
        if (!isPending(fromUri)) {
            // The notification is started, and the counter raised, before any check, so every
            // return below except the already-pending one has to either leave a download running
            // or call finishDownload.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());

            if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
                // With overwrite set, a stored entry is downloaded again; without it, a stored
                // entry whose file still exists ends here.
                if (!overwrite && cache.isStored(fromUri)) {
                    String path = cache.getFilePath(fromUri);
                    // When the stored file is gone from disk, the code falls through and downloads
                    // it again.
                    if (new File(path).exists()) {
                        // already downloaded, so switch status
                        cache.setStatus(fromUri, Status.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        finishDownload();
                        return true;
                    }
                }
                if (NetworkUtils.isOnline()) {
                    // QUEUED is set before the downloader starts, so cancelDownload can already
                    // cancel it.
                    cache.setStatus(fromUri, Status.QUEUED);
                    // ensure that the cache directory exists
                    File rootDir = new File(cache.getDirectory());
                    rootDir.mkdirs();
                    // prepare a file name to download into
                    String filename = cache.newFilename(fromUri);
                    cache.setFilename(fromUri, filename);
                    // start a new background download service
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra(
                        "com.example.app.extra.TO_PATH",
                        cache.getFilePath(fromUri)
                    );
                    downloadIntent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", autoPlay);
                    // Tags the download with the file that was active when it started;
                    // FileDownloaderReceiver compares this tag to currentFilename to tell whether
                    // the reply belongs to the active map.
                    downloadIntent.putExtra(
                        "com.example.app.extra.AUDIO_CACHE_FILENAME",
                        currentFilename
                    );
                    downloadIntent.putExtra(
                        "com.example.app.extra.TIMESTAMP",
                        System.currentTimeMillis()
                    );
                    if (pendingIntent != null) {
                        downloadIntent.putExtra(
                            "com.example.app.extra.AUTOPLAY_INTENT",
                            pendingIntent
                        );
                    }
                    // The downloader is always told false here; the overwrite argument only
                    // decides above whether an existing stored file ends the call early.
                    downloadIntent.putExtra("com.example.app.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypeList = new ArrayList<>();
                    // An HTML reply, such as an error page, is not accepted as audio.
                    unacceptableMimeTypeList.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                        "com.example.app.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypeList
                    );
                    startService(downloadIntent);
                    // The uri is marked pending only after the downloader was started; the
                    // DOWNLOADED, CANCELLED and ERROR replies clear it and call finishDownload.
                    addPending(fromUri);
                    return true;
                }
            }
        } else {
            // A second request for a uri already in flight neither raises the counter nor starts
            // another download.
            return true;
        }
        // Reached for a null cache, a null or empty uri, or when offline; this releases the count
        // taken above.
        finishDownload();
        return false;
    }

    /**
     * Returns an empty string when there is no active map.
     */
    public final String getCacheDirectory() {
        String dir = "";
        if (cache != null) {
            dir = cache.getDirectory();
        }
        return dir;
    }

    /**
     * Broadcasts that fromUri is now stored at toPath; sent from both the downloader and the
     * updater replies.
     */
    final void broadcastDownloaded(@NonNull String fromUri, @NonNull String toPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    public final void setItemDownloaded(@NonNull String key, boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(key, isDownloaded);
        }
    }

    public final void setStatusListener(@Nullable StatusListener listener) {
        externalListener = listener;
    }

    /**
     * Queues a download without overwrite, autoplay or a pending intent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends a cancel only when the entry is QUEUED or DOWNLOADING; the downloader's CANCELLED
     * reply then clears pending and releases the count.
     */
    public final void cancelDownload(@Nullable String fromUri) {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            Status status = cache.getStatus(fromUri);
            if ((status == Status.QUEUED) || (status == Status.DOWNLOADING)) {
                Intent downloadIntent = new Intent(
                    "com.example.app.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
                );
                downloadIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                downloadIntent.putExtra(
                    "com.example.app.extra.TIMESTAMP",
                    System.currentTimeMillis()
                );
                downloadIntent.putExtra(
                    "com.example.app.extra.AUDIO_CACHE_FILENAME",
                    currentFilename
                );
                startService(downloadIntent);
            }
        }
    }

    /**
     * Example: with two downloads counted, the first call leaves 1 and keeps the notification; the
     * second reaches 0, saves unsaved changes and removes the notification. A call at 0 goes to -1
     * and is set back to 0.
     */
    private void finishDownload() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Removes the file of a stored entry and keeps the entry, marking it not downloaded and READY.
     * Returns false when there is no cache, the uri is null or empty, the device is offline or the
     * entry is not stored, and true otherwise, even when the path turns out empty.
     */
    public final boolean deleteDownload(@Nullable String fromUri) {
        if ((cache != null)
            && (fromUri != null) && (fromUri.length() > 0)
            && NetworkUtils.isOnline()
            && cache.isStored(fromUri)
        ) {
            final String filename = fromUri;
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback reads the cache field when it runs, so it acts on whichever map
                    // is active once the background delete finishes.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean successful) {
                            if (successful) {
                                cache.setDownloaded(filename, false);
                                cache.setStatus(filename, Status.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(
                                    filename,
                                    getString(R.string.unable_to_delete_file, path)
                                );
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // With no file on disk there is nothing to delete, so the entry is updated at
                    // once.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no active map.
     */
    public final CacheItem getItem(String key) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean hasItem(String key) {
        boolean found = false;
        if (cache != null) {
            found = cache.contains(key);
        }
        return found;
    }

    public final boolean isStored(String key) {
        boolean found = false;
        if (cache != null) {
            found = cache.isStored(key);
        }
        return found;
    }

    public final String getFilePath(String key) {
        String path = "";
        if (cache != null) {
            path = cache.getFilePath(key);
        }
        return path;
    }

    /**
     * Returns an empty string when there is no active map.
     */
    public final String getItemKey(String fromUri) {
        String key = "";
        if (cache != null) {
            key = cache.getKey(fromUri);
        }
        return key;
    }

    /**
     * Example: "/data/audio/song.mp3" gives "song.mp3"; a backslash is used only when there is no
     * slash, and a path with neither comes back whole.
     */
    private static String getFileName(@NonNull String path) {
        if (path == null) {
            return "";
        }
        int i;
        i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            path = path.substring(i + 1);
        }
        return path;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Static settings used by AudioCacheMap and NetworkUtils; they are set here before any
        // request reaches the service.
        AudioCacheMap.defaultDirectory = new File(getCacheDir(), "audio").getPath();
        NetworkUtils.context = getApplicationContext();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager =
            (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no lights, vibration or badge, and hidden on the lock screen, so
            // download progress stays quiet; the notification channel API exists only from Android
            // 8.
            NotificationChannel notiChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );

            notiChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notiChannel.setShowBadge(false);
            notiChannel.enableLights(false);
            notiChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notiChannel);
        }

        // if there is no cache, create a default cache
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
            this.cache = new AudioCacheMap(defaultCapacity(), evictionListener);
        }
        this.cache.statusListener = itemStatusListener;

        // Initialize and register the file download receiver
        IntentFilter filter;
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                // Each receiver is registered only once, guarded by its null field, and onDestroy
                // unregisters it and clears the field.
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        // Initialize and register the cache saver receiver
        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Clears any stale in-progress name, so the first save is not skipped.
                this.savingFilename = "";
            }
        }

        // Initialize and register the cache loader receiver
        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Clears any stale in-progress name, so the first load is not skipped.
                this.loadingFilename = "";
            }
        }

        // Initialize and register the cache updater receiver
        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename;
        String action = intent.getAction();
        // Every action returns START_NOT_STICKY, so the system does not restart the service by
        // itself after killing it.
        if (action.equals("com.example.app.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current file is used; with ONLY_IF_CHANGED set the save
            // happens only when isChanged is true.
            filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            if (!intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false)
                || isChanged()
            ) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            // Without a FILENAME extra the current file is loaded.
            filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            // Same arguments as download, taken from extras; overwrite and autoplay default to
            // false.
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            PendingIntent pendingIntent =
                intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            deleteDownload(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Receivers go first so no reply can arrive after cache is cleared; the save then registers
     * the map in the static registry, so the saver can still reach it once cache is null.
     */
    @Override
    public void onDestroy() {
        // Unregister receivers
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Save the current cache if changed
        saveIfChanged();
        if (cache != null) {
            // Detaching the listeners stops a map that other code still holds from calling back
            // into this destroyed service.
            cache.statusListener = null;
            cache.observer = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles replies for downloads recorded into a cache file that is not the active one. SAVED
     * fires the autoplay intent if asked for and broadcasts DOWNLOADED; SAVED, CANCELLED and ERROR
     * all clear a pending key and release its count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.example.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.example.app.extra.PATH");
                    if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent =
                            intent.getParcelableExtra(
                                "com.example.app.extra.AUTOPLAY_INTENT"
                            );
                        if (pendingIntent != null) {
                            // A pending intent its owner already cancelled throws here, and that
                            // case is ignored.
                            try{
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.example.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.example.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles downloader replies. A reply is applied to the active map when it is tagged with the
     * current file or its key is already in that map; downloads tagged with another file are also
     * handed to the updater once they finish.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri, action = intent.getAction();
            String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentAudioFilename =
                    (filename != null) && filename.equals(currentFilename);

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                    && (isCurrentAudioFilename || cache.contains(fromUri))
                ) {
                    String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    // set the item's cache status to DOWNLOADING
                    cache.setStatus(fromUri, Status.DOWNLOADING);
                    // Marks the uri pending even when this service did not start it, so the
                    // finishing reply releases a count for it too.
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.app.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                boolean intentCompleted = false;
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Example: a download started under file "a" that finishes after a switch to
                    // "b" is applied here only if its key is also in "b"'s map, and is recorded
                    // into "a" by the updater below either way.
                    if (isCurrentAudioFilename || cache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // set the item's cache status to DOWNLOADED
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent =
                                intent.getParcelableExtra(
                                    "com.example.app.extra.AUTOPLAY_INTENT"
                                );
                            if (pendingIntent != null) {
                                try{
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Worked out before removePending, which would make isPending false and
                        // skip releasing the count.
                        if (isCurrentAudioFilename || isPending(fromUri) ) {
                            intentCompleted = true;
                        }
                        // download finished, so remove pending & notify
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (intentCompleted) {
                            finishDownload();
                        }
                    }

                    // downloads for another cache file are recorded by the cache updater
                    if (!isCurrentAudioFilename) {
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        startUpdater(filename, fromUri, path, intent);
                    }
                }
            }

            // Progress updates the shared notification in place; example: a path ending in
            // "song.mp3" shows that name with the byte counts as the bar.
            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && (isCurrentAudioFilename || cache.contains(fromUri))
                ) {
                    long progressBytes =
                        intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        fileName = getFileName(path);
                    }
                    NotificationCompat.Builder builder =
                        getNotificationBuilder().setContentText(
                            fileName
                        ).setProgress((int) totalBytes, (int) progressBytes, false);
                    notificationManager.notify(R.id.audio_download_notification, builder.build());
                }
            }

            // A cancel for the active map marks the entry CANCELLED before releasing its count.
            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && (isCurrentAudioFilename || cache.contains(fromUri))
                ) {
                    cache.setStatus(fromUri, Status.CANCELLED);
                    if (isCurrentAudioFilename || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                } else if (isPending(fromUri)) {
                    // a download for a file switched away from still releases its count
                    removePending(fromUri);
                    finishDownload();
                }
            }

            // The downloader's message is passed on when it has one, or else a bare error is sent,
            // before the count is released.
            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && (isCurrentAudioFilename || cache.contains(fromUri))
                ) {
                    cache.setStatus(fromUri, Status.ERROR);
                    String message =
                        intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.example.app.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentAudioFilename || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                } else if (isPending(fromUri)) {
                    // a download for a file switched away from still releases its count
                    removePending(fromUri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles loader replies. Merge-mode replies are told apart by MERGE_AND_DELETE; otherwise
     * only replies for the current file, or for the load being tracked, change anything.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra(
                            "com.example.app.extra.MERGE_AND_DELETE",
                            false
                        )
                    ) {
                        // The merge is stamped as a change so the merged entries get saved.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {

                        // Takes over the entries gathered while the load ran, as activateCache
                        // describes.
                        activateCache(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    // Flags the missing file so later mergeAndDelete calls skip it.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {

                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies; after any reply for the running save, a queued load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the reply for the save in progress counts. lastSaveTime is what makes isChanged
            // false again; it takes the time the save started, so changes made while it ran still
            // count as unsaved.
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        lastSaveTime = savingStartTime;
                        Intent saveIntent = new Intent();
                        saveIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
                        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        saveIntent.putExtra("com.example.app.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(saveIntent);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }

            } else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // lastSaveTime is left as it was, so the map still counts as changed and a
                        // later saveIfChanged tries again.
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }

            } else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // As with a cancel, lastSaveTime is left unchanged, so the changes stay
                        // marked as unsaved.
                        broadcastError();
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
    }
}
