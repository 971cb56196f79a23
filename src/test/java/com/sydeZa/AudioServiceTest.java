/*
 * Drives AudioService directly under Robolectric. Before each test, every media source is made to
 * report a 2000 ms track, and each local broadcast is recorded into events as one string. The
 * service instance comes from the binder that onBind returns. Tests then pass start-command
 * intents through send, which idles the main looper so queued preparation, playback and broadcast
 * work runs before the assertions. complete moves the looper clock past one track's end to trigger
 * completion, and events is the shared record that tests read and clear.
 */
package com.sydeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * AudioService bound and started as a screen does it, on bundled asset tracks. The media shadow is
 * told that every data source is a 2 s track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The full PLAY action; send(String) builds the other actions by adding a short name to the
     * same prefix.
     */
    private static final String PLAY = "com.sydeZa.audio.action.PLAY";

    /**
     * One entry per broadcast, in arrival order, so assertions can compare whole sequences such as
     * text, Preparing, Playing.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(2000, 0) gives each source a 2000 ms duration and no preparation delay, so
        // preparing finishes during the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.sydeZa.broadcast." + action);
        }
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.sydeZa.extra.STATE");
                String text = intent.getStringExtra("com.sydeZa.extra.NOW_PLAYING_TEXT");
                // A state extra wins over now-playing text, and text wins over an error, so an
                // intent carrying neither is recorded with an "error:" prefix.
                events.add(state != null ? state : text != null ? "text:" + text
                    : "error:" + intent.getStringExtra("com.sydeZa.extra.ERROR_MESSAGE"));
            }
        }, filter);
        // The service is only created, never started through the controller; the cast assumes
        // onBind returns a ServiceBinder whose reference leads back to the instance.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent("com.sydeZa.audio.action.START"));
        service = (AudioService) binder.serviceReference.get();
    }

    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistBuilder(id, id).addTracks(files, files, files, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // Integer.MIN_VALUE means the extra is left out, which keeps -1 free to be sent as a real
        // index.
        if (index != Integer.MIN_VALUE) {
            intent.putExtra("com.sydeZa.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs the work that onStartCommand posted, including the broadcasts that fill
        // events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send("com.sydeZa.audio.action." + action, Integer.MIN_VALUE);
    }

    private void complete() {
        // 2100 ms is the 2000 ms track plus a 100 ms margin, just enough for one completion per
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void playPausePlayStopSendsStatesInOrder() {
        Playlist list = playlist("p", "track1.ogg", "track2.ogg");
        service.setPlaylist(list);
        send(PLAY, 1);
        assertEquals(Arrays.asList("text:track2.ogg", "Preparing", "Playing"), events);
        assertTrue(service.isPrepared() && service.isPlaying());
        assertEquals(2000, service.getDuration());
        assertEquals(1, list.getCurrentIndex());
        assertSame(AudioService.PlayerState.Playing, list.playerState);
        assertEquals("track2.ogg", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        send("PAUSE");
        // Passing the index that is already current resumes the paused track, so no new text or
        // Preparing event appears.
        send(PLAY, list.getCurrentIndex());
        send("STOP");
        assertEquals(Arrays.asList("text:track2.ogg", "Preparing", "Playing", "Paused", "Playing", "Stopped"), events);
        // After STOP the position reads -1, and the playlist and the foreground notification show
        // the stop as well.
        assertEquals(-1, service.getCurrentPosition());
        assertSame(AudioService.PlayerState.Stopped, list.playerState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playResumesOnlyThePausedTrackAndANewInstanceKeepsItPlaying() {
        service.setPlaylist(playlist("p", "track1.ogg", "track2.ogg"));
        send(PLAY, 0);
        // A fresh Playlist object with the same id and the same current index is handed over while
        // track 0 plays, and playback continues.
        Playlist reloaded = playlist("p", "track1.ogg", "track2.ogg");
        reloaded.setCurrentIndex(0);
        service.setPlaylist(reloaded);
        assertTrue(service.isPlaying());
        send("PAUSE");
        events.clear();
        // With -1 the paused track resumes, giving only Playing; PLAY with index 1 then starts a
        // new track with the full text, Preparing, Playing sequence.
        send(PLAY, -1);
        send("PAUSE");
        send(PLAY, 1);
        assertEquals(Arrays.asList("Playing", "Paused", "text:track2.ogg", "Preparing", "Playing"), events);
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        Playlist list = playlist("p", "track1.ogg", "track2.ogg", "track3.ogg");
        service.setPlaylist(list);
        send(PLAY, 0);
        send("NEXT");
        send("NEXT");
        assertSame(list.getItem(2), service.getCurrentItem());
        send("PREVIOUS");
        assertSame(list.getItem(1), service.getCurrentItem());

        // After shuffling, three NEXT commands visit three distinct items, and the service always
        // matches the playlist's own current item.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        List<AudioItem> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            send("NEXT");
            played.add(service.getCurrentItem());
            assertSame(list.getCurrentItem(), service.getCurrentItem());
            assertTrue(service.isPlaying());
        }
        assertEquals(3, new HashSet<>(played).size());
        send("PREVIOUS");
        // PREVIOUS steps back through the shuffled order, to the second of the three items
        // visited.
        assertSame(played.get(1), service.getCurrentItem());
    }

    @Test
    public void completionFollowsRepeatMode() {
        Playlist list = playlist("p", "track1.ogg", "track2.ogg", "track3.ogg");
        service.setPlaylist(list);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps index 1 after completion; ALL_TRACKS wraps from the last index 2 to 0.
        send(PLAY, 1);
        complete();
        assertSame(list.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(PLAY, 2);
        complete();
        assertSame(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // Track 0 is now playing after the wrap, so with repeat OFF its completion moves on to
        // index 1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        complete();
        assertSame(list.getItem(1), service.getCurrentItem());
        send(PLAY, 2);
        events.clear();
        // With OFF at the last index, completion emits only Stopped and leaves the index at 2.
        complete();
        assertEquals(Arrays.asList("Stopped"), events);
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void unplayableTrackGivesStoppedThenError() {
        service.setPlaylist(playlist("p", "missing.ogg"));
        send(PLAY, 0);
        // For a source that cannot be played, Stopped is broadcast before the error, and the error
        // message names the track.
        assertEquals(Arrays.asList("text:missing.ogg", "Preparing", "Stopped", "error:Unable to play missing.ogg"), events);
        assertTrue(service.isStopped());
    }

    @Test
    public void playAfterDownloadLoadsThePlaylistThenPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent load = Audio545098_PlaylistManager.createLoadIntent(app, "Audio545098_playlist.json");
        // This PLAY names a playlist id that the service does not hold, together with a
        // PendingIntent that makes the named manager load it.
        Intent play = new Intent(PLAY, null, app, AudioService.class)
            .putExtra("com.sydeZa.extra.TRACK_INDEX", 1)
            .putExtra("com.sydeZa.extra.PLAYLIST_ID", "saved")
            .putExtra("com.sydeZa.extra.TITLE", "Track 2")
            .putExtra("com.sydeZa.extra.PLAYLIST_MANAGER_PREFIX", Audio545098_PlaylistManager.getActionPrefix())
            .putExtra("com.sydeZa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The service first fires the load intent instead of playing.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // A loaded playlist with a different id is passed in first; the assertions below show that
        // the service keeps waiting for "saved".
        AudioService.onPlaylistLoaded(playlist("other", "track1.ogg"));
        Playlist saved = playlist("saved", "track1.ogg", "track2.ogg");
        AudioService.onPlaylistLoaded(saved);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(saved, service.getPlaylist());
        assertSame(saved.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // The PendingIntent may be fired twice; the second PLAY leaves the track playing.
        events.clear();
        // The same PLAY for the already playing track produces no broadcasts.
        service.onStartCommand(play, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, events.size());

        // A playlist that cannot be loaded drops the request with an error.
        service.onStartCommand(play.putExtra("com.sydeZa.extra.PLAYLIST_ID", "gone"), 0, 3);
        // The manager's not-loaded broadcast uses the prefix carried in the PLAY extra. The error
        // message uses the TITLE extra, and the current track keeps playing.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            new Intent("com.sydeZa.Audio545098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error:Unable to play Track 2", events.get(events.size() - 1));
        assertTrue(service.isPlaying());
        // Once that request has been dropped, a later load of "gone" does not replace the current
        // playlist.
        AudioService.onPlaylistLoaded(playlist("gone", "track1.ogg"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(saved, service.getPlaylist());
    }
}
