/*
 * Shows one playlist in a RecyclerView and controls its playback through a bound AudioService.
 * onCreate builds the list from resource arrays or, when the list is expandable, asks
 * Audio545098_PlaylistManager to load or expand it. That result comes back as a local broadcast to
 * PlaylistManagerReceiver, which replaces the playlist field and syncs it into the service.
 * Buttons, menus and row context menus send action intents to the service, and
 * AudioServiceReceiver copies its state into the seek bar, title and play/pause buttons. onStart
 * binds the service and registers the receivers, and onStop unbinds and unregisters them.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio545098 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener
{
    private static final String EVENT_NAME_SUFFIX = "_event";

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. It stays null until the
     * binding completes, so code that sends player commands checks it first; onServiceDisconnected
     * leaves the last reference in place.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection. While it is null, the cache actions in onContextItemSelected send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

    protected boolean isParentReachable()
    {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio545098_activity_title);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The empty override keeps the base class version from running when the user leaves the
     * screen.
     */
    protected void onUserLeaveHint()
    {

    }

    /**
     * The audio_main layout supplies the views that onCreate and applyColors look up by id;
     * recycler must be present, because onCreate and playTrack use it without a null check.
     */
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched before onStart runs, because onStart registers all three receivers through this
        // manager and onStop unregisters them through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545098_activity_title);

        // The controls live in a ViewStub. Setting the inflated id to NO_ID lets the inflated root
        // keep the id given in the music_controls layout instead of taking a new one; a failed
        // inflation hides the stub.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields so updatePlayControls can swap their
        // visibility later; the null checks let a layout without one of them load without error.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat all route to onClick, which tells them apart by view id.
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip relayout of itself when only row contents change;
        // a LinearLayoutManager is kept in a field so the scroll position can be saved and
        // restored.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // sourceId starts at -1 and is resolved only once per instance; it later names the source
        // in share text when nothing better is available.
        if (sourceId == -1)
        {
            sourceId = AppUtils.getSourceId(this);
        }

        // showProgress becomes true when a track-info lookup had not finished when the old
        // instance was saved; it feeds the max-age choice for the playlist load below.
        boolean showProgress = false;
        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState. A missing boolean
            // reads as false and a missing string as null, so a partial Bundle still restores
            // without error.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingAudioItem means a lookup had not finished; it is kept so the progress
            // dialog's onPrepareDialog can start the lookup again with this item.
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
            {
                showProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status line goes through setTrackTitle, so statusText and the title
            // view agree from the start.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three flags carry the refresh-menu and playlist-source state across
            // recreation; the else branch below relies on playlistExpandable already being
            // restored from here.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // AutoPlayTrack is a playlist index to start once both the playlist and the service
            // are ready; -1 means none. refreshAdapter and onServiceConnected use it, whichever
            // finds both ready first.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; refreshAdapter and onServiceConnected play the first track
        // only while this flag is true.
        autoPlayPending = false;

        // When the playlist manager is idle, this instance decides where the playlist comes from.
        // When it is busy, its broadcast will deliver the playlist later, so no list is built
        // here.
        if (!Audio545098_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable track lists are handed to the manager service, and the refresh menu
            // action is enabled for them.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545098_track_types,
                R.array.Audio545098_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The max age is 0 while track info is showing or being fetched; otherwise it is
                // a day.
                long playlistMaxAge = (showingTrackInfo || showProgress ? 0L : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(playlistMaxAge);
            }
            else
            {
                // A non-expandable list is built at once from the four resource arrays, with the
                // saved shuffle and repeat modes, and shown without involving the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistName = "Audio545098/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                    R.array.Audio545098_track_files, R.array.Audio545098_track_titles,
                    R.array.Audio545098_track_descriptions, R.array.Audio545098_track_types);
                resourceBuilder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy, a fresh start still has to work out whether the refresh
            // action applies; a restored instance already has both flags from the Bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio545098_track_types,
                    R.array.Audio545098_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only a running expansion shows the refresh spinner; a load in progress does not.
            if (Audio545098_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, adLayout);

        // The display rotation at creation time is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take its colors from the toolbar theme.
        applyColors(-1);
    }

    private void applyColors(int accentColor)
    {
        // -1 means no accent color was given. If there is no toolbar theme attribute either,
        // activeTint keeps its current value.
        if (accentColor == -1)
        {
            int tbTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tbTheme != 0)
            {
                activeTint = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, tbTheme));
            }
        }
        else
        {
            activeTint = accentColor;
        }
        // inactiveTint starts equal to activeTint and is replaced only when a toolbar theme
        // exists, so without a theme the shuffle and repeat indicators get the same tint as the
        // other controls.
        inactiveTint = activeTint;
        int tbTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tbTheme != 0)
        {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, tbTheme), activeTint);
        }

        // Play, pause, prev, next and the title and time texts take activeTint; the shuffle and
        // repeat indicators start with inactiveTint, and updateShuffleIcon and updateRepeatIcon
        // later switch them per mode.
        ImageView iv = findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(activeTint);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(activeTint);
        }
        iv = findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(activeTint);
        }
    }

    protected void onToolbarSwatchReady(int toolbarColor, int contentColor)
    {
        // -1 means no toolbar color was found, so the controls bar keeps its background.
        // contentColor is still passed on, and a -1 there falls back to the theme inside
        // applyColors.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(contentColor);
    }

    /**
     * Returns "audio_event": the type "Audio" lowercased to "audio", followed by
     * EVENT_NAME_SUFFIX.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + EVENT_NAME_SUFFIX;
    }

    public void onStart()
    {
        super.onStart();

        // The player type is read from PodcastPreferences on every start, so the value is current
        // each time the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService call before onServiceConnected has run; onStop
        // clears both flags after unbindService.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The bind intent carries the START action and a PLAYER_TYPE of 0; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.sydeZa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sydeZa.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so starts and stops stay paired and no receiver is registered
        // twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.sydeZa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sydeZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sydeZa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sydeZa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sydeZa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.sydeZa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.sydeZa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The actions carry the Audio545098 prefix; broadcasts from the playlist manager must use
        // these exact strings to reach PlaylistManagerReceiver.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.sydeZa.Audio545098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sydeZa.Audio545098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sydeZa.Audio545098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sydeZa.Audio545098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sydeZa.Audio545098.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Redraws the controls for whatever the service is doing now. Before the binding completes
        // this shows the idle state, and onServiceConnected refreshes again once the service
        // arrives.
        updateSeekBar();
    }

    /**
     * For expandable playlists, the manager's last status decides what happens. An expanded list
     * is expanded again, and a saved one is reloaded with a max age of a day.
     */
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // The ad reset happens only for expandable playlists, in the same branch that reloads
            // or re-expands the list.
            AdManager.reset();

            // Statuses other than EXPANDED and SAVED leave the current list as it is.
            PlaylistStatus lastStatus = Audio545098_PlaylistManager.getStatus(this);
            if (lastStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (lastStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    public void onResume()
    {
        super.onResume();
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause, so scrollToSavedPosition can restore it the
        // next time the adapter is refreshed.
        saveListPosition();

        // onRetainCustomNonConfigurationInstance sets this flag again when a configuration change
        // keeps the instance data.
        retainingInstance = false;
    }

    /**
     * Loads the ad into the same contentAdLayout container that onCreate used.
     */
    protected void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, adLayout);
    }

    public void onStop()
    {
        super.onStop();

        // An expandable playlist is handed to the manager for saving, unless the manager is
        // already saving or expanding; an expansion started by expandPlaylist saves on its own
        // because it sets SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio545098_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling with interruption lets CacheSyncTask stop at its next isCancelled check, and
        // a cancelled AsyncTask does not run onPostExecute.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is checked as well, because bindService may have been called before
        // onServiceConnected ran, and that connection still has to be released.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these cached views makes setTrackTitle and updateSeekBar look them up again
        // after the next start; updateSeekBar also treats a null title view as a reason to refresh
        // the title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is taken off the refresh item and any deferred request is dropped, so a
        // hidden activity keeps no pending animation.
        stopRefreshAnimation();
    }

    public void onDestroy()
    {
        // The running info lookup is cancelled before teardown, because its listener posts UI work
        // back to this activity.
        if (currentLookupTask != null)
        {
            currentLookupTask.cancel(true);
            currentLookupTask = null;
        }

        pendingAudioItem = null;

        // Dropping the reference keeps a destroyed activity from calling into the service; the
        // binding itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a lookup is running, and onCreate treats its
        // presence as an unfinished lookup.
        if (pendingAudioItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the key is not written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Together with the strings above, these are the values onCreate reads back. A new field
        // must be written here and read there under the same key.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        // The expansion runs in Audio545098_PlaylistManager. Its result arrives later as a
        // PLAYLIST_EXPANDED or ERROR broadcast, which PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.sydeZa.Audio545098.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio545098_PlaylistManager.class);
        // A playlist that has only the name, trigger, current modes and owner class is set as the
        // manager's current playlist before the service starts, so the expansion begins from these
        // settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistName = "Audio545098/playlist_0";
        builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio545098_PlaylistManager.setCurrentPlaylist(builder.build());
        // The service gets resource ids rather than track data, plus the file name that the result
        // is saved to, since SAVE_AFTER_EXPANDING is true.
        intent.putExtra("com.sydeZa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545098_track_files);
        intent.putExtra("com.sydeZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545098_track_titles);
        intent.putExtra("com.sydeZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio545098_track_descriptions);
        intent.putExtra("com.sydeZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545098_track_types);
        intent.putExtra("com.sydeZa.PlaylistManager.extra.FILENAME", "Audio545098_playlist.json");
        intent.putExtra("com.sydeZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Puts the spinner on the refresh item, or defers it through startProgressWhenReady when
        // the menu has not been built yet.
        startRefreshAnimation();
    }

    private void refreshAdapter()
    {
        // Receivers can call this at any time. The adapter is created on the first call and later
        // only given the new playlist, so the existing row views and listeners are kept.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545098));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Each refresh scrolls back to the row stored by saveListPosition.
        scrollToSavedPosition();

        // Auto-play needs both a playlist and a bound service; when either is missing,
        // autoPlayTrack is kept for onServiceConnected to use.
        if (playlist == null || audioService == null)
        {
            return;
        }
        // An explicit track takes priority over autoPlayPending. It plays only if the service is
        // stopped, or paused on another playlist. Example: autoPlayTrack 2 while the service is
        // paused on this same list leaves playback alone, yet autoPlayTrack still drops to -1 so
        // it is not retried.
        if (autoPlayTrack >= 0)
        {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (!autoPlayPending)
        {
            return;
        }
        else
        {
            // A pending auto-play starts the first row under the same rule: only when the service
            // is stopped or paused on another playlist.
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
            {
                playTrack(0);
            }
        }
        // Reached after either auto-play branch, so a pending request is used up even when
        // playback was left alone.
        autoPlayPending = false;
    }

    @Override
    public final void onPlaylistItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index)
    {
        // The local cursor moves even when the service is not bound, so the playlist's current
        // index reflects the tap.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        // The item is read through the adapter, which holds the playlist that refreshAdapter or
        // onServiceConnected last gave it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null)
        {
            // Without a bound service nothing is sent to it; the tap only moves the local cursor.
            if (audioService != null)
            {
                // Before the play intent, the service gets this playlist, a start position of 0
                // and an unpaused start, so playback begins at the top of the chosen track.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setStartPaused(false);

                // The action string comes from the service itself, and TRACK_INDEX selects the
                // track within the playlist that was just handed over.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.sydeZa.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // If the binding was lost, the same intent is used to bind again and
                // onServiceConnected then refreshes the controls; otherwise they are refreshed
                // here.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Repeat and shuffle modes are stored in this named preference file, while the list position
     * uses the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.sydeZa.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToastMessage)
    {
        // The new mode goes to the service, the local playlist and the icon, so all three agree
        // before it is stored.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
                // The enum name is stored and read back with valueOf in getSavedRepeatMode; commit
                // writes synchronously before it returns.
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        // A null or empty message shows no toast. Menu selections pass null, and indicator taps
        // pass the text to show.
        if (showToastMessage != null && showToastMessage.length() > 0)
        {
            showToast(showToastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToastMessage)
    {
        // Choosing SHUFFLE reorders the local playlist at once; switching back to SEQUENTIAL only
        // changes the mode flag and keeps the current order.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        // The service's list is reshuffled only if its order differs from the local one. When both
        // fields refer to the same playlist, the orders already match after the shuffle above, and
        // a second shuffle is skipped.
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean replaceShuffledList = (playlist == null || !serviceList.hasSameOrder(playlist));
                if (replaceShuffledList)
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }
        if (showToastMessage != null && showToastMessage.length() > 0)
        {
            showToast(showToastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // getSavedRepeatMode returns null only when no preferences object is available; otherwise
        // a missing key reads as OFF. So the playlist and service values are consulted only in
        // that case. Example: nothing stored yet gives OFF, not the playlist's mode.
        Playlist.RepeatMode repeat = getSavedRepeatMode();
        if (repeat == null)
        {
            if (playlist != null)
            {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeat = audioService.getRepeatMode();
            }
            else
            {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Works like getRepeatMode: with preferences available, a missing key gives SEQUENTIAL, so the
     * playlist and service values are consulted only when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();
        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * A stored string that names no RepeatMode constant makes valueOf throw
     * IllegalArgumentException; setRepeatMode writes only names of constants.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return (prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * The key is PLAYLIST_MODE, written by setShuffleMode, and the default is SEQUENTIAL; an
     * unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return (prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    /**
     * Reads the activity-scoped preferences written by saveListPosition; with nothing saved, it
     * scrolls to row 0.
     */
    private void scrollToSavedPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int itemPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(itemPosition);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // Get index of the top item
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1) comes back when no row is fully visible, for example in an empty list,
        // so 0 is stored and the restore scroll gets a valid index.
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }

        // Store the list position and player state
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
                prefEditor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    // The player state name and current index are stored in the same activity
                    // preference file as the list index.
                    prefEditor.putString("playerState", playlist.playerState.name());
                    prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefEditor.commit();
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share action is pinned to the toolbar with its own icon; otherwise it
        // is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while needRefreshAction is set. Its reference is kept so the
        // spinner can be attached, and a spinner requested before the menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each menu display, so the checked shuffle entry reflects getShuffleMode at
        // that moment; any mode other than SEQUENTIAL checks shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int id = (shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                // OFF and any unlisted mode check repeat_mode_off. Example: ONE_TRACK checks
                // repeat_mode_single and ALL_TRACKS checks repeat_mode_all.
                int id = R.id.repeat_mode_off;
                switch (repeat)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean actionProcessed = false;

        switch (item.getItemId())
        {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionProcessed = true;
                break;

            case R.id.share:
                Intent shareIntent = null;
                String shareText = "";
                // The share text is chosen in order: the service's now-playing text when the
                // player is prepared and the text is not the no_track string, followed by the
                // item's uri if shareable; else the local current item through describeItem; else
                // a listening_to line with the source name.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // Example: a prepared service with empty now-playing text and an item without a
                // shareable uri leaves shareText empty, so the source name is used.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.getSourceName(this, sourceId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }

                actionProcessed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion result replaces the list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                actionProcessed = true;
                break;

            // The shuffle entries leave actionProcessed false, so after the mode changes the item
            // is also passed to the base class.
            case R.id.shuffle_mode_on:
                // Set shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                // Set shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries take effect only when a playlist exists; without one, actionProcessed
            // stays false and the item goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionProcessed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionProcessed = true;
                }
                break;

            // Stop is counted as handled even when no service is bound, in which case nothing is
            // sent.
            case R.id.stop:
                // Stop
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                actionProcessed = true;
                break;
        }

        if (actionProcessed)
        {
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True only when the service is bound, a playlist exists and it matches the service's playlist
     * by isSameAs; receivers and control handlers use this to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry encodes its action as the group id and the row as the item id, which
        // onContextItemSelected decodes. An invalid index gets no entries at all.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // The track-info entry is added only when the row's item exists.
                menu.add(CONTEXT_MENU_GROUP_TITLE, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a device with telephony, as isPhone
            // reports it.
            if (ringtoneMenuEnabled && isPhone())
            {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item)
    {
        boolean actionProcessed = false;

        // The item id carries the playlist row index set in onCreateItemContextMenu; -1 means no
        // row, and the item then goes straight to the base class.
        int index = item.getItemId();
        if (index != -1)
        {
            int groupId = item.getGroupId();

            switch (groupId)
            {
                // Setting a sound needs the WRITE_SETTINGS grant first. Without it,
                // requestWriteSettings sends the user to the system screen, and onActivityResult
                // later continues with requestStoragePermission. The three sound groups differ
                // only in the PERMISSION_* code they pass.
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(PERMISSION_RINGTONE_STORAGE, index);
                        }
                        else
                        {
                            requestWriteSettings(PERMISSION_RINGTONE_STORAGE, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(PERMISSION_NOTIFICATION_STORAGE, index);
                        }
                        else
                        {
                            requestWriteSettings(PERMISSION_NOTIFICATION_STORAGE, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(PERMISSION_ALARM_STORAGE, index);
                        }
                        else
                        {
                            requestWriteSettings(PERMISSION_ALARM_STORAGE, index);
                        }
                    }
                    break;

                // Share describes the chosen row, not the playing track, and shows a toast when
                // the row's item or the playlist is missing.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            String shareText = "";
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                shareText = describeItem(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to,
                                        AppUtils.getSourceName(this, sourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Track info starts indirectly: the item is stored in pendingAudioItem, and
                // showing the progress dialog makes onPrepareDialog start the lookup task.
                case CONTEXT_MENU_GROUP_TITLE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            pendingAudioItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                // Play downloads the item and starts playback when the download is done. Live
                // streams and items that cannot be downloaded are skipped.
                case Audio545098.CONTEXT_MENU_GROUP_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Separate request codes from IdGenerator keep the play and load
                            // PendingIntents apart; PendingIntents that differ only in their
                            // extras would otherwise match an existing one and keep its old
                            // extras.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String audioItemTitle = audioItem.title;
                            Intent playIntent = new Intent("com.sydeZa.audio.action.PLAY", null, this,
                                AudioService.class);
                            playIntent.putExtra("com.sydeZa.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.sydeZa.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.sydeZa.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The play intent also carries the playlist id, the manager's action
                            // prefix, the title when non-empty, and a PendingIntent that loads
                            // Audio545098_playlist.json through the manager.
                            playIntent.putExtra("com.sydeZa.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio545098_PlaylistManager.getActionPrefix());
                            if (audioItemTitle != null && !audioItemTitle.isEmpty())
                            {
                                playIntent.putExtra("com.sydeZa.extra.TITLE", audioItemTitle);
                            }
                            Intent playlistLoadIntent =
                                Audio545098_PlaylistManager.createLoadIntent(this, "Audio545098_playlist.json");
                            playIntent.putExtra("com.sydeZa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null)
                            {
                                // With a bound cache service the download starts by a direct call;
                                // otherwise an intent with AUTOPLAY true and the play
                                // PendingIntent asks AudioCacheService to do the same.
                                if (audioCacheService != null)
                                {
                                    audioCacheService
                                        .startDownload(audioItem.uri, false, true, pendingPlayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.sydeZa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.sydeZa.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.sydeZa.extra.AUTOPLAY", true);
                                    downloadIntent
                                        .putExtra("com.sydeZa.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                    }
                    break;

                // Download only fetches the file; its fallback intent sets AUTOPLAY to false and
                // carries no play intent.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.sydeZa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.sydeZa.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.sydeZa.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancel needs a bound cache service; no intent is sent in its place.
                case CONTEXT_MENU_GROUP_CANCEL:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Pause and stop act only on the row that is current in the playlist the service
                // is playing; other rows are ignored.
                case Audio545098.CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null && isPlayingThisPlaylist())
                    {
                        if (playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setStartPaused(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case Audio545098.CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null && isPlayingThisPlaylist())
                    {
                        if (playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setStartPaused(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Delete rewinds the current track if this row is the one playing, then sets the
                // cache count for the row's uri to 0; either change redraws the whole list.
                case Audio545098.CONTEXT_MENU_GROUP_DELETE:
                    if (audioService != null && playlist != null)
                    {
                        boolean servicePlaylistNeedsUpdating = (isPlayingThisPlaylist() && playlist.isCurrentIndex(index));
                        if (servicePlaylistNeedsUpdating)
                        {
                            audioService.startPosition = 0;
                            audioService.setStartPaused(false);
                            audioService.seekTo(0);
                        }
                        if (audioCacheService != null)
                        {
                            audioCacheService.setCount(playlist.getUri(index), 0);
                            servicePlaylistNeedsUpdating = true;
                        }
                        if (servicePlaylistNeedsUpdating)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Clear cache deletes the downloaded file for the row, by a direct call or by a
                // DELETE intent when the cache service is not bound.
                case Audio545098.CONTEXT_MENU_GROUP_CLEAR_CACHE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.sydeZa.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                deleteIntent.putExtra("com.sydeZa.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Both playback-choice groups play the row through playTrack in the same way.
                case Audio545098.CONTEXT_MENU_GROUP_PLAYBACK_AUDIO_STREAM:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case Audio545098.CONTEXT_MENU_GROUP_PLAYBACK_ANDROID_PLAYER:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Unknown groups return the base class result directly, without setting
                // actionProcessed.
                default:
                    return super.onContextItemSelected(item);
            }

            actionProcessed = true;
        }

        if (actionProcessed)
        {
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE, then sets the track at playlist index trackIndex as
     * ringtone, notification or alarm sound. type is a PERMISSION_* value and
     * doubles as the permission request code, which onRequestPermissionsResult maps back to a
     * RingtoneManager type. The pending fields keep both values across the system dialog and
     * return to -1 once the request ends either way.
     */
    private void requestStoragePermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the permission, the rationale dialog is shown first when the platform asks for
        // it; otherwise the system request starts at once. Either way the pending fields keep the
        // type and index for onRequestPermissionsResult.
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // Explain why the permission is needed before asking for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    return;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingPermissionType, read when the
                                    // button is pressed rather than captured, so it must still
                                    // hold the type stored above.
                                    ActivityCompat.requestPermissions(Audio545098.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    return;

                                case DialogInterface.BUTTON_NEUTRAL:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            // Ask for the permission directly
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // We have permission
            switch (type)
            {
                // Each PERMISSION_* code maps to one RingtoneManager type; an unknown type matches
                // no case and only clears the pending fields.
                case PERMISSION_RINGTONE_STORAGE:
                    requestRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION_STORAGE:
                    requestRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM_STORAGE:
                    requestRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share clickHandler, which tells them apart by the which argument; no neutral
     * button is added, so the neutral cases in the handlers are reached only through their default
     * branch. cancelHandler covers a cancel such as the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog alertDialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(
            cancelHandler).create();
        alertDialog.show();
    }

    /**
     * pendingTrackIndex still holds the track index stored by requestStoragePermission. Both
     * pending fields are cleared at the end, whether or not the permission was granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_RINGTONE_STORAGE:
                // An empty grantResults array counts as denied: no sound is set, and the pending
                // fields are cleared below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    requestRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    requestRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    requestRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Other request codes go to the base class, and the pending fields are still cleared
            // afterwards.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending type and index, then asks for confirmation before opening the system
     * WRITE_SETTINGS screen; only the positive button keeps the pending values, because
     * onActivityResult needs them to continue.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page of the package com.sydeZa
                            // directly; the result returns to onActivityResult under
                            // REQUEST_WRITE_SETTINGS.
                            intent.setData(Uri.parse("package:com.sydeZa"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            return;

                        case DialogInterface.BUTTON_NEUTRAL:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that, there is no runtime check and
     * true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Called from the lookup tasks' listeners, which may run off the main thread. The task fields
     * are cleared at once, and the UI work is posted to handler, which belongs to the thread that
     * created the activity.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadedItem loadedItem)
    {
        currentLookupTask = null;
        pendingAudioItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    // The progress dialog is removed rather than just dismissed, so it is dropped
                    // from the managed dialogs and is not restored after recreation.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // A real result, not LoadedItem.empty(), adds the current song to the title
                    // and fills in the stream stats. Example: title "Radio" and current song
                    // "Tune" give "Radio", two line separators, then "Tune".
                    if (loadedItem != null && loadedItem != LoadedItem.empty())
                    {
                        String lineFeed = System.getProperty("line.separator");
                        if (loadedItem.getCurrentSong().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + lineFeed + lineFeed + loadedItem.getCurrentSong();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // status 0 means offline; any other value means online.
                        trackInfoShoutcast = getString(
                            (loadedItem.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline))
                            + lineFeed
                            + getString(R.string.metadata_current_listeners, loadedItem.currentListeners,
                                loadedItem.uniqueListeners)
                            + lineFeed
                            + getString(R.string.metadata_peak_listeners, loadedItem.peakListeners) + lineFeed
                            + getString(R.string.metadata_max_listeners, loadedItem.maxListeners) + lineFeed
                            + getString(R.string.metadata_bitrate, loadedItem.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared on every lookup, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The scroll is reset so a new info dialog opens at the top, and
                    // showingTrackInfo lets onSaveInstanceState capture the dialog's state.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml, so a null url never counts as new.
     * onPrepareDialog uses this to skip the network lookup for the live stream url held in
     * lastBadHtml.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Each managed dialog is built here once; onPrepareDialog fills it in every time it is shown.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so state saved after the dialog
                // closes does not mark it as open.
                builder
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and discards the dialog;
                // with no task set, the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel the lookup when the progress dialog is cancelled
                        if (currentLookupTask != null)
                        {
                            currentLookupTask.cancel(true);
                            currentLookupTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The info view is filled from the trackInfo* fields, and only while
                // showingTrackInfo is set and the view exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Each optional section (artist, album, year, stream stats, description) hides its
                // heading, divider line and text when its string is null or empty, and shows all
                // three otherwise; the same pattern repeats below.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // The trackInfoShoutcast section holds the status, listener counts and bitrate
                // built by showTrackInfo; it is empty when no stats were loaded.
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted Runnable so it runs after
                        // the text has been laid out; it is restored only when a description is
                        // shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            // Starts the lookup for pendingAudioItem: non-live items use an asset or stream
            // reader, live streams use a playback lookup. Each path reports back through
            // showTrackInfo or a failure handler that removes this dialog.
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null)
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        pendingAudioItem = audioItem;
                        // Read the track info from the file or stream
                        InfoTaskListener listener = new InfoTaskListener()
                        {
                            // Success goes to showTrackInfo, which moves to the UI thread itself.
                            public final void onLoadFinished(LoadedItem loadedItem)
                            {
                                showTrackInfo(audioItem, loadedItem);
                            }

                            // Failure shows the reason as a toast on the UI thread and drops the
                            // pending item along with the dialog.
                            public final void onLoadFailed(final String reason)
                            {
                                currentLookupTask = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public final void run()
                                        {
                                            Toast.makeText(Audio545098.this, reason, Toast.LENGTH_LONG).show();

                                            pendingAudioItem = null;

                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths join the playlist's audioFolder with the uri. Example:
                        // folder "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
                        // folder opens "a.mp3".
                        if (audioItem.isAsset())
                        {
                            AssetLoadTask assetLoadTask = new AssetLoadTask(listener);
                            currentLookupTask = assetLoadTask;
                            try
                            {
                                final String url = audioItem.uri;
                                final String audioFolder = playlist.audioFolder;
                                final String audioPath =
                                    (audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url);
                                final AssetFileDescriptor afd = getAssets().openFd(audioPath);
                                assetLoadTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, no task runs; the fields are
                                // cleared and removing the progress dialog is posted to the UI
                                // thread.
                                e.printStackTrace();

                                currentLookupTask = null;
                                pendingAudioItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public final void run()
                                        {
                                            pendingAudioItem = null;

                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Non-asset items are read from their uri by StreamLoadTask.
                            StreamLoadTask streamLoadTask = new StreamLoadTask(listener);
                            currentLookupTask = streamLoadTask;
                            streamLoadTask.execute(audioItem.uri);
                        }
                    }
                    else
                    {
                        // Live streams are looked up over the network unless the uri matches
                        // lastBadHtml; in that case the info dialog opens at once with only the
                        // item's own title and description.
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingAudioItem = audioItem;
                            // Lookup shoutcast info
                            PlaybackLoadTask playbackLoadTask = new PlaybackLoadTask(new InfoTaskListener()
                            {
                                public final void onLoadFinished(LoadedItem loadedItem)
                                {
                                    showTrackInfo(audioItem, loadedItem);
                                }

                                public final void onLoadFailed(String reason)
                                {
                                    currentLookupTask = null;

                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            public final void run()
                                            {
                                                pendingAudioItem = null;

                                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            }
                                        });
                                    }
                                }
                            });
                            currentLookupTask = playbackLoadTask;
                            playbackLoadTask.execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfo(audioItem, LoadedItem.empty());
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to look up; removing the dialog is
                    // posted so it happens after the current showDialog call has finished.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public final void run()
                            {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the WRITE_SETTINGS screen: if the grant now exists and a request is
        // pending, the storage step continues with the saved type and index; otherwise the pending
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Managed dialog ids. Their values overlap the PERMISSION_* codes below, which belong to a
     * separate space: permission request codes and context-menu groups.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Permission request codes for setting a track as ringtone, notification or alarm sound
    private static final int PERMISSION_RINGTONE_STORAGE = 1;
    private static final int PERMISSION_NOTIFICATION_STORAGE = 2;
    private static final int PERMISSION_ALARM_STORAGE = 3;

    /**
     * Set by onCreateDialog; null until the info dialog has been created once.
     */
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo* strings hold the info dialog's content; they are saved
     * and restored through the Bundle so the dialog can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while a lookup is requested or running; showTrackInfo, the failure handlers and
     * onDestroy clear it.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    InfoTask currentLookupTask;
    /**
     * Saved and restored under the key LastBad7Html; isNewHtml compares urls against it.
     */
    volatile String lastBadHtml;

    /**
     * Set from Playlist.isExpandable on the track type and file arrays. It decides between loading
     * through the manager and building from resources, and it enables saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Request code for the WRITE_SETTINGS screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * True while the info dialog is open. It is saved, and on recreation it feeds the max-age
     * choice in onCreate and lets onPrepareDialog refill the dialog.
     */
    boolean showingTrackInfo;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_TITLE = 6;
    /**
     * The ringtone, notification and alarm groups reuse the PERMISSION_* values 1 to 3. Every
     * group value must stay distinct, because onContextItemSelected switches on them.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = PERMISSION_RINGTONE_STORAGE;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = PERMISSION_NOTIFICATION_STORAGE;
    private static final int CONTEXT_MENU_GROUP_ALARM = PERMISSION_ALARM_STORAGE;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    /**
     * The play, download, cancel, pause, stop, delete and clear-cache groups use 11 to 19, with
     * the two playback groups at 14 and 15, so none collides with 1 to 6.
     */
    private static final int CONTEXT_MENU_GROUP_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_DELETE = 18;
    private static final int CONTEXT_MENU_GROUP_CLEAR_CACHE = 19;

    private static final int CONTEXT_MENU_GROUP_PLAYBACK_AUDIO_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAYBACK_ANDROID_PLAYER = 15;

    // Playlist
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingHolder pendingDownload;

    // Player controls
    private SeekBar seekBar;
    /**
     * Views are looked up on first use and cached. seekBar is looked up again on each
     * updateSeekBar call, and onStop clears seekBar and trackTitleView.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate asks AppUtils for the source id.
     */
    int sourceId = -1;

    /**
     * -1 means no permission flow is waiting. The type field holds a PERMISSION_* value, and
     * the track index field holds a playlist index.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether to refresh or clear the title.
     */
    private String statusText;

    /**
     * The value used before onStart reads the preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quick repeated taps replace the message instead of
     * queuing new toasts.
     */
    private Toast toast = null;

    /**
     * Starting tints; applyColors replaces them from the theme or the toolbar swatch.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * The last toolbar color from onToolbarSwatchReady, also used as the controls background.
     */
    private int toolbarColor;

    // Flags that enable the context menu entries
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Controls the share action in the options menu; the context-menu share uses shareMenuEnabled
     * instead.
     */
    private boolean shareActionEnabled = true;

    // Service Connection to AudioService
    private boolean serviceBound = false;
    /**
     * serviceBound is set on connection and cleared on disconnect or in onStop. serviceBinding
     * marks a bindService call made in onStart or playTrack and is cleared only in onStop.
     */
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreate; all three receivers are registered with this in-process broadcaster.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Toggled by blinkTimer's runnable to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so its Runnables run on the thread that built the activity; the
     * lookup callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra, -1 when none; reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinder, whose reference yields the AudioService; a
            // cleared reference leaves audioService null, which the checks below handle.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first so they match the service before the playlist is
            // reconciled.
            updateSeekBar();

            // A service paused on this list starts the blinking time text at once, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                // A service with no tracks takes this activity's playlist. A service already
                // holding the same playlist has its object adopted here, so both sides share one
                // current index and player state, and the adapter shows it. A different non-empty
                // list is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setStartPaused(false);
                }
                else
                {
                    if (playlist.isSameAs(serviceList))
                    {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setStartPaused(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // The explicit track from the start intent plays here without checking the player
                // state, unlike in refreshAdapter, which first checks whether the service is
                // stopped or paused on another list.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The icons are redrawn because the modes may now come from the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private boolean audioCacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Once connected, the cache service runs mergeAndDelete on audio_cache.dat and is then
            // pointed at this activity's own Audio545098_cache.dat.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCacheFilename("Audio545098_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            // Any pending download is dropped when the cache service goes away.
            pendingDownload = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible, and nothing toggles
     * while currentTimeView is still null; stopBlinking stops the timer and forces the text
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service, and reposts itself after 1000 ms
     * only while the service is playing, so pausing or stopping ends the loop; updateSeekBar and
     * the Playing broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int playerPosition = audioService.getCurrentPosition();
                // -1 means the service has no position, and the text then shows 0:00.
                if (playerPosition != -1)
                {
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText(TimeFormat.format(playerPosition));
                }
                else
                {
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The running sync task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that checks each playlist item's cache entry against the files on disk and
     * the player, returning a Boolean that tells onPostExecute whether rows must be redrawn. The
     * activity field must be set before execute, because it is read without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio545098 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Works only when both a playlist and a bound cache service exist; otherwise it
            // reports no change.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When storage is not readable, every file counts as missing, so downloaded
                // entries are marked not downloaded.
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean networkAvailable = NetworkUtils.isAvailable();

                // Without a player only the disk state is checked; with one, play states and
                // queued downloads are handled as well.
                if (activity.audioService == null)
                {
                    final int audioItemCount = activity.playlist.size();
                    for (int i = 0; i < audioItemCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded entry whose file is gone is marked not downloaded.
                                // An entry in the DOWNLOADED state without the flag is corrected
                                // either way: flagged downloaded if the file exists, reset to NONE
                                // if not, and always counted as a change.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = false;
                                    if (storageReadable)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            // A null or empty relativePath counts as a missing
                                            // file.
                                            if (cacheItem.relativePath != null && cacheItem.relativePath.length() > 0)
                                            {
                                                String absolutePath =
                                                    activity.audioCacheService.getAbsolutePath(cacheItem.relativePath);
                                                File cachedFile = new File(absolutePath);
                                                if (cachedFile.exists())
                                                {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if (storageReadable)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.relativePath != null && cacheItem.relativePath.length() > 0)
                                            {
                                                String absolutePath =
                                                    activity.audioCacheService.getAbsolutePath(cacheItem.relativePath);
                                                File cachedFile = new File(absolutePath);
                                                if (cachedFile.exists())
                                                {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so no row counts as current.
                    boolean playingThisPlaylist = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                    AudioItem currentAudioItem =
                        (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int audioItemCount = activity.playlist.size();
                    for (int i = 0; i < audioItemCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            // current marks the row that the service is playing right now.
                            boolean current = (playingThisPlaylist && audioItem.isSameTrack(currentAudioItem));
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = false;
                                    if (storageReadable)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.relativePath != null && cacheItem.relativePath.length() > 0)
                                            {
                                                String absolutePath =
                                                    activity.audioCacheService.getAbsolutePath(cacheItem.relativePath);
                                                File cachedFile = new File(absolutePath);
                                                if (cachedFile.exists())
                                                {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if (storageReadable)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.relativePath != null && cacheItem.relativePath.length() > 0)
                                            {
                                                String absolutePath =
                                                    activity.audioCacheService.getAbsolutePath(cacheItem.relativePath);
                                                File cachedFile = new File(absolutePath);
                                                if (cachedFile.exists())
                                                {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading when the network is available,
                                // skipping live streams and items that cannot be downloaded.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Start queued downloads
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // current one is out of date and becomes STOPPED.
                                    if (!playingThisPlaylist || !current)
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. These updates run whether or not
                            // the url is in the cache, and each counts as a change.
                            if (playingThisPlaylist && current)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean from doInBackground decides whether to redraw the list; a cancelled task
            // skips the redraw.
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Copies the service's broadcasts into the controls. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.sydeZa.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.sydeZa.extra.STATE");
                intent.getIntExtra("com.sydeZa.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact PlayerState name; a missing or unknown state string
                // makes it throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state)
                {
                    // Preparing shows the pause button, stops blinking, resets the progress to 0
                    // and shows the new title.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again here because onStop clears the field. A
                    // title other than the no_track text is cleared to blank.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing goes through updateSeekBar, which also restarts progressUpdater.
                    case Playing:
                        updateSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blinking time text.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                }

                // After any state change the whole list is redrawn so the rows reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.sydeZa.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra is 0 when absent.
                    int position = intent.getIntExtra("com.sydeZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.sydeZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String showText = intent.getStringExtra("com.sydeZa.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text that arrives while the player is stopped is
                // blanked unless the title already shows no_track.
                if (showText == null || showText.length() == 0)
                {
                    showText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            showText = "";
                        }
                    }
                }

                setTrackTitle(showText);
            }
            else if ("com.sydeZa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.sydeZa.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.sydeZa.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions; neither branch acts on the
     * broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.sydeZa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.sydeZa.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Gives a newly loaded or expanded playlist to the service while keeping its place. Callers
     * set the playlist field to newPlaylist first, so the identity test below compares the service
     * list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.checkState();
                // If the service already holds this exact object, there is no index to carry over.
                // If it holds an unrelated playlist, the method returns without touching the
                // service.
                if (!serviceList.isIdentical(playlist))
                {
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when its row still holds the playing item;
                    // otherwise the playing item is searched for in the new list by item, then by
                    // uri. Example: service index 4 with the playing item now at row 2 of the new
                    // list; row 4 no longer matches, indexOf returns 2, and the new list's cursor
                    // goes to 2.
                    int serviceListCurrentIndex = serviceList.getCurrentIndex();
                    boolean useCurrentIndex =
                        (serviceListCurrentIndex != -1 && AudioItem
                            .areSameTrack(serviceList.getItem(serviceListCurrentIndex),
                                audioService.getCurrentItem()));
                    if (!useCurrentIndex)
                    {
                        AudioItem audioItem =
                            audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            int audioIdx = newPlaylist.indexOf(audioItem);
                            if (audioIdx == -1)
                            {
                                audioIdx = newPlaylist.indexOfUri(audioItem.uri);
                            }
                            serviceListCurrentIndex = audioIdx;
                        }
                        else
                        {
                            serviceListCurrentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves its cursor where it was.
                    if (newPlaylist.isValidIndex(serviceListCurrentIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceListCurrentIndex);
                    }
                }

                // The player state is copied whenever the service had a list, so the new list
                // carries it.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached when the service had no list or held a matching one; the service then gets
            // the new playlist and a start position of 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's results: LOADED and EXPANDED install the new playlist, NOT_LOADED
     * starts an expansion, and ERROR stops the spinner after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            Playlist newPlaylist = null;
            boolean playlistsMatch = false;
            String action = intent.getAction();
            if ("com.sydeZa.Audio545098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service was on the old playlist, or on none, is checked before the
                // field is replaced; afterwards the comparison would use the new list.
                playlistsMatch = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Carry the current repeat and shuffle modes over to the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its playlist through a static getter; a null result
                // leaves the current list in place.
                newPlaylist = Audio545098_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is passed back to the manager to be saved.
                    savePlaylist();

                    // If the service was on the old list or had none, it is switched to the new
                    // one.
                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.sydeZa.Audio545098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that did not succeed is followed by an expansion, which rebuilds the list
                // from the resource arrays.
                expandPlaylist();
            }
            else if ("com.sydeZa.Audio545098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same steps as PLAYLIST_LOADED except for saving, since expandPlaylist
                // already asked the manager to save after expanding; the spinner stops whether or
                // not a playlist came back.
                playlistsMatch = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Carry the current repeat and shuffle modes over to the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio545098_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.sydeZa.Audio545098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.sydeZa.Audio545098.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has a
                // visible effect, stopping the spinner.
                String status = intent.getStringExtra("com.sydeZa.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Replaces the refresh item with the refresh_progress layout as its action view. If the menu
     * is not built yet, the request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Puts the plain refresh item back and drops any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service's state: the idle look when the service is unbound
     * or plays another playlist, and position, duration and title otherwise.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Idle state: the seek bar is disabled and zeroed, play is shown, both times read
            // 0:00, the title is no_track, blinking stops and the rows are redrawn.
            if (audioService == null || (!isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                // Duration and position are read only once the player is prepared; before that the
                // bar stays at 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed when its view was lost or when it holds nothing or
                    // the no_track text; any other status, such as an error message, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int playerPosition = audioService.getCurrentPosition();
                    if (playerPosition != -1)
                    {
                        seekBar.setProgress(playerPosition);
                        setCurrentTimeText(TimeFormat.format(playerPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00 instead of a negative time.
                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // The once-a-second updater is scheduled only while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Listen for seek changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service is playing this
                        // playlist; the time text follows the drag in either case, as long as a
                        // service is bound.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Play or pause visibility follows the service's current playing state.
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load Audio545098_playlist.json with maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; the answer returns as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * ERROR.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.sydeZa.Audio545098.PlaylistManager.action.LOAD", null, this,
            Audio545098_PlaylistManager.class);
        intent.putExtra("com.sydeZa.PlaylistManager.extra.FILENAME", "Audio545098_playlist.json");
        intent.putExtra("com.sydeZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is placed with the manager through setCurrentPlaylist before the SAVE intent is
     * sent, because the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.sydeZa.Audio545098.PlaylistManager.action.SAVE", null, this,
            Audio545098_PlaylistManager.class);
        intent.putExtra("com.sydeZa.PlaylistManager.extra.FILENAME", "Audio545098_playlist.json");
        Audio545098_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A device that reports PHONE_TYPE_NONE has no telephony and gets false; a missing
     * TelephonyManager counts as a phone.
     */
    private boolean isPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Last step of the sound-setting flow, after both permissions. It checks storage, the
     * playlist, the index and the item type, then hands the item to SetRingtoneService; each
     * failed check shows its own toast.
     */
    private void requestRingtone(int index, int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (audioItem != null)
                {
                    // Live streams cannot be set as a sound; the toast names the requested type
                    // through getTypeLabel.
                    if (audioItem.type.isLiveStream())
                    {
                        String typeStr = getTypeLabel(ringtoneType);
                        Toast.makeText(Audio545098.this, getString(R.string.unable_to_set_live_stream, typeStr),
                            Toast.LENGTH_LONG)
                            .show();
                    }
                    else
                    {
                        boolean isPhone = isPhone();
                        // Ringtones need telephony; notification and alarm sounds are allowed on
                        // any device.
                        if (isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(Audio545098.this, SetRingtoneService.class);
                            intent.putExtra("com.sydeZa.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The playlist's audio folder is sent along with the item, the same
                            // folder the info lookup joins with asset uris.
                            intent.putExtra("com.sydeZa.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.sydeZa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(Audio545098.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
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
            String typeStr = getTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeStr), Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getTypeLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only media (MEDIA_MOUNTED_READ_ONLY) and missing media fail.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds a one-line description for sharing. Example: title "Song", no album, artist "Ann",
     * year "1999" gives "Song (Ann, 1999)", and a shareable uri follows after a space. With no
     * title the uri alone is used. The result is always wrapped in the listening_to string, even
     * when it is empty.
     */
    private String describeItem(AudioItem audioItem)
    {
        String showText = "";
        if (audioItem != null)
        {
            String audioItemTitle = audioItem.title;
            if (audioItemTitle != null && audioItemTitle.length() > 0)
            {
                String audioItemAlbum = audioItem.album;
                String audioItemArtist = audioItem.artist;
                String audioItemYear = audioItem.year;
                boolean showAlbum = (audioItemAlbum != null && audioItemAlbum.length() > 0);
                boolean showArtist = (audioItemArtist != null && audioItemArtist.length() > 0);
                boolean showYear = (audioItemYear != null && audioItemYear.length() > 0);
                if (showAlbum || showArtist || showYear)
                {
                    // The parentheses list album, artist and year in that order, separated by
                    // commas, skipping the empty ones.
                    audioItemTitle += (" (");
                    if (showAlbum)
                    {
                        audioItemTitle += (audioItemAlbum);
                        if (showArtist)
                        {
                            audioItemTitle += (", " + audioItemArtist);
                        }
                        if (showYear)
                        {
                            audioItemTitle += (", " + audioItemYear);
                        }
                    }
                    else if (showArtist)
                    {
                        audioItemTitle += (audioItemArtist);
                        if (showYear)
                        {
                            audioItemTitle += (", " + audioItemYear);
                        }
                    }
                    else if (showYear)
                    {
                        audioItemTitle += (audioItemYear);
                    }
                    audioItemTitle += (")");
                }

                if (audioItem.hasShareableUri())
                {
                    if (audioItemTitle.length() > 0)
                    {
                        audioItemTitle += (" ");
                    }
                    audioItemTitle += (audioItem.uri);
                }

                showText = audioItemTitle;
            }
            else
            {
                String audioItemUri = audioItem.uri;
                if (audioItemUri != null && audioItemUri.length() > 0)
                {
                    showText = audioItemUri;
                }
            }
        }

        showText = getString(R.string.listening_to, showText);

        return showText;
    }

    public void onClick(View view)
    {
        final int viewId;

        if (view != null)
        {
            viewId = view.getId();

            // Play hands this playlist to the service and starts the current index from position
            // 0, or index 0 when there is no playlist.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sydeZa.extra.TRACK_INDEX", index);
                    intent.putExtra("com.sydeZa.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, Audio545098.this,
                        audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio545098.this,
                        audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service plays this list, it moves to the previous track itself;
                // otherwise only the local cursor moves and the rows are redrawn, with no
                // playback.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio545098.this,
                        audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                // Next works like prev; the local move passes AdvanceReason.MANUAL.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, Audio545098.this,
                        audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so a tap toggles between SHUFFLE
                // and SEQUENTIAL and shows the matching toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean isShuffleEnabled =
                    (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL);

                setShuffleMode(
                    (isShuffleEnabled ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE),
                    getString((isShuffleEnabled ? R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on)));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when asked for and the service
     * is playing this playlist. Example: showPause true while the service plays another list still
     * shows play.
     */
    private void updatePlayControls(boolean showPause)
    {
        showPause = (showPause && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and other modes reload the shuffle drawable with the inactive tint; SHUFFLE
     * changes only the tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    Drawable vectorDrawable2 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    ib.setImageDrawable(vectorDrawable2);

                    ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    Drawable vectorDrawable3 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    ib.setImageDrawable(vectorDrawable3);

                    ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK switches to the repeat-one
     * icon, and ALL_TRACKS uses the plain icon with activeTint, so it differs from OFF only in
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat)
    {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            switch (repeat)
            {
                case OFF:
                    Drawable vectorDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(vectorDrawable);
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    Drawable vectorDrawable1 = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    iv.setImageDrawable(vectorDrawable1);
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    Drawable vectorDrawable2 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(vectorDrawable2);
                    iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    Drawable vectorDrawable3 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(vectorDrawable3);
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast's text is replaced and the
     * toast shown again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; a layout without it is skipped.
     */
    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Same caching as setTotalTimeText; blinkTimer and stopBlinking rely on currentTimeView being
     * set here.
     */
    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise stops the timer and forces
     * the time visible, since the timer may have stopped on an invisible tick.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
