/*
 * Lists one playlist's tracks, plays a tapped row through the bound AudioService, and shows a
 * row's track info. The playlist is either built at once from four resource arrays or requested
 * from the playlist manager service with a LOAD intent; the manager answers with broadcasts, and
 * NOT_LOADED leads to an EXPAND request whose result comes back as another broadcast. Track info
 * runs in steps: the context menu stores pendingItem and shows the progress dialog, preparing it
 * starts a lookup task, and that task's callback fills the trackInfo fields and shows the info
 * dialog. The service binding and both receivers are set up in onStart and released in onStop, so
 * broadcasts reach the list only while the screen is started.
 */
package com.sydeZa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The screen of the playlist Audioplayer_1588936471_544c525249, whose manager is
 * Audioplayer_1588936471_544c525249_PlaylistManager. It lists the tracks, plays a tapped row
 * through AudioService, and shows a row's track info (dialog 2) after a lookup that runs under a
 * progress dialog (dialog 3).
 */
public class Audioplayer_1588936471_544c525249 extends AndromoActivity
        implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{

    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The same name is given to the playlist built in onCreate and to the one handed to the
     * manager for expansion.
     */
    private static final String PLAYLIST_NAME = "Audioplayer_1588936471_544c525249/playlist_1";
    /**
     * File the manager reads on LOAD and writes after EXPAND when saving is asked for.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1588936471_544c525249_playlist.json";
    /**
     * Prefix of the manager's actions and broadcasts; the receiver matches actions against the
     * same concatenated strings, so both sides must stay in step.
     */
    private static final String MANAGER_PREFIX = "com.sydeZa.Audioplayer_1588936471_544c525249.PlaylistManager.";
    /** A saved playlist up to a day old is used as it is; an older one is expanded again. */
    private static final long MAX_AGE_MILLISECS = 86400000L;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the main thread; lookup results reach the dialogs through it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound;
    /**
     * True from bindService until the connection arrives, so onStart does not bind twice and
     * onStop still unbinds a pending binding.
     */
    private boolean serviceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;
    /**
     * Null until built or delivered by the manager; it may be replaced by the service's or the
     * manager's instance of the same playlist.
     */
    Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * True while dialog 2 is up; it is saved across restarts, and the OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info view, saved while dialog 2 is up and applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoPath;
    /**
     * The item whose info is being looked up; it is non-null while dialog 3 waits, and it is saved
     * so the lookup can start again after a restart.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    InfoTask infoTask;
    /** The address of a live stream whose status page was missing or unreadable; it is not asked again. */
    volatile String lastBadHtml;

    /**
     * Takes the service's own instance of this playlist when it plays it, so that the rows follow
     * the index and state that playback changes.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // audioService is checked for null before anything uses it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            serviceBinding = false;
            // The service's playlist is adopted only when it is the same playlist as this
            // screen's; otherwise the screen keeps its own and the service goes on with its other
            // playlist untouched.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()))
            {
                playlist = audioService.getPlaylist();
                refreshPlaylistView();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // serviceBinding is left as it is here; onStop still calls unbindService while
            // serviceBound or serviceBinding is set.
            serviceBound = false;
            audioService = null;
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1588936471_544c525249_activity_title);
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
        setContentView(R.layout.audio_main);
    }

    /**
     * Restores the track-info state, then either asks the manager for the playlist (when it has a
     * podcast feed to expand) or builds it from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588936471_544c525249_activity_title);
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The bundle is non-null only when the activity is recreated; the keys must match those
        // written in onSaveInstanceState.
        if (bundle != null)
        {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // Stays null when no lookup was pending, because the key is written only for a
            // non-null item.
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoGenre = bundle.getString("TrackInfoGenre");
            this.trackInfoComment = bundle.getString("TrackInfoComment");
            this.trackInfoPath = bundle.getString("TrackInfoPath");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
        }
        // While the manager is at work its broadcasts bring the playlist.
        if (!Audioplayer_1588936471_544c525249_PlaylistManager.isLoading(this))
        {
            // Whether expansion is needed depends only on the track types and files arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588936471_544c525249_track_types, R.array.Audioplayer_1588936471_544c525249_track_files);
            if (this.playlistExpandable)
            {
                // Any saved age will do while the track info is up or being looked up.
                loadPlaylist(!this.showingTrackInfo && this.pendingItem == null ? MAX_AGE_MILLISECS : 0L);
            }
            else
            {
                // Non-expandable path: the playlist comes straight from the files, titles,
                // descriptions and types arrays, and the view is filled without any broadcast.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistName = PLAYLIST_NAME;
                playlistBuilder.addTracks(this, R.array.Audioplayer_1588936471_544c525249_track_files, R.array.Audioplayer_1588936471_544c525249_track_titles,
                        R.array.Audioplayer_1588936471_544c525249_track_descriptions, R.array.Audioplayer_1588936471_544c525249_track_types);
                playlistBuilder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                playlistBuilder.ownerClassName = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Binds once per start; BIND_AUTO_CREATE creates the service if it isn't running.
        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            Intent intent = new Intent("com.sydeZa.audio.action.START", null, this, AudioService.class);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Registered once per start; onStop nulls the field, so the next onStart registers a fresh
        // receiver.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.sydeZa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sydeZa.broadcast.TRACK_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Unbinds even if the connection never arrived, and resets both flags so the next onStart
        // binds again.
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
        if (this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
    }

    @Override
    public void onDestroy()
    {
        // The lookup is cancelled with interruption allowed and the field cleared before the
        // activity goes away.
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Written only when non-null, matching the null default onCreate gets back.
        if (this.pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the info view is up; otherwise it is not written
        // and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            bundle.putInt("TrackInfoScrollY", this.trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoGenre", this.trackInfoGenre);
        bundle.putString("TrackInfoComment", this.trackInfoComment);
        bundle.putString("TrackInfoPath", this.trackInfoPath);
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Audioplayer_1588936471_544c525249_PlaylistManager.class);
        intent.putExtra("com.sydeZa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.sydeZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The manager reads the playlist's name from its static slot, so it is set before the intent
     * goes out. The expanded playlist is saved for the next start.
     */
    private void startPlaylistExpansion()
    {
        // The intent targets the application context, so it does not depend on this activity.
        Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, getApplicationContext(), Audioplayer_1588936471_544c525249_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistName = PLAYLIST_NAME;
        playlistBuilder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        playlistBuilder.ownerClassName = getClass().getName();
        // Must run before startService, since the manager reads this slot when it handles EXPAND.
        Audioplayer_1588936471_544c525249_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.sydeZa.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588936471_544c525249_track_files);
        intent.putExtra("com.sydeZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588936471_544c525249_track_titles);
        intent.putExtra("com.sydeZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588936471_544c525249_track_descriptions);
        intent.putExtra("com.sydeZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588936471_544c525249_track_types);
        intent.putExtra("com.sydeZa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Saving lets a later LOAD within the age limit find the expanded playlist instead of
        // expanding again.
        intent.putExtra("com.sydeZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void refreshPlaylistView()
    {
        // The first call creates the adapter; later calls swap the playlist into the existing one
        // so the list keeps its layout.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter == null)
        {
            // This activity is passed as the first three arguments; it implements both listener
            // interfaces the adapter calls back.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio545100));
        }
        else
        {
            playlistAdapter.setPlaylist(this.playlist);
        }
    }

    @Override
    public final void onPlaylistItemClick(int position)
    {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
        }
    }

    /**
     * Hands the playlist to the service and asks it to play the track; nothing happens before the
     * service is bound.
     */
    private void playTrackAt(int position)
    {
        // No playlist, or no item at the position, means nothing is played.
        AudioItem item = (this.playlist != null ? this.playlist.getItem(position) : null);
        if (item != null && this.audioService != null)
        {
            // The index is set before the service gets the playlist, so the service and the rows
            // agree on the current track.
            this.playlist.setCurrentIndex(position);
            this.audioService.setPlaylist(this.playlist);
            // Playback starts from the beginning of the track and not paused.
            this.audioService.startPosition = 0;
            this.audioService.setStartPaused(false);
            // The play action comes from the service, and the position goes along as the track
            // index extra.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.sydeZa.extra.TRACK_INDEX", position);
            startService(intent);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        AudioItem audioItem = (this.playlist != null ? this.playlist.getItem(position) : null);
        if (audioItem != null)
        {
            contextMenu.setHeaderTitle(audioItem.title);
            // Group 6 marks the track-info action and the item id carries the row position;
            // onContextItemSelected decodes both.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * The item id is the row's position, the group id the action: 6 is track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item is looked up by the menu item's id, which onCreateItemContextMenu set to the
        // row position.
        AudioItem audioItem = (this.playlist != null ? this.playlist.getItem(menuItem.getItemId()) : null);
        if (menuItem.getGroupId() == 6 && audioItem != null)
        {
            this.pendingItem = audioItem;
            // Showing dialog 3 triggers onPrepareDialog, which starts the lookup for pendingItem.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Shows a live stream's statistics; without them, the track's title and address only.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadedItem result)
    {
        // The lookup is finished, so the task and the pending item are cleared before dialog 2 is
        // prepared.
        this.infoTask = null;
        this.pendingItem = null;
        // Compared by reference with the empty result that startInfoRequest passes for an address
        // known to fail; either case shows only the title and address.
        if (result == null || result == LoadedItem.empty())
        {
            this.handler.post(new ShowTitleOnly(this, item));
            return;
        }
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Dialog 3 is removed rather than dismissed, so the next showDialog(3) creates it
                // anew and runs onPrepareDialog again.
                removeDialog(3);
                String lineSeparator = System.getProperty("line.separator");
                String song = result.getCurrentSong();
                // For example a title "Radio" and song "Hits" give "Radio", a blank line, then
                // "Hits"; an empty song leaves just "Radio".
                trackInfoTitle = (song.length() > 0 ? item.title + lineSeparator + lineSeparator + song : item.title);
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoGenre = "";
                // A non-zero status reads as online; the comment then holds listener counts, peak,
                // maximum and bitrate, one per line.
                trackInfoComment = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                        + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                        + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
                        + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                trackInfoPath = item.uri;
                // A new result starts at the top of the scroll view.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // The view is kept so that onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audioplayer_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag lets onCreate use the normal playlist age limit
                            // after a restart.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        if (id == 3)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the lookup and forgets the item, so no
                    // result appears later.
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                    }
                    pendingItem = null;
                    // Removing rather than dismissing makes the next showDialog(3) create and
                    // prepare a fresh dialog.
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 shows the info fields, each section only when it has text. Preparing dialog 3
     * starts the lookup for pendingItem, so a pending item restored in onCreate starts it again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // The view is null until onCreateDialog has inflated it.
        if (id == 2 && this.trackInfoView != null)
        {
            TextView titleTextView = this.trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows a placeholder string instead.
            titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoSection(R.id.artist_heading, R.id.artist_text, this.trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_text, this.trackInfoAlbum);
            showTrackInfoSection(R.id.genre_heading, R.id.genre_text, this.trackInfoGenre);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_text, this.trackInfoComment);
            showTrackInfoSection(R.id.path_heading, R.id.path_text, this.trackInfoPath);
            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            // Posted, so that the scroll runs after the new text is laid out.
            scrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
        else if (id == 3)
        {
            startInfoRequest(this.pendingItem);
        }
    }

    private void showTrackInfoSection(int headingId, int textId, String text)
    {
        // A null or empty text hides both the heading and the text view; otherwise both are shown.
        int visibility = (text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        TextView textView = this.trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * A live stream's statistics come from its status page, unless that failed before; a track's
     * tags from its asset or its address. An asset that cannot be opened ends in the error toast.
     */
    private void startInfoRequest(AudioItem item)
    {
        if (item == null)
        {
            // Nothing to look up, as after a restore that saved no pending item.
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                }
            });
            return;
        }
        if (item.type.isLiveStream())
        {
            // A null address, or the one that failed before, skips the network and shows title and
            // address only.
            if (item.uri != null && !item.uri.equals(this.lastBadHtml))
            {
                // Kept in infoTask so cancelling dialog 3 or destroying the activity can cancel
                // the request.
                PlaybackLoadTask playbackLoadTask = new PlaybackLoadTask(new StreamStatsListener(this, item));
                this.infoTask = playbackLoadTask;
                playbackLoadTask.execute(item.uri);
                return;
            }
            showTrackInfoDialog(item, LoadedItem.empty());
            return;
        }
        if (item.isAsset())
        {
            AssetLoadTask assetLoadTask = new AssetLoadTask(new TagsCallback(this, item));
            this.infoTask = assetLoadTask;
            try
            {
                // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; a null or
                // empty folder leaves "a.mp3".
                String folder = (this.playlist != null ? this.playlist.audioFolder : null);
                String assetPath = (folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                assetLoadTask.execute(getAssets().openFd(assetPath));
            }
            catch (IOException e)
            {
                // A failed open clears the task and pending item and posts the error toast, which
                // also removes dialog 3.
                e.printStackTrace();
                this.infoTask = null;
                this.pendingItem = null;
                this.handler.post(new ShowLookupError(this));
            }
            return;
        }
        // Any other item has its tags read from its address.
        StreamLoadTask streamLoadTask = new StreamLoadTask(new TagsCallback(this, item));
        this.infoTask = streamLoadTask;
        streamLoadTask.execute(item.uri);
    }

    /**
     * Redraws the rows, which mark the current track and the player's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // STATE_CHANGED and TRACK_CHANGED both redraw every row; the adapter reads the state
            // from the playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * LOADED and EXPANDED bring the manager's playlist to the list; NOT_LOADED (no saved playlist,
     * or a stale one) expands it from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // NOT_LOADED starts the expansion, whose EXPANDED broadcast comes back through this
            // same receiver.
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                startPlaylistExpansion();
                return;
            }
            // The playlist is read from the manager's static slot; with nothing there the
            // broadcast is ignored.
            Playlist currentPlaylist = Audioplayer_1588936471_544c525249_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
                AudioService service = audioService;
                // Only when the service plays this same playlist does the new instance replace the
                // service's.
                if (service != null && currentPlaylist.isSameAs(service.getPlaylist()))
                {
                    // The new instance takes over the track the service is on, and its state.
                    int index = currentPlaylist.indexOf(service.getCurrentItem());
                    // The service's current item may be absent from the new instance, so the index
                    // is set only when valid.
                    if (currentPlaylist.isValidIndex(index))
                    {
                        currentPlaylist.setCurrentIndex(index);
                    }
                    currentPlaylist.playerState = service.getPlayerState();
                    service.setPlaylist(currentPlaylist);
                }
                // The screen takes the new instance even when the service is not bound.
                playlist = currentPlaylist;
                refreshPlaylistView();
            }
        }
    }

    /**
     * Forwards a loaded item together with its AudioItem to the outer class through showTrackInfoDialog.
     */
    static final class StreamStatsListener
        implements PlaybackLoadTask.ItemLoadListener
    {
        /* package */ final Audioplayer_1588936471_544c525249 outer;
        final AudioItem item;

        /* package */ StreamStatsListener(final Audioplayer_1588936471_544c525249 outer, final AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onItemLoaded(LoadedItem loadedItem)
        {
            this.outer.showTrackInfoDialog(this.item, loadedItem);
        }

        @Override
        public final void onLoadError(String itemURL, int errorCode)
        {
            // Only these two error codes record lastBadHtml; any other code is ignored.
            if ( errorCode == PlaybackLoadTask.ERROR_BAD_PAGE || errorCode == PlaybackLoadTask.ERROR_NO_PAGE )
            {
                // Later lookups for this address then skip the status page and show title and
                // address only.
                outer.lastBadHtml = itemURL;
            }
        }
    }

    /**
     * Receives a non-live track's tags and shows them in dialog 2 with the item's title and
     * address.
     */
    static final class TagsCallback
        implements InfoCallback
    {
        /* package */ final Audioplayer_1588936471_544c525249 outer;
        final AudioItem item;

        /* package */ TagsCallback( final Audioplayer_1588936471_544c525249 outer, final AudioItem item )
        {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Fills the track info fields before the scroll reset and showDialog(2) run. A null result
         * leaves artist, album and genre as empty strings rather than null.
         */
        @Override
        public final void onInfoLoaded(TrackInfo result)
        {
            // The progress dialog is removed first, so a later lookup creates and prepares it
            // again.
            outer.removeDialog(3);
            outer.infoTask = null;

            outer.trackInfoTitle = item.title;
            if ( result != null )
            {
                outer.trackInfoArtist = result.artist;
                outer.trackInfoAlbum = result.album;
                outer.trackInfoGenre = result.genre;
            }
            else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoGenre = "";
            }
            // Tags have no comment section, so it stays hidden.
            outer.trackInfoComment = "";
            outer.trackInfoPath = item.uri;

            outer.trackInfoScrollY = 0;

            outer.showingTrackInfo = true;
            outer.pendingItem = null;
            outer.showDialog(2);
        }


    }

    /**
     * Posted by showTrackInfoDialog when a live stream has no statistics; it shows just the title
     * and address.
     */
    static final class ShowTitleOnly
        implements Runnable
    {
        /* package */ final Audioplayer_1588936471_544c525249 outer;
        final AudioItem item;

        /* package */ ShowTitleOnly( final Audioplayer_1588936471_544c525249 outer, final AudioItem item )
        {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Same steps as onInfoLoaded without track info: every field except title and path is
         * set to an empty string.
         */
        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.infoTask = null;
            outer.pendingItem = null;

            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
            outer.trackInfoComment = "";
            outer.trackInfoPath = item.uri;

            outer.trackInfoScrollY = 0;

            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Posted when an asset cannot be opened.
     */
    static final class ShowLookupError
        implements Runnable
    {
        /* package */ final Audioplayer_1588936471_544c525249 outer;

        /* package */ ShowLookupError( final Audioplayer_1588936471_544c525249 outer )
        {
            this.outer = outer;
        }

        /**
         * Removes dialog 3 and shows an error toast, with outer as the Context.
         */
        @Override
        public final void run()
        {
            // Removing dialog 3 lets the next showDialog(3) create it again and restart a lookup.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
