/*
 * Runs the track-info lookup tasks directly, outside any screen, and checks what reaches each kind
 * of listener. Track tags come from ShadowMediaMetadataRetriever, registered per data source.
 * Stream statistics come from a loopback HttpServer that serves only /7.html. One Heard object
 * records every callback in order of arrival, so each assertion reads a position in that list. run
 * starts a task and finish polls it, idling the main looper so that callbacks posted there are
 * delivered. The last tests call LoadedItem.parse directly on status-page texts.
 */
package com.sydeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The lookups as the screens run them: tags of a track, and a live stream's 7.html statistics. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest
{
    /**
     * The loaded song text joins its parts with the platform line separator, so the expected texts
     * use it too.
     */
    private static final String LF = System.getProperty("line.separator");

    private HttpServer server;
    /**
     * Opened by the first request for /7.html. The cancel test uses it to know the request is
     * already in flight.
     */
    private final CountDownLatch asked = new CountDownLatch(1);

    /** Each listener that a screen hands a lookup task, writing down what it hears. */
    static final class Heard implements InfoTaskListener, StreamLoaderTask.StreamLoadedListener, InfoCallback,
        PlaybackLoadTask.ItemLoadListener
    {
        /**
         * Listener results are stored as they arrive: LoadedItem objects as they are, and every
         * other callback as a string.
         */
        final List<Object> calls = new ArrayList<>();

        public void onLoadFinished(LoadedItem loadedItem) { calls.add(loadedItem); }
        public void onLoadFailed(String reason) { calls.add("failed: " + reason); }
        /**
         * Only artist, album, year and genre are recorded, joined with "/".
         */
        public void onInfoLoaded(TrackInfo info) { calls.add(info.artist + "/" + info.album + "/" + info.year + "/" + info.genre); }
        public void onItemLoaded(LoadedItem loadedItem) { calls.add(loadedItem); }
        public void onLoadError(String itemURL, int status) { calls.add(itemURL + " " + status); }
        public void onError(String errorMessage) { calls.add("error: " + errorMessage); }

        public void onStreamLoaded(MediaMetadataRetriever retriever)
        {
            calls.add(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) + "/"
                + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            // The retriever handed over is released here after it is read, so the listener owns it
            // once it is called.
            InfoTask.release(retriever);
        }
    }

    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.stop(0);
        }
    }

    /** Runs the task to its end, with its listener called on the main looper. */
    private static <P> void run(AsyncTask<P, Void, ?> task, P source) throws InterruptedException
    {
        task.execute(source);
        finish(task);
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException
    {
        // The loop polls up to 1000 times, 10 ms apart, or about 10 seconds. Each round idles the
        // main looper so onPostExecute or onCancelled can run. The assertion then fails a task
        // that never finished.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    /** A bundled track, opened as the screens open it, with its tags. */
    private static AssetFileDescriptor asset() throws IOException
    {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track1.ogg");
        // Tags are registered against this exact descriptor, offset and length. A task that opens
        // the asset with a different offset or length finds no tags.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        return afd;
    }

    /**
     * A non-null hold keeps each response waiting until the latch opens. The returned stream
     * address is on the same host, so the task must derive /7.html from it.
     */
    private String serve(final int code, final String page, final CountDownLatch hold) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The latch is counted down before the wait, so a held request is still reported as
            // arrived.
            asked.countDown();
            try
            {
                if (hold != null)
                {
                    hold.await();
                }
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is set again, and the response is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void assetTagsReachEachScreensListener() throws Exception
    {
        Heard heard = new Heard();
        // Heard implements several listener types, so the cast picks the constructor overload
        // being tested.
        run(new AssetLoadTask((InfoTaskListener) heard), asset());
        run(new AssetLoaderTask(heard), asset());
        run(new AssetLoadTask((InfoCallback) heard), asset());

        // For an asset, the song text is the title, artist, album and year joined by line
        // separators; the genre is left out.
        assertEquals("Tone" + LF + "Band" + LF + "Album" + LF + "2020", ((LoadedItem) heard.calls.get(0)).getCurrentSong());
        assertEquals("Tone/Band", heard.calls.get(1));
        assertEquals("Band/Album/2020/Pop", heard.calls.get(2));
        assertEquals(3, heard.calls.size());
    }

    @Test
    public void urlTagsReachEachScreensListener() throws Exception
    {
        // Port 9 is never contacted: the shadow retriever answers for this URL from the tags
        // registered under it.
        String url = "http://127.0.0.1:9/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        // Both tasks report the registered exception's message after the prefix "Unable to get the
        // track info: ".
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.mp3"),
            new IllegalArgumentException("no such file"));
        Heard heard = new Heard();
        run(new StreamLoadTask((InfoTaskListener) heard), url);
        run(new StreamLoaderTask(heard), url);
        run(new StreamLoadTask((InfoTaskListener) heard), "/missing.mp3");
        run(new StreamLoaderTask(heard), "/missing.mp3");

        assertEquals("Song" + LF + "Singer", ((LoadedItem) heard.calls.get(0)).getCurrentSong());
        assertEquals("Song/Singer", heard.calls.get(1));
        assertEquals("failed: Unable to get the track info: no such file", heard.calls.get(2));
        assertEquals("error: Unable to get the track info: no such file", heard.calls.get(3));
    }

    @Test
    public void statusPageArrivesAsLoadedItem() throws Exception
    {
        String stream = serve(200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>12,1,40,100,9,128,Band - Song</body></html>", null);
        Heard heard = new Heard();
        run(new PlaybackLoadTask((InfoTaskListener) heard), stream);

        LoadedItem item = (LoadedItem) heard.calls.get(0);
        // The six numbers in the page body are, in order: current listeners, status, peak,
        // maximum, unique listeners and bitrate. Everything after the sixth comma is the song.
        assertEquals(12, item.currentListeners);
        assertEquals(1, item.status);
        assertEquals(1, item.status);
        assertEquals(40, item.peakListeners);
        assertEquals(100, item.maxListeners);
        assertEquals(9, item.uniqueListeners);
        assertEquals(128, item.bitrate);
        assertEquals("Band - Song", item.getCurrentSong());
        assertEquals("Band - Song", item.getCurrentSong());
    }

    @Test
    public void missingOrGarbagePageReportsItsCode() throws Exception
    {
        String stream = serve(404, "", null);
        Heard heard = new Heard();
        run(new PlaybackLoadTask((PlaybackLoadTask.ItemLoadListener) heard), stream);
        run(new PlaybackLoadTask((InfoTaskListener) heard), stream);
        // serve replaces the server field, so the first server is stopped before the second is
        // started.
        stopServer();

        // An item listener receives the stream address with the code; empty() is the single
        // instance shared by every failure, which assertSame checks.
        assertEquals(stream + " " + PlaybackLoadTask.ERROR_NO_PAGE, heard.calls.get(0));
        assertSame(LoadedItem.empty(), heard.calls.get(1));
        assertTrue(heard.calls.get(2).toString(), heard.calls.get(2).toString().endsWith("/7.html answered HTTP 404"));

        stream = serve(200, "<html><body>Not a status page</body></html>", null);
        run(new PlaybackLoadTask((PlaybackLoadTask.ItemLoadListener) heard), stream);
        // A page that answers 200 but holds no status numbers is reported with the bad-page code,
        // not the no-page code.
        assertEquals(stream + " " + PlaybackLoadTask.ERROR_BAD_PAGE, heard.calls.get(3));
        assertSame(LoadedItem.empty(), heard.calls.get(4));
    }

    @Test
    public void cancelledTaskCallsNobodyBack() throws Exception
    {
        CountDownLatch hold = new CountDownLatch(1);
        String stream = serve(200, "<body>1,1,1,1,1,1,x</body>", hold);
        Heard heard = new Heard();
        PlaybackLoadTask task = new PlaybackLoadTask((InfoTaskListener) heard);
        task.execute(stream);
        // Waiting up to five seconds for the request ensures that the cancel happens while the
        // response is held.
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        task.cancel(true);
        // The hold is released so the server thread can finish and the server can stop in @After.
        hold.countDown();
        // A cancelled task still reaches FINISHED, which is why finish can wait for it here.
        finish(task);

        assertTrue(heard.calls.isEmpty());
    }

    @Test
    public void songTitleKeepsItsCommas()
    {
        // Commas after the sixth field stay in the song, so "Band, The - Song, Part 2" is kept
        // whole.
        assertEquals("Band, The - Song, Part 2", LoadedItem.parse("1,1,5,32,1,128,Band, The - Song, Part 2").getCurrentSong());
    }

    @Test
    public void missingFields()
    {
        // The body tags are removed, and six numbers with no seventh field give an empty song.
        LoadedItem noSong = LoadedItem.parse("<body>3,1,5,32,2,128</body>");
        assertEquals("", noSong.getCurrentSong());
        assertEquals(128, noSong.bitrate);
        // Blank number fields read as 0, as the status and maximum show.
        LoadedItem blanks = LoadedItem.parse("3,,5,,2,128,");
        assertEquals(0, blanks.status);
        assertEquals(0, blanks.maxListeners);
        // Fewer than six fields, an empty text or a field that is not a number each make parse
        // return null.
        assertNull(LoadedItem.parse("3,1,5"));
        assertNull(LoadedItem.parse(""));
        assertNull(LoadedItem.parse("3,1,5,x,2,128,Song"));
    }
}
