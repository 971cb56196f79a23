/*
 * Runs the same checks against five playlist managers, each resolved by class name through
 * reflection. Each parameter row gives the class, the name of its static status getter, and the
 * suffix of its static current-playlist getter and setter. Setup reads the manager's action
 * prefix, derives the extras prefix from it, and records every local broadcast under five actions.
 * It also names a loopback server as the HTTP proxy, which serves FEED for any path. handle calls
 * onHandleIntent on the test thread, the step that IntentService runs on its worker, and then
 * idles the main looper so the broadcasts arrive. The cancel test instead runs that step on its
 * own thread against a stalled feed.
 */
package com.sydeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each of the five playlist managers through its own intents, with the broadcasts and the stored
 * status the screens read. Podcast feeds are fetched through a loopback HTTP proxy the test starts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Three items, the middle one without an enclosure. Expanding keeps only the two episodes, in
     * feed order, so 2.mp3 sits exactly one index after 1.mp3.
     */
    static final String FEED = "<rss><channel><title>Feed</title>"
        + "<item><title>Episode 1</title><description>One</description><enclosure url=\"http://podcast.example.com/1.mp3\"/></item>"
        + "<item><title>No audio</title></item>"
        + "<item><title>Episode 2</title><description>Two</description><enclosure url=\"http://podcast.example.com/2.mp3\"/></item>"
        + "</channel></rss>";

    /** Each manager with its own names for the status and for the current playlist's getter and setter. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // With {0} in the name pattern, each run is reported under its manager's class name.
        return Arrays.asList(new Object[][] {
            {"PlaylistManager", "getStatus", "CurrentPlaylist"},
            {"Audio545098_PlaylistManager", "getStatus", "CurrentPlaylist"},
            {"Audio545100_PlaylistManager", "getStatus", "CurrentPlaylist"},
            {"Audioplayer_1588936174_54cf5fe47e_PlaylistManager", "readStatus", "Playlist"},
            {"Audioplayer_1588936471_544c525249_PlaylistManager", "readStatus", "CurrentPlaylist"}});
    }

    private final String managerName;
    private final String statusMethod;
    /**
     * Joined after "get" or "set" to form the static accessor name, for example getCurrentPlaylist
     * or, for one manager, getPlaylist.
     */
    private final String playlistMethods;
    private Class<?> manager;
    private String prefix;
    private String extra;
    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer proxy;
    /**
     * Both latches are volatile because the proxy's handler thread reads them; while feedRequested
     * stays null, the handler answers in full.
     */
    private volatile CountDownLatch feedRequested;
    private volatile CountDownLatch releaseFeed;

    public PlaylistManagerTest(String managerName, String statusMethod, String playlistMethods) {
        this.managerName = managerName;
        this.statusMethod = statusMethod;
        this.playlistMethods = playlistMethods;
    }

    @Before
    public void setUp() throws Exception {
        manager = Class.forName("com.sydeZa." + managerName);
        prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
        // The 1588936174 manager uses com.example names for its extras too.
        extra = (prefix.startsWith("com.example.") ? "com.example" : "com.sydeZa") + ".PlaylistManager.extra.";
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An IntentFilter matches an intent only if every category on the intent is in the filter,
        // so adding DEFAULT also admits broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            OutputStream out = exchange.getResponseBody();
            try {
                if (feedRequested != null) {
                    // A stalled feed: the head of the document, then nothing for longer than the read
                    // timeout, until the test ends.
                    exchange.sendResponseHeaders(200, 0);
                    out.write(body, 0, 20);
                    out.flush();
                    feedRequested.countDown();
                    // The handler's thread waits here up to 30 s, until tearDown releases it.
                    releaseFeed.await(30, TimeUnit.SECONDS);
                    out.write(body, 20, body.length - 20);
                }
                else {
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            }
            catch (Exception e) {
                // The client went away after a cancel.
            }
            // The exchange is closed after either branch, whether or not the write succeeded.
            exchange.close();
        });
        proxy.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Wakes any handler still stalled, so its thread ends instead of waiting out the 30 s.
        if (releaseFeed != null) {
            releaseFeed.countDown();
        }
        proxy.stop(0);
    }

    private IntentService service() {
        // The manager is only created, never started, so its own worker thread is not used for the
        // intents these tests handle directly.
        return (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
    }

    private Intent intent(String action, String fileName) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        // Every action carries FILENAME under the manager's own extras prefix.
        intent.putExtra(extra + "FILENAME", fileName);
        return intent;
    }

    /** The worker's step for one intent; broadcasts are delivered on the main looper after it. */
    private Intent handle(IntentService service, Intent intent) throws Exception {
        // Clearing first means the returned broadcast belongs to this intent. If nothing is
        // broadcast, get(-1) throws an IndexOutOfBoundsException.
        broadcasts.clear();
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected on IntentService, so it must be made accessible before the
        // reflective call.
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private PlaylistStatus status() throws Exception {
        // The status methods are static and take a ContextWrapper, which the Application is.
        return (PlaylistStatus) manager.getDeclaredMethod(statusMethod, ContextWrapper.class).invoke(null, app);
    }

    private Playlist current() throws Exception {
        return (Playlist) manager.getDeclaredMethod("get" + playlistMethods).invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        manager.getDeclaredMethod("set" + playlistMethods, Playlist.class).invoke(null, playlist);
    }

    static Playlist twoTracks() {
        // The id contains a slash; one track is an asset and one is a url, so both kinds make the
        // round trip through the file.
        return new Playlist.PlaylistBuilder("test/list", "test/list")
            .addTracks(new String[] {"track1.mp3", "http://media.example.com/a.mp3"}, new String[] {"One", "Two"},
                new String[] {"First", "Second"}, new String[] {"asset", "url"})
            .build();
    }

    /** The screen whose arrays name a podcast feed: {files, titles, descriptions, types}. */
    private int[] expandableArrays() {
        int[][] screens = {
            {R.array.Audio545098_track_files, R.array.Audio545098_track_titles, R.array.Audio545098_track_descriptions, R.array.Audio545098_track_types},
            {R.array.Audio545100_track_files, R.array.Audio545100_track_titles, R.array.Audio545100_track_descriptions, R.array.Audio545100_track_types}};
        for (int[] arrays : screens) {
            // Returns the first of the two screens whose types and files Playlist.isExpandable
            // accepts; the tests need a feed to fetch.
            if (Playlist.isExpandable(app, arrays[3], arrays[0])) {
                return arrays;
            }
        }
        throw new AssertionError("no screen ships an expandable playlist");
    }

    private Intent expandIntent(int[] arrays, String fileName) {
        Intent intent = intent("EXPAND", fileName);
        intent.putExtra(extra + "FILES_RES_ID", arrays[0]);
        intent.putExtra(extra + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(extra + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(extra + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        // A bare playlist named "Screen/playlist_0" becomes the current one; the expand and cancel
        // broadcasts carry this name as their PLAYLIST_ID.
        Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(app);
        skeleton.playlistName = "Screen/playlist_0";
        try {
            setCurrent(skeleton.build());
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
        return intent;
    }

    /**
     * LOAD builds new objects, so tracks are compared with isSameTrack, along with the id and the
     * size.
     */
    private static void assertSameTracks(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertTrue("track " + i, expected.getItem(i).isSameTrack(actual.getItem(i)));
        }
    }

    @Test
    public void loadReportsFreshStaleMissingAndUnreadableFiles() throws Exception {
        IntentService service = service();
        Playlist saved = twoTracks();
        setCurrent(saved);
        // Saving first gives LOAD a file whose stamp is current.
        handle(service, intent("SAVE", "list.json"));

        Intent loaded = handle(service, intent("LOAD", "list.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("test/list", loaded.getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals("list.json", loaded.getStringExtra(extra + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertSameTracks(saved, current());

        // Stamped 25 hours ago: older than the one-day default.
        File file = new File(app.getFilesDir(), "list.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The 25L makes the product a long: 25 h is 90,000,000 ms, which is 3,600,000 ms past a 24
        // h limit.
        json.put("timestamp", System.currentTimeMillis() - 25L * 3600 * 1000);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Intent stale = handle(service, intent("LOAD", "list.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());

        // A file that does not exist is reported as NOT_FOUND, both in the broadcast and in the
        // stored status.
        Intent missing = handle(service, intent("LOAD", "missing.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // Text that is not JSON makes the same file unreadable, which is reported as
        // ERROR_LOADING.
        Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        Intent unreadable = handle(service, intent("LOAD", "list.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", unreadable.getAction());
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandFetchesFeedSavesAndLoadsBackEqual() throws Exception {
        IntentService service = service();
        int[] arrays = expandableArrays();
        handle(service, expandIntent(arrays, "expanded.json"));
        // handle returns only the last broadcast; the list shows that EXPANDED came first, then
        // SAVED, because SAVE_AFTER_EXPANDING was set.
        assertEquals(2, broadcasts.size());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("Screen/playlist_0", broadcasts.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        Playlist expanded = current();
        String[] types = app.getResources().getStringArray(arrays[3]);
        int feeds = 0;
        for (String type : types) {
            feeds += (AudioItem.Type.fromName(type).isExpandable() ? 1 : 0);
        }
        // Each feed entry is replaced by its two episodes with an enclosure.
        assertEquals(types.length - feeds + 2 * feeds, expanded.size());
        assertEquals(1, expanded.indexOfUri("http://podcast.example.com/2.mp3") - expanded.indexOfUri("http://podcast.example.com/1.mp3"));
        assertEquals("Episode 1", expanded.getItem(expanded.indexOfUri("http://podcast.example.com/1.mp3")).title);

        // Loading the file just written is FRESH and gives back the same tracks as the expanded
        // playlist.
        handle(service, intent("LOAD", "expanded.json"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertSameTracks(expanded, current());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsError() throws Exception {
        IntentService service = service();
        setCurrent(twoTracks());
        Intent saved = handle(service, intent("SAVE", "saved.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals("saved.json", saved.getStringExtra(extra + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(app.getFilesDir(), "saved.json").isFile());

        // With no current playlist, SAVE answers with the ERROR broadcast instead of
        // PLAYLIST_SAVED.
        setCurrent(null);
        Intent error = handle(service, intent("SAVE", "saved.json"));
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(extra + "STATUS"));
    }

    @Test
    public void cancelDuringExpandReportsCancelledExpanding() throws Exception {
        IntentService service = service();
        feedRequested = new CountDownLatch(1);
        releaseFeed = new CountDownLatch(1);
        Intent expand = expandIntent(expandableArrays(), "cancelled.json");
        Throwable[] failure = new Throwable[1];
        // The expansion runs on its own thread, so the test thread stays free to send CANCEL while
        // the feed read is blocked.
        Thread worker = new Thread(() -> {
            try {
                Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, expand);
            }
            catch (Throwable e) {
                failure[0] = e;
            }
        });
        worker.start();
        // The proxy signals after sending the first 20 bytes, so the expansion is now blocked
        // mid-read and the status reads EXPANDING.
        assertTrue("feed not requested", feedRequested.await(10, TimeUnit.SECONDS));
        assertEquals(PlaylistStatus.EXPANDING, status());

        long start = System.nanoTime();
        service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 2);
        // Finishing in under 1 s shows that CANCEL returned without waiting for the stalled
        // expansion.
        assertTrue("CANCEL blocked", System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1));
        // The proxy is still stalled, so the worker can only finish within 3 s if the cancel ends
        // the feed read.
        worker.join(3000);
        assertFalse(worker.isAlive());
        if (failure[0] != null) {
            // invoke wraps the manager's own exception in an InvocationTargetException; getCause
            // reports the inner one.
            throw new AssertionError(failure[0].getCause());
        }
        // Broadcasts from the worker are queued on the main looper, so clearing and then idling
        // captures exactly what the cancelled expansion sent.
        broadcasts.clear();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, broadcasts.size());
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(extra + "STATUS"));
        assertEquals("Screen/playlist_0", broadcasts.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // A cancelled expansion writes no file and still leaves a current playlist in place.
        assertFalse(new File(app.getFilesDir(), "cancelled.json").exists());
        assertNotNull(current());
    }
}
