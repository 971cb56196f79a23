/*
 * Background IntentService that loads, expands and saves playlists on its worker thread, reporting
 * each outcome by local broadcast and writing the latest PlaylistStatus to shared preferences,
 * where the static query methods read it. LOAD reads a playlist file and keeps it only if it is
 * young enough; EXPAND builds a new playlist from the current one plus tracks from four
 * string-array resources and may save it; SAVE writes the current playlist. The current playlist
 * sits in a static field that LOAD and EXPAND replace. CANCEL is handled in onStartCommand on the
 * main thread, so it can flag running tasks while onHandleIntent is still busy.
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

public class Audio545098_PlaylistManager extends IntentService {
	/**
	 * Static, so callers and every service instance share one current playlist; SAVE and EXPAND
	 * read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * works on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * The file task is reused for both loading and saving; both tasks are kept so CANCEL and
	 * onDestroy can stop them.
	 */
	private volatile Playlist.PlaylistFile loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set only by CANCEL; LOAD and EXPAND check it after their work to discard the result.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio545098_PlaylistManager() {
		super("Audio545098_PlaylistManager");

		// Only the in-memory copy starts as UNKNOWN; shared preferences keep whatever an earlier
		// run stored.
		status = PlaylistStatus.UNKNOWN;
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
		
		// Must exist before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless the status is SAVING, a load or save still in progress is marked cancelled, so a
		// save under SAVING is allowed to finish.
		if (status != PlaylistStatus.SAVING && loadTask != null 
		&& (loadTask.isLoading() || loadTask.isSaving()))
			loadTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;

		if (expandTask != null 
		&& (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onHandleIntent takes intents one at a time and would reach CANCEL
		// only after the current work ends.
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.sydeZa.Audio545098.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (loadTask != null)
					loadTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				
				if (expandTask != null)
					expandTask.cancel();
				
				// Stopping the service leads to onDestroy, which again stops any pending or
				// running expansion.
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.sydeZa.Audio545098.PlaylistManager.action.LOAD".equals(action)) {
				final String filename;
				final long maxAge;
				Playlist playlist;
				
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.sydeZa.PlaylistManager.extra.FILENAME");
				// Default max age is one day: 1 × 86400 × 1000 = 86,400,000 ms. createLoadIntent
				// sends 0, which loadPlaylist treats as no age limit.
				maxAge = intent.getLongExtra("com.sydeZa.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 1 * 86400 * 1000);

				// A null or empty name fails at once with ERROR_LOADING, without touching any
				// file.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation wins over any result: even a playlist that loaded is dropped if
					// the flag or either task reports cancelled.
					if (cancelled 
					|| (loadTask != null && loadTask.isCancelled()) 
					|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("com.sydeZa.Audio545098.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The playlist becomes current before the broadcast, so receivers can read
						// it through getCurrentPlaylist.
						Audio545098_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("com.sydeZa.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.sydeZa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						// Reached when loadPlaylist returned null without a cancel; the status it
						// set, such as STALE, NOT_FOUND or ERROR_LOADING, goes out as an extra.
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("com.sydeZa.Audio545098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.sydeZa.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.sydeZa.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.sydeZa.Audio545098.PlaylistManager.action.EXPAND".equals(action)) {
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String filename;
				final boolean save;
				Resources resources;
				Playlist sourcePlaylist;
				String playlistId;
				Playlist playlist;

				setStatus(PlaylistStatus.EXPANDING);
				
				sourcePlaylist = Audio545098_PlaylistManager.getCurrentPlaylist();
				
				// Expansion needs a playlist already set through setCurrentPlaylist; without one
				// the error broadcast carries neither filename nor id.
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlistId = sourcePlaylist.id;
					
					filesResId = intent.getIntExtra("com.sydeZa.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.sydeZa.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.sydeZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.sydeZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.sydeZa.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a name that is not empty; a null name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra("com.sydeZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL that arrived before building starts ends here with
					// CANCELLED_EXPANDING and the source id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						
						playlist = null;
						return;
					}
					else if (sourcePlaylist == null)
						playlist = null;
					else if ((resources = getResources()) == null)
						playlist = null;
					else {
						playlist = null; 
						
						// Kept in expandTask so CANCEL and onDestroy can stop it while tracks are
						// added or the playlist is built.
						expandTask = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						
						if (expandTask != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expandTask;
							
							// Carry the source playlist's properties over to the expanded one.
							builder.title = sourcePlaylist.title;
							builder.position = sourcePlaylist.position;
							builder.description = sourcePlaylist.description;
							builder.extras = sourcePlaylist.extras;
							playlist = builder
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}

					// A cancel during building overrides the result, even when build returned a
					// playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before it replaces the
						// source as current.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction("com.sydeZa.Audio545098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Receivers of PLAYLIST_EXPANDED can then read the new playlist
							// through getCurrentPlaylist.
							Audio545098_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.sydeZa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving comes after the expanded broadcast, so status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING, each with its own broadcast.
						if (save)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.sydeZa.Audio545098.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, or with no filename, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(Audio545098_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.sydeZa.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.sydeZa.Audio545098.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is young
	 * enough. A cancel leaves the status at LOADING; the other outcomes set FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist;
		long now;
		long fileAge;

		playlist = null;
		loadTask = new Playlist.PlaylistFile();
		now = System.currentTimeMillis();
		
		try {
			if (loadTask != null) {
				loadTask.load(this, filename);

				// A cancelled load returns null without changing the status here; a failed one
				// sets ERROR_LOADING.
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					// Age runs from the time stored in the file to the clock reading taken before
					// the load began.
					fileAge = (now - loadTask.timestamp);

					// A max age of 0 or less accepts any age, and a future timestamp gives a
					// negative age, which is stale. Example: max age 86,400,000 and a file saved
					// two hours earlier gives 7,200,000, so it is fresh.
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						playlist = loadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loadTask.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			// A missing file gets its own status, distinct from ERROR_LOADING for a read failure.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Writes through a new file task stored in loadTask, so onDestroy sees a save in progress;
	 * success sends PLAYLIST_SAVED, and failure sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistFile(playlist);
			
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Each change goes to the field, which broadcasts and onDestroy read, and to shared
	 * preferences, which getStatus reads from any context.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.sydeZa.Audio545098.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes at once, so a status read right after sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until some run has stored a status; the stored value outlives the service,
	 * so it gives the last status of any run.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status;
		SharedPreferences prefs;
		
		status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences("com.sydeZa.Audio545098.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return  getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like the other helpers, this checks the stored status, not a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;
		
		status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;
		
		status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 here means the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.sydeZa.Audio545098.PlaylistManager.action.LOAD", null, context, Audio545098_PlaylistManager.class);
		
		intent.putExtra("com.sydeZa.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.sydeZa.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction("com.sydeZa.Audio545098.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sydeZa.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends the current status with whichever of filename and id is not null; the status tells
	 * which action failed and how.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction("com.sydeZa.Audio545098.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sydeZa.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			intent.putExtra("com.sydeZa.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			intent.putExtra("com.sydeZa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Actions and broadcasts share this prefix. Extra keys use
	 * "com.sydeZa.PlaylistManager.extra." instead.
	 */
	public static String getActionPrefix() {
		return "com.sydeZa.Audio545098.PlaylistManager.";
	}
}
