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

public class Radio175478_PlaylistManager extends IntentService
{
	/**
	 * Loads, expands and saves playlists on the service's worker thread
	 * and reports the outcome through local broadcasts.
	 * 
	 * The status of the last or running operation is also stored in the
	 * shared preferences, so that other components can query it through
	 * the static helpers of this class.
	 * 
	 * A cancel request is handled in `onStartCommand`, so that it takes
	 * effect while another request is still being handled.
	 */
	
	/**
	 * Prefix shared by the manager's actions and broadcasts.
	 */
	private static final String ACTION_PREFIX =
		("com.ixlevan.jabarradios.Radio175478.PlaylistManager.");
	/**
	 * Name of the shared preferences holding the status.
	 */
	private static final String PREFS_NAME =
		("com.ixlevan.jabarradios.Radio175478.PlaylistManager");
	/**
	 * Preference key of the stored status.
	 */
	private static final String KEY_STATUS = ("STATUS");

	/**
	 * Builds an intent that loads the given file whatever its age.
	 */
	static Intent createLoadIntent(
			Context context, String pathname) {
		// The load action is targeted at this service class explicitly, so only this manager
		// handles it.
		Intent intent = new Intent(
				ACTION_LOAD, 
				null, context, Radio175478_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pathname);
		// A maximum age of zero accepts the file however old it is; leaving this extra out would
		// apply the one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a saved playlist from the file named in the extras.
	 */
	private static final String ACTION_LOAD =
		(ACTION_PREFIX + "action.LOAD");
	/**
	 * Builds a playlist from the string array resources named in the
	 * extras, using the current playlist's settings, and optionally
	 * saves it to the file named in the extras afterwards.
	 */
	private static final String ACTION_EXPAND =
		(ACTION_PREFIX + "action.EXPAND");
	/**
	 * Cancels the running load or expansion.
	 */
	private static final String ACTION_CANCEL =
		(ACTION_PREFIX + "action.CANCEL");
	/**
	 * Saves the current playlist to the file named in the extras.
	 */
	private static final String ACTION_SAVE = 
		(ACTION_PREFIX + "action.SAVE");

	/**
	 * Broadcasts sent by the manager.
	 */
	private static final String BROADCAST_ERROR =
		(ACTION_PREFIX + "broadcast.ERROR");
	/**
	 * Saved and loaded broadcasts carry the file name; loaded and expanded broadcasts carry the
	 * playlist id.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
		(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
	private static final String BROADCAST_PLAYLIST_LOADED =
		(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
	/**
	 * Sent when the load ended without a playlist and without a cancel; its status extra tells
	 * NOT_FOUND, STALE or ERROR_LOADING apart.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
	
	/**
	 * Returns the prefix shared by the manager's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return (ACTION_PREFIX);
	}
	/**
	 * This prefix differs from ACTION_PREFIX, so receivers must read extras through these same
	 * constants.
	 */
	private static final String PLAYLIST_EXTRA_PREFIX =
		("com.ixlevan.jabarradios.PlaylistManager.extra.");
	/**
	 * The file to load from or save to.
	 */
	private static final String EXTRA_FILENAME = 
		(PLAYLIST_EXTRA_PREFIX + "FILENAME");
	/**
	 * The id of the playlist a broadcast is about.
	 */
	private static final String EXTRA_PLAYLIST_ID =
		(PLAYLIST_EXTRA_PREFIX + "PLAYLIST_ID");
	/**
	 * The status sent with error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS =
		(PLAYLIST_EXTRA_PREFIX + "STATUS");
	/**
	 * The string array resources used with the ACTION_EXPAND action.
	 */
	private static final String EXTRA_FILES_RES_ID = 
		(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID = 
		(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID");
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");
	/**
	 * The maximum age in milliseconds of a playlist file that is still used;
	 * zero or less accepts any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		(PLAYLIST_EXTRA_PREFIX +  "MAX_AGE_MILLISECS");
    
    /**
     * Sends the manager's broadcasts within the application.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The instance of `PlaylistLoader` currently in use by the manager.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * The instance of `PlaylistExpander` currently in use by the manager.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * The flag which indicates whether the current operation was cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * The current playlist, if any.
     */
    private static Playlist currentPlaylist;

	/**
	 * The status of the last or running operation.
	 */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Return the status last stored in the shared preferences, or UNKNOWN if none is stored.
	 */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	// When nothing is stored yet, UNKNOWN is returned rather than null.
    	PlaylistStatus returned =
    			PlaylistStatus.UNKNOWN;
    	SharedPreferences pref =
    			wrapper.getSharedPreferences(
    					PREFS_NAME, Context.MODE_PRIVATE);
    	if (pref != null &&
    		pref.contains(KEY_STATUS)) {
    		String values =
    				pref.getString(
    						KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    		// valueOf throws if the stored text is not a constant name, for example after a
    		// PlaylistStatus constant is renamed.
    		returned = PlaylistStatus.valueOf(values);
    	}
    	return (returned);
    }
    
    /**
     * Save the status under `key` in `SharedPreferences` for recollection later.
     */
    private void saveStatus(String key, PlaylistStatus value) {
    	SharedPreferences pref =
    			getSharedPreferences(
    					PREFS_NAME, 
    					Context.MODE_PRIVATE);
    	if (pref != null) {
    		SharedPreferences.Editor editor =
    				pref.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    			// commit writes synchronously, so a status read from another component right after
    			// this call sees the new value.
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Set the current status on `PlaylistManager` and store it in the
     * shared preferences.
     */
    private void setStatus(PlaylistStatus value) {
    	// The field feeds the status extra of broadcasts, and the stored copy serves the static
    	// helpers; both must change together.
    	status = value;
    	saveStatus(KEY_STATUS, value);
    }
    
	/**
	 * Returns whether the stored status is EXPANDING.
	 */
    static boolean isExpanding(ContextWrapper wrapper) {
    	return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Set the current playlist on `PlaylistManager`.
     */
    static void setCurrentPlaylist(Playlist value) {
    	currentPlaylist = value;
    }
    
    /**
     * Return the current playlist, if any, or else return null.
     */
    static Playlist getCurrentPlaylist() {
    	return (currentPlaylist);
    }
    
    /**
     * The name given to super names the IntentService worker thread.
     */
    public Radio175478_PlaylistManager()
    {
    	super("Radio175478_PlaylistManager");
    }

    /**
     * Broadcast an error with the current status and, when known,
     * the file name and the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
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
     * Broadcast that the playlist was saved to the given file.
     */
    private void broadcastSaved(String outputName) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, outputName);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Saves the given playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist current, String outputName) {
    	IOException ioe = null;
    	// An empty or missing target, or no playlist, fails at once with ERROR_SAVING and no write
    	// is attempted.
    	if (current == null ||
    		outputName == null ||
    		"".equals(outputName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(outputName, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
        	// The save goes through a loader built around the playlist and kept in the field, so
        	// onDestroy can see it.
        	loader =
        			new Playlist.PlaylistLoader(current);
        	if (loader != null) {
        		try {
        			loader.save(this, outputName);
        			setStatus(PlaylistStatus.SAVED);
        			broadcastSaved(outputName);
        		} catch (IOException e) {
        			ioe = e;
        			ioe.printStackTrace();
        		}
    		}
    	}
    	// The error is broadcast after the try block, so a failed write never also sends a saved
    	// broadcast.
    	if (ioe != null) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(outputName, null);
    	}
    }
    
    /**
     * Load the playlist from the given file and hand it to the `AudioService`.
     * Returns null when the file is missing or unreadable, when the loader
     * stopped, or when a positive `maxAgeMs` is given and the file is older.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
    	Playlist loaded = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The time is taken before the file is opened, so the file's age does not include
    			// the time spent opening it.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() &&
    					!loader.hasError()) {
    				long age =
    						now - loader.lastModified;
    				// A negative age, with the file dated in the future, counts as too old.
    				// Example: maxAgeMs 86400000 and age 90000000 gives STALE.
    				if (maxAgeMs <= 0 ||
    					  (age >= 0 &&
    					   age <= maxAgeMs)) {
    					loaded = loader.toPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
                     	  // AudioService is told before the loaded broadcast goes out from
                     	  // onHandleIntent.
                     	  AudioService.onPlaylistLoaded(loaded);
    				} else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			} else if (!loader.isCancelled()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException nfe) {
    			// A missing file is kept apart from other read failures, so listeners can tell
    			// NOT_FOUND from ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return (loaded);
    }

    @Override
	public void onCreate() {
			super.onCreate();
			// Broadcasts stay inside the application. The manager is created here because
			// broadcastManager is used only after onCreate.
			broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String outputStream =
    					intent.getStringExtra(EXTRA_FILENAME);
    			// defaults to one day
    			final long maxAgeMs =
    					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			if (outputStream != null &&
    			    !"".equals(outputStream)) {
    	    		Playlist updated =
        	    			loadPlaylist(outputStream, maxAgeMs);
    	    		// A cancel set in onStartCommand, or a cancelled loader or expander, takes
    	    		// precedence over any loaded result.
    	    		if (cancelled ||
    	    		   (loader != null &&
    	    			loader.isCancelled() ||
    	    		   (expander != null &&
    	    			expander.isCancelled()))) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(outputStream, null);
    	    		} else if (updated == null) {
    	        		Intent request =
    	        				new Intent();
    	        		request.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	        		request.addCategory(Intent.CATEGORY_DEFAULT);
             		  	request.putExtra(EXTRA_STATUS, status.name());
             		  	request.putExtra(EXTRA_FILENAME, outputStream);
    	        		broadcastManager.sendBroadcast(request);
    	    		} else if (updated != null) {
    	        		Intent request =
    	        				new Intent();
    	        		request.setAction(BROADCAST_PLAYLIST_LOADED);
    	        		request.addCategory(Intent.CATEGORY_DEFAULT);
             		  	// The current playlist is replaced only after a successful, uncancelled
             		  	// load.
             		  	currentPlaylist = updated;
             		  	request.putExtra(EXTRA_FILENAME, outputStream);
             		  	request.putExtra(EXTRA_PLAYLIST_ID, updated.id);
    	        		broadcastManager.sendBroadcast(request);
    	    		}
    			} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(outputStream, null);
    	    	}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored before work starts, so isExpanding and the other helpers
				// report it during the expansion.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist priorPlaylist =
						getCurrentPlaylist();
				if (priorPlaylist != null) {
				Playlist updated = null;
				final String priorId =
						priorPlaylist.id;
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String outputStream =
						intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off even if saving was requested.
				final boolean save =
						("".equals(outputStream) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// A cancel that arrived before expansion started skips reading the resources.
				if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, priorPlaylist.id);
        			return;
				} else if (priorPlaylist != null) {
					Resources resources =
							this.getResources();
					if (resources != null) {
			        	expander =
			        			new Playlist.PlaylistExpander(
			        					priorPlaylist.id, priorPlaylist.name);
			        	if (expander != null) {
				        	// The four string arrays are handed to expand in this order: files,
				        	// titles, descriptions, track types.
				        	final String[] files =
				        			resources.getStringArray(filesResId);
				        	final String[] titles =
				        			resources.getStringArray(titlesResId);
				        	final String[] descriptions =
				        			resources.getStringArray(descriptionsResId);
				        	final String[] trackTypes =
				        			resources.getStringArray(trackTypesResId);
						    // The expanded playlist inherits stream URL, icon URL, title and subtitle
						    // from the prior playlist.
						    expander.streamUrl = priorPlaylist.streamUrl;
							expander.iconUrl = priorPlaylist.iconUrl;
						    expander.title = priorPlaylist.title;
						    expander.subtitle = priorPlaylist.subtitle;
						    updated = expander.expand(files, titles, 
				        			descriptions, trackTypes).build();
			        	}
					}
				}
    	    	// A cancel during expansion wins over any result it returned.
    	    	if (expander != null &&
        	    	 expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, priorId);
        	    	} else if (updated != null) {
        	    		setStatus(PlaylistStatus.EXPANDED);
             	  // AudioService gets the expanded playlist, before the current one is replaced just
             	  // below.
             	  AudioService.onPlaylistExpanded(updated);
        	    	   if (updated != null) {
                       		Intent request =
                       				new Intent();
                       		request.setAction(BROADCAST_PLAYLIST_EXPANDED);
                       		request.addCategory(Intent.CATEGORY_DEFAULT);
                       		currentPlaylist = updated;
                       		request.putExtra(EXTRA_PLAYLIST_ID, updated.id);
                	    	broadcastManager.sendBroadcast(request);
        	    		}
        	    		// Saving happens after the expanded broadcast and moves the status on to
        	    		// SAVING, then SAVED or ERROR_SAVING.
        	    		if (save) {
        	    			savePlaylist(updated, outputStream);
        	    		}
        	    	} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, priorId);
        	    	}
				} else {
					// Expansion needs a current playlist; without one no ids can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist current =
						getCurrentPlaylist();
				final String outputName =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(current, outputName);
			} else if (ACTION_CANCEL.equals(action)) {
				/* do nothing; see the onStartCommand instead */
			}
		}
	}

	/**
	 * Handles cancel requests at once, before they reach the worker thread.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action =
    				intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// This runs on the main thread while onHandleIntent may be busy, which is why
    			// these fields are volatile.
    			cancelled = true;
    			if (loader != null) {
    				loader.state =
    						Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
        			expander.cancel();
    			}
    			// The cancel intent is still queued through super, where onHandleIntent ignores
    			// it.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns whether the stored status is LOADING or EXPANDING.
	 * 
	 * @param wrapper A ContextWrapper with access to the SharedPreferences for the app.
	 * @return Whether a playlist is being loaded or expanded.
	 */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus local =
    			readStatus(wrapper);
    	return (local == PlaylistStatus.LOADING ||
    			local == PlaylistStatus.EXPANDING);
    }

	/**
	 * Returns whether the stored status is SAVING or EXPANDING.
	 * 
	 * @param wrapper A ContextWrapper with access to the SharedPreferences for the app.
	 * @return Whether a playlist is being saved or expanded.
	 */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus local =
    			readStatus(wrapper);
    	return (local == PlaylistStatus.SAVING ||
    			local == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onDestroy() {
    	// A loader used for saving is left alone, so a save in progress is not cancelled when the
    	// service is destroyed.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isPending() ||
    					 loader.isRunning()) {
    				loader.state =
    						Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	if (expander != null) {
    		if (expander.isPending() ||
    			expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
}
