package com.sydeZa;

/**
 * Passes loaded items to the outer object, and keeps the error text for some statuses.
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
        // Only statuses -3 and -1 store the text; other errors leave lastBadHtml as it was.
        if (status == PlaybackLoadTask.ERROR_BAD_PAGE || status == PlaybackLoadTask.ERROR_NO_PAGE)
            outer.lastBadHtml = itemURL;
    }
}
