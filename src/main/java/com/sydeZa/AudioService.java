package com.sydeZa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is given with MediaPlayer. The screens bind to it through ServiceBinder,
 * hand it their playlist and start it with its actions. Every change of state, track, text or
 * position is sent as a local broadcast. The playlist instance is shared with the screen, so the
 * current index and player state are set on it before the broadcast that tells of them.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * State of the player. The names are sent as the STATE extra and read back with valueOf.
     */
    public enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.sydeZa.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.sydeZa.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.sydeZa.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.sydeZa.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.sydeZa.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.sydeZa.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.sydeZa.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.sydeZa.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.sydeZa.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.sydeZa.extra.TITLE";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static hooks that the playlist managers call. */
    private static volatile AudioService instance;

    /** Start offset in ms for the next prepared track. */
    public int startPosition = 0;

    private boolean startPaused = false;

    private volatile Playlist playlist;

    private volatile PlayerState playerState = PlayerState.Stopped;

    /** The playlist whose playerState was last set, so it can be reset when another one plays. */
    private Playlist statePlaylist;

    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    private MediaPlayer mediaPlayer;

    private boolean prepared;

    private boolean streaming;

    private AudioItem currentItem;

    /** Playlist index of currentItem when it was started. */
    private int currentItemIndex = -1;

    private String nowPlayingText = "";

    private boolean bound;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** A play-after-download request that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;
    private PlaylistLoadReceiver pendingReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        dropPendingRequest();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The intent may be a PLAY intent reused for binding; binding alone never plays.
        bound = true;
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        stopIfIdle();
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (intent.hasExtra(EXTRA_PLAYLIST_LOAD_INTENT)) {
                playAfterDownload(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playIndex(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playIndex(playlist.getCurrentIndex());
            }
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only swaps the reference: what plays goes on playing. A play-after-download request waiting
     * for this playlist is carried out.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null && pendingPlaylistId != null && pendingPlaylistId.equals(playlist.id)) {
            int index = pendingIndex;
            dropPendingRequest();
            play(index);
        }
    }

    /**
     * False, the only value the screens pass, starts the next prepared track at once; true leaves
     * it paused at startPosition.
     */
    public void setStartPaused(boolean startPaused) {
        this.startPaused = startPaused;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    /** True once a track is prepared, while it plays or is paused. */
    public boolean isPrepared() {
        return mediaPlayer != null && prepared;
    }

    /** True while the track comes from a remote address rather than an asset or a local file. */
    public boolean isStreaming() {
        return isPrepared() && streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The item loaded into the player, whatever the playlist's index says now. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in ms, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return (isPrepared() ? mediaPlayer.getCurrentPosition() : -1);
    }

    /** Duration in ms, or -1 when no track is prepared or it has none. */
    public int getDuration() {
        return (isPrepared() ? mediaPlayer.getDuration() : -1);
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            mediaPlayer.seekTo(millis);
            sendPosition(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        if (list != null && list.repeatMode != null) {
            return list.repeatMode;
        }
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (repeatMode != null) {
            this.repeatMode = repeatMode;
            Playlist list = playlist;
            if (list != null) {
                list.repeatMode = repeatMode;
            }
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        if (list != null && list.shuffleMode != null) {
            return list.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist managers on their worker thread with each freshly loaded playlist. A
     * play-after-download request waiting for it is carried out on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id)) {
                        service.setPlaylist(playlist);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist managers on their worker thread with the expanded playlist. The
     * screens hand it to the service through setPlaylist, so nothing is done here.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    /**
     * PLAY: resumes the paused track when it is the one asked for, leaves a track that is already
     * playing or preparing alone, and otherwise plays the index. -1 means the playlist's current
     * index, or the first track.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        if (index < 0) {
            index = list.getCurrentIndex();
        }
        if (!list.isValidIndex(index)) {
            index = 0;
        }
        if (currentItem != null && index == currentItemIndex
                && AudioItem.areSameTrack(list.getItem(index), currentItem)) {
            if (playerState == PlayerState.Paused && isPrepared()) {
                list.setCurrentIndex(index);
                mediaPlayer.start();
                setState(PlayerState.Playing);
                return;
            }
            if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
                return;
            }
        }
        playIndex(index);
    }

    /**
     * Prepares the item at index. The text is set before Preparing is sent, because the screens
     * read it then; Playing follows once the player is prepared.
     */
    private void playIndex(int index) {
        Playlist list = playlist;
        AudioItem item = (list != null ? list.getItem(index) : null);
        if (item == null) {
            return;
        }
        releasePlayer();
        list.setCurrentIndex(index);
        currentItem = item;
        currentItemIndex = index;
        nowPlayingText = (item.title != null && item.title.length() > 0 ? item.title : item.uri);

        sendLocal(new Intent("com.sydeZa.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("com.sydeZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.sydeZa.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendLocal(textIntent);
        setState(PlayerState.Preparing);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = list.audioFolder;
                String path = (folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
                streaming = false;
            } else {
                mediaPlayer.setDataSource(item.uri);
                streaming = item.uri.contains("://") && !item.uri.startsWith("file:");
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        if (startPaused) {
            setState(PlayerState.Paused);
        } else {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * Follows the repeat mode through the playlist's next: ONE_TRACK plays the track again,
     * ALL_TRACKS goes on and wraps, OFF goes on and stops after the last track of the play order.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        Playlist list = playlist;
        if (list != null && list.next(Playlist.AdvanceReason.COMPLETED)) {
            playIndex(list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            fail(currentItem);
        }
        return true;
    }

    private void pause() {
        if (playerState == PlayerState.Playing && isPrepared()) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (playerState != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        stopIfIdle();
    }

    /** Nothing keeps a stopped service alive once it is unbound and waits for no playlist. */
    private void stopIfIdle() {
        if (playerState == PlayerState.Stopped && !bound && pendingPlaylistId == null) {
            stopSelf();
        }
    }

    /** Stopped goes out before ERROR, because Stopped blanks the title that ERROR sets. */
    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlayerState.Stopped);
        sendError(item != null ? (item.title != null && item.title.length() > 0 ? item.title : item.uri) : null);
        stopIfIdle();
    }

    private void sendError(String title) {
        Intent intent = new Intent("com.sydeZa.broadcast.ERROR");
        intent.putExtra("com.sydeZa.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title != null ? title : ""));
        sendLocal(intent);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        streaming = false;
    }

    /** The state is set on the playlist first, so the rows show it when the broadcast arrives. */
    private void setState(PlayerState state) {
        playerState = state;
        Playlist list = playlist;
        if (statePlaylist != null && statePlaylist != list) {
            statePlaylist.playerState = PlayerState.Stopped;
        }
        statePlaylist = list;
        if (list != null) {
            list.playerState = state;
        }
        updateForeground(state);
        Intent intent = new Intent("com.sydeZa.broadcast.STATE_CHANGED");
        intent.putExtra("com.sydeZa.extra.STATE", state.name());
        intent.putExtra("com.sydeZa.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        sendLocal(intent);
    }

    /**
     * Playback runs in the foreground, so it goes on after the screen unbinds. The notification
     * opens the screen that owns the playlist; a pause leaves it up but lets it be dismissed.
     */
    private void updateForeground(PlayerState state) {
        if (state == PlayerState.Stopped) {
            stopForeground(true);
        } else if (state == PlayerState.Paused) {
            stopForeground(false);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                    .setContentTitle(nowPlayingText)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setShowWhen(false);
            Playlist list = playlist;
            if (list != null && list.ownerClassName != null) {
                Intent intent = new Intent().setClassName(this, list.ownerClassName);
                intent.putExtra("fromNotification", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    private void sendPosition(int millis) {
        Intent intent = new Intent("com.sydeZa.broadcast.POSITION_CHANGED");
        intent.putExtra("com.sydeZa.extra.SEEK_POSITION", millis);
        sendLocal(intent);
    }

    private void sendLocal(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The PLAY intent that the cache service fires once a download ends. The track plays at once
     * when its playlist is the current one; otherwise the playlist manager is asked to load the
     * saved playlist, and the track plays when it arrives through onPlaylistLoaded.
     */
    private void playAfterDownload(Intent intent, String playlistId, int index) {
        Playlist list = playlist;
        if (playlistId == null || (list != null && playlistId.equals(list.id))) {
            play(index);
            return;
        }
        dropPendingRequest();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            pendingReceiver = new PlaylistLoadReceiver(prefix);
            IntentFilter filter = new IntentFilter();
            filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            LocalBroadcastManager.getInstance(this).registerReceiver(pendingReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException | RuntimeException e) {
            dropPendingRequest();
            sendError(pendingTitle);
        }
    }

    private void dropPendingRequest() {
        pendingPlaylistId = null;
        pendingIndex = -1;
        if (pendingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    /**
     * Hears the outcome of the load that a play-after-download request asked for. A loaded
     * playlist arrives through onPlaylistLoaded; when none could be loaded the request is dropped.
     */
    private class PlaylistLoadReceiver extends BroadcastReceiver {

        private final String prefix;

        PlaylistLoadReceiver(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)
                    || (prefix + "broadcast.ERROR").equals(action)) {
                if (pendingPlaylistId != null) {
                    dropPendingRequest();
                    sendError(pendingTitle);
                    stopIfIdle();
                }
            }
        }
    }
}
