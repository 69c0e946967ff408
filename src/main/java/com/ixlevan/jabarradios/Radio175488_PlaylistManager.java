package com.ixlevan.jabarradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

////////////////////////////////////////////////////////////////////////////////////
// IntentService to load, save, and expand playlists in a background thread.
// The actual work is delegated to instances of PlaylistLoader and
// PlaylistExpander.  Results are reported through local broadcasts, and the
// current status is kept in Shared Preferences.
////////////////////////////////////////////////////////////////////////////////////
public class Radio175488_PlaylistManager extends IntentService
{
  /////////////////////////////////////////////////////////////////////////
  // used to load, save, and expand playlists, since these operations may
  // take a substantial amount of time
  /////////////////////////////////////////////////////////////////////////
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Only set during EXPAND; onStartCommand() and onDestroy() cancel it from the main thread, hence
   * volatile.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Written by onStartCommand() on the main thread and read by onHandleIntent() on the worker
   * thread.  Never reset, so once a CANCEL arrives every later LOAD and EXPAND handled by this
   * instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Kept in memory as well as in Shared Preferences so onDestroy() can check it without a
   * preferences read.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static so that it outlives each service instance; the SAVE and EXPAND actions read it and LOAD
   * and EXPAND replace it.
   */
  private static Playlist currentPlaylist;
  
