/*
 * Runs the audio cache service under Robolectric against a local HTTP server, checking downloads,
 * error cases, autoplay, deletion, saving and loading of named cache maps, the bound API and
 * eviction past capacity. setUp points java.io.tmpdir at a fresh temporary folder, starts the
 * server, registers one receiver for the service's local broadcasts and creates the service;
 * tearDown undoes all four. Tests call onStartCommand directly, then drain the services it started
 * through runAll, which handles each queued intent on the test thread and idles the main looper so
 * broadcasts reach the list got before the assertions read it.
 */
package com.lorlelor.ahmad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.lorlelor.ahmad.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's names: cmd builds actions as A + "action." + name, got(action)
     * matches A + "broadcast." + name, and extras are keyed X + name.
     */
    static final String A = "com.example.audio.AudioCache.", X = "com.example.audio.extra.";
    /**
     * Bodies served for /1.mp3 and /2.mp3; downloaded files are compared with them byte for byte,
     * and the progress notification is checked against the length of ONE, 5.
     */
    static final byte[] ONE = {1, 2, 3, 4, 5}, TWO = {9, 8, 7};

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Read when the test instance is built, before setUp overwrites the property, so tearDown can
     * put it back.
     */
    final String oldTmp = System.getProperty("java.io.tmpdir");
    /**
     * Every local broadcast received during a test, in delivery order; some tests clear it so the
     * counts cover only later broadcasts.
     */
    final List<Intent> got = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    HttpServer server;
    String url;
    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath()); // the cache folder's parent
        // Port 0 lets the system choose a free port; url is built from the actual port once the
        // server runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = path.equals("/1.mp3") ? ONE : path.equals("/2.mp3") ? TWO : "<html></html>".getBytes();
            // Only paths ending in .html are labelled text/html, so page.html comes back with
            // status 200 and must still end as an error.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            boolean ok = !path.equals("/404") && "audio/*".equals(ex.getRequestHeaders().getFirst("Accept"));
            ex.sendResponseHeaders(ok ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : "DOWNLOADED ERROR ALREADY_IN_CACHE DELETED SAVED LOADED STATUS_CHANGE".split(" ")) {
            filter.addAction(A + "broadcast." + action);
        }
        // LocalBroadcastManager only matches an intent whose categories are all in the filter, so
        // the default category is listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        start();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        System.setProperty("java.io.tmpdir", oldTmp);
    }

    void start() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        svc = controller.get();
    }

    void idle() {
        // LocalBroadcastManager delivers through the main looper, so without this idle got would
        // stay empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent cmd(String action) {
        return new Intent(app, AudioCacheService.class).setAction(A + "action." + action);
    }

    void send(Intent intent) {
        // Flags 0 and start id 1 are passed every time; the idle lets broadcasts sent while
        // handling the command arrive.
        svc.onStartCommand(intent, 0, 1);
        idle();
    }

    void download(String name) {
        send(cmd("DOWNLOAD").putExtra(X + "FROM_URI", url + name));
    }

    List<Intent> got(String action) {
        return got.stream().filter(i -> i.getAction().equals(A + "broadcast." + action)).collect(Collectors.toList());
    }

    /** Runs a service that was started, as Android would: its onHandleIntent, then the main looper. */
    void run(Intent intent) throws Exception {
        // The class comes from the intent's component, so one helper runs any IntentService
        // subclass the cache service started.
        Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // handleIntent calls onHandleIntent on the test thread, so the work is done when get
        // returns.
        IntentService service = Robolectric.buildIntentService(cls, intent).create().handleIntent().get();
        if (service instanceof AudioCacheSaver || service instanceof AudioCacheUpdater) {
            assertNotNull(shadowOf(service).getLastForegroundNotification());
        }
        idle();
    }

    /** Runs every started service, and those they start, in order. */
    void runAll() throws Exception {
        // getNextStartedService removes intents in start order and returns null when none are
        // left; services started by run join the queue and are handled by later turns.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            run(i);
        }
    }

    void idleUntil(BooleanSupplier done) throws Exception {
        // Polls at most 500 times with 10 ms sleeps, about five seconds, for work finished off the
        // main thread, idling between checks; the assertion fails the test if the condition never
        // held.
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadFillsCacheShowsProgressAndSavesSelectedCache() throws Exception {
        svc.selectCache("c1", false);
        runAll();
        download("1.mp3");
        download("2.mp3");
        // Only the first queued service runs here, leaving the second download pending so the
        // notification and foreground state can be checked midway.
        run(shadowOf(app).getNextStartedService());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
        // Both progress extras equal 5, the length of ONE: the notification shows the first file
        // as complete.
        assertEquals(ONE.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(ONE.length, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertFalse(shadowOf(svc).isForegroundStopped());
        // With 2.mp3 finished and nothing pending, the service leaves the foreground and the
        // notification is cancelled.
        runAll();
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        List<Intent> done = got("DOWNLOADED");
        assertArrayEquals(ONE, Files.readAllBytes(new File(done.get(0).getStringExtra(X + "TO_PATH")).toPath()));
        assertArrayEquals(TWO, Files.readAllBytes(new File(done.get(1).getStringExtra(X + "TO_PATH")).toPath()));
        CacheItem item = svc.getItem(url + "1.mp3");
        assertTrue(item.cached);
        assertEquals(Status.DOWNLOADED, item.status);
        assertEquals("c1", got("SAVED").get(0).getStringExtra(X + "FILENAME"));

        // A repeat request for a cached URI is answered during send itself, with nothing to run,
        // and moves the item to READY.
        download("1.mp3");
        assertEquals(1, got("ALREADY_IN_CACHE").size());
        assertEquals(Status.READY, svc.getItem(url + "1.mp3").status);
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void notFoundHtmlAndEmptyUriAreErrorsWithNoFile() throws Exception {
        // 404 gets a 404 status and page.html a 200 with an HTML type; both must end as ERROR with
        // no file on disk.
        download("404");
        download("page.html");
        runAll();
        assertEquals(2, got("ERROR").size());
        for (String name : new String[] {"404", "page.html"}) {
            assertEquals(Status.ERROR, svc.getItem(url + name).status);
            assertFalse(new File(svc.getFilePath(url + name)).exists());
        }
        assertFalse(svc.download("", false, false, null));
    }

    @Test
    public void autoplayIntentIsSentOnceDownloaded() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        send(cmd("DOWNLOAD").putExtra(X + "FROM_URI", url + "1.mp3").putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play));
        // The autoplay intent waits for the download, not for the command.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        runAll();
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        download("1.mp3");
        runAll();
        String uri = url + "1.mp3";
        File file = new File(svc.getFilePath(uri));
        assertTrue(file.exists());
        // Inside this block the static methods of NetworkUtils give Mockito's default answers; a
        // new download request is then expected to be refused while deleting a local file still
        // goes ahead.
        try (MockedStatic<NetworkUtils> offline = Mockito.mockStatic(NetworkUtils.class)) {
            assertFalse(svc.requestDownload(url + "2.mp3"));
            send(cmd("DELETE").putExtra(X + "FROM_URI", uri)); // a local file needs no network
            // DELETED is sent from work off the main thread, so a single idle is not enough.
            idleUntil(() -> !got("DELETED").isEmpty());
        }
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertFalse(file.exists());
        assertFalse(svc.isCached(uri));
    }

    @Test
    public void saveCacheWritesSelectedMapOnlyIfChanged() throws Exception {
        svc.selectCache("s5", false);
        runAll();
        svc.setItemStatus("u", Status.QUEUED);
        send(cmd("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        runAll();
        assertEquals(1, got("SAVED").size());
        assertTrue(app.getFileStreamPath("s5").exists());
        send(cmd("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        // Nothing changed since the last save, so this command starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectCacheLoadsSavedItemsBackAndMissingFileIsError() throws Exception {
        svc.selectCache("L6", false);
        runAll();
        String uri = url + "1.mp3";
        download("1.mp3");
        // The size and a second item with status ERROR check that these fields survive the save
        // and reload.
        svc.setItemSize(uri, 5);
        svc.setItemSizeAndStatus("other", 7, Status.ERROR);
        runAll(); // downloads, then saves L6
        String fileName = svc.getFileName(uri);
        controller.destroy(); // as after a restart: no service, no registered map
        // Removing the registered map forces selectCache to read L6 back from its file instead of
        // reusing the map in memory.
        AudioCacheService.putCache("L6", null);
        start();
        got.clear();
        svc.selectCache("L6", false);
        runAll();
        assertEquals(1, got("LOADED").size());
        CacheItem item = svc.getItem(uri);
        assertEquals(fileName, item.fileName);
        assertEquals(5, item.size);
        assertEquals(Status.DOWNLOADED, item.status);
        // The downloaded item keeps its file name, size, status and cached flag through the file;
        // the ERROR item comes back not cached.
        assertTrue(item.cached);
        item = svc.getItem("other");
        assertEquals(7, item.size);
        assertEquals(Status.ERROR, item.status);
        assertFalse(item.cached);

        svc.selectCache("none6", false);
        runAll();
        assertEquals(1, got("ERROR").size());
        svc.setItemStatus("kept", Status.READY);
        svc.selectCache("new6", true); // a name not registered yet: the items of none6 come along
        runAll();
        assertTrue(svc.containsItem("kept"));
    }

    @Test
    public void downloadForUnselectedCacheIsStoredByUpdater() throws Exception {
        svc.selectCache("u1", false);
        runAll();
        download("2.mp3");
        // Taken from the queue but not run yet, so the download finishes only after u2 is
        // selected.
        Intent downloader = shadowOf(app).getNextStartedService();
        svc.selectCache("u2", false);
        run(downloader);
        runAll(); // the loader of u2, the updater of u1, the saver of u2
        assertEquals(1, got("DOWNLOADED").size());
        AudioCacheService.putCache("u1", null); // read u1 from its file
        svc.selectCache("u1", false);
        runAll();
        assertTrue(svc.isCached(url + "2.mp3"));
        assertArrayEquals(TWO, Files.readAllBytes(new File(svc.getFilePath(url + "2.mp3")).toPath()));

        // u2 knows the URI too: stored in both maps, but autoplay and DOWNLOADED go out once
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        send(cmd("DOWNLOAD").putExtra(X + "FROM_URI", url + "1.mp3").putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play));
        downloader = shadowOf(app).getNextStartedService();
        // The 1.mp3 downloader is still queued, so its download completes with u2 selected.
        svc.selectCache("u2", true);
        run(downloader);
        runAll();
        assertTrue(svc.isCached(url + "1.mp3"));
        assertTrue(AudioCacheService.getCache("u1").isCached(url + "1.mp3"));
        // Two in total, one for 2.mp3 above and one for 1.mp3, even though 1.mp3 is stored in two
        // maps.
        assertEquals(2, got("DOWNLOADED").size());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void loaderMergesAnotherCacheFileAndDeletesIt() throws Exception {
        svc.selectCache("m8", false);
        runAll();
        svc.setItemStatus("x", Status.ERROR);
        send(cmd("SAVE_CACHE"));
        runAll();
        AudioCacheService.putCache("m8", null);
        svc.selectCache("main8", false);
        runAll();
        svc.setItemStatus("y", Status.QUEUED);
        got.clear();
        // Started by the test itself, naming the file m8 to merge into the selected map main8.
        run(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "m8").putExtra(X + "MERGE_AND_DELETE", true));
        assertEquals(1, got("LOADED").size());
        assertTrue(svc.containsItem("x"));
        assertTrue(svc.containsItem("y"));
        idleUntil(() -> !app.getFileStreamPath("m8").exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundApiWorksAndListenerHearsStatusChanges() throws Exception {
        // The binder's service is the AudioCacheApi; the cast is unchecked because of erasure,
        // hence the annotation.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) svc.onBind(cmd("START"))).getService();
        List<Status> heard = new ArrayList<>();
        api.setStatusListener((fromUri, status) -> heard.add(status));
        String uri = url + "1.mp3";
        assertTrue(api.requestDownload(uri));
        assertTrue(api.isPending(uri));
        runAll();
        assertFalse(api.isPending(uri));
        assertTrue(api.containsItem(uri));
        assertTrue(api.isCached(uri));
        assertArrayEquals(ONE, Files.readAllBytes(new File(api.getFilePath(uri)).toPath()));
        api.setItemSize(uri, 5);
        api.setItemStatus(uri, Status.READY);
        api.setItemPinned(uri, false);
        idle();
        assertEquals(5, api.getItem(uri).size);
        assertFalse(api.isCached(uri));
        // setItemSize and setItemPinned add no status, so exactly four changes are heard, each
        // also sent as a STATUS_CHANGE broadcast.
        assertEquals(Arrays.asList(Status.QUEUED, Status.DOWNLOADING, Status.DOWNLOADED, Status.READY), heard);
        assertEquals(4, got("STATUS_CHANGE").size());
    }

    @Test
    public void leastRecentlyUsedItemPastCapacityIsDroppedWithItsFile() throws Exception {
        download("1.mp3");
        download("2.mp3");
        runAll();
        String one = url + "1.mp3", two = url + "2.mp3";
        File file1 = new File(svc.getFilePath(one)), file2 = new File(svc.getFilePath(two));
        // Reading the item counts as use, making 1.mp3 more recent than 2.mp3.
        svc.getItem(one); // 1.mp3 is now used more recently than 2.mp3
        // With a capacity of N, the two downloads plus N - 1 new items make N + 1, one too many;
        // the least recently used is 2.mp3, since 1.mp3 was read after it and the new items are
        // newer still.
        for (int n = 0; n < AudioCacheService.defaultCacheSize() - 1; n++) {
            svc.setItemStatus("u" + n, Status.READY);
        }
        idle();
        assertFalse(svc.containsItem(two));
        assertFalse(file2.exists());
        assertTrue(svc.containsItem(one));
        assertTrue(file1.exists());
        assertEquals(two, got("DELETED").get(0).getStringExtra(X + "FROM_URI"));
    }
}
