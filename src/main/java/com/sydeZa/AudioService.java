package com.sydeZa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist it is given with MediaPlayer. (Skeleton; filled in on branch service.)
 */
public class AudioService extends Service {

    /**
     * State of the player. The names are sent as the STATE extra and read back with valueOf.
     */
    public enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    /**
     * Called by the playlist managers on their worker thread with each freshly loaded playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by the playlist managers on their worker thread with the playlist as it was before
     * expansion.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