  /////////////////////////////////////////////////////////////////////////////////////
  // changes status and saves it under "STATUS" in Shared Preferences.
  /////////////////////////////////////////////////////////////////////////////////////
  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is updated before the preferences write, so broadcastError() and the
    // PLAYLIST_NOT_LOADED broadcast always carry the latest status name.
    status = newStatus;
    writeStatus("STATUS", status);
  }

  /////////////////////////////////////////////////////////////////////
  // names the worker thread of this service
  /////////////////////////////////////////////////////////////////////
  public Radio175488_PlaylistManager()
  {
    super("Radio175488_PlaylistManager");
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Builds an Intent that asks this service to load the given playlist file.
  // After the operation is complete, a broadcast is sent:
  // 
  // - PLAYLIST_LOADED if the playlist was loaded successfully.
  // - PLAYLIST_NOT_LOADED if the playlist could not be loaded.
  // - ERROR if loading was cancelled or the file name was missing.
  ///////////////////////////////////////////////////////////////////////////////
  static Intent createLoadIntent(Context c, String playlistFilename)
  {
	Intent i = new Intent("com.ixlevan.jabarradios.Radio175488.PlaylistManager.action.LOAD", null, c, Radio175488_PlaylistManager.class);
	
	i.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", playlistFilename);
	// Zero disables the age check in loadPlaylist(), which only compares ages when maxAgeMillis is
	// above zero.  Without this extra, onHandleIntent() would fall back to 86400000 ms, one day.
	i.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // don't care if this playlist is fresh or stale
	
	return i;
  }
  
  
  /////////////////////////////////////////////////////////////////////////////////////
  // loads a saved playlist from internal storage.  returns null if the file
  // does not exist, is stale, cannot be read, or loading was cancelled.
  // do not expand the playlist.
  /////////////////////////////////////////////////////////////////////////////////////
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
	Playlist playlist = null;	
		
	loader = new Playlist.PlaylistLoader();
	
	if (loader != null)
	{
	  long epochTimeNow = 0;
	  
	  try
	  {
		// The clock is read before load() runs, so the time spent loading is not counted toward
		// the playlist's age.
		epochTimeNow = System.currentTimeMillis();
		loader.load(this, filename);
		
		if ((loader.isCancelled()) || (loader.hasError()))
		{
		  // the task has been cancelled, or an error occurred.  record an error unless cancelled.
		  if (!loader.isCancelled())
		  {
			setStatus(PlaylistStatus.ERROR_LOADING);
		  }
		}
		else
		{
		  // Example: loadedAt 1000 and now 5000 give an age of 4000 ms, which is stale when
		  // maxAgeMillis is 3000.
		  long timeInterval = epochTimeNow - loader.lastModified;
		  
		  // A negative age means loadedAt lies in the future, for instance after the clock was set
		  // back, and is also treated as stale.
		  if ((maxAgeMillis > 0) && ((timeInterval < 0) || (timeInterval > maxAgeMillis)))
		  {
			setStatus(PlaylistStatus.STALE);
			// Returns null without reading the file; a STALE status is then reported through
			// PLAYLIST_NOT_LOADED.
			return playlist;
		  }
		  
		  playlist = loader.toPlaylist(this);
		  // FRESH is set even when read() returns null, in which case onHandleIntent() still sends
		  // PLAYLIST_NOT_LOADED.
		  setStatus(PlaylistStatus.FRESH);
		  
		  // inform the internet radio service that a playlist has been loaded
		  AudioService.onPlaylistLoaded(playlist);
		}
	  }
	  catch (FileNotFoundException e)
	  {
		// Must come before the IOException catch because FileNotFoundException is a subclass of
		// it; otherwise a missing file would be reported as ERROR_LOADING.
		setStatus(PlaylistStatus.NOT_FOUND);
	  }
	  catch (IOException e)
	  {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	  }
	}
	
	return playlist;
  }

  ////////////////////////////////////////////////////////////////////////
  // returns the status of the playlist manager as saved in Shared
  // Preferences, or UNKNOWN if no status has been saved yet.
  ////////////////////////////////////////////////////////////////////////
  static PlaylistStatus readStatus(ContextWrapper cw)
  {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  
	// The preferences name must match the one used in
	// writeStatus().
	SharedPreferences preferences = cw.getSharedPreferences("com.ixlevan.jabarradios.Radio175488.PlaylistManager", Context.MODE_PRIVATE);
	  
	if ((preferences != null) && preferences.contains("STATUS"))
	{
      // valueOf() throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
      // constant.
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	
	return status;
  }
  
  //////////////////////////////////////////////////////////////////////////
  // one string with which each action and broadcast of this service begins
  ///////////////////////////////////////////////////////////////////////////
  public static String getActionPrefix()
  {
	return "com.ixlevan.jabarradios.Radio175488.PlaylistManager.";
  }
  
  //////////////////////////////////////////////////////////////////////////////////
  // Sets the playlist that is currently being used for playback.  The SAVE
  // action writes this playlist.
  ///////////////////////////////////////////////////////////////////////////////////
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /////////////////////////////////////////////////////////////////////////
  // saves the given playlist to the given file name in internal storage.
  // if the playlist or newName is null, or newName is an empty string,
  // report an error.  note: fail on any I/O errors
  /////////////////////////////////////////////////////////////////////////
  private void savePlaylist(Playlist playlist, String newName)
  {
    // Null or empty input sets ERROR_SAVING and broadcasts ERROR, which carries no file name when
    // newName is null.
    if ((playlist == null) || (newName == null) || ("".equals(newName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(newName, null);
      return;
    }
    else
    {
      // Set so that onDestroy() leaves the loader alone while a save is in progress.
      setStatus(PlaylistStatus.SAVING);
      
      // Replaces any loader left from a LOAD, so a later CANCEL acts on this save loader.
      loader = new Playlist.PlaylistLoader(playlist);
      
      if (loader == null)
      {
        return;
      }
      
      try
      {
        loader.save(this, newName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(newName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      
    // Reached only when save() throws; a successful save returns above.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(newName, null);
    }
  }
    
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void writeStatus(String statusName, PlaylistStatus value)
  {
	SharedPreferences preferences = getSharedPreferences("com.ixlevan.jabarradios.Radio175488.PlaylistManager", MODE_PRIVATE);
	
	if (preferences != null)
	{
	  SharedPreferences.Editor editor = preferences.edit();
	  if (editor != null)
	  {
		editor.putString(statusName, value.name());
	    // commit() writes synchronously, so readStatus() called from other components right
	    // afterwards sees the new value.
	    editor.commit();
	  }
	}
  }
    
  private void broadcastError(String playlistFilename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    // put the status name in the broadcast
    intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS", status.name());
    
    if (playlistFilename != null)
    {
      intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", playlistFilename);
    }
    
    if (playlistId != null)
    {
      intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    
    broadcastManager.sendBroadcast(intent);
  }

  ////////////////////////////////////////////////////////////////////////////
  // returns the current playlist.  returns null if the current playlist does
  // not yet exist
  ////////////////////////////////////////////////////////////////////////////
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /////////////////////////////////////////////////////////////
  // takes in a ContextWrapper filled with the current context
  // work out if we are currently expanding playlists
  /////////////////////////////////////////////////////////////
  static boolean isExpanding(ContextWrapper cw)
  {
	// Reads Shared Preferences, so the result reflects the last status written by any instance,
	// even one that has been destroyed.
	return readStatus(cw) == PlaylistStatus.EXPANDING;
  }
  
  ///////////////////////////////////////////////////////////
  // takes in a ContextWrapper filled with the current context
  // work out if we are currently loading a playlist
  ///////////////////////////////////////////////////////////
  static boolean isLoading(ContextWrapper cw)
  {
	PlaylistStatus status = readStatus(cw);
	  
    // EXPANDING counts as loading as well.
    return (status == PlaylistStatus.LOADING) ||
	       (status == PlaylistStatus.EXPANDING);
  }
  
  //////////////////////////////////////////////////////////
  // takes in a ContextWrapper filled with the current context
  // work out if we are currently saving a playlist
  //////////////////////////////////////////////////////////
  static boolean isSaving(ContextWrapper cw)
  {
	PlaylistStatus status = readStatus(cw);
	  
    // EXPANDING counts as saving as well, because EXPAND may save the playlist afterwards.
    return (status == PlaylistStatus.SAVING) ||
	       (status == PlaylistStatus.EXPANDING);
  }
    
  @Override
  public void onCreate()
  {
	super.onCreate();
	  
	// Must be ready before any intent is handled, as every broadcast method uses it.
	broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
	// just to double-check
	if (status != PlaylistStatus.SAVING)
	{
	  if (loader != null)
	  {
		// Only a running or paused loader is marked cancelled.
		boolean cancelUnnecessary = loader.isRunning() || loader.isPending();
		if (cancelUnnecessary)
		{
		  // Skipped while SAVING, so a save in progress is not interrupted by the service
		  // stopping.
		  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	  }
	}
	
	if (expander != null)
	{
	  boolean cancelUnnecessary = expander.isRunning() || expander.isPending();
	  if (cancelUnnecessary)
	  {
	    expander.cancel();
	  }
	}
	
	super.onDestroy();
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Handle the operations that are needed for various user or programmatic
  // operations on playlists.
  ////////////////////////////////////////////////////////////////////////////
  @Override
  protected void onHandleIntent(Intent intent)
  {
	if (intent != null)
	{
	  final String action = intent.getAction();
	  
	  if ("com.ixlevan.jabarradios.Radio175488.PlaylistManager.action.LOAD".equals(action))
	  {
		// LOADING is stored before the file name is checked, so even a missing name passes briefly
		// through LOADING before ERROR_LOADING.
		setStatus(PlaylistStatus.LOADING);
		
		String filename = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME");
		// Defaults to one day when the caller gives no maximum age; createLoadIntent() passes 0 to
		// disable the check.
		long maxAgeInMillisecs = intent.getLongExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		
		if ((filename != null) && !("".equals(filename)))
		{
		  Intent broadcast;
		  Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
		  
		  // Cancellation takes priority over a loaded playlist: one that loaded just before CANCEL
		  // arrived is discarded and reported as CANCELLED_LOADING.
		  if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
			  ((expander != null) && expander.isCancelled()))
		  {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		  }
		  else if (playlist != null)
		  {
			// playlist existed and was successfully loaded
			if (playlist != null)
			{
			  // set the current playlist for use in background tasks
			  broadcast = new Intent();
			  broadcast.setAction("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.PLAYLIST_LOADED");
			  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			  // Stored before the broadcast so receivers calling getCurrentPlaylist() see the new
			  // playlist.
			  currentPlaylist = playlist;
			  // place the name and ID of the playlist in the broadcast
			  broadcast.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
			  broadcast.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			  broadcastManager.sendBroadcast(broadcast);
			}
			
			// no error.  don't do anything else.
			return;
		  }
		  else
		  {
		    // signal that the playlist was not loaded
		    broadcast = new Intent();
		    broadcast.setAction("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    // place the name of the current playlist and its status in the broadcast
		    broadcast.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS", status.name());
		    broadcast.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
		    broadcastManager.sendBroadcast(broadcast);
		  }
		}
		else
		{
		  setStatus(PlaylistStatus.ERROR_LOADING);
		  broadcastError(filename, null);
		}
	  }
	  else if ("com.ixlevan.jabarradios.Radio175488.PlaylistManager.action.EXPAND".equals(action))
	  {
	  	setStatus(PlaylistStatus.EXPANDING);
	  	
		// The EXPAND action always works on the current playlist, set by LOAD, a previous EXPAND
		// or setCurrentPlaylist().
		Playlist playlist = currentPlaylist, expandedPlaylist = null;
		
		// there is nothing to expand
		if (playlist == null)
		{
		  setStatus(PlaylistStatus.ERROR_EXPANDING);
		  broadcastError(null, null);
		  return;
		}
		
		String playlistId = (playlist != null ? playlist.id : null);
	    // Zero is not a valid resource ID, so a missing extra makes getStringArray() throw
	    // Resources.NotFoundException.
	    int filesResId = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", 0);
	    int titlesResId = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", 0);
	    int descriptionsResId = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    int trackTypesResId = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    String filename = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME");
	    boolean savePlaylist = false;
	    
		// A null file name passes this check; savePlaylist() then rejects it with ERROR_SAVING
		// after the expansion has succeeded.
		if (!"".equals(filename))
		{
		  savePlaylist = 
		  intent.getBooleanExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", savePlaylist);
		}
	    
	    if (cancelled)
		{
	      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		  broadcastError(null, playlist.id);
		}
		else if (playlist != null)
		{
		  Resources resources = getResources();
		  
		  if (resources != null)
		  {
		    // instantiate an Object that pieces together info about this playlist
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			
			if (expander != null)
			{
			  // All four arrays are passed together to setTrackArrays().
			  String[] srcFileNames = resources.getStringArray(filesResId);
			  String[] srcNames = resources.getStringArray(titlesResId);
			  String[] srcDescriptions = resources.getStringArray(descriptionsResId);
			  String[] srcTrackTypes = resources.getStringArray(trackTypesResId);
			  
			  expander.iconUrl = playlist.iconUrl;
			  expander.title = playlist.title;
			  expander.subtitle = playlist.subtitle;
			  expander.streamUrl = playlist.streamUrl;
 
			  // expand the playlist.  this step can take some time.
			  expandedPlaylist = expander.expand(srcFileNames, srcNames, srcDescriptions, srcTrackTypes).build();
			}
		  }
	    }
		
		// Checked after build() returns, so a cancel during expansion discards the result even if
		// build() produced one.
		if ((expander != null) && (expander.isCancelled()))
		{
		  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		  broadcastError(null, playlistId);
		}
		else if (expandedPlaylist != null)
		{
		  setStatus(PlaylistStatus.EXPANDED);
		  
		  // inform the internet radio service that a playlist has been expanded
		  AudioService.onPlaylistExpanded(expandedPlaylist);
	  
		  // signal that the playlist was expanded successfully
		  if (expandedPlaylist != null)
		  {
			Intent broadcast = new Intent();
			broadcast.setAction("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast so receivers see the expanded playlist through
			// getCurrentPlaylist().
			currentPlaylist = expandedPlaylist;
			// place the ID of the new playlist in the broadcast
			broadcast.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);
		  }
		  
		  if (savePlaylist)
	      {
	        // Runs after PLAYLIST_EXPANDED is sent, so the status moves from EXPANDED to SAVING
	        // and then SAVED or ERROR_SAVING.
	        savePlaylist(expandedPlaylist, filename);
	      }
		}
	  	else
	  	{
	      setStatus(PlaylistStatus.ERROR_EXPANDING);
		  broadcastError(null, playlistId);
	  	}
	  }
	  else if ("com.ixlevan.jabarradios.Radio175488.PlaylistManager.action.SAVE".equals(action))
	  {
	    setStatus(PlaylistStatus.SAVING);
	    String filename = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME");
	    // A null current playlist or missing file name ends in ERROR_SAVING and an ERROR
	    // broadcast.
	    savePlaylist(currentPlaylist, filename);
	  }
	  else if ("com.ixlevan.jabarradios.Radio175488.PlaylistManager.action.CANCEL".equals(action))
	  {
	    // cancellation is handled in onStartCommand()
	  }
	}
  }

  ////////////////////////////////////////////////////////////////////////
  // handles the CANCEL action right away, before it is queued for
  // onHandleIntent().
  ////////////////////////////////////////////////////////////////////////
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
	if (intent != null)
	{
	  String action = intent.getAction();
	  
	  // onStartCommand() runs on the main thread, so CANCEL is seen while onHandleIntent() is
	  // still busy with an earlier intent on the worker thread.
	  if ("com.ixlevan.jabarradios.Radio175488.PlaylistManager.action.CANCEL".equals(action))
	  {
		// let onHandleIntent() know the current operation has been cancelled
		cancelled = true;
	      
	      // so to maximize the chance the current task is cancelled, send a cancel signal
	      // to the loader and expander as well
	      if (loader != null)
	      {
	        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	      }
	      
	      if (expander != null)
	      {
	        expander.cancel();
	      }

		  // we don't need this service running now, so stop it.  onDestroy() will be called soon after.
		  stopSelf();
	  }
	}
	
	// The super call queues every intent, CANCEL included, for onHandleIntent(), which ignores
	// CANCEL.
	return super.onStartCommand(intent, flags, startId);
  }
}
