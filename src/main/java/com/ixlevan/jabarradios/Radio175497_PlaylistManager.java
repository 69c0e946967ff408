package com.ixlevan.jabarradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages {@link Playlist}s.
 *
 */
public class Radio175497_PlaylistManager extends IntentService {
	/**
	 * An {@link android.content.Intent} action that tells the <code>PlaylistManager</code>
	 * service to load a Playlist. */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * An {@link android.content.Intent} action that tells the <code>PlaylistManager</code>
	 * service to save the current Playlist. */
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * An {@link android.content.Intent} action that tells the <code>PlaylistManager</code>
	 * service to cancel an in-progress operation. */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * An {@link android.content.Intent} action that tells the <code>PlaylistManager</code>
	 * service to expand the current Playlist. */
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * SharedPreferences file that holds the "STATUS" key, read by getStatus so other components
	 * can see the last state without binding to the service.
	 */
	static final String PREFS_NAME = "com.ixlevan.jabarradios.Radio175497.PlaylistManager";

	///////////////////////////////////////////////////////////////////////////
	// Broadcast actions (to interested parties)
	//
	// When its state changes, the PlaylistManager broadcasts Intents letting other
	// components know what it's doing, and whether there was an error.

	/** An {@link android.content.Intent} action that broadcasts that the <code>PlaylistManager</code>
	 * encountered an error */
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/** An {@link android.content.Intent} action that broadcasts that a Playlist has been saved */
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/** An {@link android.content.Intent} action that broadcasts that a Playlist has been loaded */
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/** An {@link android.content.Intent} action that broadcasts that a Playlist has been expanded */
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/** An {@link android.content.Intent} action that broadcasts that a Playlist has NOT been loaded */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	///////////////////////////////////////////////////////////////////////////
	// Extras

	/** Extra that contains the Playlist filename */
	static final String EXTRA_FILENAME = "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME";

	/** Extra that contains the maximum allowable age for playlist */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra that contains the resource ID of the string array containing playlist's files */
	static final String EXTRA_FILES_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID";

	/** Extra that contains the resource ID of the string array containing playlist's titles */
	static final String EXTRA_TITLES_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID";

	/** Extra that contains the resource ID of the string array containing playlist's descriptions */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra that contains the resource ID of the string array containing playlist's track types */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Extra that indicates whether a playlist should be saved after expanding */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra that contains the status */
	static final String EXTRA_STATUS = "com.ixlevan.jabarradios.PlaylistManager.extra.STATUS";

	/** Extra that contains the playlist ID */
	static final String EXTRA_PLAYLIST_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID";

	/** The currently-loaded {@link Playlist} */
	private static Playlist currentPlaylist;

	/** The {@link Playlist.PlaylistLoader} used by this service instance */
	private volatile Playlist.PlaylistLoader fileLoader;

	/** The {@link Playlist.PlaylistExpander} used by this service instance */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The current status of the service as related to loading / saving / expanding.
	 * It's saved in SharedPreferences so other components can check the status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * True if the operation was cancelled, false if not.
	 */
	private volatile boolean cancelled;

	/**
	 * The local {@link android.support.v4.content.LocalBroadcastManager} that we use to notify
	 * any listeners. */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * IntentService runs onHandleIntent on a single worker thread, so queued load, save and expand
	 * requests are handled one at a time in arrival order.
	 */
	public Radio175497_PlaylistManager() {
		super("Radio175497_PlaylistManager");
	}

