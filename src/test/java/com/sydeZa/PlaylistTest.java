/*
 * Tests a playlist service and its model under Robolectric: the age check on a loaded file,
 * cancelling of load, build and save, the shuffled play order, and how an AudioItem survives a
 * Parcel. setUp makes a fresh PlaylistManager and registers a local receiver that stores every
 * loaded, not-loaded and error broadcast. The age tests save a real file under the app's files
 * directory and rewrite its timestamp. They then pass a LOAD intent straight to onHandleIntent and
 * read the result back through getStatus.
 */
package com.sydeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the managers' jobs rest on: a file's age, cancelling, and the play order.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Application app;
    private PlaylistManager manager;
    /**
     * Broadcasts are kept in arrival order, and the cancel test reads get(0), so the first
     * broadcast after its LOAD is the one checked.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Tests call onHandleIntent and onStartCommand on this instance directly, so state set by
        // one call is still there for the next.
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds a playlist with id and name "rules" whose tracks are all "asset" type; for example
     * tracks(2) gives track0.mp3 "Track 0" and track1.mp3 "Track 1", with the title array passed
     * twice.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("rules", "rules").addTracks(files, titles, titles, types).build();
    }

    /** Saves a playlist stamped at the given time and loads it with the given intent. */
    private PlaylistStatus loadStamped(long timestamp, Intent load) throws Exception {
        // The playlist is saved first so the file has the real format, and only its "timestamp"
        // field is replaced before loading.
        new Playlist.PlaylistFile(tracks(2)).save(app, "aged.json");
        // Reading from getFilesDir assumes save writes there under the same name.
        File file = new File(app.getFilesDir(), "aged.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", timestamp);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        manager.onHandleIntent(load);
        return PlaylistManager.getStatus(app);
    }

    private Intent load(String fileName) {
        return new Intent(PlaylistManager.ACTION_LOAD, null, app, PlaylistManager.class)
            .putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
    }

    @Test
    public void futureTimestampIsStaleAndMaxAgeZeroAcceptsAnyAge() throws Exception {
        long now = System.currentTimeMillis();
        // A stamp one hour ahead must count as STALE even though its age is negative; the plain
        // load intent carries only the file name.
        assertEquals(PlaylistStatus.STALE, loadStamped(now + 3600 * 1000L, load("aged.json")));
        // createLoadIntent sends max age 0, which accepts any age.
        assertEquals(PlaylistStatus.FRESH, loadStamped(now - 400 * 24 * 3600 * 1000L, PlaylistManager.createLoadIntent(app, "aged.json")));
    }

    @Test
    public void cancelStopsLoadExpandAndSave() throws Exception {
        new Playlist.PlaylistFile(tracks(2)).save(app, "kept.json");
        byte[] kept = Files.readAllBytes(new File(app.getFilesDir(), "kept.json").toPath());

        // A cancelled save throws and leaves the old file as it was.
        Playlist.PlaylistFile save = new Playlist.PlaylistFile(tracks(3));
        // Setting cancelMode before save makes save throw IOException before the earlier bytes of
        // kept.json change, which the byte comparison below checks.
        save.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        try {
            save.save(app, "kept.json");
            fail("cancelled save returned");
        }
        catch (IOException expected) {
        }
        assertTrue(Arrays.equals(kept, Files.readAllBytes(new File(app.getFilesDir(), "kept.json").toPath())));

        // A builder cancelled before addTracks adds nothing and stays cancelled after build.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.cancel();
        assertEquals(0, builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"A"}, new String[] {"asset"}).build().size());
        assertTrue(builder.isCancelled());

        // CANCEL holds for the rest of the manager instance: a later LOAD ends cancelled.
        manager.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL, null, app, PlaylistManager.class), 0, 1);
        manager.onHandleIntent(load("kept.json"));
        // LocalBroadcastManager delivers through the main looper, so it must be idled before the
        // receiver has stored anything.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistManager.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void shuffledEndStopsOnCompletionAndWrapsOnManualNextAndPrevious() {
        Playlist playlist = tracks(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Comparing the playlist with itself must hold right after shuffle().
        assertTrue(playlist.hasSameOrder(playlist));
        Set<Integer> visited = new HashSet<>();
        // Five COMPLETED advances over five tracks giving five distinct indexes show that the
        // shuffled order visits each track exactly once.
        for (int i = 0; i < 5; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(5, visited.size());
        // Shuffling keeps the display positions.
        assertEquals("track3.mp3", playlist.getItem(3).uri);
        // The index reached after the fifth advance is the last one in the shuffle order.
        int last = playlist.getCurrentIndex();

        // At the end with OFF: completion stops, a manual next wraps and previous wraps back.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(last, playlist.getCurrentIndex());
        // A MANUAL next from the end wraps to the start of the order, and previous from there goes
        // back to the last track.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.previous());
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesParcelAndMatchesOnlyTheSameTrack() {
        AudioItem item = tracks(1).getItem(0);
        item.artist = "Band";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Reading starts at the position where writing began; without the rewind createFromParcel
        // would read past the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameTrack(item));
        assertEquals("Band", copy.artist);
        assertFalse(AudioItem.areSameTrack(item, AudioItem.empty()));
        assertFalse(AudioItem.areSameTrack(null, item));
        // An index past the end gives null rather than throwing.
        assertNull(tracks(1).getItem(1));
        // The copy comes from a different Playlist instance but is still found at 0, so indexOf
        // matches by track and not by object identity.
        assertEquals(0, tracks(2).indexOf(copy));
    }
}
