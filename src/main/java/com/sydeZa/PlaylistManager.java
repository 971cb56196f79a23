/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, driven by intents
 * carrying ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL, and reports every outcome as
 * a local broadcast. The playlist produced by a successful load or expand is kept in a static
 * field that expand later builds on, so a load or setCurrentPlaylist call must come before an
 * expand. Each status change goes to a volatile field and to SharedPreferences, where the static
 * getStatus helpers read it from any component. Cancellation arrives on the main thread through
 * onStartCommand and reaches the busy worker only through volatile flags and the current loader or
 * builder, which the worker checks after each long step.
 */
package com.sydeZa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands intents to onHandleIntent one at a time, in arrival order, on a single
 * worker thread.
 */
public class PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives this service instance and is still there for the next started
     * instance; a failed load or expand leaves the previous value in place.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared, so any later load or expand handled by the same
     * instance also ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced for each load and each save; the main thread reaches into it to stop work in
     * progress.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Created only by ACTION_EXPAND, so load and save never touch it.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("Audioplayer_1588935463_2292ead583_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    }
    
    static Playlist getCurrentPlaylist() {
        
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent arrives, since the framework calls onCreate before onStartCommand;
        // every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; a running load is cancelled
        if ((this.status != PlaylistStatus.SAVING) && (this.fileLoader != null) && (this.fileLoader.isLoading() || this.fileLoader.isSaving())) {
            // Same stop signal that ACTION_CANCEL uses; the worker sees it afterwards through
            // isCancelled().
            this.fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        // Stops an expand whose builder has not finished yet.
        if ((this.playlistBuilder != null) && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel act at once instead
     * of waiting behind the load or expand the worker is busy with.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.fileLoader != null) {
                    this.fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                // Leads to onDestroy, which repeats the stop steps for anything still running.
                stopSelf();
            }
        }
        // The cancel intent is still queued here and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread and dispatches on the action; an unknown action or a null intent
     * is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();

            if (PlaylistManager.ACTION_LOAD.equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);
                
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
                // createLoadIntent always sends 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                
                // A null name reaches broadcastError as null, so the error broadcast then carries
                // no file name extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Checked after loading returns because a cancel from the main thread can land at
                // any point during it; CANCELLED_LOADING overwrites whatever status loadPlaylist
                // set.
                if (this.cancelled || (this.fileLoader != null && this.fileLoader.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                // The status extra carries the reason set by loadPlaylist(): NOT_FOUND, STALE or
                // ERROR_LOADING.
                if (playlist == null) {
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(newIntent);
                    return;
                }

                if (playlist != null) {
                    
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Receivers get only the id; they fetch the playlist itself through
                    // getCurrentPlaylist().
                    currentPlaylist = playlist;
                    newIntent.putExtra(EXTRA_FILENAME, fileName);
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }
            } // ACTION_LOAD
            else if (PlaylistManager.ACTION_EXPAND.equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Read once, so the builder below works from the playlist current at this moment.
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = currentPlaylist.id;
                // The four ids name string-array resources that are read and handed to the builder
                // together.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean doSave = false;

                // A null fileName passes this test, because "".equals(null) is false; with the
                // save flag set, doSave becomes true and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    doSave = true;
                }

                // Checked before any resources are read, so a cancel that came during an earlier
                // intent stops the expand straight away.
                if (this.cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (currentPlaylist == null) {
                    playlist = null;
                }
                else {

                    Resources resources = getResources();
                    if (resources != null) {

                        this.playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (this.playlistBuilder != null) {
                        
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            
                            // The expanded playlist keeps the current playlist's id, name and
                            // descriptive fields and gets only new tracks.
                            this.playlistBuilder.author = currentPlaylist.author;
                            this.playlistBuilder.info = currentPlaylist.info;
                            this.playlistBuilder.description = currentPlaylist.description;
                            this.playlistBuilder.image = currentPlaylist.image;

                            playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Tested before the null check, so a cancelled build is reported as
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // The status is set before AudioService and the broadcast receivers hear of the
                // new playlist, so a status query from them already sees EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    PlaylistManager.currentPlaylist = playlist;
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }

                // Saving comes after the expanded broadcast, so the status moves on from EXPANDED
                // to SAVING and then to SAVED or ERROR_SAVING.
                if (doSave) {
                    this.savePlaylist(playlist, fileName);
                }

            } // ACTION_EXPAND
            else if (ACTION_SAVE.equals(action)) {

                this.setStatus(PlaylistStatus.SAVING);

                // A null current playlist or a null or empty file name ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } // ACTION_SAVE
            else if (PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            } // ACTION_CANCEL

        }
    }

    /**
     * Returns null on cancel, reader failure, stale file, missing file or I/O error. Each case
     * except cancel sets its own status.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.fileLoader = new Playlist.PlaylistFile();
        if (this.fileLoader != null) {
            try {
                // Read before the file is read, so the time the load takes is not added to the
                // file's age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, fileName);
                
                // A cancel without failure returns null with the status still LOADING;
                // onHandleIntent then sees the cancel and sets CANCELLED_LOADING.
                if (this.fileLoader.isCancelled() || this.fileLoader.hasFailed()) {
                    if (this.fileLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                
                // Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms old, fileAge
                // exceeds the limit and the result is STALE; a future timestamp makes fileAge
                // negative and is also STALE; a limit of 0 or less skips the test.
                long fileAge = now - this.fileLoader.timestamp;
                if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                
                playlist = this.fileLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
                // AudioService is told on the worker thread, before onHandleIntent sends the
                // loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, String fileName) {

        // Any failed check falls through to the error tail at the end.
        if (playlist != null && fileName != null && !"".equals(fileName)) {

            this.setStatus(PlaylistStatus.SAVING);
            // onDestroy spares this saver because the status is already SAVING.
            this.fileLoader = new Playlist.PlaylistFile(playlist);
            if (this.fileLoader == null) {
                return;
            }

            try {
                this.fileLoader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                // Returning here keeps a successful save from reaching the error tail.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    /**
     * The field serves this instance; the preference keeps the status readable by other components
     * after the service is gone.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(STATUS, status);
    }
    
    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.sydeZa.Audioplayer_1588935463_2292ead583.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, which is acceptable here because this runs on the
                // worker thread.
                editor.commit();
            }
        }    
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored; stored values come from status.name(), so
     * valueOf maps them back to constants.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences("com.sydeZa.Audioplayer_1588935463_2292ead583.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True while a load or expand is marked in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True while a save or expand is marked in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent aimed at this class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
        // A max age of 0 accepts the saved playlist whatever its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The status extra is read from the field, so every caller sets the failure status first; each
     * error branch above does this just before calling.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Preference key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";
    
    /**
     * Shared by the action and broadcast names, so receivers can recognise them by this prefix
     * through getActionPrefix().
     */
    private static final String ACTION_PREFIX = "com.sydeZa.Audioplayer_1588935463_2292ead583.PlaylistManager.";
    
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    static final String EXTRA_FILENAME = "com.sydeZa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.sydeZa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sydeZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.sydeZa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.sydeZa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sydeZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sydeZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sydeZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.sydeZa.PlaylistManager.extra.STATUS";
    
    /**
     * Sent only through LocalBroadcastManager, so they stay inside this app's process.
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    public static String getActionPrefix() { return ACTION_PREFIX; }

}
