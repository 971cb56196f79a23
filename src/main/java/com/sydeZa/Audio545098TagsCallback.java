/*
 * Receives a tag lookup's result and shows it in the outer screen's track-info dialog. Title and
 * description always come from the item; artist, album and year come from the result.
 */
package com.sydeZa;

final class Audio545098TagsCallback implements InfoCallback {
    final Audio545098 outer;
    final AudioItem item;
    Audio545098TagsCallback(Audio545098 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(Audio545098.DIALOG_TRACK_INFO_PROGRESS);
        outer.currentLookupTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, only with empty tag fields, so the user sees the
        // title either way.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingAudioItem = null;
        outer.showDialog(Audio545098.DIALOG_TRACK_INFO);
    }
}
