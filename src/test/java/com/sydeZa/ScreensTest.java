/*
 * Drives Audio545098 and Audio545100 as a user would: tapping rows, buttons, toolbar menu entries
 * and long-press context menus. After each action it settles the host, then checks the views,
 * AudioService state, toasts, dialogs and started intents. Tests that need the network call serve,
 * which starts a loopback HttpServer and makes it the JVM's HTTP proxy. The @After method stops
 * that server and removes the proxy properties. Rows are read through
 * findViewHolderForAdapterPosition, so only rows that are laid out can be used.
 */
package com.sydeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The two screens, run through the real services in the Android host. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * A new host is built before every test, so no screen or service state carries over from an
     * earlier test.
     */
    private ScreenHost host;
    private HttpServer server;
    /**
     * Counts requests for /7.html. The remembered-failure test uses it to show that the second
     * lookup never reached the server.
     */
    private final AtomicInteger statusPageAsked = new AtomicInteger();

    @Before
    public void joinApp() throws IOException
    {
        host = new ScreenHost();
    }

    @After
    public void stopServer()
    {
        // close runs after every test. The proxy properties are only cleared when serve set them,
        // because leaving them in place would route later tests' HTTP to a stopped port.
        ScreenHost.close();
        if (server != null)
        {
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * A loopback proxy for the shipped example addresses: the podcast feed with two episodes, and
     * the radio's status page answering with the given code.
     */
    private void serve(final int statusCode) throws IOException
    {
        // Port 0 lets the system pick a free port. The real port is read back when the proxy port
        // is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // As a proxy, the server receives full absolute URLs, so the one root context sees every
        // request and endsWith matches the shipped addresses.
        server.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            String body = "";
            // Any other address gets 404 with an empty body.
            int code = 404;
            if (url.endsWith("/feed.xml"))
            {
                code = 200;
                body = "<rss><channel><title>Example</title>"
                    + "<item><title>Episode 1</title><enclosure url=\"http://podcast.example.com/1.mp3\"/></item>"
                    + "<item><title>Episode 2</title><enclosure url=\"http://podcast.example.com/2.mp3\"/></item>"
                    + "</channel></rss>";
            }
            else if (url.endsWith("/7.html"))
            {
                statusPageAsked.incrementAndGet();
                code = statusCode;
                // A status code other than 200 gets an empty body, so the screen sees only the
                // code.
                body = (code == 200 ? "<html><body>12,1,40,100,9,128,Band - Song</body></html>" : "");
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // With HttpServer, -1 means no body follows, while 0 would start a chunked body.
            exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
        // Plain http connections that use the JVM's default proxy settings now go to this server
        // instead of the real example hosts.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static View row(Activity activity, int position)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and
        // reading itemView then throws. Positions must therefore be rows already on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowState(Activity activity, int position)
    {
        return ((TextView) row(activity, position).findViewById(R.id.row_state)).getText().toString();
    }

    private void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        // Settling after the click lets work posted by the click run before the test asserts on
        // the result.
        host.settle();
    }

    /** Chooses an entry of the options menu, or of one of its sub-menus, as a tap on it would. */
    private void menu(Activity activity, int id)
    {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    /** Long-presses the row and taps the context-menu entry with that title. */
    private void contextMenu(Activity activity, int position, int title)
    {
        // performLongClick returns true only when a listener handled it, so a screen with no
        // context menu fails here rather than at the dialog lookup.
        assertTrue(row(activity, position).performLongClick());
        host.settle();
        // The context menu is shown as an AlertDialog whose list holds the entries, so the latest
        // dialog is that menu.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
        {
            // Entries are matched by their shown text against the resource string, so the test
            // does not depend on entry order.
            if (items.getAdapter().getItem(i).toString().equals(activity.getString(title)))
            {
                shadowOf(menu).clickOnItem(i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("No context-menu entry " + activity.getString(title));
    }

    private static String dialogText(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // A hidden field returns null, so assertNull on a field means it is hidden, not merely
        // empty.
        return (view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
    }

    private void waitForTrackInfo()
    {
        // A dialog counts only when it is showing and has title_text, so a dialog without that
        // view, such as a progress dialog, does not end the wait.
        host.settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
            && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    @Test
    public void tappingARowPlaysItAndMarksTheRow()
    {
        Audio545098 screen = host.start(Audio545098.class).get();
        row(screen, 1).performClick();
        host.settle();

        // Row 1 is "Noon tone", and starting it fills the title, the total time, the play/pause
        // swap and the row states.
        assertEquals("Noon tone", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals("Playing", rowState(screen, 1));
        // Only the playing row shows a state; the other rows show an empty string.
        assertEquals("", rowState(screen, 0));
        assertTrue(row(screen, 1).isSelected());
    }

    @Test
    public void pausePlayPreviousNextAndSeek()
    {
        Audio545098 screen = host.start(Audio545098.class).get();
        row(screen, 0).performClick();
        host.settle();

        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audioService.getPlayerState());
        assertTrue(shown(screen, R.id.play));
        assertEquals("Paused", rowState(screen, 0));

        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getPlayerState());
        assertTrue(shown(screen, R.id.pause));

        click(screen, R.id.next);
        assertEquals("Noon tone", text(screen, R.id.track_title));
        assertEquals("Playing", rowState(screen, 1));
        click(screen, R.id.prev);
        assertEquals("Morning tone", text(screen, R.id.track_title));
        assertEquals("Playing", rowState(screen, 0));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's listener is called directly with fromUser true, as a drag would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        host.settle();
        // The check is >= because playback may move on after the seek. 1200 ms is shown as whole
        // seconds: 1200 / 1000 = 1, which gives "0:01".
        assertTrue(host.audioService.getCurrentPosition() >= 1200);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart()
    {
        ActivityController<Audio545098> controller = host.start(Audio545098.class);
        Audio545098 screen = controller.get();
        row(screen, 0).performClick();
        host.settle();

        // Each indicator tap sets the mode on the service and announces it in a toast.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);

        // The menu entries override the buttons. The last choices are repeat all and shuffle on,
        // which is what the restarted screen must show.
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getPlaylist().shuffleMode);
        menu(screen, R.id.shuffle_mode_on);

        // The first screen is taken down fully before a new one starts, so the checked states can
        // only come from what the app kept.
        controller.pause().stop().destroy();
        Audio545098 restarted = host.start(Audio545098.class).get();
        Menu menu = ((Toolbar) restarted.findViewById(R.id.toolbar)).getMenu();
        // The test reads the toolbar menu directly, so onPrepareOptionsMenu is called by hand to
        // set the check marks.
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenRow()
    {
        Audio545098 screen = host.start(Audio545098.class).get();
        row(screen, 2).performClick();
        host.settle();

        menu(screen, R.id.share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The toolbar share names the playing track (row 2). The context-menu share below names
        // the long-pressed row 0, even though row 2 is still playing.
        assertEquals("Listening to Evening tone", share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(screen, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Morning tone",
            shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopEndsPlayback()
    {
        Audio545098 screen = host.start(Audio545098.class).get();
        row(screen, 1).performClick();
        host.settle();

        menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getPlayerState());
        assertTrue(shown(screen, R.id.play));
        // Stopping resets the current time to 0:00 and clears the row state.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", rowState(screen, 0));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManagerWithTheSpinner() throws IOException
    {
        Audio545100 screen = host.start(Audio545100.class).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The playlist has three rows before the refresh; the feed adds two episodes, giving five.
        assertEquals(3, list.getAdapter().getItemCount());
        row(screen, 2).performClick();
        host.settle();
        // The server starts only after the screen is up, so the feed can be fetched only by the
        // refresh.
        serve(200);

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // While the refresh runs, its menu item shows a spinner as action view. It is removed once
        // the rows arrive.
        View spinner = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView();
        assertNotNull(spinner);
        host.settleUntil(() -> list.getAdapter().getItemCount() == 5);

        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView());
        assertEquals("Episode 1", ((PlaylistAdapter) list.getAdapter()).getItem(2).title);
        assertEquals("Episode 2", ((PlaylistAdapter) list.getAdapter()).getItem(3).title);
        // The track that plays keeps its place in the longer list.
        assertEquals(4, host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoShowsTheAssetsTags()
    {
        Audio545100 screen = host.start(Audio545100.class).get();
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        waitForTrackInfo();

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Sunrise Tone", dialogText(info, R.id.title_text));
        assertEquals("The Test Band", dialogText(info, R.id.artist_text));
        assertEquals("Bundled Tones", dialogText(info, R.id.album_text));
        assertEquals("2020", dialogText(info, R.id.year_text));
        assertEquals("A short tone, bundled with the app", dialogText(info, R.id.description_text));
        // A bundled track has no stream statistics, so that field stays hidden.
        assertNull(dialogText(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatistics() throws IOException
    {
        serve(200);
        Audio545100 screen = host.start(Audio545100.class).get();
        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        waitForTrackInfo();

        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog joins its lines with the platform line separator, so the expected texts are
        // built with it.
        String lf = System.getProperty("line.separator");
        assertEquals("Example radio" + lf + lf + "Band - Song", dialogText(info, R.id.title_text));
        // The page "12,1,40,100,9,128,Band - Song" supplies 12 listeners, a status of 1 shown as
        // online, a peak of 40, a maximum of 100, 9 unique listeners, 128 kbit/s and the song.
        assertEquals("Stream is online" + lf + "Listeners: 12 (9 unique)" + lf + "Peak listeners: 40" + lf
            + "Maximum listeners: 100" + lf + "Bitrate: 128 kbit/s", dialogText(info, R.id.shoutcast_text));
    }

    @Test
    public void aFailingStreamIsRememberedAndNotAskedAgain() throws IOException
    {
        // The status page answers 404, so the first lookup shows only the station title.
        serve(404);
        Audio545100 screen = host.start(Audio545100.class).get();
        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        waitForTrackInfo();
        assertEquals("Example radio", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        // reset clears the latest dialog, so the next wait cannot be met by the dismissed one.
        ShadowDialog.reset();

        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        waitForTrackInfo();
        assertEquals("Example radio", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertNull(dialogText(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
        // Only one request reached /7.html, so the second lookup used the remembered failure.
        assertEquals(1, statusPageAsked.get());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndItsFields()
    {
        ActivityController<Audio545100> controller = host.start(Audio545100.class);
        Audio545100 before = controller.get();
        contextMenu(before, 0, R.string.audio_context_menu_track_info);
        waitForTrackInfo();

        // recreate builds a new activity from the saved state, as happens on rotation.
        controller.recreate();
        host.settle();
        Audio545100 after = controller.get();
        assertNotSame(before, after);
        assertTrue(after.showingTrackInfo);
        assertEquals("Sunrise Tone", after.trackInfoTitle);
        assertEquals("The Test Band", after.trackInfoArtist);
        assertEquals("A short tone, bundled with the app", after.trackInfoDescription);

        // Android shows dialog 2 again on the restored screen; it is filled from the restored fields.
        ShadowDialog.reset();
        // Dialog 2 is the track-info dialog.
        after.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertSame(after, info.getOwnerActivity());
        assertTrue(info.isShowing());
        assertEquals("Sunrise Tone", dialogText(info, R.id.title_text));
        assertEquals("The Test Band", dialogText(info, R.id.artist_text));
        assertEquals("A short tone, bundled with the app", dialogText(info, R.id.description_text));
    }

    @Test
    public void rotationWhileTheTrackInfoLoadsShowsItOnTheNewScreen()
    {
        ActivityController<Audio545100> controller = host.start(Audio545100.class);
        Audio545100 before = controller.get();
        // The screen turns while the lookup of row 0 runs: its item is saved, and Android shows
        // the progress dialog again on the new screen before the playlist is loaded.
        before.pendingItem = ((PlaylistAdapter) ((RecyclerView) before.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        controller.recreate();
        // Dialog 3 is the progress dialog, which Android shows again on the new screen.
        controller.get().showDialog(3);

        waitForTrackInfo();
        // The finished lookup opens its info dialog on the new activity, not the destroyed one.
        assertSame(controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Sunrise Tone", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void upLeadsToTheParentScreenWhichHasNoUpOfItsOwn()
    {
        Audio545098 first = host.start(Audio545098.class).get();
        // Masking the display options with DISPLAY_HOME_AS_UP gives 0 when the first screen shows
        // no up arrow.
        assertEquals(0, first.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        Audio545100 second = host.start(Audio545100.class).get();
        // onOptionsItemSelected returns true when the screen handled the home item.
        assertTrue(second.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        assertEquals(Audio545098.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionsIntoSetRingtoneService()
    {
        // The write-settings app op is denied at first, so the ringtone entry must ask for that
        // right before anything else.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio545098 screen = host.start(Audio545098.class).get();
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);

        // Asked first for the right to change system settings, on the system's own screen.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.sydeZa"), settings.getData());
        // The op is allowed before the result arrives, so the screen's check after the result sees
        // the right as granted.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();

        // Then for storage, through the system's permission request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same request code that the screen used is passed back, together with a granted
        // result for storage.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // Row 0 maps to track1.ogg, row 1 to track2.ogg and row 2 to track3.ogg.
        assertSound(RingtoneManager.TYPE_RINGTONE, "track1.ogg");

        // No dialogs are answered for rows 1 and 2, so both rights granted above must carry over
        // to these entries.
        contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "track2.ogg");
        contextMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertSound(RingtoneManager.TYPE_ALARM, "track3.ogg");
    }

    private void assertSound(int type, String file)
    {
        // The sound is set by work that ends after the tap, so the test waits until the default
        // URI for the type exists.
        host.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The default points at an entry in the external audio media store.
        assertTrue(sound.toString().startsWith("content://media/external/audio/media/"));
        // The file is copied into the public folder for its type: a ringtone into Ringtones, an
        // alarm into Alarms and anything else into Notifications.
        assertTrue(new File(android.os.Environment.getExternalStoragePublicDirectory(
            type == RingtoneManager.TYPE_RINGTONE ? "Ringtones" : type == RingtoneManager.TYPE_ALARM ? "Alarms"
                : "Notifications"), file).isFile());
    }

    /** What the system's settings screen does when the user allows it. */
    private void setWriteSettings(int mode)
    {
        // The mode is set for this app's own uid and package, which is what a permission check for
        // this app reads.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }
}
