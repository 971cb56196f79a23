package com.sydeZa;

/**
 * Fills and shows info dialog 2 once playlist info arrives, after removing dialog 3 and cancelling
 * the request.
 */
final class AudioplayerActivity$17 implements InfoCallback {
    
    private final AudioplayerActivity activity;
    private final AudioItem item;
    
    AudioplayerActivity$17(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo playlistInfo) {
        this.activity.removeDialog(3);
        AudioplayerActivity.cancelInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        // Null info gives empty strings rather than null fields.
        if (playlistInfo != null) {
            this.activity.infoArtist = playlistInfo.artist;
            this.activity.infoAlbum = playlistInfo.album;
            this.activity.infoGenre = playlistInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.uri;
        AudioplayerActivity.updateInfoFields(this.activity);
        this.activity.showingInfo = true;
        // Here the fields are set before prepareInfoDialog().
        AudioplayerActivity.prepareInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
