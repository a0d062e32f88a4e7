/*
 * Robolectric tests for AudioCacheService, driven through its bound AudioCacheApi and through
 * start intents, with a local HttpServer on a free loopback port as the download source. Requests
 * under /page answer as HTML, those under /missing get 404, and /hook runs the hook field first;
 * every other path returns the AUDIO bytes as audio/mpeg. Robolectric only queues started
 * services, so pump delivers their intents class by class until none remain, and the main looper
 * is idled so posted callbacks and broadcasts arrive. tearDown clears the static cacheMaps so the
 * next test starts with no index in memory.
 */
package com.ralvetia.ZikosAppsDev;

import static com.ralvetia.ZikosAppsDev.TestSupport.context;
import static com.ralvetia.ZikosAppsDev.TestSupport.last;
import static com.ralvetia.ZikosAppsDev.TestSupport.listen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ralvetia.ZikosAppsDev.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Each broadcast action is this prefix plus a name such as DOWNLOADED.
     */
    private static final String BROADCAST = "com.example.app.AudioCache.broadcast.";
    /**
     * setUp fills it with a repeating byte pattern, so a truncated or reordered copy fails
     * assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[40000];

    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheApi api;
    /**
     * Names of the statuses passed to the API's status listener, in call order; the list is kept
     * across service restarts within a test.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Collects, through TestSupport.listen, the intents for every listed action; tests read the
     * newest one of an action with last.
     */
    private final List<Intent> broadcasts = listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR",
            BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
    /**
     * Runs on the server's thread when a request for /hook.mp3 arrives, before the answer.
     */
    private volatile Runnable hook;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        startService();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // JUnit builds a new instance for each test, so hook stays null except in the test that
        // sets it.
        if (path.startsWith("/hook") && hook != null) {
            hook.run();
        }
        boolean page = path.startsWith("/page");
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
        byte[] body = page ? "<html></html>".getBytes("UTF-8") : AUDIO;
        // A 404 still sends a body, and /page answers 200, so the service must reject HTML by its
        // content type rather than by status.
        exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void startService() {
        // create runs onCreate, and binding with an empty intent returns the ServiceBinder that
        // holds the API.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheApi> binder = (ServiceBinder<AudioCacheApi>) service.onBind(new Intent());
        api = binder.getService();
        api.setStatusListener((key, status) -> statuses.add(status.name()));
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The field is static and would otherwise carry one test's maps into the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        TestSupport.resetBroadcasts();
    }

    /**
     * Runs the services started so far, each class as one instance with its intents in order, as
     * Android delivers them, until none is left.
     */
    private void pump() {
        Application application = (Application) context();
        // Idles first so that posted work which starts services runs before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        while (true) {
            // LinkedHashMap keeps classes in the order their first intent was started.
            Map<String, List<Intent>> started = new LinkedHashMap<>();
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                started.computeIfAbsent(intent.getComponent().getClassName(), k -> new ArrayList<>()).add(intent);
            }
            if (started.isEmpty()) {
                return;
            }
            // Intents a service starts while running here are picked up by the next pass of the
            // outer loop.
            for (Map.Entry<String, List<Intent>> entry : started.entrySet()) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(entry.getKey());
                    TestSupport.run(type, entry.getValue().toArray(new Intent[0]));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each time so
        // work posted from other threads is delivered.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent action(String name) {
        return new Intent("com.example.app.AudioCache.action." + name, null, context(), AudioCacheService.class);
    }

    private void start(Intent intent) {
        // Delivers the intent with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void download(String uri) {
        // enqueueDownload returns true when the request is accepted; pump then runs the downloader
        // it started.
        assertTrue(api.enqueueDownload(uri));
        pump();
    }

    @Test
    public void downloadFetchesIntoCacheSavesIndexAndPlays() throws Exception {
        // Switching to index.dat gives the later saves a file to write to.
        api.switchFile("index.dat");
        pump();
        String uri = base + "song.mp3";
        // Receivers run in the order they registered, so this one sees the notification as the
        // service's receiver left it for this PROGRESS broadcast.
        final List<Notification> progress = new ArrayList<>();
        android.content.IntentFilter progressFilter =
                new android.content.IntentFilter("com.example.app.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager notifications =
                (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        android.support.v4.content.LocalBroadcastManager.getInstance(context()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Records the download notification as it stood at each progress
                        // broadcast.
                        progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
                    }
                }, progressFilter);
        PendingIntent autoplay = PendingIntent.getBroadcast(context(), 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        start(action("DOWNLOAD").putExtra("com.example.app.extra.FROM_URI", uri)
                .putExtra("com.example.app.extra.AUTOPLAY", true)
                .putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplay));
        // The start command only queues the download; nothing is fetched until pump runs the
        // downloader.
        assertEquals(Status.QUEUED, api.getItem(uri).status);
        pump();

        String path = api.getFilePath(uri);
        assertTrue(path.startsWith(api.getCacheDirectory() + File.separator));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Status.DOWNLOADED, api.getItem(uri).status);
        assertTrue(api.isStored(uri));
        assertTrue(statuses.containsAll(java.util.Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED")));
        assertNotNull(last(broadcasts, BROADCAST + "DOWNLOADING"));
        assertEquals(path, last(broadcasts, BROADCAST + "DOWNLOADED").getStringExtra("com.example.app.extra.TO_PATH"));
        // The autoplay PendingIntent was sent, so its broadcast is the first one recorded.
        assertEquals("test.AUTOPLAY", shadowOf((Application) context()).getBroadcastIntents().get(0).getAction());
        Notification last = progress.get(progress.size() - 1);
        // The last progress shows the whole body of 40000 bytes, as both the progress and the
        // maximum.
        assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The saved index on disk, not just the map in memory, records the file as stored.
        assertTrue(AudioCacheMap.load(context(), "index.dat").isStored(uri));

        // A URI already cached is answered without a new transfer: the item turns READY and
        // ALREADY_IN_CACHE carries the same path.
        assertTrue(api.download(uri, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Status.READY, api.getItem(uri).status);
        assertEquals(path, last(broadcasts, BROADCAST + "ALREADY_IN_CACHE").getStringExtra("com.example.app.extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // The save the READY change started ends first, so the next changes are newer than it.
        pump();
        // Waits past the current millisecond so the next change is stamped later than that save.
        Thread.sleep(2);
        String further = base + "further.mp3";
        download(further);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheMap.load(context(), "index.dat").isStored(further));
    }

    @Test
    public void downloadRefusesOfflineHtmlAndFailedRequests() {
        ConnectivityManager network = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the service refuses the download and creates no item.
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(api.enqueueDownload(base + "song.mp3"));
        assertFalse(api.hasItem(base + "song.mp3"));
        // An empty URI is refused as well.
        assertFalse(api.enqueueDownload(""));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Restores a connected Wi-Fi network for the rest of the test.
        shadowOf(network).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));

        // page.mp3 returns HTML and missing.mp3 returns 404; both must end in ERROR, leave no file
        // and name the file in the ERROR broadcast.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            download(base + name);
            assertEquals(Status.ERROR, api.getItem(base + name).status);
            assertFalse(api.isStored(base + name));
            assertFalse(new File(api.getFilePath(base + name)).exists());
            assertTrue(last(broadcasts, BROADCAST + "ERROR").getStringExtra("com.example.app.extra.FILE")
                    .contains(name));
            // Clearing makes last see only the next round's broadcasts.
            broadcasts.clear();
        }
    }

    @Test
    public void cancelStopsQueuedAndRunningDownloads() {
        String queued = base + "song.mp3";
        assertTrue(api.enqueueDownload(queued));
        // The cancel is queued before pump runs the download, so the download never finishes and
        // no file is left.
        api.cancelDownload(queued);
        pump();
        assertEquals(Status.CANCELLED, api.getItem(queued).status);
        assertFalse(new File(api.getFilePath(queued)).exists());

        String running = base + "hook.mp3";
        assertTrue(api.enqueueDownload(running));
        // Takes the intents off the queue by hand so the cancel can be delivered in the middle of
        // the transfer.
        Intent downloadIntent = shadowOf((Application) context()).getNextStartedService();
        api.cancelDownload(running);
        Intent cancelIntent = shadowOf((Application) context()).getNextStartedService();
        ServiceController<FileDownloader> downloader = TestSupport.start(FileDownloader.class, downloadIntent);
        // The cancel arrives as start id 2 on the server's thread, after the request has reached
        // the server and before any data is sent.
        hook = () -> downloader.get().onStartCommand(cancelIntent, 0, 2);
        TestSupport.drain(downloader.get());
        assertEquals(Status.CANCELLED, api.getItem(running).status);
        File file = new File(api.getFilePath(running));
        assertFalse(file.exists());
        // Neither the final file nor its .part file may remain, and the directory must end up
        // empty.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(file.getParentFile().list().length == 0);

        // The cancel was handled, so the same URI downloads again.
        download(running);
        assertTrue(api.isStored(running));
    }

    @Test
    public void deleteRemovesFileAndResetsItem() throws Exception {
        String uri = base + "song.mp3";
        download(uri);
        final File file = new File(api.getFilePath(uri));
        assertTrue(file.exists());
        // The delete is confirmed by its broadcast, so the test polls for DELETED instead of
        // pumping.
        start(action("DELETE").putExtra("com.example.app.extra.FROM_URI", uri));
        waitUntil(() -> last(broadcasts, BROADCAST + "DELETED") != null);
        assertFalse(file.exists());
        // The item stays in the map with status READY but no stored file, and deleting again
        // returns false.
        assertEquals(Status.READY, api.getItem(uri).status);
        assertFalse(api.isStored(uri));
        assertFalse(api.deleteDownload(uri));
    }

    @Test
    public void savedIndexLoadsIntoNewService() throws InterruptedException {
        api.switchFile("cache.dat");
        pump();
        api.setItemSizeAndStatus("a", 10, Status.READY);
        api.setItemStatus("b", Status.ERROR);
        // b has status ERROR but is marked downloaded, which checks that the two are saved
        // independently.
        api.setItemDownloaded("b", true);
        start(action("SAVE_CACHE"));
        pump();
        assertEquals("cache.dat", last(broadcasts, BROADCAST + "SAVED").getStringExtra("com.example.app.extra.FILENAME"));
        broadcasts.clear();
        // Nothing has changed since the last save, so ONLY_IF_CHANGED skips it and no SAVED
        // broadcast follows.
        start(action("SAVE_CACHE").putExtra("com.example.app.extra.ONLY_IF_CHANGED", true));
        pump();
        assertNull(last(broadcasts, BROADCAST + "SAVED"));
        // Changes and saves are stamped in milliseconds; one in the save's millisecond isn't newer.
        Thread.sleep(2);
        // A change after the sleep is newer than the save, so the next conditional save runs.
        api.setItemSizeAndStatus("c", 321, Status.READY);
        start(action("SAVE_CACHE").putExtra("com.example.app.extra.ONLY_IF_CHANGED", true));
        pump();
        assertNotNull(last(broadcasts, BROADCAST + "SAVED"));

        // With the static maps cleared and the service destroyed, the new service can only get the
        // entries by reading cache.dat.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        controller.destroy();
        startService();
        api.switchFile("cache.dat");
        pump();
        assertNotNull(last(broadcasts, BROADCAST + "LOADED"));
        assertEquals(10, api.getItem("a").size);
        assertEquals(321, api.getItem("c").size);
        assertEquals(Status.ERROR, api.getItem("b").status);
        assertTrue(api.isStored("b"));

        broadcasts.clear();
        // Without a filename, LOAD_CACHE reloads the current file; a missing file ends in an ERROR
        // broadcast.
        start(action("LOAD_CACHE"));
        pump();
        assertNotNull(last(broadcasts, BROADCAST + "LOADED"));
        start(action("LOAD_CACHE").putExtra("com.example.app.extra.FILENAME", "nothing.dat"));
        pump();
        assertNotNull(last(broadcasts, BROADCAST + "ERROR"));
    }

    @Test
    public void switchFileSavesCurrentAndMergeAndDeleteFoldsOtherIndexIn() {
        // The first switch, to a file not yet saved, keeps the default cache's entries.
        api.setItemStatus("zero", Status.READY);
        api.switchFile("first.dat");
        pump();
        assertTrue(api.hasItem("zero"));
        api.setItemStatus("one", Status.READY);
        // Switching saves the current map to first.dat and starts second.dat, which does not exist
        // yet, with no entries.
        api.switchFile("second.dat");
        pump();
        assertTrue(context().getFileStreamPath("first.dat").exists());
        assertFalse(api.hasItem("one"));
        api.setItemStatus("two", Status.READY);

        // Merging pulls first.dat's entries into the current map and then deletes that file.
        api.mergeAndDelete("first.dat");
        pump();
        assertTrue(api.hasItem("one"));
        assertTrue(api.hasItem("two"));
        assertFalse(context().getFileStreamPath("first.dat").exists());

        api.mergeAndDelete("absent.dat");
        pump();
        // After the first attempt for absent.dat has been pumped, asking again queues nothing.
        api.mergeAndDelete("absent.dat");
        assertNull(shadowOf((Application) context()).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsOwnIndex() throws Exception {
        api.switchFile("first.dat");
        pump();
        String uri = base + "song.mp3";
        assertTrue(api.enqueueDownload(uri));
        // Holds the download intent back so that it runs only after the switch.
        Intent downloadIntent = shadowOf((Application) context()).getNextStartedService();
        api.switchFile("second.dat");
        pump();
        TestSupport.run(FileDownloader.class, downloadIntent);
        pump();
        // The download belongs to the first index: the current map lacks it, while first.dat on
        // disk has it stored with the full bytes.
        assertFalse(api.hasItem(uri));
        assertNotNull(last(broadcasts, BROADCAST + "DOWNLOADED"));
        AudioCacheMap first = AudioCacheMap.load(context(), "first.dat");
        assertTrue(first.isStored(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getFilePath(uri)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());

        // One that fails after the switch releases the foreground too.
        assertTrue(api.enqueueDownload(base + "missing.mp3"));
        downloadIntent = shadowOf((Application) context()).getNextStartedService();
        api.switchFile("third.dat");
        pump();
        // The foreground stays on while the download started before the switch is still pending,
        // and is released once it fails.
        assertFalse(shadowOf(service).isForegroundStopped());
        TestSupport.run(FileDownloader.class, downloadIntent);
        pump();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void leastRecentlyUsedEntryIsEvictedPastCapacity() {
        String uri = base + "song.mp3";
        download(uri);
        File file = new File(api.getFilePath(uri));
        broadcasts.clear();
        // The downloaded URI plus capacity minus one keys fills the map exactly.
        for (int i = 1; i < AudioCacheService.defaultCapacity(); i++) {
            api.setItemStatus("key" + i, Status.READY);
        }
        assertTrue(api.hasItem(uri));
        // One more entry evicts the oldest entry, the downloaded URI, and deletes its file.
        api.setItemStatus("last", Status.READY);
        // Idling lets the DELETED broadcast arrive; it carries both the URI and the deleted path.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(api.hasItem(uri));
        assertFalse(file.exists());
        Intent deleted = last(broadcasts, BROADCAST + "DELETED");
        assertEquals(uri, deleted.getStringExtra("com.example.app.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.example.app.extra.TO_PATH"));
    }

    @Test
    public void itemQueriesAndStatusChanges() {
        assertFalse(api.hasItem("k"));
        // An unknown key gives an item with an empty key and an empty path, not null.
        assertEquals("", api.getItem("k").key);
        assertEquals("", api.getItemKey("k"));
        assertEquals("", api.getFilePath("k"));
        api.setItemSize("k", 5);
        api.setItemStatus("k", Status.QUEUED);
        // Setting the same status twice reports it once to the listener and to the broadcasts.
        api.setItemStatus("k", Status.QUEUED);
        api.setItemDownloaded("k", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(api.hasItem("k"));
        assertTrue(api.isStored("k"));
        assertEquals("k", api.getItemKey("k"));
        assertEquals(5, api.getItem("k").size);
        assertEquals(java.util.Collections.singletonList("QUEUED"), statuses);
        Intent change = last(broadcasts, BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.example.app.extra.STATUS"));
        assertEquals("k", change.getStringExtra("com.example.app.extra.FILE"));
        // The default cache directory is the audio folder inside the app's cache directory.
        assertEquals(new File(context().getCacheDir(), "audio").getPath(), api.getCacheDirectory());
        // Setting size and status together reports one change, READY.
        api.setItemSizeAndStatus("n", 321, Status.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("QUEUED", "READY"), statuses);
        assertEquals("n", last(broadcasts, BROADCAST + "STATUS_CHANGE").getStringExtra("com.example.app.extra.FILE"));
    }
}
