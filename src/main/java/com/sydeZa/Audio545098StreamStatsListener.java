package com.sydeZa;

/**
 * Passes a live stream's statistics to the screen, and keeps the stream's URL when its status page
 * is missing or bad, so that it is not looked up again.
 */
final class Audio545098StreamStatsListener implements PlaybackLoadTask.ItemLoadListener {
    final Audio545098 outer;
    final AudioItem item;
    Audio545098StreamStatsListener(Audio545098 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(LoadedItem loadedItem) {
        outer.showTrackInfo(item, loadedItem);
    }

    @Override
    public final void onLoadError(String itemURL, int status) {
        // Other errors leave lastBadHtml as it was.
        if (status == PlaybackLoadTask.ERROR_BAD_PAGE || status == PlaybackLoadTask.ERROR_NO_PAGE)
            outer.lastBadHtml = itemURL;
    }
}
