/*
 * Runs on the IntentService worker thread, one request at a time. It reads the index file named by
 * the FILENAME extra and registers the result with AudioCacheService.putCache, where
 * AudioCacheSaver and AudioCacheUpdater later find it through getCache. Every request with an
 * intent gets exactly one reply broadcast.
 */
package com.ralvetia.ZikosAppsDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME into an AudioCacheMap, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        String result;
        try {
            // The map is registered only when load completes, so a failed or missing file leaves
            // any map already registered under that name in place.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.app.extra.FILENAME", filename);
        // The flag is only carried through, defaulting to false; the loader never merges or
        // deletes anything itself.
        reply.putExtra("com.example.app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
