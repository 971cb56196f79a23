/*
 * Runs playlist work as an Android IntentService. LOAD, EXPAND and SAVE intents are handled one at
 * a time on a worker thread, while CANCEL is caught in onStartCommand on the main thread before it
 * is queued. Each step records its progress through setStatus, which writes it to
 * SharedPreferences so other components can poll it with readStatus and its helpers. Results go
 * out as local broadcasts. A successful load or expand replaces the static currentPlaylist, which
 * EXPAND builds on and SAVE writes out, so EXPAND and SAVE need an earlier LOAD or setPlaylist to
 * have something to work on.
 */
package com.sydeZa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588936174_54cf5fe47e_PlaylistManager
    extends IntentService
{
	
    /**
     * Name of the preferences file that holds the status. writeStatus and readStatus must use the
     * same name and key, or pollers only ever see UNKNOWN.
     */
    private static final String PREFS_NAME = "com.example.Audioplayer_1588936174_54cf5fe47e.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile. Nothing resets it, so once set it stays true for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the file task for saving as well as loading (savePlaylist reuses it), so cancelMode
	 * set here can also reach a save in progress.
	 */
	private	volatile	Playlist.PlaylistFile loadTask;	
	private volatile 	Playlist.PlaylistBuilder expandTask;	
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
	 * broadcast read it, so it must be set before they are called.
	 */
	private	volatile 	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only assigned in onCreate, so every broadcast relies on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static so that activities and AudioService see the same instance as this service. It is null
     * until a load, expand or setPlaylist supplies one.
     */
    private static Playlist currentPlaylist;
        
    // The current playlist is shared between activities and services by reference.
    static	void setPlaylist ( Playlist playlist )
    { currentPlaylist = playlist; }
    
    /**
     * Can return null if no playlist has been loaded, expanded or set yet.
     */
    static	Playlist getPlaylist ( )
    { return currentPlaylist; }

    public Audioplayer_1588936174_54cf5fe47e_PlaylistManager()
    {
        // The name given to the IntentService worker thread.
        super("Audioplayer_1588936174_54cf5fe47e_PlaylistManager");
    }

    public void onCreate() 
    {
    	super.onCreate();
    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    public void onDestroy()
    {
    	// A save in progress is left to finish, so that destroying the service does not cut a
    	// write short. Load tasks are only flagged through cancelMode, not interrupted.
    	if ( status != PlaylistStatus.SAVING && loadTask != null )
        {
        	if ( loadTask.isLoading() || loadTask.isSaving() ) 
        		loadTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }

    	if ( expandTask != null ) 
    	{
        	// A builder that has not started or is still running is told to cancel. One that has
        	// already finished is left alone.
        	if ( expandTask.isPending() || expandTask.isRunning() ) 
        		expandTask.cancel();
    	}
    	
    	super.onDestroy();
    }    
    
    // ------------------------------------------------------------------------

	// Cancellation intents are handled here, before they are queued.
    @Override
    public int onStartCommand	
    ( 
		Intent intent, 
		int flags, 
		int startId 
	)
    {
    	if ( intent != null)
        {
        	final	String	action = intent.getAction();
        	// CANCEL is acted on here, because a queued intent would wait behind the very task it
        	// is meant to stop.
        	if ( "com.example.Audioplayer_1588936174_54cf5fe47e.PlaylistManager.action.CANCEL".equals(action) ) 
        	{
        		cancelled = true;
        		
        		if ( loadTask != null ) 
        			loadTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;

        		if ( expandTask != null ) 
        			expandTask.cancel();
        		
        		// Stops the service once the queue empties. The cancel intent itself is still
        		// queued by the super call below, and onHandleIntent ignores it.
        		stopSelf();
        	}
        }
    	
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent
    ( 
    	Intent intent 
    )
    {
        if (intent != null)
        {
        	Intent 	broadcastIntent;
        	Playlist	playlist;

        	final	String	action = intent.getAction();
            if ("com.example.Audioplayer_1588936174_54cf5fe47e.PlaylistManager.action.LOAD".equals(action)) 
            {
            	setStatus ( PlaylistStatus.LOADING ); 
            	
            	final	String	filename = intent.getStringExtra("com.example.PlaylistManager.extra.FILENAME");
            	// The default max age is 86400000 ms, which is 24 hours. createLoadIntent passes 0
            	// instead, which turns the age check off.
            	final	long	maxAge = intent.getLongExtra("com.example.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            	// A missing or empty filename ends as ERROR_LOADING without touching any file. The
            	// broadcast carries no filename if the extra was null.
            	if ( filename == null || "".equals(filename) ) 
            	{
            		setStatus ( PlaylistStatus.ERROR_LOADING ); 
                	broadcastError ( filename, null );
                	
            		return;
            	}

            	playlist = loadPlaylist ( filename, maxAge );

            	// Cancellation is checked before the result, so a cancelled load reports
            	// CANCELLED_LOADING even if loadPlaylist returned a playlist. That playlist is
            	// then dropped.
            	if ( cancelled || ( loadTask != null && loadTask.isCancelled() ) || ( expandTask != null && expandTask.isCancelled() )  )
            	{
            		setStatus ( PlaylistStatus.CANCELLED_LOADING ); 
                	broadcastError ( filename, null );
                	
                	return;
            	}
            	else if ( playlist == null )
            	{
                    // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.Audioplayer_1588936174_54cf5fe47e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.example.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
            	}
            	else if ( playlist != null )
        		{
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.Audioplayer_1588936174_54cf5fe47e.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast is sent, so receivers
                    // that call getPlaylist see the new one.
                    currentPlaylist =	playlist;
                    broadcastIntent.putExtra("com.example.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.example.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
            	}
            }  
            else if ("com.example.Audioplayer_1588936174_54cf5fe47e.PlaylistManager.action.EXPAND".equals(action))
        	{
        		setStatus ( PlaylistStatus.EXPANDING ); 

        		playlist = null;
            	// A local copy, so the base stays the same even if currentPlaylist is replaced
            	// while the expand runs.
            	Playlist basePlaylist = currentPlaylist;

            	if ( basePlaylist == null )
            	{
            		setStatus ( PlaylistStatus.ERROR_EXPANDING ); 
                	broadcastError ( null, null );
                	return;
            	}
            	
            	final	String	currentPlaylistID = basePlaylist.id;

            	final	int		filesResID = intent.getIntExtra("com.example.PlaylistManager.extra.FILES_RES_ID", 0 );
            	final	int  	titlesResID = intent.getIntExtra("com.example.PlaylistManager.extra.TITLES_RES_ID", 0);
            	final	int    	descriptionsResID = intent.getIntExtra("com.example.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	final	int    	typesResID = intent.getIntExtra("com.example.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	final	String	filename = intent.getStringExtra("com.example.PlaylistManager.extra.FILENAME");
            	
            	// Saving is only allowed when the filename is not empty. A null filename still
            	// passes this test, but savePlaylist later rejects it with ERROR_SAVING.
            	final	boolean	save = ( !"".equals(filename) ? intent.getBooleanExtra("com.example.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false );
            	
            	// A cancel that arrived before the expand started skips all resource work.
            	if ( cancelled ) 
            	{
            		setStatus ( PlaylistStatus.CANCELLED_EXPANDING ); 
                	broadcastError ( null, basePlaylist.id );
                	return;
            	}
            	else
            	if ( basePlaylist != null )
            	{
                    Resources 	res = getResources();
                    if ( res != null )
                    {
                    	// The expanded playlist keeps the base playlist's id and name. Lines below
                    	// copy its remaining metadata, and the tracks come from four parallel
                    	// string-array resources.
                    	this.expandTask = new Playlist.PlaylistBuilder( basePlaylist.id, basePlaylist.name );
                    	if ( this.expandTask != null )
                    	{
                            String playlistFiles[]   = res.getStringArray(filesResID);
                            String trackTitles[]  = res.getStringArray(titlesResID);
                            String trackDescriptions[]   = res.getStringArray(descriptionsResID);
                            String trackTypes[]   = res.getStringArray(typesResID);
                            
                            this.expandTask.author = basePlaylist.author;
                            this.expandTask.description = basePlaylist.description;
                            this.expandTask.image = basePlaylist.image;
                            this.expandTask.genre = basePlaylist.genre;
                            playlist = this.expandTask
	                            .addTracks ( playlistFiles, trackTitles, trackDescriptions, trackTypes )
	                            .build();
                    	}
                    }
            	}

        		// The builder reports cancelled when onStartCommand called cancel on it during
        		// build. Cancellation takes priority over a result that was built anyway.
        		if ( this.expandTask != null && this.expandTask.isCancelled() )
        		{
            		setStatus ( PlaylistStatus.CANCELLED_EXPANDING ); 
                	broadcastError ( null, currentPlaylistID );
            	}
            	else if ( playlist != null )
                {
            		setStatus ( PlaylistStatus.EXPANDED ); 
            		// AudioService is told about the new playlist before the shared reference
            		// changes and the broadcast goes out.
            		AudioService.onPlaylistExpanded(playlist);

            		if ( playlist != null )
            		{
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.Audioplayer_1588936174_54cf5fe47e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist =	playlist;
                        broadcastIntent.putExtra("com.example.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
            		}

            		// The save runs after the expanded broadcast. The status moves from EXPANDED
            		// to SAVING and then to SAVED or ERROR_SAVING.
            		if ( save ) 
                		savePlaylist ( playlist, filename );
                }
            	else
            	{
            		setStatus ( PlaylistStatus.ERROR_EXPANDING ); 
                	broadcastError ( null, currentPlaylistID );
            	}
        	}
            else if ("com.example.Audioplayer_1588936174_54cf5fe47e.PlaylistManager.action.SAVE".equals(action))
            {
            	setStatus ( PlaylistStatus.SAVING ); 
            	// Saves whatever currentPlaylist holds now. savePlaylist reports ERROR_SAVING if
            	// it is null or the filename is missing.
            	savePlaylist ( currentPlaylist, intent.getStringExtra("com.example.PlaylistManager.extra.FILENAME") );
            }
            else if ("com.example.Audioplayer_1588936174_54cf5fe47e.PlaylistManager.action.CANCEL".equals(action))
            {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Returns a playlist only when the read succeeds and passes the age check, otherwise null. The
     * reason is left in status: ERROR_LOADING, STALE or NOT_FOUND. On cancel the status stays as
     * the caller set it.
     */
    private Playlist loadPlaylist ( String filename, long maxAge )
    {
    	long 		currentTime;
        long 		modTime;
        long 		age;
        Playlist	playlist = null;
        
        loadTask = new Playlist.PlaylistFile();
        if ( loadTask != null )
        {
	        try
	        {    
	            // The clock is read before the file, so time spent reading does not count toward
	            // the age.
	            currentTime = System.currentTimeMillis();

	        	loadTask.load ( this, filename );
	            // A cancel leaves the status as the caller set it, and onHandleIntent decides what
	            // to report; a failed read is ERROR_LOADING.
	            if ( loadTask.isCancelled() || loadTask.hasFailed() )
	            {
	            	if ( loadTask.hasFailed() )
	            		setStatus ( PlaylistStatus.ERROR_LOADING );
	            }
	            else
	            {
	    	    	// For example, with maxAge 86400000 and a timestamp 25 hours old, age is
	    	    	// 90000000, which is more than maxAge, so the result is STALE. A timestamp in
	    	    	// the future gives a negative age and is also STALE.
	    	    	modTime = loadTask.timestamp;
	    	    	age = currentTime - modTime;
	    	    	// A max age of zero disables the staleness check.
	    	    	if ( maxAge > 0L && ( age < 0 || age > maxAge ) ) 
	    	    		setStatus ( PlaylistStatus.STALE );
	    	    	else
	    	    	{
	    	    		// The playlist is only built from the file once it has passed the
	    	    		// freshness test, and AudioService is notified with it right away.
	    	    		playlist = loadTask.toPlaylist(this);
	    	    		setStatus ( PlaylistStatus.FRESH );
	    	    		AudioService.onPlaylistLoaded(playlist);
	    	    	}
	            }
	        } catch (FileNotFoundException e)
	        {
	        	// FileNotFoundException is a subclass of IOException, so it must be caught first
	        	// to get NOT_FOUND rather than ERROR_LOADING.
	        	setStatus ( PlaylistStatus.NOT_FOUND );
	        }
	        catch (IOException e) 
	        {        	
	            e.printStackTrace();
	        	setStatus ( PlaylistStatus.ERROR_LOADING );
	        }
        }
        return playlist;
    }    
   
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING. Otherwise it writes through
     * a new file task and broadcasts SAVED or ERROR.
     */
    private void savePlaylist ( final Playlist playlist, final String filename )
    {
    	if ( playlist == null || filename == null || "".equals(filename) ) 
    	{
    		setStatus ( PlaylistStatus.ERROR_SAVING );
            broadcastError ( filename, null );
        	return;
    	}
    	
		setStatus ( PlaylistStatus.SAVING );

    	// Stored in loadTask so that a CANCEL arriving during the write can set its cancelMode.
    	this.loadTask = new Playlist.PlaylistFile ( playlist );
        if ( this.loadTask == null ) return;
        try
        {
			this.loadTask.save ( this, filename );
    		setStatus ( PlaylistStatus.SAVED );
            broadcastSaved ( filename );
        }
        catch (IOException e) 
        {        	
            e.printStackTrace();
    		setStatus ( PlaylistStatus.ERROR_SAVING );
            broadcastError ( filename, null );
        }
    }

    /**
     * Every status change is written through to preferences at once, so other processes' views of
     * the state never lag the field.
     */
    private void setStatus ( final PlaylistStatus status )
    {
    	this.status = status;    	
    	writeStatus ( STATUS_KEY, this.status );
    }
    
    /**
     * Returns UNKNOWN when the key has never been written. Enum valueOf throws
     * IllegalArgumentException if the stored text is not the name of a constant.
     */
    static PlaylistStatus readStatus( ContextWrapper contextWrapper )
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ( prefs != null && prefs.contains(STATUS_KEY) )
        {
        	status = PlaylistStatus.valueOf
            	( 
            		prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) 
            	);
        }
        return status;
    }

    /**
     * True only while an expand is the last recorded step. A failed or finished expand has already
     * replaced EXPANDING.
     */
    static boolean isExpanding( ContextWrapper contextWrapper )
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ( status == PlaylistStatus.EXPANDING );
    }

    /**
     * True while a LOAD or EXPAND is the last recorded step, which callers can use to avoid
     * starting overlapping work.
     */
    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    /**
     * SAVING and EXPANDING are the states in which the current playlist is still being written or
     * replaced.
     */
    static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    /**
     * commit writes the value synchronously on the calling thread, so the status is stored before
     * the next step runs.
     */
    private void writeStatus ( 
    		final String key, 
    		final PlaylistStatus value 
    	)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE );
        if ( prefs == null ) return;

        SharedPreferences.Editor editor = prefs.edit();
        if ( editor == null ) return;

        editor.putString(key, value.name());

        // Commit the new preference changes.
        editor.commit();
    }
    
    /**
     * Builds a LOAD intent aimed at this service. The max age of 0 means the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent ( Context context, String filename )
    {
    	Intent intent = new Intent( "com.example.Audioplayer_1588936174_54cf5fe47e.PlaylistManager.action.LOAD", null, context, Audioplayer_1588936174_54cf5fe47e_PlaylistManager.class );
    	intent.putExtra("com.example.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.example.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
    /**
     * Sent only after save returns without an IOException.
     */
    private void broadcastSaved ( String filename )
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.Audioplayer_1588936174_54cf5fe47e.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * The status extra comes from the current field, so callers set the failure status before
     * calling. Filename and playlist id are added only when they are not null, so receivers must
     * allow for them being absent.
     */
    private void broadcastError ( String filename, String playlistID )
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.Audioplayer_1588936174_54cf5fe47e.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.PlaylistManager.extra.STATUS", status.name());
        if ( filename != null ) intent.putExtra("com.example.PlaylistManager.extra.FILENAME", filename);
        if ( playlistID != null ) intent.putExtra("com.example.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcaster.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------

    public	static	String	getActionPrefix ( )
    { return "com.example.Audioplayer_1588936174_54cf5fe47e.PlaylistManager."; }
}
