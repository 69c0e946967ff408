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

/**
 * An {@link IntentService} that executes commands which create, load, and
 * save Playlist objects.
 * @see AudioService
 */
public class Radio175476_PlaylistManager extends IntentService {
	
	private static final String PREFS_NAME = "com.ixlevan.jabarradios.Radio175476.PlaylistManager";
		
	private static final String ACTION_PREFIX = "com.ixlevan.jabarradios.Radio175476.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.ixlevan.jabarradios.PlaylistManager.extra.";
	
	/** The shared preferences key under which the current status is stored. */
	private static final String STATUS_KEY = "STATUS";
	
	/** The maximum age of the file to load if the intent doesn't specify one (one day). */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	/** The intent extra to use for the name of the file to load. */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/** The intent extra to use for the maximum age in milliseconds of the file to load. */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/** The intent extra to use for the resource identifier of the initial list of files in the playlist. */	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	/** The intent extra to use for the resource identifier of the initial list of audio item titles. */	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/** The intent extra to use for the resource identifier of the initial list of audio item descriptions. */	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/** The intent extra to use for the resource identifier of the initial list of content types. */	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/** The intent extra to use for a flag indicating whether the playlist should be saved after expanding. */		
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/** The intent extra to use for the cause of an error. */		
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/** The intent extra to use for the unique ID of the current Playlist or a Playlist that's being expanded. */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private static Playlist currentPlaylist;
	

	private LocalBroadcastManager broadcaster;
	
	private volatile boolean cancelled = false;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Creates an {@link Radio175476_PlaylistManager} Service.
	 */
	public Radio175476_PlaylistManager() {
		super("Radio175476_PlaylistManager");
	}
	
	/**
	 * Builds a load intent whose max age is 0, which turns off the staleness check in
	 * loadPlaylist, so a file of any age is read.
	 */
	static Intent createLoadIntent(final Context context, final String stationName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio175476_PlaylistManager.class);
		
		i.putExtra(EXTRA_FILENAME, stationName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}


	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled; the status stored
	 * beforehand tells callers which case applied.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist newPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
	    
		if (loader != null) {
			try {
				// The time is taken before opening the file, so slow opens make the file look
				// slightly younger, not older.
				long now = System.currentTimeMillis();
				// After open, a cancelled or failed loader skips reading, and the method returns
				// null; a failed one stores ERROR_LOADING.
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.hasError()) {
					long lastModified = loader.lastModified;
					
					// Example: with a max age of 86400000 and a file written 90000000 ms before
					// now, the age exceeds one day and the status becomes STALE.
					long fileAge = now - lastModified;
					
					// A positive max age rejects files older than it, and also files whose
					// modification time lies in the future (negative age). A max age of 0 or less
					// accepts any age.
					if ((maxAgeMillis > 0L) && 
							((fileAge < 0L) || (fileAge >  maxAgeMillis))) {
						// the file is too old to be used
						setStatus(PlaylistStatus.STALE);				
					} else {
						newPlaylist = loader.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// The audio service is told before the loaded broadcast is sent from
						// onHandleIntent.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
			
		}
		
		return newPlaylist;
	}

	
	
	/**
	 * Reads the status persisted by setStatus, so other components can query it without binding to
	 * this service. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if ((settings != null) && settings.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}


	
	
	public static String getActionPrefix() {
		return Radio175476_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist pl) {
		Radio175476_PlaylistManager.currentPlaylist = pl;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. The playlist is never written in that case.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);				
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is stored before writing so that onDestroy leaves the loader running while the
		// write is in progress.
		setStatus(PlaylistStatus.SAVING);				
		
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);				
			broadcastError(filename, null);
			return;
		}
	}
	
	

	
	/**
	 * Every status change is also committed to shared preferences, so isLoading, isSaving and
	 * isExpanding see it from any context.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		storeStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
				
		intent.putExtra(EXTRA_FILENAME, filename);	
		
		broadcaster.sendBroadcast(intent);
	}
	

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				// commit is synchronous, so the status is stored before the next step of the
				// worker thread runs.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String uid) {

		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
				
		// Carries the status already set by the caller. setStatus must therefore run before every
		// broadcastError call.
		intent.putExtra(EXTRA_STATUS, status.name());	
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (uid != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, uid);
		}
	
		broadcaster.sendBroadcast(intent);
	}


	


	
	/**
	 * @return a reference to the currently loaded playlist.
	 * May return null if no playlist has been loaded yet.
	 */
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/**
	 * @return  true if the current status in Shared Preferences is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean rc = false;
		
		PlaylistStatus playlistStatus = readStatus(context);		
		
		if (playlistStatus == PlaylistStatus.EXPANDING) {
			rc = true;
		} 
		
		return rc;
	}
	
	
	/**
	 * @return  true if the current status represents a LOADING or EXPANDING activity.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean rc = false;
		
		PlaylistStatus playlistStatus = readStatus(context);				
		
		if ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
			rc = true;
		}
		
		return rc;
	}

	
	
	/**
	 * @return  true if the current status represents a SAVING or EXPANDING activity.
	 */
	static boolean isSaving(ContextWrapper context) {
		
		boolean rc = false;
		
		PlaylistStatus playlistStatus = readStatus(context);	
		
		if ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
			rc = true;
		}
		
		return rc;
	}

