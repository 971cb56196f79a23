package com.sydeZa;

/**
 * Shows the info dialog with only the item's title and path; the other fields are blank.
 */
final class AudioplayerActivity$18 implements Runnable {

    private final AudioplayerActivity activity;
    private final AudioItem item;
    
    AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        AudioplayerActivity.cancelInfoRequest(this.activity);
        // Unlike the callback above, this prepares the dialog before setting the fields.
        AudioplayerActivity.prepareInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.uri;
        AudioplayerActivity.updateInfoFields(this.activity);
        this.activity.showingInfo = true;
        this.activity.showDialog(2);
    }
}
