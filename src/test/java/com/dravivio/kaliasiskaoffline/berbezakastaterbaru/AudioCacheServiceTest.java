/*
 * Drives AudioCacheService under Robolectric, started and bound as the platform would, against a
 * loopback HttpServer that answers "audio" plus the request path, a 404 under /missing, an endless
 * stream under /slow and text/html for .html paths. Every service the cache starts is taken from
 * the shadow application's queue and run by host on the test thread, so downloads, loads, saves
 * and updates happen in the order each test picks. A local receiver collects the cache's
 * broadcasts and last reads back the newest of a kind. AsyncTasks run inline, and the main looper
 * is idled after each hosted service so posted work lands before the asserts.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService started and bound as Android does; the test plays the host by running each
 * service the cache starts, and serves files over HTTP on the loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action, broadcast and extra name the tests build; EXTRA below adds the
     * segment that extra keys share.
     */
    private static final String P = "com.example.kaliasiskaoffline.berbezakastaterbaru.";
    private static final String EXTRA = P + "extra.";

    /**
     * Every intent the receiver heard, in arrival order; last scans the whole list, so a later
     * broadcast of the same action wins.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Accept header of each request, appended under its own lock because server handlers run on
     * executor threads; an empty list means no request reached the server.
     */
    private final List<String> accepts = new ArrayList<>();
    /**
     * Opens once the /slow handler has flushed its first kilobyte, so a test knows the download is
     * under way before checking its status.
     */
    private final CountDownLatch streaming = new CountDownLatch(1);
    /**
     * Ends the /slow loop; tearDown counts it down so a handler still streaming returns instead of
     * running its full time.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ExecutorService executor;
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // A cached pool gives each exchange its own thread, so a /slow handler cannot hold up the
        // other requests.
        executor = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port; base is then built from the address the server
        // actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        // With this executor an AsyncTask's background work runs on the calling thread and is
        // finished when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these six broadcast actions reach the receiver.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent carrying CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Starts the cache with the START action and no file name, then binds to get the running
        // instance the tests call directly.
        controller = start(P + "AudioCache.action.START", null);
        service = bind(controller);
    }

    @After
    public void tearDown() {
        // Released before the server stops, so a /slow handler leaves its loop and closes its
        // stream rather than being cut off.
        release.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Recorded before any answer, so a 404 or an unfinished stream still counts as a request.
        synchronized (accepts) {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
        }
        // For /music/track.mp3 the body is the bytes of "audio/music/track.mp3", which the first
        // test compares against the stored file.
        byte[] body = ("audio" + path).getBytes(StandardCharsets.UTF_8);
        // The content type depends only on the ending, so /page.html is served as text/html even
        // though its status is 200.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        if (path.startsWith("/missing")) {
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(404, -1);
        } else if (path.startsWith("/slow")) {
            // 1 KB every 10 ms, for 10 s unless the test ends first
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream output = exchange.getResponseBody()) {
                // Declares 1 MiB but writes until release opens: await returns true once released
                // and otherwise waits 10 ms between 1 KB chunks.
                while (!release.await(10, TimeUnit.MILLISECONDS)) {
                    output.write(new byte[1024]);
                    output.flush();
                    streaming.countDown();
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        } else {
            // Fixed length equal to the body bytes, so the client sees a complete answer.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        // Closing ends the exchange for all three branches, including the 404 with no body.
        exchange.close();
    }

    /**
     * The FILENAME extra may be null; create then startCommand(0, 1) runs the intent as the
     * service's first start.
     */
    private ServiceController<AudioCacheService> start(String action, String fileName) {
        Intent intent = new Intent(action).putExtra(EXTRA + "FILENAME", fileName);
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // Casts the binder as a client in the same process would, to reach the service instance.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private static void idle() {
        // Runs every task already due on the main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the next service the cache started, which must be of the given class. */
    private Intent next(Class<? extends Service> serviceClass) {
        // Removes the intent from the queue; null here means the cache started nothing.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started service, of the given class, on its intent as the host would. */
    private void host(Class<? extends Service> serviceClass) {
        Intent intent = next(serviceClass);
        // A fresh instance is only created, and onHandleIntent is called directly, so its work is
        // done when this call returns.
        ServiceController<? extends Service> started = Robolectric.buildService(serviceClass, intent).create();
        Service s = started.get();
        // Any class other than the first three is cast to AudioCacheUpdater, so hosting some other
        // service class would throw.
        if (s instanceof FileDownloader) {
            ((FileDownloader) s).onHandleIntent(intent);
        } else if (s instanceof AudioCacheLoader) {
            ((AudioCacheLoader) s).onHandleIntent(intent);
        } else if (s instanceof AudioCacheSaver) {
            ((AudioCacheSaver) s).onHandleIntent(intent);
        } else {
            ((AudioCacheUpdater) s).onHandleIntent(intent);
        }
        // Destroyed first, then the main looper is idled so results the service posted are
        // delivered before the caller asserts.
        started.destroy();
        idle();
    }

    /**
     * Returns null when no broadcast of that action arrived, which tests use to show one was not
     * sent.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private void writeCacheFile(String fileName, String url) throws IOException {
        // One DOWNLOADED, flagged item at progress 100 for url, stored in the app's files
        // directory under fileName.
        String json = "{\"items\":[{\"url\":\"" + url + "\",\"fileName\":\"b.mp3\",\"progress\":100,\"status\":\"DOWNLOADED\",\"flag\":true}]}";
        Files.write(app.getFileStreamPath(fileName).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Selects a new cache file; its loader finds no file. */
    private void selectNew(String fileName) {
        // Even a name with no file makes the cache start a loader, which is hosted here.
        service.selectFile(fileName);
        host(AudioCacheLoader.class);
    }

    private File download(String url) {
        // Returns the expected path even when the download fails, so callers check exists
        // themselves.
        assertTrue(service.downloadFile(url));
        host(FileDownloader.class);
        return new File(service.getFilePath(url));
    }

    @Test
    public void downloadActionStoresFileThenAnswersAlreadyInCache() throws IOException {
        String url = base + "/music/track.mp3";
        // A DOWNLOAD intent given to the already started controller as start id 2.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
        host(FileDownloader.class);

        File file = new File(service.getFilePath(url));
        assertArrayEquals("audio/music/track.mp3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isDownloaded(url));
        assertEquals("audio/*", accepts.get(0));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));

        // A second request for a stored file is accepted but starts no service; idling delivers
        // ALREADY_IN_CACHE.
        assertTrue(service.downloadFile(url));
        idle();
        assertEquals(url, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped()); // nothing left downloading
    }

    @Test
    public void deleteActionRemovesFileAndBroadcastsDeleted() {
        String url = base + "/a.mp3";
        File file = download(url);
        assertTrue(file.exists());

        // After deletion the item stays known to the cache, back at READY.
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
        idle();

        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isDownloaded(url));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void cancelDownloadStopsSlowDownload() throws InterruptedException {
        final String url = base + "/slow.mp3";
        assertTrue(service.downloadFile(url));
        final Intent request = next(FileDownloader.class);
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        // The slow download never ends by itself, so it runs on its own thread while the test
        // cancels it from here.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
        worker.start();
        assertTrue(streaming.await(5, TimeUnit.SECONDS));
        idle();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(url).status);

        // Cancelling starts another FileDownloader intent, delivered to the same running
        // downloader through startCommand, as the platform would queue it.
        service.cancelDownload(url);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        worker.join(5000);

        assertFalse(worker.isAlive());
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void unacceptableOrFailedAnswersEndInError() {
        String page = base + "/page.html";
        String missing = base + "/missing.mp3";
        // The .html page is refused for its content type and the 404 fails; both leave no file and
        // an ERROR broadcast naming the source.
        assertFalse(download(page).exists());
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, last("ERROR").getStringExtra(EXTRA + "FILE"));

        assertFalse(download(missing).exists());
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void selectFileSavesFirstFileAndLoadsSecond() throws IOException {
        String first = base + "/first.mp3";
        String second = base + "/second.mp3";
        selectNew("select1");
        service.setItemProgressAndStatus(first, 40, CacheItem.Status.QUEUED);
        writeCacheFile("select2", second);

        service.selectFile("select2");
        // The saver is hosted before the loader, and next asserts each class, so the old file
        // being saved before the new one loads is checked too.
        host(AudioCacheSaver.class);
        host(AudioCacheLoader.class);

        String saved = new String(Files.readAllBytes(app.getFileStreamPath("select1").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("first.mp3"));
        assertEquals("select1", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("select2", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(second));
        // After the switch the first file's items are no longer in the current cache.
        assertFalse(service.isCached(first));
    }

    @Test
    public void saveCacheThenLoadCacheInNewInstanceGivesItemsBack() {
        String url = base + "/kept.mp3";
        selectNew("kept");
        service.setItemProgressAndStatus(url, 50, CacheItem.Status.DOWNLOADED);
        service.setItemFlag(url, true);
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "kept")).startCommand(0, 2);
        host(AudioCacheSaver.class);
        controller.destroy();
        // Clearing the registered map makes the later load read the saved file, as a new process
        // would.
        AudioCacheService.putCacheMap("kept", null); // a new process starts with no maps

        controller = start(P + "AudioCache.action.LOAD_CACHE", "kept");
        host(AudioCacheLoader.class);
        service = bind(controller);
        service.selectFile("kept");

        // LOAD_CACHE already loaded kept, so selecting it starts no loader.
        assertNull(shadowOf(app).getNextStartedService()); // already loaded
        assertEquals(50, service.getItem(url).progress);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isDownloaded(url));
    }

    @Test
    public void loadIfNotMarkedMergesOtherFileAndDeletesIt() throws IOException {
        String own = base + "/own.mp3";
        String other = base + "/other.mp3";
        selectNew("merge1");
        service.setItemStatus(own, CacheItem.Status.QUEUED);
        writeCacheFile("merge2", other);

        // The other file's items join the current map, its map is dropped and its file deleted; a
        // second call starts nothing.
        service.loadIfNotMarked("merge2");
        host(AudioCacheLoader.class);

        assertTrue(service.isCached(own));
        assertTrue(service.isDownloaded(other));
        assertTrue(AudioCacheService.getCacheMap("merge1").isDownloaded(other));
        assertNull(AudioCacheService.getCacheMap("merge2"));
        assertFalse(app.getFileStreamPath("merge2").exists());
        service.loadIfNotMarked("merge2"); // marked: no second load
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mapPastCapacityDeletesOldestFileAndBroadcastsDeleted() {
        String oldest = base + "/oldest.mp3";
        String newest = base + "/newest.mp3";
        // A map with capacity 1, so a second download pushes out the first.
        AudioCacheService.putCacheMap("small", new AudioCacheMap(1, null));
        service.selectFile("small");
        File file = download(oldest);
        assertTrue(file.exists());

        assertTrue(service.downloadFile(newest));
        // The oldest file is deleted on request, before any downloader for newest is hosted.
        idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(oldest));
        assertEquals(oldest, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    /** Queues a download for cache file name, moves on to another file, then lets it finish. */
    private void finishLateDownload(String name, boolean registered) {
        String url = base + "/" + name + ".mp3";
        selectNew(name);
        assertTrue(service.downloadFile(url));
        // The download intent is taken before switching files, so it finishes after its file is no
        // longer current.
        Intent download = next(FileDownloader.class);
        service.selectFile(name + "next");
        host(AudioCacheSaver.class);
        host(AudioCacheLoader.class);

        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onHandleIntent(download);
        idle();
        assertFalse(service.isCached(url));
        if (!registered) {
            AudioCacheService.putCacheMap(name, null); // the updater reads the saved file
        }
        // The current map lacks url, so the download is recorded through the updater into the
        // file's map or saved file.
        host(AudioCacheUpdater.class);
        assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

        AudioCacheService.putCacheMap(name, null); // read it back from the file
        service.selectFile(name);
        host(AudioCacheSaver.class);
        host(AudioCacheLoader.class);
        assertTrue(service.isDownloaded(url));
        assertTrue(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void downloadForFileNoLongerCurrentIsRecordedThroughUpdater() {
        finishLateDownload("late", true);
    }

    @Test
    public void updaterRecordsInCacheFileWhenItsMapIsNotRegistered() {
        finishLateDownload("unregistered", false);
    }

    @Test
    public void cancelBeforeQueuedDownloadStartsSkipsOnlyEarlierRequests() {
        String url = base + "/queued.mp3";
        assertTrue(service.downloadFile(url));
        Intent request = next(FileDownloader.class);
        // The cancel reaches the downloader before the queued request is handled, so that request
        // is skipped and never sent.
        service.cancelDownload(url);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        downloader.get().onHandleIntent(request);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertTrue(accepts.isEmpty()); // never requested

        // Moves the clock on one millisecond so the new request is later than the cancel and
        // downloads normally.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(service.downloadFile(url));
        downloader.get().onHandleIntent(next(FileDownloader.class));
        idle();
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
    }

    @Test
    public void unreadableCacheFileIsReportedAndLoadsNothing() throws IOException {
        // The second item has status LOST; the test expects the whole file to be refused, so even
        // u stays uncached.
        String json = "{\"items\":[{\"url\":\"u\",\"status\":\"READY\"},{\"url\":\"v\",\"status\":\"LOST\"}]}";
        Files.write(app.getFileStreamPath("broken").toPath(), json.getBytes(StandardCharsets.UTF_8));
        service.selectFile("broken");
        host(AudioCacheLoader.class);

        assertNotNull(last("ERROR"));
        assertNull(last("LOADED"));
        assertFalse(service.isCached("u"));
    }
}
