package com.sydeZa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track-info lookup, the handle a screen keeps so that it can cancel it. The lookup runs on a
 * worker thread; its outcome reaches the listener on the main thread. After cancel(true) no
 * listener is called.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /** Why the lookup failed, in words; null while it has not. */
    private String error;

    /** Runs the lookup on the worker thread. Returns the result, or failed(...) to report a failure. */
    abstract Result load(Params source) throws Exception;

    /** Hands the result to the listener, on the main thread. */
    abstract void deliver(Result result);

    /** Tells the listener that the lookup failed, on the main thread. */
    abstract void fail(String error);

    /** Lets go of a result that a cancel kept from the listener. */
    void discard(Result result)
    {
    }

    /** Records a failure in the worker; the listener hears of it in onPostExecute. */
    final Result failed(String error)
    {
        this.error = error;
        return null;
    }

    @Override
    protected final Result doInBackground(Params... sources)
    {
        try
        {
            return load(sources[0]);
        }
        catch (Exception e)
        {
            return failed("Unable to get the track info: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    @Override
    protected final void onPostExecute(Result result)
    {
        if (error == null)
        {
            deliver(result);
        }
        else
        {
            fail(error);
        }
    }

    @Override
    protected final void onCancelled(Result result)
    {
        if (result != null)
        {
            discard(result);
        }
    }

    /** Opens a retriever on a bundled track, and closes its descriptor. The caller releases the retriever. */
    static MediaMetadataRetriever open(AssetFileDescriptor afd) throws IOException
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return retriever;
        }
        catch (RuntimeException e)
        {
            release(retriever);
            throw e;
        }
        finally
        {
            afd.close();
        }
    }

    /** Opens a retriever on an http(s) URL or a file path. The caller releases the retriever. */
    static MediaMetadataRetriever open(String uri)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            String lowerCaseUri = uri.toLowerCase();
            if (lowerCaseUri.startsWith("http://") || lowerCaseUri.startsWith("https://"))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri);
            }
            return retriever;
        }
        catch (RuntimeException e)
        {
            release(retriever);
            throw e;
        }
    }

    /** MediaMetadataRetriever.release() throws IOException from API 29. */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
