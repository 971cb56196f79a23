/*
 * Runs playlist work one intent at a time on a worker thread: loading a playlist from a file,
 * extending the current playlist with tracks from string-array resources, and saving it, with each
 * result reported as a local broadcast. onStartCommand handles cancel requests on the main thread
 * at once, while onHandleIntent processes the queued load, expand and save intents. The static
 * currentPlaylist is set after a successful load or expand and is read by expand and save, so
 * those need an earlier load or setCurrentPlaylist. Every status change goes both to a field and
 * to shared preferences, which the static getStatus helpers read.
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

public class Audio545100_PlaylistManager extends IntentService {
	
	/**
	 * Set on the main thread and read on the worker thread. Nothing resets it to false, so after a
	 * cancel, every later load or expand handled by this instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so onDestroy and a cancel request can reach the
	 * work in progress.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so it survives the service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

	public Audio545100_PlaylistManager() {
		super("Audio545100_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{		
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{	
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish when status is SAVING. Otherwise a loader that is still
		// loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		final String action = intent != null ? intent.getAction() : null;
		
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker thread. The cancel intent is still passed to super and later
		// reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours when the extra is absent. A value of 0 or less turns off
				// the age check in loadPlaylist.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// if not cancelled
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);						
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);						
							// Carries STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist
							// set before returning null.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);							
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Reached for a null or empty filename, so no load is tried.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Taken as a local copy so the base for the expansion stays fixed even if
				// currentPlaylist is reassigned.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistID = originalPlaylist.id;
				
				// Each ID defaults to 0, which is not a valid resource ID, so callers must supply
				// all four for getStringArray to succeed.
				final int fileArrayResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: an empty filename forces false. A null filename still reads the flag,
				// and savePlaylist then rejects the null and broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					// expand the playlist
					if (originalPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
							if (playlistExpander != null) {
								final String[] newFiles = resources.getStringArray(fileArrayResourceID);
								final String[] newTitles = resources.getStringArray(titlesArrayResourceID);
								final String[] newDescriptions = resources.getStringArray(descriptionsArrayResourceID);
								final String[] newTrackTypeStrings = resources.getStringArray(trackTypesArrayResourceID);

								final Playlist.PlaylistBuilder expander = playlistExpander;
								// The builder starts from the original playlist's arrays, and
								// addTracks is then given the four resource arrays.
								expander.files = originalPlaylist.files;
								expander.descriptions = originalPlaylist.descriptions;
								expander.titles = originalPlaylist.titles;
								expander.trackTypes = originalPlaylist.trackTypes;
								playlist = expander
										.addTracks(newFiles, newTitles, newDescriptions, newTrackTypeStrings).build();
							}
						}
					}
				}
				
				// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before the broadcast is sent and
					// before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);							
				        currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);							
					}
					// Runs after the EXPANDED broadcast, so a failed save sends an ERROR broadcast
					// after listeners have already seen the expansion.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist, so onDestroy leaves the save running. A null
				// currentPlaylist leads to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}


	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {		
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from when the load began.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					
					// Example: with the default limit of 86,400,000 ms, a file stamped 25 hours
					// ago has an age of 90,000,000, so it is STALE and null is returned. A
					// timestamp in the future gives a negative age and is also treated as stale.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {	
						final Playlist loadedPlaylist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
						return loadedPlaylist;
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) { // a playlist and filename were passed in
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the load's loader, so a cancel during the save targets this save.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	/**
	 * The field feeds broadcastError and onDestroy, while the preference lets other components
	 * query progress through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));		
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    /**
     * Sends a max age of 0, so loads started this way skip the staleness check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio545100_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();		
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	/**
	 * Reads the status field, so callers call setStatus first so that the broadcast carries the
	 * reason.
	 */
	private void broadcastError(String filename, String playlistID) {

		final Intent broadcastIntent = new Intent();		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	/**
	 * Shared by the action and broadcast names, and returned by getActionPrefix.
	 */
	private final static String ACTION_PREFIX = "com.sydeZa.Audio545100.PlaylistManager.";
	private final static String SHARED_PREFERENCE_FILE = "com.sydeZa.Audio545100.PlaylistManager";
	
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String EXTRA_PREFIX = "com.sydeZa.PlaylistManager.extra.";	
	public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. The cast makes the multiplication use long
	 * arithmetic.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = (long) 1000 * 60 * 60 * 24;
		
}
