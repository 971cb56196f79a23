/*
 * Runs the two player screens with their real services and managers, hosted through ScreenHost.
 * Setup starts a loopback HTTP server and names it as the JVM's HTTP proxy, so the shipped
 * plain-http addresses reach it. Each requested path is recorded in asked; the server answers .xml
 * paths with a one-item RSS feed and /7.html with a comma-separated statistics page, and returns
 * 404 for anything else. Every test loops over SCREENS, whose rows hold the screen class, an asset
 * file, its title and the expected row titles. The helpers lay out the list so that rows exist as
 * child views, then read them or open the track-info dialog through the long-press menu.
 */
package com.sydeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screens AudioplayerActivity and Audioplayer_1588936471_544c525249, with the real services and
 * managers behind them. The shipped web addresses (podcast.example.com, radio.example.com) are
 * reached through a loopback HTTP proxy that the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreensTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because the server's handler adds to it on its own thread while the test
     * thread reads it.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ScreenHost host;

    /** The two screens: the asset in row 0 and its title, and the rows after LOAD, EXPAND and SAVE. */
    private static final Object[][] SCREENS = {
        {AudioplayerActivity.class, "track1.ogg", "Low tone", new String[] {"Low tone", "High tone", "Example radio", "Episode one"}},
        {Audioplayer_1588936471_544c525249.class, "track3.ogg", "Middle tone", new String[] {"Middle tone", "Episode one", "Example radio"}}};

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back when the proxy port
        // property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            // The feed's only item has an enclosure, so expanding it yields the single "Episode
            // one" row.
            String page = path.endsWith(".xml")
                ? "<rss><channel><item><title>Episode one</title><description>First</description>"
                    + "<enclosure url=\"http://podcast.example.com/1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>"
                : path.equals("/7.html") ? "<html><body>12,1,40,100,9,128,Band - Song</body></html>" : "";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which suits the 404 answer.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        host = new ScreenHost();
    }

    @After
    public void tearDown()
    {
        ScreenHost.close();
        // Clearing the proxy properties keeps later tests in the same JVM from sending their
        // requests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private Activity start(Object[] screen)
    {
        // The first element of each SCREENS row is the activity class; get() yields the running
        // activity.
        return host.start((Class<? extends Activity>) screen[0]).get();
    }

    private static RecyclerView rows(Activity activity)
    {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // measure(0, 0) passes an UNSPECIFIED spec, and the 480x800 layout makes the RecyclerView
        // create its visible rows as children, so getChildAt(i) is the i-th row from the top.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static String rowText(Activity activity, int position, int id)
    {
        return ((TextView) rows(activity).getChildAt(position).findViewById(id)).getText().toString();
    }

    private static List<String> rowTitles(Activity activity)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(activity).getChildCount(); i++)
        {
            titles.add(rowText(activity, i, R.id.row_title));
        }
        return titles;
    }

    /** Whether the screen holds the track-info dialog as shown, under each screen's own field. */
    private static boolean showingInfo(Activity activity)
    {
        // Each screen class declares its own showingTrackInfo field, so the check branches by
        // type.
        return activity instanceof AudioplayerActivity ? ((AudioplayerActivity) activity).showingTrackInfo
            : ((Audioplayer_1588936471_544c525249) activity).showingTrackInfo;
    }

    private static PlaylistStatus managerStatus(Activity activity)
    {
        // Each screen reads status through its own manager: PlaylistManager.getStatus for one, its
        // paired manager's readStatus for the other.
        return activity instanceof AudioplayerActivity ? PlaylistManager.getStatus(activity)
            : Audioplayer_1588936471_544c525249_PlaylistManager.readStatus(activity);
    }

    /** Long-presses the row and picks "Track info" from its context menu, then lets the lookup run. */
    private void trackInfo(final Activity activity, int position) throws Exception
    {
        // The long press must be handled, or the assertion fails; the context menu then appears as
        // the latest dialog.
        assertTrue(rows(activity).getChildAt(position).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(menu).performItemClick(0);
        // The lookup finishes asynchronously, so the host is settled until the screen's flag
        // reports the dialog.
        host.settleUntil(() -> showingInfo(activity));
    }

    private static String dialogText(int id)
    {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsPlaylistThroughItsManager() throws Exception
    {
        for (Object[] screen : SCREENS)
        {
            asked.clear();
            List<String> titles = Arrays.asList((String[]) screen[3]);
            Activity first = start(screen);
            // The expected titles include feed episodes, so the first start has loaded, expanded
            // and saved; SAVED is its status.
            assertEquals(titles, rowTitles(first));
            assertEquals(PlaylistStatus.SAVED, managerStatus(first));

            Activity second = start(screen);
            // A second start finds the saved file while it is still fresh and shows the same rows.
            assertEquals(PlaylistStatus.FRESH, managerStatus(second));
            assertEquals(titles, rowTitles(second));
            // Exactly one request reached the proxy across both starts, so the second start did
            // not fetch the feed again.
            assertEquals(1, asked.size());
        }
    }

    @Test
    public void tappingARowPlaysIt() throws Exception
    {
        for (Object[] screen : SCREENS)
        {
            Activity activity = start(screen);
            rows(activity).getChildAt(0).performClick();
            host.settle();

            assertEquals(AudioService.PlayerState.Playing, host.audioService.getPlayerState());
            assertEquals(screen[2], host.audioService.getCurrentItem().title);
            // The tapped row's state label switches to the playing text once the service plays
            // that row's asset.
            assertEquals(app.getString(R.string.row_state_playing), rowText(activity, 0, R.id.row_state));
        }
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception
    {
        for (Object[] screen : SCREENS)
        {
            AssetFileDescriptor afd = app.getAssets().openFd((String) screen[1]);
            // Tags are registered under the asset's descriptor, offset and length, so a retriever
            // opened on the same asset slice reads them back.
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
            afd.close();
            Activity activity = start(screen);
            trackInfo(activity, 0);

            assertEquals(screen[2], dialogText(R.id.title_text));
            assertEquals("Band", dialogText(R.id.artist_text));
            assertEquals("Album", dialogText(R.id.album_text));
            assertEquals("Pop", dialogText(R.id.genre_text));
            // The path field shows the asset file name itself.
            assertEquals(screen[1], dialogText(R.id.path_text));
        }
    }

    @Test
    public void trackInfoShowsALiveStreamsStatistics() throws Exception
    {
        // The expected dialog text joins its lines with the platform separator.
        String lf = System.getProperty("line.separator");
        for (Object[] screen : SCREENS)
        {
            asked.clear();
            Activity activity = start(screen);
            // Row 2 is "Example radio" on both screens; its info lookup must request /7.html.
            trackInfo(activity, 2);

            assertTrue(asked.contains("/7.html"));
            assertEquals("Example radio" + lf + lf + "Band - Song", dialogText(R.id.title_text));
            // From the page's fields, 12 becomes the listener count, 9 the unique count, 40 the
            // peak, 100 the maximum and 128 the bitrate, and the last field is appended to the
            // title.
            assertEquals("Stream is online" + lf + "Listeners: 12 (9 unique)" + lf + "Peak listeners: 40" + lf
                + "Maximum listeners: 100" + lf + "Bitrate: 128 kbit/s", dialogText(R.id.shoutcast_text));
        }
    }

    @Test
    public void failedLookupShowsTheErrorToast() throws Exception
    {
        for (Object[] screen : SCREENS)
        {
            ShadowToast.reset();
            Activity activity = start(screen);
            AudioItem missing = new AudioItem("missing.ogg", "Gone", "", AudioItem.Type.ASSET);
            if (activity instanceof AudioplayerActivity)
            {
                ((AudioplayerActivity) activity).pendingItem = missing;
            }
            else
            {
                ((Audioplayer_1588936471_544c525249) activity).pendingItem = missing;
            }
            // Dialog 3 is shown with pendingItem set to an asset that does not exist, so the
            // lookup fails.
            activity.showDialog(3);
            host.settle();

            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // The failure gives a toast and leaves the info flag false.
            assertFalse(showingInfo(activity));
        }
    }
}
