/*
 * Ends a track-info lookup by opening the track-info dialog with only the item's title and
 * description, blanking artist, album, year and stream fields.
 */
package com.sydeZa;

final class Audio545098ShowTitleOnly implements Runnable {
    final Audio545098 outer;
    final AudioItem item;
    Audio545098ShowTitleOnly(Audio545098 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio545098.DIALOG_TRACK_INFO_PROGRESS);
        // Clearing the task and pending item marks the lookup finished, and scroll resets to zero.
        outer.currentLookupTask = null;
        outer.pendingAudioItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio545098.DIALOG_TRACK_INFO);
    }
}
