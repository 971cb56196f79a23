/*
 * Shows an audio playlist screen that builds or loads a playlist, drives playback through a bound
 * AudioService and reacts to local broadcasts to keep its controls in step. onCreate either builds
 * the playlist from resource arrays or asks Audio545100_PlaylistManager to load or expand it, and
 * the result comes back through PlaylistManagerReceiver. onStart binds the audio service and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so the
 * two must stay paired. When the service connects, the activity's playlist and the service's
 * playlist are reconciled, and any auto-play request waiting since onCreate is carried out. A
 * row's context menu sets the track as a system sound after a write-settings step and a
 * storage-permission step, shares it, or fetches its metadata into a dialog whose contents survive
 * recreation through the saved instance state.
 */
package com.sydeZa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener; refreshPlaylistView passes this activity to PlaylistAdapter for each of
 * those roles.
 */
public class Audio545100 extends AndromoActivity
		implements
		View.OnClickListener,
			PlaylistAdapter.OnItemClickListener,
			PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance; isParentReachable asks it about this activity with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means the source has not been looked up yet; onCreate fills it once, and the share
	 * fallbacks use it to name the source.
	 */
	int sourceId = -1;
	/**
	 * Holds one of the PERMISSION_*_STORAGE codes while a sound request waits on a permission, or
	 * -1 when none waits; it is always set and cleared together with pendingTrackIndex.
	 */
	private int pendingPermissionType = -1;
	/**
	 * These three values serve both as the sound kind and as the request code given to
	 * requestPermissions, so onRequestPermissionsResult can switch on the code alone.
	 */
	private static final int PERMISSION_RINGTONE_STORAGE = 1;
	private static final int PERMISSION_NOTIFICATION_STORAGE = 2;
	private static final int PERMISSION_ALARM_STORAGE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound request.
	 */
	private static final int PERMISSION_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Playlist row whose track is to become the ringtone, notification or alarm sound once
	 * permissions allow; -1 when nothing is pending.
	 */
	private int pendingTrackIndex =	-1;
	/**
	 * Overwritten in onStart from PodcastPreferences before anything else reads it.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused for every later message.
	 */
	private Toast toast = null;
	/**
	 * Tint for the active controls; applyToolbarColors replaces this starting value with a theme
	 * or swatch color.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off; derived from
	 * primaryColor in applyToolbarColors.
	 */
	private int secondaryColor = -536870913;
	/**
	 * True from the bindService call until onStop unbinds; together with serviceBound it keeps
	 * onStart from binding a second time while a connection is still pending.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * Set and cleared only by cacheServiceConnection.
	 */
	private boolean cacheBound = false;
	/**
	 * The four flags below decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInToolbar = true;
	/**
	 * The visibility the next blink tick applies, so successive ticks alternate.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from loader
	 * callbacks run there and may touch views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * When true, track 0 starts once both the playlist and the service are available;
	 * autoPlayTrack takes precedence over it.
	 */
	private boolean resumePlayPending;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, or -1; consumed by whichever of
	 * onServiceConnected and refreshPlaylistView first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private BlinkTimer blinkTimer;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheUpdateTask cacheTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Refreshes the seek bar and elapsed time, then posts itself again while the service is
	 * playing.
	 */
	private Runnable progressRunnable;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private PendingHolder pendingRequest;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True when the tracks must go through the playlist manager (load, expand, save) instead of
	 * being built inline; kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner when it finds this set.
	 */
	private boolean startProgressOnReady;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	/**
	 * True while the track-info dialog is open; the OK button and cancelling clear it, and it is
	 * saved so the dialog contents can be restored.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text, taken from the live view in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings are the dialog's contents; onPrepareDialog shows a section only
	 * when its string is non-empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog waits, and saved so the
	 * fetch state survives recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata loader; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	InfoTask infoTask;
	/**
	 * URI of the last live stream whose info query failed, so the same address is not queried
	 * again; volatile because it is written inside a loader callback.
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingConfig;
	/**
	 * Last text given to setTrackTitle; saved and restored, and compared with the no_track string
	 * to decide whether a title may be replaced.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * Connection for the playback service; its callbacks are where the activity's playlist and the
	 * service's playlist are reconciled.
	 */
	private ServiceConnection audioServiceConnection = new android.content.ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name,
											 IBinder service)
		{
			// The binder is cast to ServiceBinder and the service is read from its reference; the
			// checks that follow allow audioService to still be null after this lookup.
			Audio545100.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio545100.this.serviceBound = true;
			// The controls are refreshed first, so they show the service's state before any
			// playlist handoff below changes it.
			Audio545100.this.refreshPlaybackUi();
			// A service paused on this same playlist resumes the elapsed-time blink that a fresh
			// activity would not otherwise start.
			if (Audio545100.this.audioService != null	&& Audio545100.this.isPlayingCurrentPlaylist())
			{
				if (Audio545100.this.audioService.getPlayerState() == AudioService.PlayerState.Paused)
				{
					if (Audio545100.this.blinkTimer != null)
					{
						Audio545100.this.blinkTimer.start();
					}
				}
			}
			// Handoff rule: an empty service playlist receives this activity's playlist; a
			// matching one replaces the activity's copy so both share one index and state; a
			// different non-empty playlist is left playing untouched.
			if (Audio545100.this.playlist != null	&& Audio545100.this.audioService != null)
			{
				Playlist servicePlaylist = Audio545100.this.audioService.getPlaylist();
				if (servicePlaylist == null	|| servicePlaylist.size() == 0)
				{
					Audio545100.this.audioService.setPlaylist(Audio545100.this.playlist);
					Audio545100.this.audioService.startPosition = 0;
					Audio545100.this.audioService.setStartPaused(false);
				}
				else if (Audio545100.this.playlist.isSameAs(servicePlaylist))
				{
					// Adopting the service's instance means the adapter must be switched to it
					// too, or the rows would show the stale copy.
					Audio545100.this.playlist = servicePlaylist;
					Audio545100.this.audioService.startPosition = 0;
					Audio545100.this.audioService.setStartPaused(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)	Audio545100.this.recyclerView.getAdapter();
					if (playlistAdapter != null)
					{
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// A launch-time track request wins over resumePlayPending; both are cleared so
				// that neither fires again on a later reconnect.
				if (Audio545100.this.autoPlayTrack >= 0)
				{
					Audio545100.this.playTrackAt(Audio545100.this.autoPlayTrack);
					Audio545100.this.autoPlayTrack = -1;
					Audio545100.this.resumePlayPending = false;
				}
				else if (Audio545100.this.resumePlayPending)
				{
					Audio545100.this.playTrackAt(0);
					Audio545100.this.resumePlayPending = false;
				}
			}
			// The icons are redrawn here because getShuffleMode and getRepeatMode can fall back to
			// values from the now-bound service.
			Audio545100.this.updateShuffleIcon(Audio545100.this.getShuffleMode());
			Audio545100.this.updateRepeatIcon(Audio545100.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// serviceBinding is left as it is, so onStop still calls unbindService for this
			// connection.
			Audio545100.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new android.content.ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service reference is read from the binder in the same way as for the audio
			// service.
			Audio545100.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Audio545100.this.cacheBound = true;
			// mergeAndDelete is given the older file name before setCacheFilename points the
			// service at this activity's own cache file.
			Audio545100.this.cacheService.mergeAndDelete("audio_cache.dat");
			Audio545100.this.cacheService.setCacheFilename("Audio545100_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio545100.this.cacheBound = false;
			// A request made through the cache service is dropped once that service is gone.
			Audio545100.this.pendingRequest = null;
		}
	};

	/**
	 * Builds the two repeating runnables once; they read the activity's fields each time they run,
	 * so they work whenever the views appear later.
	 */
	public Audio545100()
	{
		// Toggles the elapsed time display while playback is paused
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run()
			{
				// Each tick flips the elapsed time between visible and invisible.
				// Visibility is never set to GONE, so the layout does not shift while it blinks.
				if (Audio545100.this.currentTimeView != null)
				{
					if (Audio545100.this.blinkVisible)
					{
						Audio545100.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						Audio545100.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					Audio545100.this.blinkVisible = !Audio545100.this.blinkVisible;
				}
			}
		});
		// Each run copies the service's current position to the seek bar and elapsed label; a
		// position of -1 means none is known and the label shows 0:00.
		this.progressRunnable = new Runnable() {
			@Override
			public final void run()
			{
				if (Audio545100.this.audioService != null) {
					if (Audio545100.this.seekBar != null) {
						int position = Audio545100.this.audioService.getCurrentPosition();
						if (position != -1) {
							Audio545100.this.seekBar.setProgress(position);
							Audio545100.this.setCurrentTime(TimeFormat.format(position));
						} else {
							Audio545100.this.seekBar.setProgress(position);
							Audio545100.this.setCurrentTime("0:00");
						}
						// Rescheduling only while the service plays makes the loop end by itself
						// on pause or stop; posting on the seek bar ties it to that view.
						if (Audio545100.this.audioService.isPlaying()) {
							Audio545100.this.seekBar.postDelayed(Audio545100.this.progressRunnable, 1000);
						}
					}
				}
			}
		};
	}

	@Override
	protected boolean isParentReachable()
	{
		// The base class decides reachability through the shared checker, passing this activity
		// and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names come from a resource array, so they can change without touching this code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio545100_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		// Only the layout resource is chosen here; the controls stub inside it is inflated in
		// onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Order matters: views and listeners are bound first, then saved state is restored, the launch
	 * intent is read and the playlist is built or requested.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean gettingInfo;
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio545100_activity_title);
		// The controls are inflated into the music_controls stub; when inflation yields no view
		// the stub is hidden so it takes no space.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if(viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);

			View inflated = viewStub.inflate();
			if(inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}

		}
		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility on every state change.
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		// The same local is reused for each button that only needs its click listener set.
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		this.recyclerView = findViewById(R.id.recycler);
		// Fixed size lets the list skip relayout when rows change; the linear manager is kept in a
		// field for saving and restoring the scroll position.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// The source id is looked up only when it is still -1.
		if (this.sourceId == -1) {
			this.sourceId = AppUtils.getSourceId(this);
		}
		// On recreation, gettingInfo becomes true when the info dialog was open or a fetch was
		// still pending, and the playlist request below depends on it.
		if (savedInstanceState != null) {
			gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingInfo;
			// The "LastBad7Html" key must match the one written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				gettingInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown at once, before the service connects and refreshPlaybackUi
			// runs.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested to auto-play.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// resumePlayPending starts false on every creation, so only autoPlayTrack can trigger
		// playback from the launch.
		this.resumePlayPending = false;
		// A new load is started only when the manager is neither loading nor expanding; otherwise
		// the broadcasts of the work already under way will deliver the playlist.
		if (!Audio545100_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio545100_track_types, R.array.Audio545100_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// With no info dialog open or being fetched the request carries a maximum age of
				// 86400000 ms, one day; otherwise it carries 0.
				loadPlaylist(!this.showingTrackInfo && !gettingInfo ? 86400000L : 0L);
			}
			else
			{
				// Without expansion the playlist is built at once from four resource arrays and
				// shown immediately, since no manager broadcast will follow.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.playlistName = "Audio545100/playlist_1";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio545100_track_files, R.array.Audio545100_track_titles, R.array.Audio545100_track_descriptions, R.array.Audio545100_track_types);
				tracksBuilder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				this.playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// With the manager busy, a fresh start recomputes the expansion flags, while a
			// recreation keeps the values restored from the bundle.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio545100_track_types, R.array.Audio545100_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			// The spinner is requested here; when the menu is not built yet, startRefreshSpinner
			// defers it through startProgressOnReady.
			if (Audio545100_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		// The volume keys adjust playback volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
		// The default display's rotation is recorded when it can be read.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 selects the toolbar theme's own control color.
		applyToolbarColors(-1);
	}

	/**
	 * An accentColor of -1 takes the control color from the toolbar theme, keeping the previous
	 * color when no theme resolves; any other value is used as it is. Primary tints the play,
	 * pause, prev and next buttons and the text labels, while secondary, an inactive shade of it,
	 * tints the shuffle and repeat indicators.
	 */
	private void applyToolbarColors(int accentColor)
	{
		int themeId;
		if (accentColor == -1)
		{
			themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				this.primaryColor = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, themeId));
			}
		}
		else
		{
			this.primaryColor = accentColor;
		}
		// Secondary starts out equal to primary, so without a toolbar theme the indicators match
		// the other controls.
		this.secondaryColor = this.primaryColor;
		themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), this.primaryColor);
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.primaryColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * A toolbarColor of -1 leaves the controls' background as it is; the content color is applied
	 * in either case, and -1 there falls back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int contentColor)
	{
		if(toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if(musicControls != null	)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(contentColor);
	}

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binding and receiver registration are each guarded, so a repeated onStart adds nothing
	 * twice; each receiver registered here is unregistered and nulled in onStop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type extra travel with the bind intent.
			Intent intent = new Intent("com.sydeZa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sydeZa.extra.PLAYER_TYPE", 0);

			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The receiver fields double as "registered" flags, which keeps each receiver from being
		// registered with the local broadcast manager twice.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.sydeZa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.sydeZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.sydeZa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.sydeZa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.sydeZa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.sydeZa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.sydeZa.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null)
		{
			// This receiver hears the playlist manager's load, not-loaded, saved, expanded and
			// error results.
			IntentFilter intentFilter = new IntentFilter("com.sydeZa.Audio545100.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.sydeZa.Audio545100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.sydeZa.Audio545100.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.sydeZa.Audio545100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.sydeZa.Audio545100.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		// The controls reflect whatever the service state is now; onServiceConnected refreshes
		// them again after binding.
		refreshPlaybackUi();
	}

	/**
	 * Only expandable playlists react: an EXPANDED status starts a new expansion, a SAVED status
	 * reloads the saved file with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio545100_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpansion();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause, so it is stored even if the activity is
		// never stopped.
		saveListPosition();
		this.retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * The playlist is saved only when the manager is not already saving or expanding; then the
	 * cache task is cancelled, the service is unbound and the receivers are unregistered.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (this.playlistExpandable)
		{
			if (!Audio545100_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Checking serviceBinding as well unbinds a connection that was requested but has not yet
		// connected.
		if (this.serviceBound || this.serviceBinding)
		{
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Dropping these view references makes setTrackTitle and refreshPlaybackUi look the views
		// up again after restart.
		this.titleView = null;
		this.seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy()
	{
		// The info loader is cancelled and its item dropped before the base class tears the
		// activity down.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being retained across a configuration change; onPause clears
		// the mark.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are the ones onCreate reads back; the scroll offset is saved only when
	 * the info dialog is open and its scroll view exists, so otherwise onCreate reads the default
	 * of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{

				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The manager's current playlist is set to an empty one carrying this screen's name, modes and
	 * owner class before EXPAND starts; the track resource ids go as extras, and the result
	 * returns as a PLAYLIST_EXPANDED broadcast, saved afterwards because SAVE_AFTER_EXPANDING is
	 * true.
	 */
	private void startPlaylistExpansion()
	{
		Intent intent = new Intent("com.sydeZa.Audio545100.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545100_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.playlistName = "Audio545100/playlist_1";
		playlistBuilder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio545100_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.sydeZa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545100_track_files);
		intent.putExtra("com.sydeZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545100_track_titles);
		intent.putExtra("com.sydeZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545100_track_descriptions);
		intent.putExtra("com.sydeZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545100_track_types);
		intent.putExtra("com.sydeZa.PlaylistManager.extra.FILENAME", "Audio545100_playlist.json");
		intent.putExtra("com.sydeZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, restores the saved scroll
	 * position, then carries out any pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio545100));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		restoreListPosition();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean playlistEquals = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another playlist;
				// a service playing, or paused on this same playlist, is not interrupted.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistEquals)) {
					playTrackAt(this.autoPlayTrack);
				}
				// The request is consumed even when playback was not started, so it never fires
				// twice.
				this.autoPlayTrack = -1;
			} else if (!this.resumePlayPending) {
				// With neither request pending there is nothing to play.
				return;
			} else {
				boolean playlistEquals = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistEquals)) {
					playTrackAt(0);
				}
			}
			// Both requests are cleared whenever a playlist and a service were available.
			this.resumePlayPending = false;
		}
	}

	@Override
	public final void onPlaylistItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Sets the index on the local playlist, then looks the item up through the adapter; only with
	 * an item and a service does it hand over the playlist and send a play intent with the row
	 * index, starting at position 0.
	 */
	private void playTrackAt(int position)
	{
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setStartPaused(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.sydeZa.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the title view makes the next title update look the view up again.
			this.titleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				// When not yet bound, the UI refresh waits for onServiceConnected.
				bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Bound already, so the controls can be refreshed immediately.
			refreshPlaybackUi();
		}
	}

	private SharedPreferences getAppPreferences()
	{
		// One private preference file holds the shuffle and repeat modes; the list position goes
		// to the activity's own preferences through getPreferences instead.
		return getSharedPreferences("com.sydeZa.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, then persists it with a
	 * synchronous commit; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on both the local and the service playlist, shuffling each when the mode is
	 * SHUFFLE, then updates the icon, persists the mode and shows any message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		Playlist servicePlaylist = null;
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds the same instance, it was shuffled just above and has the
				// same order, so it is not shuffled a second time; a separate copy with a
				// different order is shuffled, and with no local playlist it is always shuffled.
				if (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored preference wins and defaults to OFF, so the fallback chain of local playlist,
	 * service and finally OFF is reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default and the last
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences preferences = getAppPreferences();
		// valueOf throws IllegalArgumentException for a stored string that is not a constant name;
		// setRepeatMode writes name(), so its own values round-trip.
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences preferences = getAppPreferences();
		// Reads the value that setShuffleMode writes under the "PLAYLIST_MODE" key.
		return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row index saved under "listIndex", or to row 0 when none was saved.
	 */
	private void restoreListPosition()
	{
		int index = 0;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			index = preferences.getInt("listIndex", 0);

			if(this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(index);
			}

		}
	}

	/**
	 * Also stores the playlist's player state and current track index when a playlist exists;
	 * nothing is written before the layout manager is set.
	 */
	private void saveListPosition()
	{
		if(this.layoutManager != null)
		{
			// NO_POSITION means no row is fully visible. It is stored as 0 so restore scrolls to the
			// top.
			int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION)
			{
				firstItem = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", firstItem);
					if (this.playlist != null)
					{
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * The share item is forced into the toolbar or removed, and the refresh item is kept only
	 * while needRefresh is set; it is stored in refreshItem so the spinner can be attached to it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareInToolbar)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if(shareItem != null)
			{
				// Share is always shown in the toolbar.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if(this.needRefresh)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			// Starts a spinner that was requested before this menu existed.
			if(this.startProgressOnReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			// Clearing refreshItem makes later spinner calls remember the request instead of
			// touching a removed item.
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entry matching the current modes each time the menu opens; any repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem menuItem = null;
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					menuItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					menuItem =subMenu.findItem(R.id.shuffle_mode_on);
				}

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			if (subMenu != null)
			{
				int menuID = R.id.repeat_mode_off;
				switch(getRepeatMode())
				{
					case ONE_TRACK:
						menuID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuID = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = subMenu.findItem(menuID);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled marks items consumed here; anything else goes on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		int itemId = item.getItemId();
		handled = false;
		switch (itemId)
		{
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				handled = true;
				saveListPosition();
				startPlaylistExpansion();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes from the menu apply only when a playlist exists.
				if(this.playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled= true;
				}
				break;
			case R.id.repeat_mode_single :
				if(this.playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all :
				if(this.playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				handled = true;
				String shareText = "";
				String nowPlayingText;

				// With a prepared service the text comes from its now-playing text plus the
				// current track's URI when shareable; for example "Song A" with URI u gives
				// listening_to formatted with "Song A", then a space and u.
				if (this.audioService != null && this.audioService.isPrepared())
				{
					nowPlayingText = this.audioService.getNowPlayingText();
					// The placeholder no_track text is not shared as a title.
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentTrack = this.audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasShareableUri())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText = shareText + currentTrack.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					shareText = buildShareText(this.playlist.getCurrentItem());
				}
				// Falls back to naming the source when nothing else produced text.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getSourceName(this, this.sourceId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;

			case R.id.stop:
				// The stop action is sent to the service's own class only when the service is
				// bound.
				if (this.audioService != null)
				{
					startService(new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		if (handled || super.onOptionsItemSelected(item))
		{
			return true;
		}
		return false;
	}

	/**
	 * Compares with isSameAs, so an equivalent playlist instance held by the service also counts
	 * as current.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return this.audioService != null && this.playlist != null	&&
				this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Each entry carries its action in the group id and the row position as the item id, which
	 * onContextItemSelected decodes; the info entry is added only for a non-null item, and the
	 * ringtone entry only on a device with phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist != null && this.playlist.isValidIndex(position))
		{
			AudioItem item = this.playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled	&& hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the row position and the group id is the action; every group handled here
	 * returns true even when its checks skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		AudioItem audioItem;
		String shareText;
		PendingIntent pendingIntent;
		Intent playIntent;
		Intent loadIntent;
		boolean consumed = false;
		int position = item.getItemId();
		// RecyclerView.NO_POSITION means no row, so the base class handles the item.
		if (position == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
			// Sound groups 1 to 3 first need permission to write system settings, then storage
			// permission; each path records the type and row so the later callback can finish the
			// job.
			case 1:
				if (this.ringtoneEnabled)
				{
					if (canWriteSystemSettings())
					{
						requestStoragePermissionAndSetSound(PERMISSION_RINGTONE_STORAGE, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_RINGTONE_STORAGE, position);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled)
				{
					if (canWriteSystemSettings())
					{
						requestStoragePermissionAndSetSound(PERMISSION_NOTIFICATION_STORAGE, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_NOTIFICATION_STORAGE, position);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (canWriteSystemSettings()) {
						requestStoragePermissionAndSetSound(PERMISSION_ALARM_STORAGE, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_ALARM_STORAGE, position);
					}
				}
				break;
			// Builds a plain-text share for the chosen row, with the source name as fallback text,
			// and reports a missing item or a missing playlist by toast.
			case 4:
				if (this.shareEnabled)
				{
					intent = null;
					if (this.playlist != null)
					{
						audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							shareText = buildShareText(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppUtils.getSourceName(this, this.sourceId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			// Stores the item and opens the progress dialog; onPrepareDialog starts the actual
			// fetch.
			case 6:
				if(this.playlist != null)
				{
					audioItem = this.playlist.getItem(position);
					if(audioItem != null)
					{
						this.pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// For downloadable non-live items: downloads the file and autoplays it through a
			// PendingIntent that starts the audio service at this row.
			case 11:
				if(this.playlist != null)
				{
					audioItem = this.playlist.getItem(position);
					if(audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Fresh request codes keep these PendingIntents from matching earlier
							// ones built from an equal intent, which with flags 0 would hand back
							// the older extras.
							int playRequestCode = IdGenerator.nextId();
							String selectedTitle = audioItem.title;
							playIntent = new Intent("com.sydeZa.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.sydeZa.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.sydeZa.extra.PLAYER_TYPE", 0);
							if (this.playlist != null)
							{
								playIntent.putExtra("com.sydeZa.extra.PLAYLIST_ID", this.playlist.id);
							}
							playIntent.putExtra("com.sydeZa.extra.PLAYLIST_MANAGER_PREFIX", Audio545100_PlaylistManager.getActionPrefix());
							if (selectedTitle != null && !selectedTitle.isEmpty())
							{
								playIntent.putExtra("com.sydeZa.extra.TITLE", selectedTitle);
							}
							loadIntent = Audio545100_PlaylistManager.createLoadIntent(this, "Audio545100_playlist.json");
							// The load PendingIntent rides inside the play intent, which in turn
							// becomes the autoplay PendingIntent given to the download.
							pendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
							playIntent.putExtra("com.sydeZa.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
							pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
							if(pendingIntent != null)
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with AUTOPLAY true carries the same PendingIntent.
								if(this.cacheService != null)
								{
									this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									intent = new Intent("com.sydeZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.sydeZa.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.sydeZa.extra.AUTOPLAY", true);
									intent.putExtra("com.sydeZa.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// The same download without autoplay.
			case 12:
				if(this.playlist != null)
				{
					audioItem = this.playlist.getItem(position);
					if(audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (this.cacheService != null)
							{
								this.cacheService.download(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.sydeZa.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sydeZa.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.sydeZa.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling works only through a bound cache service.
			case 13:
				if(this.playlist != null)
				{
					if(this.cacheService != null)
					{
						audioItem = this.playlist.getItem(position);
						if(audioItem != null)
						{
							this.cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause, stop and rewind act only when the row is the current track of the playlist
			// the service plays.
			case 16:
				if((this.audioService != null) && (this.playlist != null))
				{
					if (this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(position))
					{
						this.audioService.startPosition = 0;
						this.audioService.setStartPaused(false);
						startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
			case 17:
				if((this.audioService != null) && (this.playlist != null))
				{
					if (this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(position))
					{
						this.audioService.startPosition = 0;
						this.audioService.setStartPaused(false);
						startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
			// Rewinding the current track seeks to 0 and also resets its cache count; for any
			// other row only the count is reset, and only with the cache bound; the rows are
			// redrawn when either happened.
			case 18:
				if((this.audioService != null) && (this.playlist != null))
				{
					if (this.playlist.isSameAs(this.audioService.getPlaylist())	&& this.playlist.isCurrentIndex(position))
					{
						this.audioService.startPosition = 0;
						this.audioService.setStartPaused(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null)
						{
							this.cacheService.setCount(this.playlist.getUri(position), 0);
						}
						consumed = true;
					}
					else if(this.cacheService != null)
					{
						this.cacheService.setCount(this.playlist.getUri(position), 0);
						consumed = true;
					}
					if(consumed)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null)
						{

							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the download through the bound cache service, or through a DELETE intent
			// when it is not bound.
			case 19:
				if(this.playlist != null)
				{
					audioItem = this.playlist.getItem(position);
					if(audioItem != null)
					{
						if(this.cacheService != null)
						{
							this.cacheService.deleteDownload(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.sydeZa.AudioCache.action.DELETE", null,	getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sydeZa.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Records the type and row, then takes one of three paths: storage permission already granted
	 * sets the sound at once, a needed rationale shows a dialog first, and otherwise the
	 * permission is requested with the type as request code.
	 */
	private void requestStoragePermissionAndSetSound(int type, int position) {
		this.pendingPermissionType = type;
		this.pendingTrackIndex = position;
		// With the permission already granted the sound is set at once, and the pending pair is
		// cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
				case PERMISSION_RINGTONE_STORAGE:
					setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_NOTIFICATION_STORAGE:
					setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_ALARM_STORAGE:
					setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingPermissionType = -1;
			this.pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Only the positive button goes on to request the permission, using the pending type
			// as the request code; the negative button, any other button or cancelling clears the
			// pending pair.
			showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									Audio545100.this.pendingPermissionType = -1;
									Audio545100.this.pendingTrackIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio545100.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio545100.this.pendingPermissionType);
									return;
								default:
									Audio545100.this.pendingPermissionType = -1;
									Audio545100.this.pendingTrackIndex = -1;
									return;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio545100.this.pendingPermissionType = -1;
							Audio545100.this.pendingTrackIndex = -1;
						}
					});
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
	}

	/**
	 * The one listener serves both buttons and tells them apart through its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * An empty grantResults array, as when the request is interrupted, is treated as a denial; the
	 * pending pair is cleared after every result, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RINGTONE_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_NOTIFICATION_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_ALARM_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Records the type and row, then explains why write-settings access is needed; only the
	 * positive button opens the system screen, and the pending pair waits there for
	 * onActivityResult.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		this.pendingPermissionType = type;
		this.pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio545100.this.pendingPermissionType = -1;
						Audio545100.this.pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open for this application.
						intent.setData(Uri.parse("package:com.sydeZa"));
						Audio545100.this.startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
						return;
					default:
						Audio545100.this.pendingPermissionType = -1;
						Audio545100.this.pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio545100.this.pendingPermissionType = -1;
				Audio545100.this.pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSystemSettings() {
		// Below API 23 (M) the setting is granted at install time, so the check returns true
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Called from the loader callbacks: it drops the task and pending item at once, then posts the
	 * dialog update to the handler so views are touched on the handler's thread.
	 */
	void showTrackInfoDialog(final AudioItem item, final LoadedItem loadedItem)
	{
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					Audio545100.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					String text;
					String lineSeparator = System.getProperty("line.separator");
					// LoadedItem.empty() is compared by reference, so only that exact placeholder
					// counts as no data.
					if (loadedItem != null
							&& loadedItem != LoadedItem.empty())
					{

						String onlineStatus;
						// Any non-zero status counts as online.
						if(loadedItem.status != 0)
						{
							onlineStatus = Audio545100.this.getString(R.string.metadata_status_online);
						}
						else
						{

							onlineStatus = Audio545100.this.getString(R.string.metadata_status_offline);
						}
						// The title gains two line separators and the current song when one is
						// known; for example "Station" and "Song" give "Station", a blank line,
						// then "Song".
						if (loadedItem.getCurrentSong().length() > 0)
						{

							text = item.title + lineSeparator + lineSeparator + loadedItem.getCurrentSong();
						}
						else
						{

							text = item.title;
						}
						Audio545100.this.trackInfoTitle = text;
						// The stream block is five lines joined by the platform separator: status,
						// current and unique listeners, peak, maximum and bitrate.
						text = onlineStatus + lineSeparator + Audio545100.this.getString(R.string.metadata_current_listeners, loadedItem.currentListeners, loadedItem.uniqueListeners);
						text = text + lineSeparator + Audio545100.this.getString(R.string.metadata_peak_listeners, loadedItem.peakListeners);
						text = text + lineSeparator + Audio545100.this.getString(R.string.metadata_max_listeners, loadedItem.maxListeners);
						Audio545100.this.trackInfoShoutcast = text + lineSeparator + Audio545100.this.getString(R.string.metadata_bitrate, loadedItem.bitrate);
					}
					else
					{

						Audio545100.this.trackInfoTitle = item.title;
						Audio545100.this.trackInfoShoutcast = "";
					}
					// Live-stream info supplies no artist, album or year, so those sections are
					// blanked and hidden.
					Audio545100.this.trackInfoArtist = "";
					Audio545100.this.trackInfoAlbum = "";
					Audio545100.this.trackInfoYear = "";
					Audio545100.this.trackInfoDescription = item.description;
					Audio545100.this.trackInfoScrollY = 0;
					Audio545100.this.showingTrackInfo = true;
					Audio545100.this.showDialog(DIALOG_TRACK_INFO);
					Audio545100.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewBadHtml(String uri)
	{
		// A null URI counts as not new.
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Activity keeps each managed dialog after it is created and reuses it, so removeDialog is
	 * what forces a fresh one; onPrepareDialog runs on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:

				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								Audio545100.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								Audio545100.this.showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the loader, drops the item and removes the dialog so that the
				// next request builds a new one; with no loader running, cancelling only dismisses
				// it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (Audio545100.this.infoTask != null)
						{

							Audio545100.this.infoTask.cancel(true);
							Audio545100.this.infoTask = null;
							Audio545100.this.pendingItem = null;
							Audio545100.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, each of the artist, album, year, stream and description sections shows
	 * its heading, divider and text only for a non-empty string and is otherwise set to GONE. For
	 * the progress dialog, this is where the fetch for pendingItem starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if(this.showingTrackInfo	&& this.trackInfoView != null)
			{
				TextView titleTextView = this.trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null)
				{
					// An empty or missing title shows the track_has_no_title text.
					if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
					{
						titleTextView.setText(this.trackInfoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0 	)
				{
					if(artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if(artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if(artistTextView != null)
					{
						artistTextView.setText(this.trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if(artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if(artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0 	)
				{
					if(albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if(albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if(albumTextView != null)
					{
						albumTextView.setText(this.trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if(albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if(albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0 	)
				{
					if(yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if(yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if(yearTextView != null)
					{
						yearTextView.setText(this.trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if(yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if(yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0 	)
				{
					if(shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if(shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if(shoutcastTextView != null)
					{
						shoutcastTextView.setText(this.trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if(shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if(shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 	)
				{
					if(descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if(descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if(descriptionTextView != null)
					{
						descriptionTextView.setText(this.trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling earlier would find no content height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio545100.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if(descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if(descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem audioItem = this.pendingItem;
			if(audioItem != null)
			{
				// A live stream is queried by PlaybackLoadTask unless its URI failed last time, in
				// which case empty info is shown at once.
				if (audioItem.type.isLiveStream())
				{
					if (isNewBadHtml(audioItem.uri))
					{
						this.pendingItem = audioItem;
						PlaybackLoadTask trackInfoLoaderTask = new PlaybackLoadTask(new InfoTaskListener() {
							@Override
							public final void onLoadFinished(LoadedItem loadedItem) {
								Audio545100.this.showTrackInfoDialog(audioItem, loadedItem);
							}

							@Override
							public final void onLoadFailed(String errorMessage) {
								// Remember the failed address so it is not queried again
								Audio545100.this.lastBadHtml = audioItem.uri;
								Audio545100.this.showTrackInfoDialog(audioItem, LoadedItem.empty());
							}
						});
						this.infoTask = trackInfoLoaderTask;
						trackInfoLoaderTask.execute(audioItem.uri);
						return;
					}
					showTrackInfoDialog(audioItem, LoadedItem.empty());
					return;
				}
				this.pendingItem = audioItem;
				// Other items are read through MediaMetadataRetriever; both callbacks clear the
				// task state and post the dialog update, and success shows title, artist, album
				// and year.
				StreamLoaderTask.StreamLoadedListener streamLoadedListener = new StreamLoaderTask.StreamLoadedListener() {
					@Override
					public final void onStreamLoaded(MediaMetadataRetriever mediaMetadataRetriever) {
						final String title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
						final String artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
						final String album = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
						final String year = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
						// The retriever is released right after the four fields are read, before
						// the UI work is posted.
						InfoTask.release(mediaMetadataRetriever);
						Audio545100.this.infoTask = null;
						Audio545100.this.pendingItem = null;
						if (Audio545100.this.handler != null) {
							Audio545100.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio545100.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
									// A missing or empty metadata title falls back to the
									// playlist's title for the item.
									if (title == null || title.length() <= 0) {
										Audio545100.this.trackInfoTitle = audioItem.title;
									} else {
										Audio545100.this.trackInfoTitle = title;
									}
									Audio545100.this.trackInfoArtist = artist;
									Audio545100.this.trackInfoAlbum = album;
									Audio545100.this.trackInfoYear = year;
									Audio545100.this.trackInfoShoutcast = "";
									Audio545100.this.trackInfoDescription = audioItem.description;
									Audio545100.this.trackInfoScrollY = 0;
									Audio545100.this.showingTrackInfo = true;
									Audio545100.this.showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}

					@Override
					public final void onError(String errorMessage) {
						Audio545100.this.infoTask = null;
						Audio545100.this.pendingItem = null;
						if (Audio545100.this.handler != null) {
							Audio545100.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio545100.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
									Audio545100.this.trackInfoTitle = audioItem.title;
									Audio545100.this.trackInfoShoutcast = "";
									Audio545100.this.trackInfoArtist = "";
									Audio545100.this.trackInfoAlbum = "";
									Audio545100.this.trackInfoYear = "";
									Audio545100.this.trackInfoDescription = audioItem.description;
									Audio545100.this.trackInfoScrollY = 0;
									Audio545100.this.showingTrackInfo = true;
									Audio545100.this.showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				if (audioItem.isAsset())
				{
					AssetLoaderTask assetLoaderTask = new AssetLoaderTask(streamLoadedListener);
					this.infoTask = assetLoaderTask;
					try
					{
						String trackURI = audioItem.uri;
						// Example: with audioFolder "audio" and URI "a.mp3" the asset path is
						// "audio/a.mp3"; a null or empty folder leaves "a.mp3".
						String playlistFolder = (this.playlist != null ? this.playlist.audioFolder : null);
						String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + trackURI : trackURI;
						assetLoaderTask.execute(getAssets().openFd(assetPath));
						return;
					} catch (IOException e)
					{
						e.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (this.handler != null)
						{
							this.handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									Audio545100.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
									Audio545100.this.trackInfoTitle = audioItem.title;
									Audio545100.this.trackInfoShoutcast = "";
									Audio545100.this.trackInfoArtist = "";
									Audio545100.this.trackInfoAlbum = "";
									Audio545100.this.trackInfoYear = "";
									Audio545100.this.trackInfoDescription = audioItem.description;
									Audio545100.this.trackInfoScrollY = 0;
									Audio545100.this.showingTrackInfo = true;
									Audio545100.this.showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				StreamLoaderTask streamLoaderTask = new StreamLoaderTask(streamLoadedListener);
				this.infoTask = streamLoaderTask;
				streamLoaderTask.execute(audioItem.uri);
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed.
			if (this.handler != null)
			{
				this.handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						Audio545100.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the settings screen: if writing is now allowed the storage step runs with the
		// saved type and row; if not, the pending pair is dropped.
		if (requestCode == PERMISSION_WRITE_SETTINGS)
		{
			if (canWriteSystemSettings())
			{
				if (this.pendingPermissionType != -1	&& this.pendingTrackIndex != -1)
				{
					requestStoragePermissionAndSetSound(this.pendingPermissionType, this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingPermissionType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The sound type in the second argument is a RingtoneManager type getTypeLabel accepts. Checks
	 * run in order: storage mounted, playlist present, valid item, not a live stream, and a phone
	 * present for ringtones.
	 */
	private void setSystemSound(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(position))
				{
					audioItem = this.playlist.getItem(position);
				}
				if (audioItem != null)
				{
					// A live stream cannot become a system sound, and the toast names the sound
					// kind.
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						// SetRingtoneService receives the item, its folder and the sound kind; its
						// outcome is broadcast as RINGTONE_SET or ERROR.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sydeZa.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.sydeZa.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
						intent.putExtra("com.sydeZa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; a read-only or absent volume fails the check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (details)" and appends a shareable URI; for example title "T", artist "A", no
	 * album and year "Y" give "T (A, Y)". With no title the URI alone is used, and the result is
	 * always wrapped in the listening_to string.
	 */
	private String buildShareText(AudioItem audioItem)
	{
		String shareText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}

				if (audioItem.hasShareableUri())
				{
					shareText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				}
				else
				{
					shareText = title;
				}
			}
			else
			{
				if (audioItem.uri != null && audioItem.uri.length() > 0)
				{
					shareText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Play hands the playlist to the service and starts it at its current index, or 0 without a
	 * playlist; pause and stop are forwarded only when the service is bound.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.sydeZa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.sydeZa.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
				return;
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					return;
				}
				return;
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					return;
				}
				return;
			}else if (id == R.id.prev) {
				// While the service plays this playlist, prev and next go to the service;
				// otherwise only the local index moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
					return;
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return;
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
					return;
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return;
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
				// each step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					default:
						return;
				}
			}
		}
	}

	/**
	 * With the refresh item present the spinner replaces its icon; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			this.startProgressOnReady = false;
			return;
		}
		this.startProgressOnReady = true;
	}

	private void stopRefreshSpinner()
	{
		// The item's normal icon returns once its action view is removed.
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.startProgressOnReady = false;
	}

	/**
	 * The seek bar is looked up again on every call. With no service, or a service on another
	 * playlist, every control is reset to "no track"; otherwise the bar is enabled and synced to
	 * the service, and the progress loop starts while it plays.
	 */
	private void refreshPlaybackUi()
	{
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when no title view is cached, no status is known
					// or the status is the no_track placeholder, so other text already shown is
					// kept.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getCurrentPosition();
					// -1 from the service means no position or duration is known yet, shown as
					// 0:00.
					if (position != -1) {
						this.seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays this playlist; the elapsed label
				// follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio545100.this.audioService != null) {
							if (Audio545100.this.isPlayingCurrentPlaylist()) {
								Audio545100.this.audioService.seekTo(progress);
							}
							Audio545100.this.setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver start an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.sydeZa.Audio545100.PlaylistManager.action.LOAD", null, this, Audio545100_PlaylistManager.class);
		intent.putExtra("com.sydeZa.PlaylistManager.extra.FILENAME", "Audio545100_playlist.json");
		intent.putExtra("com.sydeZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.sydeZa.Audio545100.PlaylistManager.action.SAVE", null, this, Audio545100_PlaylistManager.class);
		intent.putExtra("com.sydeZa.PlaylistManager.extra.FILENAME", "Audio545100_playlist.json");
		// The intent carries only the file name, so the playlist to save is handed to the manager
		// through setCurrentPlaylist before the service starts.
		Audio545100_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing this playlist; otherwise play shows, so exactly one of the
		// two is visible when both views exist.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SHUFFLE keeps the current drawable and only tints it primary; SEQUENTIAL and any
			// other value reset the shuffle drawable with the secondary tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat
			// drawable but tints it primary to mark it active.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * One toast is reused so that quick taps replace its text instead of queueing messages.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		// The label view is looked up lazily and reused after that.
		if (this.totalTimeView == null) {
			this.totalTimeView = findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so it is still saved and restored.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	private void stopBlinking() {
		// The time view is made VISIBLE again because the blink may have stopped on its invisible
		// phase.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// A null or empty name gives false; the cache service resolves the name to an absolute
		// path.
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getAbsolutePath(fileName)).exists();
	}

	/**
	 * When the service holds a different instance of the same playlist, its current track is
	 * carried over to the new one; a playlist unlike the service's is not applied at all. Callers
	 * pass this.playlist, so the identity check against the field and the sameness check against
	 * the argument see the same object.
	 */
	private void applyPlaylistToService(Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			int index;
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isIdentical(this.playlist)) {
					if (servicePlaylist.isSameAs(playlist)) {
						index = servicePlaylist.getCurrentIndex();
						// Example: the service is at index 3, but the new playlist's item 3 is
						// another track after reordering, so the current item is looked up by
						// equality and then by URI; the result is applied only if isValidIndex
						// accepts it.
						if (index == -1 || !AudioItem.areSameTrack(playlist.getItem(index), this.audioService.getCurrentItem())) {
							AudioItem currentItem = this.audioService.getCurrentItem();
							if (currentItem != null) {
								index = playlist.indexOf(currentItem);
								if (index == -1) {
									index = playlist.indexOfUri(currentItem.uri);
								}
							} else {
								index = -1;
							}
						}
						if (playlist.isValidIndex(index)) {
							playlist.setCurrentIndex(index);
						}
					} else {
						return;
					}
				}
				// The new playlist takes the service's player state before it is handed over.
				playlist.playerState = this.audioService.getPlayerState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.sydeZa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.sydeZa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist currentPlaylist;
			String statusName;
			String action = intent.getAction();
			boolean isCurrentPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			// isCurrentPlaylist is true when a service exists and holds either no playlist or one
			// matching the old local playlist; it and the modes are read before the field is
			// replaced, so the stored modes are imposed on the loaded playlist.
			if ("com.sydeZa.Audio545100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				isCurrentPlaylist = !(Audio545100.this.audioService == null
						|| Audio545100.this.audioService.getPlaylist() != null
						&& !Audio545100.this.audioService.getPlaylist().isSameAs(Audio545100.this.playlist));
				repeatMode = Audio545100.this.getRepeatMode();
				shuffleMode = Audio545100.this.getShuffleMode();
				currentPlaylist = Audio545100_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio545100.this.playlist = currentPlaylist;
					Audio545100.this.playlist.repeatMode = repeatMode;
					Audio545100.this.playlist.shuffleMode = shuffleMode;
					Audio545100.this.applyPlaylistToService(Audio545100.this.playlist);
					Audio545100.this.refreshPlaylistView();
					Audio545100.this.updateShuffleIcon(Audio545100.this.getShuffleMode());
					Audio545100.this.updateRepeatIcon(Audio545100.this.getRepeatMode());
					// The loaded playlist is saved again, then the controls are refreshed and the
					// blink resumes if the service is paused on it.
					Audio545100.this.savePlaylist();
					if (isCurrentPlaylist) {
						Audio545100.this.audioService.setPlaylist(Audio545100.this.playlist);
						Audio545100.this.audioService.startPosition = 0;
					}
					Audio545100.this.refreshPlaybackUi();
					if (Audio545100.this.audioService != null && Audio545100.this.isPlayingCurrentPlaylist() && Audio545100.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio545100.this.blinkTimer != null) {
						Audio545100.this.blinkTimer.start();
					}
				}
			} else if ("com.sydeZa.Audio545100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the tracks are expanded from resources instead.
				Audio545100.this.startPlaylistExpansion();
			} else if ("com.sydeZa.Audio545100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isCurrentPlaylist = !(Audio545100.this.audioService == null
						|| Audio545100.this.audioService.getPlaylist() != null
						&& !Audio545100.this.audioService.getPlaylist().isSameAs(Audio545100.this.playlist));
				repeatMode = Audio545100.this.getRepeatMode();
				shuffleMode = Audio545100.this.getShuffleMode();
				currentPlaylist = Audio545100_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio545100.this.playlist = currentPlaylist;
					Audio545100.this.playlist.repeatMode = repeatMode;
					Audio545100.this.playlist.shuffleMode = shuffleMode;
					Audio545100.this.applyPlaylistToService(Audio545100.this.playlist);
					Audio545100.this.refreshPlaylistView();
					Audio545100.this.updateShuffleIcon(Audio545100.this.getShuffleMode());
					Audio545100.this.updateRepeatIcon(Audio545100.this.getRepeatMode());
					if (isCurrentPlaylist) {
						Audio545100.this.audioService.setPlaylist(Audio545100.this.playlist);
						Audio545100.this.audioService.startPosition = 0;
					}
				}
				Audio545100.this.stopRefreshSpinner();
			} else if (!"com.sydeZa.Audio545100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.sydeZa.Audio545100.PlaylistManager.broadcast.ERROR".equals(action)) {
					// The status travels as an enum name, and valueOf throws on a name that is not
					// a PlaylistStatus; only an expansion error stops the spinner.
					statusName = intent.getStringExtra("com.sydeZa.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						switch (PlaylistStatus.valueOf(statusName)) {
							case ERROR_SAVING:
								return;
							case ERROR_LOADING:
								return;
							case ERROR_EXPANDING:
								Audio545100.this.stopRefreshSpinner();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (Audio545100.this.isPlayingCurrentPlaylist()) {
				if ("com.sydeZa.broadcast.STATE_CHANGED".equals(action)) {
					String stateExtra = intent.getStringExtra("com.sydeZa.extra.STATE");
					intent.getIntExtra("com.sydeZa.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlayerState.valueOf(stateExtra)) {
						// Preparing shows the new title and the pause button, stops blinking and
						// resets the position; Paused starts the blink; Playing refreshes
						// everything.
						case Preparing:
							if (Audio545100.this.audioService != null) {
								Audio545100.this.setTrackTitle(Audio545100.this.audioService.getNowPlayingText());
							}
							Audio545100.this.updatePlayPauseButtons(true);
							Audio545100.this.stopBlinking();
							if (Audio545100.this.seekBar != null) {
								Audio545100.this.seekBar.setProgress(0);
							}
							Audio545100.this.setCurrentTime("0:00");
							break;
						case Paused:
							Audio545100.this.updatePlayPauseButtons(false);
							if (Audio545100.this.blinkTimer != null) {
								Audio545100.this.blinkTimer.start();
							}
							break;
						case Playing:
							Audio545100.this.refreshPlaybackUi();
							Audio545100.this.updatePlayPauseButtons(true);
							Audio545100.this.stopBlinking();
							break;
						// Stopped resets the position and buttons and blanks the title unless it
						// already shows the no_track placeholder.
						case Stopped:
							if (Audio545100.this.seekBar == null) {
								Audio545100.this.seekBar = Audio545100.this.findViewById(R.id.seekbar);
							}
							if (Audio545100.this.seekBar != null) {
								Audio545100.this.seekBar.setProgress(0);
							}
							Audio545100.this.setCurrentTime("0:00");
							Audio545100.this.updatePlayPauseButtons(false);
							Audio545100.this.stopBlinking();
							if (Audio545100.this.statusText != null && !Audio545100.this.statusText.equals(Audio545100.this.getString(R.string.no_track))) {
								Audio545100.this.setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// The rows are redrawn after every state change so their playing markers
					// follow.
					RecyclerView.Adapter adapter = Audio545100.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.sydeZa.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio545100.this.seekBar != null) {
						// The position extra defaults to 0 when missing.
						int position = intent.getIntExtra("com.sydeZa.extra.SEEK_POSITION", 0);
						Audio545100.this.seekBar.setProgress(position);
						Audio545100.this.setCurrentTime(TimeFormat.format(position));
					}
				} else if ("com.sydeZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.sydeZa.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track placeholder; a new text arriving while the
					// service is stopped, and the title is not the placeholder, blanks the title
					// instead.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio545100.this.getString(R.string.no_track);
					} else if (Audio545100.this.audioService != null && Audio545100.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio545100.this.statusText != null && !Audio545100.this.statusText.equals(Audio545100.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					Audio545100.this.setTrackTitle(nowPlayingText);
				} else if (!"com.sydeZa.broadcast.TRACK_CHANGED".equals(action)
						&& "com.sydeZa.broadcast.ERROR".equals(action)) {
					// An error message replaces the title, while TRACK_CHANGED and unknown actions
					// change nothing.
					String errorMessage = intent.getStringExtra("com.sydeZa.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio545100.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with playback state off
	 * the main thread; doInBackground returns whether any record changed, and onPostExecute then
	 * redraws the rows. owner must be set before execute, because every step reads it without a
	 * null check.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio545100 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task or an unchanged cache leaves the list alone.
			if (!isCancelled() && ((Boolean) result).booleanValue() && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.owner.playlist;
			boolean changed = false;
			if (playlist != null && this.owner.cacheService != null) {
				// Storage and network availability are sampled once for the whole pass.
				boolean storageReadable = NetworkUtils.isStorageReadable();
				boolean networkAvailable = NetworkUtils.isAvailable();
				AudioCacheService cache = this.owner.cacheService;
				if (this.owner.audioService != null) {
					boolean isCurrentPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands as the
					// current item, so no row takes the playing states below.
					AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (cache.contains(uri)) {
								CacheItem cacheItem = cache.getItem(uri);
								// A record flagged as downloaded whose file is gone, or whose
								// storage is unreadable, loses its flag; a DOWNLOADED state
								// without the flag gains the flag when the file exists, or falls
								// back to NONE.
								if (cacheItem.downloaded) {
									if (!(storageReadable && this.owner.isCachedFileAvailable(cacheItem.relativePath))) {
										cache.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && this.owner.isCachedFileAvailable(cacheItem.relativePath)) {
										cache.setDownloaded(uri, true);
									} else {
										cache.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloadable items are started when the network is up; a
								// PLAYING or STREAMING mark on any row other than the service's
								// current item becomes STOPPED.
								if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									cache.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING or PLAYING while it plays,
							// or PAUSED while paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										cache.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										cache.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (this.owner.audioService.isPaused()) {
									cache.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no service bound only the downloaded flags are reconciled, and rows
					// already consistent are skipped without marking a change.
					int count = this.owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cache.contains(uri)) {
								CacheItem cacheItem = cache.getItem(uri);
								if (cacheItem.downloaded) {
									if (storageReadable && this.owner.isCachedFileAvailable(cacheItem.relativePath)) {
										continue;
									}
									cache.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && this.owner.isCachedFileAvailable(cacheItem.relativePath)) {
										cache.setDownloaded(uri, true);
									} else {
										cache.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}
	}
}
