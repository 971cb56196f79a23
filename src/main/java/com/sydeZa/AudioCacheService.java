/*
 * Runs an Android service that keeps a map of cached audio downloads keyed by source URI, starts
 * those downloads, loads and saves the map as named cache files, and reports outcomes as local
 * broadcasts. Callers pick the active file with setCacheFilename and request work through bound
 * calls or onStartCommand actions. The service then starts FileDownloader, AudioCacheLoader,
 * AudioCacheSaver or AudioCacheUpdater, and hears back through four inner receivers registered in
 * onCreate. The receivers share state with the service: loadingName and savingName block duplicate
 * loads and saves, pendingFilename holds a load back until a save ends, and pendingDownloads with
 * foregroundCount decide when the foreground notification is dropped and the map saved. Maps sit
 * in a static table keyed by file name, so switching files can reuse and merge them.
 */
package com.sydeZa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sydeZa.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by the actions in onStartCommand, and as a bound one
 * through ServiceBinder, whose clients call the public final methods directly.
 */
public class AudioCacheService extends Service implements PendingHolder {


    /**
     * Handles results from AudioCacheLoader. A plain load reply is applied only when it names the
     * current file. A merge-and-delete reply folds the active map into the loaded one and then
     * removes the older file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sydeZa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sydeZa.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE set, the loaded file is an older cache to be absorbed.
                    // Its map becomes the active one, the current entries are merged into it, and
                    // the file on disk is deleted and marked not found, so mergeAndDelete skips it
                    // later.
                    if (intent.getBooleanExtra("com.sydeZa.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        // A reply naming currentFilename leaves deleted false, so nothing is
                        // merged or broadcast for the current file itself.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Only a map already in the static table under this name is used; if
                            // there is none, the reply changes nothing and no LOADED broadcast is
                            // sent.
                            AudioCacheMap storedMap = getCacheMapForName(filename);
                            if (storedMap != null) {
                                storedMap.deleteListener = mapListener;
                                storedMap.statusListener = statusListener;
                                // When both references are the same object there is nothing to
                                // merge, and a null active map has no entries to add.
                                if (storedMap != cacheMap && cacheMap != null) {
                                    storedMap.merge(cacheMap);
                                }
                                // The merged map is then filed under the current name rather than
                                // the loaded one, so later saves of currentFilename write it out.
                                cacheMap = storedMap;
                                putCacheMapForName(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs as a task and its outcome is
                                // ignored.
                                File file = getFileStreamPath(filename);
                                final String fpath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask delTask = new FileDeleteTask(
                                            new FileDeleteTask.Callback() {
                                                @Override
                                                public void onComplete(boolean success) {
                                                }
                                            }
                                    );
                                    delTask.execute(fpath);
                                }
                                // The preference flag is set whether or not the delete later
                                // succeeds, so mergeAndDelete will not request this name again.
                                markNotFound(AudioCacheService.this, filename);
                                // Removing the old name leaves the merged map reachable in the
                                // table only under currentFilename.
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamping lastChangeTime makes hasChanged true, so the merged map is
                            // written on the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load reply for a name other than currentFilename is ignored, for
                        // example when the file was switched while the load ran.
                        if (filename.equals(currentFilename)) {
                            // With merge set, switchTo takes the map the table holds for this name
                            // and merges the in-memory map into it. If none is stored it creates
                            // an empty map, and startLoader does not restart the load while
                            // loadingName still holds this name. That is why loadingName is
                            // cleared only at the end of this block.
                            switchTo(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            // The load counts as a change, so hasChanged reports true and the
                            // merged result is saved later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Clearing loadingName lets a later startLoader call for the same name
                            // run again.
                            loadingName = "";
                        }
                    }
                }

            } else if ("com.sydeZa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sydeZa.extra.FILENAME");
                // Cancel and error replies are reported only when they match the load in flight;
                // replies for any other name are dropped.
                if (filename != null && filename.equals(loadingName)) {
                    broadcastCancelled(filename);

                    loadingName = "";
                }

            } else if ("com.sydeZa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.sydeZa.extra.FILENAME");
                // A missing file in merge-and-delete mode is only marked not found so it is not
                // tried again; no error is broadcast for it.
                if (intent.getBooleanExtra("com.sydeZa.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingName)) {
                        broadcastError();

                        loadingName = "";
                    }
                }
            } else if ("com.sydeZa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sydeZa.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored; only the load tracked by
                // loadingName produces an error broadcast.
                if (!intent.getBooleanExtra("com.sydeZa.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingName)) {
                        broadcastError();

                        loadingName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles results from AudioCacheSaver. Each outcome for the save in flight clears savingName
     * and then starts any load that LOAD_CACHE held back because it named the file being saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sydeZa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.sydeZa.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    // Stamping the save time makes hasChanged false until the next change, because
                    // it compares lastChangeTime with lastSaveTime.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);

                    savingName = "";

                    // The held-back load starts only now, so the file is read back after it has
                    // been written.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.sydeZa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sydeZa.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    // A cancelled save leaves lastSaveTime alone, so hasChanged stays true and the
                    // map is saved again later.
                    broadcastCancelled(filename);

                    savingName = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.sydeZa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sydeZa.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    // As with a cancel, a failed save keeps hasChanged true so the next
                    // saveIfChanged retries it.
                    broadcastError();
                    savingName = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Handles results from AudioCacheUpdater, which records downloads for cache files other than
     * the current one. It fires autoplay when asked and, for keys this service tracks as pending,
     * gives up one foreground hold.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sydeZa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.sydeZa.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.sydeZa.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.sydeZa.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The autoplay PendingIntent fires before any bookkeeping; a
                        // CanceledException is swallowed and the rest of the handling continues.
                        PendingIntent startPIntent = intent.getParcelableExtra(
                                "com.sydeZa.extra.AUTOPLAY_INTENT");
                        if (startPIntent != null) {
                            try {
                                startPIntent.send();

                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only keys in pendingDownloads give up a foreground hold, so each queued
                    // download lowers foregroundCount at most once.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it empties, so a null pendingDownloads
                                // means nothing is pending; isPending and trackPending both accept
                                // null.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // foregroundCount counts foreground requests from queued downloads. At
                        // zero the map is saved if changed and the notification removed, and
                        // clamping keeps an extra release from going negative. Example: two queued
                        // downloads give 2; the first result leaves 1 and the notification stays,
                        // and the second leaves 0, so stopForeground runs.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.sydeZa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sydeZa.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sydeZa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.sydeZa.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles FileDownloader progress and results. A message applies here when its cache file name
     * equals currentFilename or the active map already holds the key. A finished download for
     * another named cache file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheName = intent.getStringExtra("com.sydeZa.extra.AUDIO_CACHE_FILENAME");
            // matches is false when the extra is missing, so such messages apply only when the key
            // is already in the active map.
            boolean matches = audioCacheName != null && audioCacheName.equals(currentFilename);

            if ("com.sydeZa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.sydeZa.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matches || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.sydeZa.extra.TO_PATH");

                    cacheMap.setState(key, CacheState.DOWNLOADING);
                    // pendingDownloads is a set, so tracking a key that startDownload already
                    // added changes nothing.
                    trackPending(key);

                    broadcastDownloading(key, path);
                }
            }

            // This if starts a new chain, so the PROGRESS, CANCELLED and ERROR tests below are
            // else-branches of the DOWNLOADED test.
            if ("com.sydeZa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.sydeZa.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matches || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.sydeZa.extra.TO_PATH");

                    // Both the downloaded flag and the DOWNLOADED state are written to the active
                    // map.
                    cacheMap.setDownloaded(key, true);
                    cacheMap.setState(key, CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.sydeZa.extra.AUTOPLAY", false);
                    // Playback starts here for the current file or when no cache file name came
                    // with the message; a download for another named file does not start it here.
                    if (autoplay && (matches || audioCacheName == null || audioCacheName.isEmpty())) {
                        PendingIntent startPIntent = intent.getParcelableExtra("com.sydeZa.extra.AUTOPLAY_INTENT");
                        if (startPIntent != null) {
                            try {
                                startPIntent.send();

                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the key leaves pendingDownloads below, because isPending would
                    // be false afterwards.
                    boolean releaseForeground = matches || isPending(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    if (releaseForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // For a download belonging to another named cache file, AudioCacheUpdater is
                // started with all the original extras plus the cache name, key and path. This
                // runs whether or not the active map also held the key.
                if (!matches) {

                    String path = intent.getStringExtra("com.sydeZa.extra.TO_PATH");
                    if (audioCacheName != null && !audioCacheName.isEmpty()) {
                        if (key != null && !key.isEmpty()) {
                            if (path != null && !path.isEmpty()) {

                                // the download belongs to another cache file, so let the updater record it there
                                Intent downloadIntent = new Intent("com.sydeZa.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    downloadIntent.putExtras(intent.getExtras());
                                }
                                downloadIntent.putExtra("com.sydeZa.extra.AUDIO_CACHE_FILENAME", audioCacheName);
                                downloadIntent.putExtra("com.sydeZa.extra.KEY", key);
                                downloadIntent.putExtra("com.sydeZa.extra.PATH", path);

                                // ContextCompat.startForegroundService uses startForegroundService
                                // on Android 8 and later and plain startService before that.
                                ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);

                            }
                        }
                    }
                }

            } else if ("com.sydeZa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.sydeZa.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matches || cacheMap.contains(key))) {
                    // Both byte counts default to 0 when their extras are missing.
                    long downloaded = intent.getLongExtra("com.sydeZa.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.sydeZa.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.sydeZa.extra.TO_PATH");
                    if (filename != null) {
                        // Only the last path segment is shown: a forward slash is tried first,
                        // then a backslash. Example: /data/cache/a.mp3 gives a.mp3, and a name
                        // with neither separator is kept whole.
                        int ix = filename.lastIndexOf('/');
                        if (ix < 0) {
                            ix = filename.lastIndexOf('\\');
                        }
                        if (ix >= 0) {
                            filename = filename.substring(ix + 1);
                        }
                    }
                    else {
                        filename = "";
                    }

                    // The long byte counts are narrowed to int for setProgress, so totals beyond
                    // Integer.MAX_VALUE do not fit. The builder is shared, so the text and
                    // progress set here stay on it.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)downloaded, false)
                            .build();

                    // Using the same id as startForeground replaces the foreground notification's
                    // content in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.sydeZa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sydeZa.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matches || cacheMap.contains(key))) {
                    // The state is set for any applicable key, but only the current file's
                    // downloads or pending ones give up a foreground hold below.
                    cacheMap.setState(key, CacheState.CANCELLED);

                    if (matches || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sydeZa.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.sydeZa.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matches || cacheMap.contains(key))) {
                    cacheMap.setState(key, CacheState.ERROR);

                    // A message from the downloader is passed on in the FILE extra; an empty or
                    // missing one leads to the generic error with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.sydeZa.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.sydeZa.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.sydeZa.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (matches || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Outstanding foreground requests from queued downloads: raised in showForegroundNotification
     * and lowered once for each pending download that finishes, is cancelled or fails.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Package-visible local broadcast manager, set in onCreate and used for every broadcast and
     * receiver registration here.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional listener that statusListener forwards each status change to after broadcasting it.
     */
    private PendingHolder.StatusListener externalStatusListener;
    /**
     * Name of the cache file whose map is active; empty until setCacheFilename selects one.
     */
    private String currentFilename = "";

