/*
 * Ends a track-info lookup by opening the track-info dialog with only the item's title and
 * description, blanking artist, album, year and stream fields.
 */
package com.sydeZa;

final class Audio545100ShowTitleOnly implements Runnable {
    final Audio545100 outer;
    final AudioItem item;
    Audio545100ShowTitleOnly(Audio545100 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio545100.DIALOG_GETTING_TRACK_INFO);
        // Clearing the task and pending item marks the lookup as finished, so a later request
        // starts fresh.
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are filled before showDialog runs.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio545100.DIALOG_TRACK_INFO);
    }
}
