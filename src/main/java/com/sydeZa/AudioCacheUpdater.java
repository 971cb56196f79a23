package com.sydeZa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sydeZa.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records "KEY is downloaded at PATH" in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current one. The map held in memory under that name is updated when there is one,
 * else the file is loaded. The answer, SAVED, CANCELLED or ERROR, carries the request's extras,
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final int NOTIFICATION_ID = 0x5a7e02;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.sydeZa.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.sydeZa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sydeZa.extra.KEY");
        String path = intent.getStringExtra("com.sydeZa.extra.PATH");
        String result;
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = "ERROR";
        } else {
            result = setDownloaded(filename, key, path);
        }

        Intent reply = new Intent("com.sydeZa.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            reply.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private String setDownloaded(String filename, String key, String path) {
        AudioCacheMap map = AudioCacheService.getCacheMapForName(filename);
        if (map == null) {
            try {
                map = AudioCacheMap.load(this, filename, AudioCacheService.cacheSize());
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
            } catch (IOException e) {
                return "ERROR";
            }
            if (cancelled) {
                return "CANCELLED";
            }
            AudioCacheService.putCacheMapForName(filename, map);
        }
        map.setDownloaded(key, true);
        map.setState(key, CacheState.DOWNLOADED);
        map.setFilename(key, new File(path).getName());
        try {
            map.save(this, filename);
        } catch (IOException e) {
            return "ERROR";
        }
        return "SAVED";
    }
}
