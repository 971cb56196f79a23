/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * PlaylistFile and checks its age, EXPAND rebuilds the shared current playlist from four
 * string-array resources with PlaylistBuilder, and SAVE writes the current playlist out. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static readStatus/isLoading/isSaving helpers can query progress from other components. Results
 * go out as local broadcasts whose extras carry the filename, the playlist id or the status name.
 * The static currentPlaylist links the actions: a successful load or expansion replaces it, and
 * EXPAND and SAVE read it, so they need a prior load or setCurrentPlaylist call.
 */
package com.sydeZa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sydeZa.Playlist.PlaylistBuilder;
import com.sydeZa.Playlist.PlaylistFile;
import com.sydeZa.Playlist.PlaylistFile.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588936471_544c525249_PlaylistManager extends IntentService {
	private static final String PREFS_FILE = "com.sydeZa.Audioplayer_1588936471_544c525249.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_PREFIX = "com.sydeZa.Audioplayer_1588936471_544c525249.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.sydeZa.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	private static final String BROADCAST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int product fits without overflow before
	 * it widens to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60
			* 1000;
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Starts as UNKNOWN; broadcastError reads it at send time, so every caller sets the status
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * no code in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance of the service and by the static accessors, and
	 * outlives a single intent.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1588936471_544c525249_PlaylistManager() {
		super(Audioplayer_1588936471_544c525249_PlaylistManager.class.getSimpleName());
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
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A store operation is not flagged while status is SAVING, so a save under way is left to
	 * finish; a pending or running builder is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		// make sure we cancel any operation in progress
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.cancelMode = CancelMode.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy with an earlier intent; super still queues the CANCEL, which reaches
	 * onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Allow the user to cancel a service call
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.cancelMode = CancelMode.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// This will enable the default maximum allowable age for
				// cached playlists
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename skips loading and reports ERROR_LOADING with that
				// filename.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist =
							loadPlaylist(filename, maxAgeMillisecs);
					// Any of three cancellation sources wins over the load result, even a fully
					// loaded playlist; the expander check also sees a builder left from an earlier
					// EXPAND.
					if (cancelled || (playlistStore != null &&
							playlistStore.isCancelled()) ||
							(playlistExpander != null &&
								playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_LOADED);
	                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist; the intent itself carries only the filename
							// and id.
							Audioplayer_1588936471_544c525249_PlaylistManager.currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						} else {
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_NOT_LOADED);
	                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							newIntent.putExtra(EXTRA_STATUS, status.name());
							newIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String errorPlaylistId = null;
				Playlist playlist = null;
				// Local snapshot of the shared field, so a concurrent setCurrentPlaylist cannot
				// swap it between the checks and the build.
				Playlist currentPlaylist = Audioplayer_1588936471_544c525249_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					errorPlaylistId = currentPlaylist.id;
					// Each resource ID is 0 when its extra is absent; the four arrays are handed
					// to addTracks together as parallel track data.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist gets
					// null and reports ERROR_SAVING; only an empty string turns saving off here.
					final boolean saveAfterExpand = !"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
									false);
					// Cancelled before any work: reports the current playlist's id and returns
					// without building.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								currentPlaylist.id);
						return;
					} else {
						// Perform the playlist expansion
						if (currentPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								playlistExpander = new PlaylistBuilder(
										currentPlaylist.id,
										currentPlaylist.name);
								if (playlistExpander != null) {
									final String[] files =
											res.getStringArray(filesResId);
									final String[] titles =
											res.getStringArray(titlesResId);
									final String[] descriptions =
											res.getStringArray(descriptionsResId);
									final String[] trackTypes =
											res.getStringArray(trackTypesResId);
									// Copies the current playlist's metadata so the rebuilt
									// playlist keeps its id, name, description, image, author and
									// genre, with tracks taken from the four arrays.
									final PlaylistBuilder expander = playlistExpander;
									expander.description = currentPlaylist.description;
									expander.image = currentPlaylist.image;
									expander.author = currentPlaylist.author;
									expander.genre = currentPlaylist.genre;
									playlist = expander
											.addTracks(files, titles,
													descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// Builder cancellation, from onDestroy or a CANCEL arriving during addTracks
					// or build, takes priority over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; the shared field switches to it only
						// below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_EXPANDED);
	                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1588936471_544c525249_PlaylistManager.currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, 
									playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// Saving sets SAVING and then SAVED or ERROR_SAVING, so the persisted
						// status ends on the save outcome rather than EXPANDED.
						if (saveAfterExpand) {
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
				} else {
					// No current playlist, so there is no id to put in the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Uses the shared current playlist; with none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when the file loaded, was neither cancelled nor failed, and passed
	 * the age check; other paths return null with the status explaining why, except a cancelled
	 * load, which leaves LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillisecs) {
		Playlist playlist = null;
		// Replaces any previous store, so onDestroy and onStartCommand flag this load.
		playlistStore = new PlaylistFile();
		if (playlistStore != null) {
			try {
				// Taken before load, so the file's age is measured from when loading began.
				final long currentMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Empty or cancelled
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Check timestamp to see if file is at all usable
					if (maxAgeMillisecs > 0 &&
							(((currentMillis - playlistStore.timestamp) < 0) ||
									((currentMillis - playlistStore.timestamp) >
									maxAgeMillisecs))) {
						// Stale when the timestamp lies in the future or is older than
						// maxAgeMillisecs; with the one-day default, a file saved 90,000,000 ms
						// ago gives 90,000,000 > 86,400,000 and is STALE. A max age of 0 or less
						// skips the check.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file is told apart
				// from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; on success broadcasts
	 * SAVED with the filename, and an IOException falls through to the same error path as bad
	 * input.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null &&
				!"".equals(filename)) {
		    setStatus(PlaylistStatus.SAVING);
			// Replaces the shared store so a CANCEL during the save can flag it.
			playlistStore = new PlaylistFile(playlist);
            if (playlistStore == null) return;
			try {
				playlistStore.save(this,
						filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change is written through to preferences so the static query methods reflect
	 * it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(
				PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			final String statusName = settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true during EXPANDING, as isLoading is.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist instead of using
	 * the one-day default.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audioplayer_1588936471_544c525249_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				(long) 0); // No age limit
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A null filename or id is left out of the extras; the status extra is always present.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets receivers match broadcast actions by prefix; extra keys use the separate EXTRA_PREFIX
	 * and do not share it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
}
