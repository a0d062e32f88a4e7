/*
 * Turns each download request into a series of broadcasts: DOWNLOADING, PROGRESS updates, then
 * DOWNLOADED, CANCELLED or ERROR. Cancels are recorded in a shared set by onStartCommand on the
 * main thread as they arrive. The worker thread checks that set before starting a download and
 * before each read. The cancel intent is then queued like any request, and handling it removes the
 * URI from the set.
 */
package com.ralvetia.ZikosAppsDev;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, and tells of it through local
 * broadcasts that carry the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT back. The file is written under a temporary name and renamed when complete, so a
 * cancelled or failed download leaves no partial file.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.example.app.FileDownloader.";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * Progress is broadcast at most once per 250 ms while reading, plus one final report.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URIs whose downloads are cancelled; set on the main thread, read by the worker.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel takes effect here, before it is queued, so it stops a running download at once.
     * Once the cancel itself is handled, every download queued before it has been, and a later
     * download of the same URI goes ahead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // String.valueOf turns a missing URI into "null", matching the same conversion in
            // onHandleIntent, so a cancel without FROM_URI applies to requests that also lack one.
            cancelled.add(String.valueOf(intent.getStringExtra("com.example.app.extra.FROM_URI")));
        }
        // The cancel is still queued, so the set entry is removed only after every earlier request
        // has been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = String.valueOf(intent.getStringExtra("com.example.app.extra.FROM_URI"));
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        // A request queued before a matching cancel is answered CANCELLED without connecting.
        if (cancelled.contains(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File target = new File(intent.getStringExtra("com.example.app.extra.TO_PATH"));
        File partial = new File(target.getPath() + ".part");
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, and a non-HTTP scheme fails the cast
            // with ClassCastException; both end in ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx fails; for example, a 404 gives "HTTP 404 for" plus the URI
            // as the error message.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            // Parameters are dropped and the type is lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and a missing type becomes "null". Entries in the unacceptable list
            // must be in that form to match.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim()
                    .toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable MIME type " + type + " for " + fromUri);
            }
            // This is -1 when the server gives no length, and PROGRESS then carries -1 as the
            // total.
            long total = connection.getContentLength();
            long progress = 0;
            // Starting at 0 makes the first chunk always send a report.
            long lastReport = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int read;
                // Cancel is checked before each read, so a cancel stops the copy after at most one
                // more 16384-byte chunk.
                while (!cancelled.contains(fromUri) && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progress += read;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        broadcastProgress(intent, progress, total);
                    }
                }
            }
            // The loop also ends at end of stream, so this check tells the two cases apart; a
            // cancel that arrives after the last read still discards the file.
            if (cancelled.contains(fromUri)) {
                partial.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // With an unknown length, the total reported is the byte count itself; for example,
            // 5000 bytes read gives 5000 of 5000.
            broadcastProgress(intent, progress, total < 0 ? progress : total);
            // A failed rename is treated like any I/O error, so the catch deletes the partial
            // file.
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            partial.delete();
            Intent error = reply(intent, "ERROR");
            // A null exception message is sent as "null".
            error.putExtra("com.example.app.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                // Runs on every path, including the early CANCELLED return.
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast of the given kind, with the request's extras.
     */
    private static Intent reply(Intent request, String kind) {
        Intent reply = new Intent(PREFIX + "broadcast." + kind);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these request extras, plus AUTOPLAY and AUTOPLAY_INTENT, are copied; ACCEPT_HEADER
        // and the MIME list are not echoed back.
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            reply.putExtra("com.example.app.extra." + extra,
                    request.getStringExtra("com.example.app.extra." + extra));
        }
        reply.putExtra("com.example.app.extra.AUTOPLAY",
                request.getBooleanExtra("com.example.app.extra.AUTOPLAY", false));
        reply.putExtra("com.example.app.extra.AUTOPLAY_INTENT",
                (Parcelable) request.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT"));
        return reply;
    }

    private void broadcast(Intent request, String kind) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, kind));
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent intent = reply(request, "PROGRESS");
        // Both values are longs, so receivers must read them with long getters.
        intent.putExtra("com.example.app.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.example.app.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
