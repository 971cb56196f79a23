package com.sydeZa;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports in a long toast that track info could not be fetched.
 */
final class AudioplayerActivity$19 implements Runnable {
    
    private final AudioplayerActivity activity;
    
    AudioplayerActivity$19(AudioplayerActivity audioplayer) {
        this.activity = audioplayer;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
