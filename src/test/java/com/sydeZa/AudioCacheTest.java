/*
 * Robolectric tests for AudioCacheService and the services it starts, run against a local HTTP
 * server. The server serves a fixed tone, a 404, an HTML page and a slow stream held open by two
 * latches. Most tests drive the service through start, which calls onStartCommand directly, then
 * run whatever it started with pump or waitFor. They then check the cache maps, files and the
 * local broadcasts the receiver caught. The receiver, server and service are created before each
 * test and released after it.
 */
package com.sydeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sydeZa.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra name the services read and write.
     */
    private static final String A = "com.sydeZa.extra.";
    /**
     * 20000 bytes filled with 7 in setUp. They are served for any ordinary path and compared byte
     * for byte with the downloaded files.
     */
    private static final byte[] TONE = new byte[20000];

    private HttpServer server;
    private String base;
    /**
     * Accept header of each request, in arrival order. Handlers run on pool threads, so additions
     * are synchronized.
     */
    private final List<String> accepts = new ArrayList<>();
    /**
     * slowSent opens once the slow response has sent its first 3 MiB. slowRelease lets that
     * response send the rest, and tearDown also opens it so a held handler thread can end.
     */
    private final CountDownLatch slowSent = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastReceiver receiver;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started services that are none of the four cache services, such as the autoplay
     * PendingIntent's target. pump records them here instead of running them.
     */
    private final List<Intent> others = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        Arrays.fill(TONE, (byte)7);
        // Port 0 lets the system pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Uses a thread pool rather than the single default thread, so the slow handler blocked on
        // its latch does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.DOWNLOADED",
                "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "AudioCacheLoader.broadcast.ERROR", "AudioCacheLoader.broadcast.CANCELLED"}) {
            filter.addAction("com.sydeZa." + action);
        }
        // A filter without categories rejects any intent that carries one, so the default category
        // is added so that broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created but not started; tests deliver commands themselves through start.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is process-wide and outlives the test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys the service, then frees the slow handler and stops the server without delay.
        controller.destroy();
        slowRelease.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (accepts) {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
        }
        if (path.endsWith("missing.mp3")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        } else if (path.endsWith("page.mp3")) {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A name with an audio extension but served as HTML, for the refused MIME type case.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
        } else if (path.endsWith("slow.mp3")) {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces 8 MiB (8 << 20) but sends only 3 MiB, signals, then waits up to 20 s
            // before sending the last 5 MiB. This lets a test catch a download mid-transfer.
            exchange.sendResponseHeaders(200, 8 << 20);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[3 << 20]);
                out.flush();
                slowSent.countDown();
                slowRelease.await(20, TimeUnit.SECONDS);
                out.write(new byte[5 << 20]);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        } else {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TONE.length);
            exchange.getResponseBody().write(TONE);
        }
        exchange.close();
    }

    private void start(String action, String url, Intent extras) {
        // Appends the action name to the service's action prefix, e.g. DOWNLOAD gives
        // com.sydeZa.AudioCache.action.DOWNLOAD.
        Intent intent = new Intent("com.sydeZa.AudioCache.action." + action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Set after the extras, so it overrides any FROM_URI they carry. A null url still puts the
        // key.
        intent.putExtra(A + "FROM_URI", url);
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs the services AudioCacheService started, as Android would, until none is left. */
    private void pump() {
        // Each round first idles the main looper so posted work can start follow-up services, then
        // runs the next started one synchronously with onHandleIntent. It returns when none is
        // queued, or after 100 services.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String cls = next.getComponent() != null ? next.getComponent().getClassName() : "";
            if (cls.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, next).create().get().onHandleIntent(next);
            } else if (cls.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
            } else if (cls.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            } else if (cls.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, next).create().get().onHandleIntent(next);
            } else {
                others.add(next);
            }
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and idles the main looper each time, so results posted from worker
        // threads are delivered. Fails with "timed out" after 20 s.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private Intent autoplay(Intent extras) {
        Intent play = new Intent("com.sydeZa.test.PLAY").setPackage(app.getPackageName());
        extras.putExtra(A + "AUTOPLAY", true);
        // This PendingIntent starts a service with the test action in this package. Its start
        // appears in pump, which puts it in others.
        extras.putExtra(A + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        return extras;
    }

    private void downloadTwo(String cacheName) {
        service.setCacheFilename(cacheName);
        start("DOWNLOAD", base + "a.mp3", null);
        start("DOWNLOAD", base + "b.mp3", null);
        pump();
    }

    @Test
    public void downloadsTwoUrlsIntoTheCacheDirectory() throws IOException {
        downloadTwo("Audio545100_cache.dat");

        for (String url : new String[] {base + "a.mp3", base + "b.mp3"}) {
            File file = new File(service.getPath(url));
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertTrue(Arrays.equals(TONE, Files.readAllBytes(file.toPath())));
            assertTrue(service.isDownloaded(url));
            assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
        }
        // Each request asked for audio.
        assertEquals(Arrays.asList("audio/*", "audio/*"), accepts);
        assertEquals(2, count("com.sydeZa.FileDownloader.broadcast.DOWNLOADED"));

        // Asked again for a track it holds: nothing is downloaded, and the service leaves the foreground.
        start("DOWNLOAD", base + "a.mp3", null);
        pump();
        // Still only two requests, so the third start fetched nothing.
        assertEquals(2, accepts.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderNamesTheFileInADirectoryAfterTheUrl() throws IOException {
        File dir = new File(app.getCacheDir(), "downloads");
        dir.mkdirs();
        Intent request = new Intent(app, FileDownloader.class).putExtra(A + "FROM_URI", base + "a.mp3")
                .putExtra(A + "TO_PATH", dir.getPath());
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        assertTrue(Arrays.equals(TONE, Files.readAllBytes(new File(dir, "a.mp3").toPath())));
    }

    @Test
    public void loadAskedForWhileItsFileIsSavedWaitsForTheSave() {
        service.setCacheFilename("busy_cache.dat");
        pump();
        Intent name = new Intent().putExtra(A + "FILENAME", "busy_cache.dat");
        start("SAVE_CACHE", null, name);
        start("LOAD_CACHE", null, name);
        // With the save still pending, only the saver has been started and the load is held back.
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        Robolectric.buildService(AudioCacheSaver.class, saver).create().get().onHandleIntent(saver);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the save finishes and its result is delivered, the held load starts.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void savedMapLoadsBackEqual() {
        String name = "Audio545098_cache.dat";
        downloadTwo(name);
        // the last download's end saved the map through AudioCacheSaver
        assertTrue(app.getFileStreamPath(name).exists());
        AudioCacheMap saved = AudioCacheService.getCacheMapForName(name);

        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(A + "FILENAME", name);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        AudioCacheMap loaded = AudioCacheService.getCacheMapForName(name);
        // Asserts a new map object, so the comparison covers a real save and load rather than one
        // instance compared with itself.
        assertNotSame(saved, loaded);
        for (String url : new String[] {base + "a.mp3", base + "b.mp3"}) {
            CacheItem a = saved.getItem(url);
            CacheItem b = loaded.getItem(url);
            assertTrue(b.downloaded);
            assertEquals(Arrays.asList(a.downloaded, a.state, a.relativePath, a.count),
                    Arrays.asList(b.downloaded, b.state, b.relativePath, b.count));
            assertEquals(saved.getPath(url), loaded.getPath(url));
        }
    }

    @Test
    public void deleteRemovesFileAndRecord() throws InterruptedException {
        downloadTwo("delete_cache.dat");
        String url = base + "a.mp3";
        File file = new File(service.getPath(url));
        assertTrue(file.exists());

        start("DELETE", url, null);
        // Polls until exactly one DELETED broadcast has arrived before checking the file and
        // record.
        waitFor(() -> count("com.sydeZa.AudioCache.broadcast.DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        // The record stays and returns to READY; only a's file goes, and b is untouched.
        assertEquals(CacheState.READY, service.getItem(url).state);
        assertTrue(service.isDownloaded(base + "b.mp3"));
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        String url = base + "slow.mp3";
        start("DOWNLOAD", url, null);
        // The downloader request that AudioCacheService started, not yet run.
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> fd = Robolectric.buildService(FileDownloader.class, request).create();
        // run on the IntentService's own worker, as Android would
        fd.get().onStartCommand(request, 0, 1);
        // Waits until the server has sent its first 3 MiB, so the download is under way.
        assertTrue(slowSent.await(20, TimeUnit.SECONDS));
        waitFor(() -> service.getItem(url).state == CacheState.DOWNLOADING);

        service.cancelDownload(url);
        // cancelDownload starts the downloader again with a cancel request, which is delivered to
        // the same running instance.
        Intent cancel = shadowOf(app).getNextStartedService();
        fd.get().onStartCommand(cancel, 0, 2);
        // the downloader stopped itself, so Android destroys it
        assertTrue(shadowOf(fd.get()).isStoppedBySelf());
        fd.destroy();
        // Frees the server's handler thread after the downloader is gone.
        slowRelease.countDown();

        waitFor(() -> count("com.sydeZa.FileDownloader.broadcast.CANCELLED") == 2);
        assertEquals(CacheState.CANCELLED, service.getItem(url).state);
        // No partial file is left, and no DOWNLOADED broadcast was sent.
        assertFalse(new File(service.getPath(url)).exists());
        assertEquals(0, count("com.sydeZa.FileDownloader.broadcast.DOWNLOADED"));
    }

    @Test
    public void notFoundAndRefusedMimeTypeAreErrors() {
        start("DOWNLOAD", base + "missing.mp3", null);
        start("DOWNLOAD", base + "page.mp3", null);
        pump();

        assertEquals(CacheState.ERROR, service.getItem(base + "missing.mp3").state);
        assertEquals(CacheState.ERROR, service.getItem(base + "page.mp3").state);
        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ("com.sydeZa.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                // The error text travels in the FILE extra; the test expects the messages in start
                // order.
                messages.add(intent.getStringExtra(A + "FILE"));
            }
        }
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("404"));
        assertTrue(messages.get(1), messages.get(1).contains("text/html"));
        assertFalse(service.isDownloaded(base + "page.mp3"));
    }

    @Test
    public void autoplayIntentIsSentOnceAfterDownload() {
        String url = base + "a.mp3";
        start("DOWNLOAD", url, autoplay(new Intent()));
        pump();

        // Exactly one other service was started: the autoplay target, sent once.
        assertEquals(1, others.size());
        assertEquals("com.sydeZa.test.PLAY", others.get(0).getAction());
        assertTrue(new File(service.getPath(url)).exists());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedThereAndAutoplaysOnce() {
        String url = base + "a.mp3";
        service.setCacheFilename("first_cache.dat");
        pump();
        start("DOWNLOAD", url, autoplay(new Intent()));
        // Takes the downloader request off the queue here, so the next pump does not run it.
        Intent request = shadowOf(app).getNextStartedService();
        // the screen switches to another cache, which also knows the track, before the end
        service.setCacheFilename("second_cache.dat");
        // Makes the second cache know the same URL before the download ends.
        service.setState(url, CacheState.QUEUED);
        pump();
        // The download finishes only after the switch to the second cache.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        pump();

        assertEquals(1, others.size());
        // The result reaches the cache that asked for it, and the current cache as well.
        assertTrue(AudioCacheService.getCacheMapForName("first_cache.dat").isDownloaded(url));
        assertTrue(service.isDownloaded(url));
    }

    @Test
    public void mapBoundEvictsLeastRecentlyUsedAndDeletesItsFile() throws IOException {
        NetworkUtils.init(app);
        List<String> deleted = new ArrayList<>();
        // Map bounded to 2 entries. Its eviction callback records the key and the delete result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        for (String key : new String[] {"k1", "k2"}) {
            String name = map.createFilename("http://h/" + key + ".mp3");
            map.setFilename(key, name);
            new FileOutputStream(new File(dir, name)).close();
        }
        File second = new File(map.getPath("k2"));
        // After k1 and then k2 are added, reading k1 makes k2 the least recently used. Adding k3
        // as a third entry therefore evicts k2 and deletes its file, leaving k1 and k3.
        map.getItem("k1");
        map.setState("k3", CacheState.QUEUED);

        assertTrue(map.contains("k1"));
        assertFalse(map.contains("k2"));
        assertFalse(second.exists());
        assertEquals(Arrays.asList("k2 true"), deleted);
    }

    @Test
    public void mergeKeepsBothAndTheOtherWins() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setState("a", CacheState.QUEUED);
        map.setDownloaded("b", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("b", CacheState.ERROR);
        other.setState("c", CacheState.STOPPED);

        // b is in both maps, and the other map's entry wins: ERROR and not downloaded. a and c,
        // each in only one map, are both kept.
        map.merge(other);
        assertEquals(CacheState.QUEUED, map.getState("a"));
        assertEquals(CacheState.ERROR, map.getState("b"));
        assertFalse(map.isDownloaded("b"));
        assertEquals(CacheState.STOPPED, map.getState("c"));
        // Changing other after the merge leaves map's c as it was, so the maps share no entries.
        other.setState("c", CacheState.PLAYING);
        assertEquals(CacheState.STOPPED, map.getState("c"));
    }

    @Test
    public void loaderOutcomes() throws IOException {
        // Bytes the loader is expected to report as ERROR.
        Files.write(app.getFileStreamPath("corrupt.dat").toPath(), new byte[] {0, 0, 0, 1, 0, 0, 0, 5, 1});
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setState("k", CacheState.PAUSED);
        map.save(app, "good.dat");

        // Four loads in order: a missing file, the corrupt file with MERGE_AND_DELETE set, the
        // good file, and the good file again on a destroyed loader.
        String[] names = {"none.dat", "corrupt.dat", "good.dat", "good.dat"};
        for (int i = 0; i < names.length; i++) {
            Intent load = new Intent(app, AudioCacheLoader.class).putExtra(A + "FILENAME", names[i])
                    .putExtra(A + "MERGE_AND_DELETE", i == 1);
            ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class, load).create();
            if (i == 3) {
                // A loader destroyed before it runs is expected to report CANCELLED.
                loader.destroy();
            }
            loader.get().onHandleIntent(load);
        }
        // Delivers the broadcasts the loaders posted.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> outcomes = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Each outcome is the action's last segment, the file name and the flag the broadcast
            // carries, e.g. LOADED good.dat false.
            outcomes.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                    + intent.getStringExtra(A + "FILENAME") + " " + intent.getBooleanExtra(A + "MERGE_AND_DELETE", false));
        }
        assertEquals(Arrays.asList("FILE_NOT_FOUND none.dat false", "ERROR corrupt.dat true",
                "LOADED good.dat false", "CANCELLED good.dat false"), outcomes);
        // The good file's map is registered under its name and keeps its saved state.
        assertEquals(CacheState.PAUSED, AudioCacheService.getCacheMapForName("good.dat").getState("k"));
    }
}
