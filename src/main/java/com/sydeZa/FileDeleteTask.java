/*
 * The worker loop tries each path, and onPostExecute passes the combined outcome to the optional
 * callback.
 */
package com.sydeZa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Null or empty paths are skipped and cannot make the result false.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file that was already missing counts as deleted; only one that survives a
                // failed delete makes the result false.
                if (!file.delete() && file.exists()) {
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            // A null result is reported as failure.
            callback.onComplete(success != null && success);
        }
    }
}
