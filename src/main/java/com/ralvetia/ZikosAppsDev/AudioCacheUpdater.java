/*
 * Runs each SET_DOWNLOADED request on the worker thread and ignores any other action. It works on
 * the registered map when there is one, so the in-memory cache and its listeners see the change.
 * Otherwise it works on a map read from the file, or on a new empty map when the file is missing;
 * such a map is saved but not registered.
 */
package com.ralvetia.ZikosAppsDev;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the index file AUDIO_CACHE_FILENAME (the map
 * registered under that name, or else the file) and saves it, then broadcasts SAVED with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Foreground, as AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
            || !"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String path = intent.getStringExtra("com.example.app.extra.PATH");
        // The reply starts as ERROR and becomes SAVED only after save returns, so any exception
        // leaves ERROR without PATH or AUTOPLAY extras.
        Intent reply = new Intent("com.example.app.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing index file gives a fresh map with the default capacity, which the
                    // save below then creates as the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Only the last path component is stored; getFilePath later joins it with the map's
            // directory. A null PATH makes the File constructor throw NullPointerException, which
            // ends in ERROR.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // The status is set last, so a status listener that hears DOWNLOADED already finds the
            // filename and downloaded flag set. The entry exists by now, so the listener is called
            // only if the status was something else.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            reply.setAction("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.example.app.extra.PATH", path);
            reply.putExtra("com.example.app.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false));
            reply.putExtra("com.example.app.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.app.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
