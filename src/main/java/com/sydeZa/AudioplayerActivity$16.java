package com.sydeZa;

/**
 * Passes audio load results for one item back to the activity.
 */
final class AudioplayerActivity$16 implements PlaybackLoadTask.ItemLoadListener {
    
    private final AudioplayerActivity activity;
    private final AudioItem item;
    
    AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onItemLoaded(final LoadedItem result) {
        
        this.activity.handleAudioResult(item, result);
        
    }

    @Override
    public final void onLoadError(String msg, int status) {
        // Only these two status codes update the activity's status message; the rest are ignored.
        if ((status == -3) || (status == -1)) {
            this.activity.statusMessage = msg;
        }
    }
}