    /**
     * A LOAD_CACHE request held back because its file was being saved; the saver receiver starts
     * it once that save ends.
     */
    private String pendingFilename = "";

    /**
     * Name of the load in flight, or empty. startLoader sets it, the loader receiver clears it,
     * and onCreate sets it to empty when the receiver is registered.
     */
    private String loadingName;
    /**
     * Name of the save in flight, or empty. startSaver sets it, and the saver receiver clears it
     * on every outcome.
     */
    private String savingName;
    /**
     * Wall-clock times from System.currentTimeMillis; hasChanged compares them.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Keys of downloads whose results should release a foreground hold; null when none are
     * pending.
     */
    private Set<String> pendingDownloads;


    /**
     * Static, so maps outlive a single service instance; the public static accessors let other
     * classes store and read maps by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int cacheSize() {
        return 1024;
    }


    /**
     * Turns a map-side delete into a broadcast: a failure becomes an error message naming the
     * path, a success a DELETED broadcast.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (!deleted) {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                return;
            }
            broadcastDeleted(key, path);
        }
    };

    /**
     * Created with the instance so the field is non-null before onCreate, which replaces it only
     * when it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(cacheSize(), mapListener);


    /**
     * Each status change stamps lastChangeTime for hasChanged, broadcasts STATUS_CHANGE, and then
     * forwards the change to the external listener if one is set.
     */
    private PendingHolder.StatusListener statusListener = new PendingHolder.StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheState itemState) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChanged(key, itemState);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, itemState);
            }
        }
    };


    /**
     * Sets up the notification channel on Android 8 and later, attaches statusListener to the map
     * and registers the four receivers with the local broadcast manager. Each registration sits
     * behind a null check, so each receiver is registered once per instance, and registering the
     * saver and loader receivers also resets savingName and loadingName.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkUtils is initialised here, before startDownload and deleteDownload call
        // NetworkUtils.isAvailable.
        NetworkUtils.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. The id audio_cache must match the one given to the
        // notification builder, and low importance with no lights, vibration, badge or lock screen
        // display keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheSize(), mapListener);
        }
        // The map may have been built before this point, so the status listener is attached here
        // in either case.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sydeZa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sydeZa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sydeZa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sydeZa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sydeZa.FileDownloader.broadcast.ERROR");
            // CATEGORY_DEFAULT in each filter matches the category every broadcast helper in this
            // class adds.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sydeZa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sydeZa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sydeZa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sydeZa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sydeZa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sydeZa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sydeZa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sydeZa.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sydeZa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sydeZa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }


    /**
     * Dispatches start actions and reads intent and its action without a null check.
     * START_NOT_STICKY means the system does not recreate the service just to redeliver a null
     * intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.sydeZa.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.sydeZa.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFilename. When both are empty,
            // saveCache receives the empty value and startSaver does nothing.
            String filename = intent.getStringExtra("com.sydeZa.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED the save runs only if a change was stamped after the last
            // successful save.
            if (intent.getBooleanExtra("com.sydeZa.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    saveCache(filename);
                }

            } else {
                saveCache(filename);
            }

        } else if (action.equals("com.sydeZa.AudioCache.action.LOAD_CACHE")) {
            // The same fallback to currentFilename applies to loads; an empty result makes
            // startLoader do nothing.
            String filename = intent.getStringExtra("com.sydeZa.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // A file whose save is still in flight is loaded once the saver reports back.
            if (filename != null && filename.equals(savingName)) {
                pendingFilename = filename;
            } else {
                startLoader(filename);
            }

        } else if (action.equals("com.sydeZa.AudioCache.action.SET_ITEM")) {
            // nothing to do

        } else if (action.equals("com.sydeZa.AudioCache.action.DOWNLOAD")) {
            // FROM_URI serves both as the download source and as the key in the map.
            String path = intent.getStringExtra("com.sydeZa.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sydeZa.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sydeZa.extra.AUTOPLAY", false);
            PendingIntent startPIntent = intent.getParcelableExtra("com.sydeZa.extra.AUTOPLAY_INTENT");
            startDownload(path, overwrite, autoplay, startPIntent);
        } else if (action.equals("com.sydeZa.AudioCache.action.DELETE")) {
            // The return value of deleteDownload is dropped here, so a start request gets no
            // result back.
            deleteDownload(intent.getStringExtra("com.sydeZa.extra.FROM_URI"));

        }
        return Service.START_NOT_STICKY;
    }


    /**
     * Each call raises foregroundCount, while startForeground with the same id only updates the
     * one notification, so several queued downloads share it.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Saves under currentFilename only, and only when a change was stamped after the last SAVED
     * reply.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCache(currentFilename);
        }
    }


    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }


    /**
     * A second request for the name already being saved is dropped. A different name replaces
     * savingName, so replies for the earlier save no longer match in the saver receiver. The
     * intent carries only the file name, and the map is placed in the static table before the
     * saver starts.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            putCacheMapForName(filename, map);

            saverIntent.putExtra("com.sydeZa.extra.FILENAME", filename);

            savingName = filename;

            ContextCompat.startForegroundService(this, saverIntent);
        }
    }


    /**
     * Starts AudioCacheLoader unless the same name is already loading. A new name replaces
     * loadingName, so replies for an earlier load are ignored. A held-back request for this name
     * is cleared because it is now running.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.sydeZa.extra.FILENAME", filename);

            loadingName = filename;

            startService(loaderIntent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }


    /**
     * Creates the concurrent table on first use. ConcurrentHashMap rejects null values, so a null
     * map removes the entry instead, and an empty name is ignored.
     */
    public static void putCacheMapForName(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }


    /**
     * Returns null for an empty name, before any map has been stored, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMapForName(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }


    /**
     * Asks the loader to read another cache file so its entries can be merged into the active map
     * and the file deleted; the loader receiver does the rest. Names already marked not found and
     * the current file are skipped, and filename must not be null.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.sydeZa.extra.FILENAME", filename);
                    loaderIntent.putExtra("com.sydeZa.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }


    /**
     * Files and saves the active map under its own name before a switch replaces cacheMap.
     */
    private void persistCurrent() {
        putCacheMapForName(currentFilename, cacheMap);
        saveCache(currentFilename);
    }


    /**
     * Makes the map for filename active. If the table has one, it takes over both listeners and,
     * when merge is set, absorbs the current map's entries; otherwise a fresh empty map is filed
     * under the name and a load is started to fill it. currentFilename changes last in both cases.
     */
    private void switchTo(String filename, boolean merge) {
        AudioCacheMap storedMap = getCacheMapForName(filename);

        if (storedMap == null) {
            cacheMap = new AudioCacheMap(cacheSize(), mapListener);
            cacheMap.statusListener = statusListener;

            putCacheMapForName(filename, cacheMap);

            startLoader(filename);
        } else {
            storedMap.deleteListener = mapListener;
            storedMap.statusListener = statusListener;
            if (merge) {
                if (cacheMap != null && storedMap != cacheMap) {
                    storedMap.merge(cacheMap);
                }
            }
            cacheMap = storedMap;
        }

        currentFilename = filename;
    }


    /**
     * Selects the cache file; newFilename must not be null and an empty name is ignored. With no
     * active map it switches without merging, and the same name does nothing. When no name was set
     * yet, the current unnamed map is merged into any map already stored for the new name.
     * Otherwise the current map is saved under its old name first. Example: going from a to b
     * saves a, then reuses or loads b.
     */
    public final void setCacheFilename(String newFilename) {
        if (newFilename.length() > 0) {
            if (cacheMap == null) {
                switchTo(newFilename, false);
            } else if (newFilename.equals(currentFilename)) {
                // do nothing, same name requested
            } else if (currentFilename == null || currentFilename.length() <= 0) {
                switchTo(newFilename, true);
            } else {
                persistCurrent();
                switchTo(newFilename, false);
            }
        }
    }


    /**
     * True when a change was stamped after the last successful save; both times start at 0, so a
     * fresh service reports no change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * ArraySet holds the small set of pending keys; adding a key twice keeps one entry.
     */
    private void trackPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }


    /**
     * A null key or an empty set counts as not pending.
     */
    final boolean isPending(String key) {
        boolean pending = false;
        if (pendingDownloads != null && key != null) {
            pending = pendingDownloads.contains(key);
        }
        return pending;
    }


    /**
     * A download without overwrite, autoplay or callback intent; returns startDownload's result.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }


    /**
     * Built once and reused for every notification the service posts. It uses the audio_cache
     * channel created in onCreate and is ongoing, so the user cannot swipe it away while downloads
     * run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Returns true when the download is already pending, already cached or newly queued, and false
     * when there is no map, the key is empty or there is no network. Queuing sets QUEUED, fixes a
     * file name in the map's directory and starts FileDownloader with the current cache name, so
     * the receivers can match its replies.
     */
    public final boolean startDownload(final String from, boolean overwrite, boolean autoplay, PendingIntent startPIntent) {

        if (isPending(from)) {
            return true;
        }
        boolean queued = false;

        if (cacheMap != null && from != null && from.length() > 0) {

            // Without overwrite, a downloaded entry whose file still exists is reset to READY and
            // reported as ALREADY_IN_CACHE. If the file is gone, it is downloaded again.
            if (!overwrite && cacheMap.isDownloaded(from)) {
                String toPath = cacheMap.getPath(from);
                if (new File(toPath).exists()) {
                    cacheMap.setState(from, CacheState.READY);
                    broadcastAlreadyInCache(from, toPath);
                    return true;
                }
            }

            if (NetworkUtils.isAvailable()) {
                // The service goes into the foreground only for a download that is queued, so a
                // cached item, an empty key or a missing network leaves it as it was.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);

                cacheMap.setState(from, CacheState.QUEUED);

                String dirName = cacheMap.getDirectory();
                File dirFile = new File(dirName);
                // mkdirs creates the directory and any missing parents, and returns false when it
                // already exists, so its result is not checked.
                dirFile.mkdirs();

                // The file name is stored in the map before the intent is built, so getPath below
                // gives the final destination.
                String filename = cacheMap.createFilename(from);
                cacheMap.setFilename(from, filename);

                queued = true;

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.sydeZa.extra.FROM_URI", from);
                intent.putExtra("com.sydeZa.extra.TO_PATH", cacheMap.getPath(from));
                intent.putExtra("com.sydeZa.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.sydeZa.extra.AUTOPLAY", autoplay);
                // The cache name lets FileDownloaderReceiver tell whether a reply belongs to the
                // current file.
                intent.putExtra("com.sydeZa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.sydeZa.extra.TIMESTAMP", System.currentTimeMillis());
                if (startPIntent != null) {
                    intent.putExtra("com.sydeZa.extra.AUTOPLAY_INTENT", startPIntent);
                }
                intent.putExtra("com.sydeZa.extra.OVERWRITE", false);
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.sydeZa.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                startService(intent);

                // Tracking the key makes repeat calls return true early and lets its result give
                // up the foreground hold taken above.
                trackPending(from);
            }
        }

        return queued;
    }


    /**
     * Sends CANCEL to FileDownloader only for items in the QUEUED or DOWNLOADING state; any
     * CANCELLED reply is handled by FileDownloaderReceiver.
     */
    public final void cancelDownload(final String from) {
        if (cacheMap != null && from != null && from.length() > 0) {

            CacheState status = cacheMap.getState(from);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.sydeZa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.sydeZa.extra.FROM_URI", from);
                cancelIntent.putExtra("com.sydeZa.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.sydeZa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }


    /**
     * Returns true once a downloaded entry is found, though the file removal finishes later in
     * FileDeleteTask. Nothing happens when NetworkUtils reports no network.
     */
    public final boolean deleteDownload(final String url) {
        boolean deleting = false;
        if (cacheMap != null && url != null && url.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cacheMap != null) {
                    if (cacheMap.isDownloaded(url)) {
                        deleting = true;
                        final String path = cacheMap.getPath(url);
                        if (path != null && path.length() > 0) {

                            File file = new File(path);
                            // A file already gone from disk is just marked not downloaded and
                            // READY, with no broadcast.
                            if (file.exists()) {
                                FileDeleteTask delTask = new FileDeleteTask(
                                        new FileDeleteTask.Callback() {
                                            @Override
                                            public void onComplete(boolean success) {
                                                // On success the entry is reset to READY and DELETED
                                                // is broadcast. On failure the entry is left as it
                                                // was and an error names the path.
                                                if (success) {
                                                    cacheMap.setDownloaded(url, false);
                                                    cacheMap.setState(url, CacheState.READY);
                                                    broadcastDeleted(url, path);
                                                } else {
                                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        }
                                );
                                delTask.execute(path);
                            } else {
                                cacheMap.setDownloaded(url, false);
                                cacheMap.setState(url, CacheState.READY);
                            }
                        }
                    }
                }
            }
        }
        return deleting;
    }


    /**
     * Returns an empty string when no map is active, for instance after onDestroy.
     */
    public final String getCacheDirectory() {
        String directory = "";
        if (cacheMap != null) {
            directory = cacheMap.getDirectory();
        }
        return directory;
    }


    /**
     * Resolves relativePath against the active map's directory and returns the absolute form.
     */
    public final String getAbsolutePath(String relativePath) {
        return new File(getCacheDirectory(), relativePath).getAbsolutePath();
    }


    /**
     * Falls back to CacheItem.empty() when no map is active.
     */
    public final CacheItem getItem(String from) {
        CacheItem item = CacheItem.empty();
        if (cacheMap != null) {
            item = cacheMap.getItem(from);
        }
        return item;
    }


    /**
     * This accessor and those below delegate to the active map; with no map they return false or
     * an empty string, or do nothing.
     */
    public final boolean contains(String from) {
        boolean contains = false;
        if (cacheMap != null) {
            contains = cacheMap.contains(from);
        }
        return contains;
    }


    public final boolean isDownloaded(String from) {
        boolean downloaded = false;
        if (cacheMap != null) {
            downloaded = cacheMap.isDownloaded(from);
        }
        return downloaded;
    }


    public final void setDownloaded(String from, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(from, downloaded);
        }
    }


    public final void setCount(String from, int count) {
        if (cacheMap != null) {
            cacheMap.setCount(from, count);
        }
    }


    public final void setState(String from, CacheState itemState) {
        if (cacheMap != null) {
            cacheMap.setState(from, itemState);
        }
    }


    public final void setCountAndState(String from, int count, CacheState itemState) {
        if (cacheMap != null) {
            cacheMap.setCountAndState(from, count, itemState);
        }
    }


    public final String getPath(String from) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(from);
        }
        return path;
    }


    public final String getFilename(String from) {
        String filename = "";
        if (cacheMap != null) {
            filename = cacheMap.getFilename(from);
        }
        return filename;
    }


    /**
     * Unregisters the four receivers, saves the map if changed, then detaches the listeners and
     * drops the map. savingName is cleared just before the save, so startSaver does not skip it as
     * a duplicate. The saver receiver is already gone, so no SAVED reply for this save is handled
     * here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // A null map makes the public accessors fall back to their defaults if they are called
        // after destroy.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Each broadcast helper sends a local broadcast with CATEGORY_DEFAULT and the key or file name
     * in its extras.
     */
    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sydeZa.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydeZa.extra.FROM_URI", key);
        intent.putExtra("com.sydeZa.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sydeZa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydeZa.extra.FROM_URI", key);
        intent.putExtra("com.sydeZa.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent in place of DOWNLOADED when startDownload finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sydeZa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydeZa.extra.FROM_URI", key);
        intent.putExtra("com.sydeZa.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sydeZa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydeZa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sydeZa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydeZa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sydeZa.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydeZa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name, so a receiver can turn it back with CacheState.valueOf.
     */
    final void broadcastStatusChanged(String key, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.sydeZa.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydeZa.extra.STATUS", status.name());
        intent.putExtra("com.sydeZa.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.sydeZa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydeZa.extra.FROM_URI", from);
        intent.putExtra("com.sydeZa.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sydeZa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydeZa.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.sydeZa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydeZa.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.sydeZa.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records in the private AudioCacheService preferences that a cache file should not be merged
     * again, under notfound_ plus the name. apply writes the change in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Reads the flag that markNotFound writes; returns false for an empty name or an unmarked
     * file.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

}