    @Override 
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Cancels a loader that is started or running, except while saving, and any active expander,
	 * before the service is torn down.
	 */
	@Override
	public void onDestroy() {
		
		// Don't cancel the playlist loader while saving.
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null) {
        		if (loader.isPending() || loader.isRunning()) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        	}
        }
        
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
	    	}
		}

        super.onDestroy();
    }
	



	/**
	 * Runs on the single worker thread of the IntentService, so intents are handled one at a time
	 * in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
					
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default of one day applies. createLoadIntent
				// always passes 0, which disables the age check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
					
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);	
					broadcastError(fileName, null);				
					return;
				}
					
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			
				// The cancelled flag is set from onStartCommand on the main thread. That is why
				// it, loader and expander are volatile.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					// The playlist loading has been cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);					
					return;
				}
			
				if (playlist != null) {
					
					if (playlist != null) {
					
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The new playlist is stored in the static field before the broadcast, so
						// receivers calling getCurrentPlaylist see it.
						currentPlaylist = playlist;
					
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);			
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);			
						

						broadcaster.sendBroadcast(loadedIntent);
					}
				} else { 
					// broadcast the failed playlist load
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			
					// The status carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING,
					// set inside loadPlaylist.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());	

					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);			

					broadcaster.sendBroadcast(notLoadedIntent);
				}
					
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
									
				Playlist newPlaylist = null;
				Playlist currentPl = currentPlaylist;
				String sourceID = null;
				boolean isSaveAfterExpanding = false;
				int filesResourceID = 0;
				int titlesResourceID = 0;
				int descriptionsResourceID = 0;
				int trackTypesResourceID = 0;
				String fileName = "";
									
				// Expansion needs a current playlist; without one it fails at once with no
				// filename or ID in the error.
				if (currentPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The source ID is kept so the error broadcasts can name the playlist being
				// expanded after currentPlaylist is replaced.
				sourceID = currentPl.id;
			
				filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
			
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				isSaveAfterExpanding = ( !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPl.id);					
				} else {
					Resources resources = getResources();
				
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.name);
					
						if (expander != null) {
							// All four resource IDs must name string arrays; the default of 0 is
							// not a valid resource.
							String[] filesArray = resources.getStringArray(filesResourceID);
							String[] titlesArray = resources.getStringArray(titlesResourceID);
							String[] descArray = resources.getStringArray(descriptionsResourceID);
							String[] trackTypesArray = resources.getStringArray(trackTypesResourceID);
						
							Playlist.PlaylistExpander plex = expander;
							plex.subtitle = currentPl.subtitle;
							plex.streamUrl = currentPl.streamUrl;
							plex.title = currentPl.title;
							plex.iconUrl = currentPl.iconUrl;

							newPlaylist = plex.expand(filesArray, titlesArray, descArray, trackTypesArray).build();
						}
					}
				}
				
				if ((expander != null) && (expander.isCancelled())) {
						// The playlist expansion has been cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceID);					
						return;
				}
									
				if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the expanded playlist here, before
						// currentPlaylist is replaced with the expanded one.
						AudioService.onPlaylistExpanded(newPlaylist);
									
						if (newPlaylist != null) {
						
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the current one before its ID is
							// broadcast and before any save, which writes newPlaylist.
							currentPlaylist = newPlaylist;

					
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);			

							broadcaster.sendBroadcast(expandedIntent);

						}
									
						if (isSaveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}					
				} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceID);					
				}
					
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current at the moment this intent is handled, which
				// may be null.
				Playlist originalPlaylist = currentPlaylist;
									
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
									
				savePlaylist(originalPlaylist, fileName);
				
				return;
			}
			
			if (ACTION_CANCEL.equals(action)) {
				// No-op; cancellation takes place in onStartCommand.  
				return;
			}
		}
	}
	
	// Allow the user to cancel an in-process, long-running task.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping triggers onDestroy, which cancels any active work again. The cancel intent
			// is still passed on and reaches onHandleIntent as a no-op.
			stopSelf();
		}

        return super.onStartCommand(intent, flags, startId);
    }


	
}