	/**
	 * Makes an {@link android.content.Intent} that will load a particular
	 * Playlist.
	 *
	 * @param ctx Context object from which to work
	 * @param playlistFilename the filename of the Playlist to be loaded
	 */
	static Intent createLoadIntent(Context ctx, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio175497_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted however old its file is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns the playlist only when the load succeeds and is fresh enough; it returns null when
	 * the load is cancelled or fails, the file is stale or missing, or an IOException occurs. The
	 * parameter holds milliseconds despite its name, since it is compared with a difference of
	 * currentTimeMillis values.
	 */
	private Playlist loadPlaylist(
            String playlistFilename,
            long maxAgeSecs) {

		Playlist loaded = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {

			try {
				// Load will set the new playlist id, even if the load is stale
				long now = System.currentTimeMillis();
				fileLoader.load(this, playlistFilename);
				if (fileLoader.isCancelled() || fileLoader.hasError()) {
					// A cancelled load returns without setting a status and onHandleIntent reports a
					// cancel; a failed load sets ERROR_LOADING for the not-loaded broadcast.
					if (!fileLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loaded;
				}
				else {
					long age = now - fileLoader.lastModified;
					// A maxAge of 0 or less accepts any age. A negative age, meaning a file
					// timestamp in the future, is treated as stale. Example: with maxAge 86400000
					// and an age of 90000000, the status becomes STALE.
					if (maxAgeSecs <= 0 || (age >= 0 && age <= maxAgeSecs)) {
						loaded = fileLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}

	/**
	 * Gets the status as saved in SharedPreferences.
	 *
	 * @param context ContextWrapper object.
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// With no stored value this returns UNKNOWN. A stored name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		PlaylistStatus assumedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String val = prefs.getString("STATUS", assumedStatus.name());
			assumedStatus = PlaylistStatus.valueOf(val);
		}
		return assumedStatus;
	}

	/**
	 * Returns the Intent action prefix.
     */
	public static String getActionPrefix() {
		return "com.ixlevan.jabarradios" + ".Radio175497.PlaylistManager.";
	}

	/**
     * Sets the current Playlist.
     *
     * @param currentPlaylist The Playlist object.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio175497_PlaylistManager.currentPlaylist = currentPlaylist;
    }

	/**
	 * Returns the current Playlist.
	 *
     * @return Playlist
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks to see if a playlist is being expanded.
	 *
	 * @param context ContextWrapper to query
	 * @return <code>true</code> if this is true, <code>false</code> if not
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Checks to see if a playlist is being loaded or expanded.
	 *
	 * @param context ContextWrapper to query
	 * @return true if it is, false if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Checks to see if a playlist is being saved or expanded.
	 *
	 * @param context ContextWrapper to query
	 * @return true if it is, false if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; only a pending or running load task is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Saves a playlist.
	 *
     * @param playlist A Playlist object.
     * @param filename Name of the playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		// This status is what isSavingOrExpanding reports to other components while the write
		// runs.
		setStatus(PlaylistStatus.SAVING); // note that "saving" is enabled/disabled by this state

		// Create a file task with the Playlist in it already
		fileLoader = new Playlist.PlaylistLoader(playlist);

		// Either way the method ends with SAVED plus a saved broadcast, or ERROR_SAVING plus an
		// error broadcast.
		if (fileLoader != null) {
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return; // done!
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// If we reach this, it's because something in the save failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Sets the status and saves it to <code>SharedPreferences</code>.
	 *
     * @param  status A PlaylistStatus constant
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Sends a broadcast to other objects that a playlist file has been saved.
	 *
	 * @param filename filename of Playlist that was just saved
	 */
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the status is stored before the next step runs. That cost
	 * is acceptable here because this runs on the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus val) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, val.name());
				ed.commit();
			}
		}
	}

	/**
	 * Sends a broadcast to other objects that an error occurred.
	 *
	 * @param filename filename of the Playlist concerned, or null
	 * @param playlistId ID of the Playlist concerned, or null
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the one just set by the caller, so setStatus must run before this
		// broadcast.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist loadedPlaylist = null;
		Resources res = null;

		if (intent == null) {
			// if there's no intent, there's nothing to do
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			
			loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			// cancelled is set from onStartCommand on the main thread while this runs on the
			// worker, which is why these fields are volatile.
			if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
			}
			else if (loadedPlaylist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
				// so receivers can tell the reason apart.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
				if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(loadedPlaylist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}

			String playlistId = currentPlaylist.id;

			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still leaves save possible; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
			else if (currentPlaylist != null && (res = getResources()) != null) {

				expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

				if (expander != null &&  res != null) {
					// A missing extra gives resource ID 0, and getStringArray then throws
					// Resources.NotFoundException, which is not caught here.
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					expander.subtitle = currentPlaylist.subtitle;
					expander.title = currentPlaylist.title;
					expander.iconUrl = currentPlaylist.iconUrl;
					expander.streamUrl = currentPlaylist.streamUrl;
					expanded = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
			else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist; the current playlist is replaced by the expanded
				// one only afterwards.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist must be current before the save so that later
					// ACTION_SAVE requests write it.
					setCurrentPlaylist(expanded);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				if (save) {
					savePlaylist(expanded, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}

		}
		else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist gives ERROR_SAVING together with an error broadcast.
			savePlaylist(getCurrentPlaylist(), filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Called each time service is given something to do.
	 *
	 * @param intent The Intent that started the service
	 * @param flags
	 * @param startId
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here and not in onHandleIntent because the worker thread is busy with
		// the request being cancelled. A request queued behind it would run only after the cancel
		// takes effect.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() with no ID stops the service even when other requests are still queued.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
