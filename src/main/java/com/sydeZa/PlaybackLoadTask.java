package com.sydeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's statistics on its SHOUTcast server: the status page /7.html at the
 * stream's host and port, read into a LoadedItem.
 */
final class PlaybackLoadTask extends InfoTask<String, LoadedItem>
{
    /**
     * Hears of the lookup, on the main thread. After onLoadError, onItemLoaded follows with
     * LoadedItem.empty(), so that the item is shown without statistics.
     */
    interface ItemLoadListener
    {
        void onItemLoaded(LoadedItem loadedItem);

        /** itemURL is the stream's address; status is one of the ERROR_ codes. */
        void onLoadError(String itemURL, int status);
    }

    /** The server answered without a status page (an HTTP status other than 200). */
    static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached or did not answer in time. */
    static final int ERROR_NETWORK = -2;
    /** The page is not a SHOUTcast status line. */
    static final int ERROR_BAD_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    /** A server that streams audio in place of the page is read no further than this. */
    private static final int MAX_PAGE_BYTES = 16384;
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\\s;\"]+)", Pattern.CASE_INSENSITIVE);

    private final InfoTaskListener infoListener;
    private final ItemLoadListener itemListener;
    private String itemURL;
    private int errorCode;

    PlaybackLoadTask(InfoTaskListener listener)
    {
        this.infoListener = listener;
        this.itemListener = null;
    }

    PlaybackLoadTask(ItemLoadListener listener)
    {
        this.infoListener = null;
        this.itemListener = listener;
    }

    @Override
    LoadedItem load(String uri)
    {
        itemURL = uri;
        try
        {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try
            {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // A SHOUTcast 1 server sends the page only to a browser; others get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    return failed(ERROR_NO_PAGE, page + " answered HTTP " + code);
                }
                LoadedItem item = LoadedItem.parse(read(connection));
                return (item != null ? item : failed(ERROR_BAD_PAGE, page + " is not a SHOUTcast status page"));
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            return failed(ERROR_NETWORK, uri + ": " + e);
        }
    }

    private LoadedItem failed(int code, String error)
    {
        errorCode = code;
        return failed(error);
    }

    private static String read(HttpURLConnection connection) throws IOException
    {
        Matcher charset = CHARSET.matcher(String.valueOf(connection.getContentType()));
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try
        {
            byte[] buffer = new byte[4096];
            int n;
            while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1)
            {
                page.write(buffer, 0, n);
            }
        }
        finally
        {
            in.close();
        }
        return page.toString(charset.find() ? charset.group(1) : "ISO-8859-1");
    }

    @Override
    void deliver(LoadedItem loadedItem)
    {
        if (infoListener != null)
        {
            infoListener.onLoadFinished(loadedItem);
        }
        else
        {
            itemListener.onItemLoaded(loadedItem);
        }
    }

    @Override
    void fail(String error)
    {
        if (infoListener != null)
        {
            infoListener.onLoadFailed(error);
        }
        else
        {
            itemListener.onLoadError(itemURL, errorCode);
            itemListener.onItemLoaded(LoadedItem.empty());
        }
    }
}
