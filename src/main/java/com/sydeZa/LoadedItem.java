package com.sydeZa;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's statistics, as its SHOUTcast status page (7.html) gives them.
 */
final class LoadedItem
{
    private static final LoadedItem EMPTY = new LoadedItem(0, 0, 0, 0, 0, 0, "");

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final int currentListeners;
    /** 0 when the stream is offline, 1 when it is online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    LoadedItem(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
        int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one item that stands for no statistics; the screens compare it by identity. */
    static LoadedItem empty()
    {
        return EMPTY;
    }

    String getCurrentSong()
    {
        return songTitle;
    }

    /**
     * Reads a 7.html page. The text of its body is "current,status,peak,max,unique,bitrate,song":
     * the song title is the rest of the line, commas and all, and "" when it is missing; an empty
     * number counts as 0. Returns null when the page is not such a line.
     */
    static LoadedItem parse(String page)
    {
        Matcher body = BODY.matcher(page);
        String text = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 6)
        {
            return null;
        }
        int[] numbers = new int[6];
        for (int i = 0; i < numbers.length; i++)
        {
            String field = fields[i].trim();
            try
            {
                numbers[i] = (field.length() > 0 ? Integer.parseInt(field) : 0);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        return new LoadedItem(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
            fields.length == 7 ? fields[6].trim() : "");
    }
}
