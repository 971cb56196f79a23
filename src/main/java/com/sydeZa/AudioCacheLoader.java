package com.sydeZa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map stored under FILENAME in the app's files dir, publishes it with
 * AudioCacheService.putCacheMapForName and answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 * Every answer carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.sydeZa.extra.FILENAME");
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.load(this, filename, AudioCacheService.cacheSize());
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // Published before the answer: the service's receiver reads it back by name.
                    AudioCacheService.putCacheMapForName(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent reply = new Intent("com.sydeZa.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.sydeZa.extra.FILENAME", filename);
        reply.putExtra("com.sydeZa.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.sydeZa.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
