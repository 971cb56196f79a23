package com.sydeZa;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags, as MediaMetadataRetriever reads them; a tag the track lacks is null.
 */
final class TrackInfo
{
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    private TrackInfo(MediaMetadataRetriever retriever)
    {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    /** Reads the tags, then releases the retriever. */
    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        try
        {
            return new TrackInfo(retriever);
        }
        finally
        {
            InfoTask.release(retriever);
        }
    }

    /**
     * The tags as the song title of a LoadedItem, the form in which InfoTaskListener takes them:
     * title, artist, album and year, one to a line; LoadedItem.empty() when the track has none.
     */
    LoadedItem toLoadedItem()
    {
        StringBuilder song = new StringBuilder();
        for (String tag : new String[]{title, artist, album, year})
        {
            if (tag != null && tag.length() > 0)
            {
                song.append(song.length() > 0 ? System.getProperty("line.separator") : "").append(tag);
            }
        }
        return (song.length() > 0 ? new LoadedItem(0, 0, 0, 0, 0, 0, song.toString()) : LoadedItem.empty());
    }
}
