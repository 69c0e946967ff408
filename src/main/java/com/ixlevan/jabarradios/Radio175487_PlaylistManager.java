/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step's status is also written to shared
 * preferences, so readStatus and the is… helpers can query it without a service instance. Load
 * reads a file through a PlaylistLoader and keeps the result in the static currentPlaylist. Expand
 * builds a new playlist from four string-array resources on top of currentPlaylist and can then
 * save it, while save writes currentPlaylist to a file. Cancel requests are seen in onStartCommand
 * on the main thread and set volatile flags that the worker checks after loading or expanding.
 */
package com.ixlevan.jabarradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio175487_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below, and the preferences file name, starts with this
	 * string; extras use EXTRA_BASE instead, so they do not share the prefix returned by
	 * getActionPrefix.
	 */
	private static final String ACTION_BASE =
			"com.ixlevan.jabarradios.Radio175487.PlaylistManager";
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_BASE =
			"com.ixlevan.jabarradios.PlaylistManager";

	public static String getActionPrefix() {
		return ACTION_BASE + ".";
	}

    private static final String ACTION_LOAD =
			ACTION_BASE + ".action.LOAD";
    private static final String ACTION_SAVE =
			ACTION_BASE + ".action.SAVE";
    private static final String ACTION_EXPAND =
			ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_CANCEL =
			ACTION_BASE + ".action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED 		=
			ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 		=
			ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED 		=
			ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 	=
			ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
			ACTION_BASE + ".broadcast.ERROR";
	public static final String EXTRA_FILENAME =
			EXTRA_BASE + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_BASE + ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_BASE + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_BASE + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			EXTRA_BASE + ".extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
	
	public static final String PLAYLIST_MANAGER_PREFS_NAME = ACTION_BASE;
	
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * These are volatile because onStartCommand and onDestroy touch them on the main thread while
	 * onHandleIntent runs on the worker thread; each load, save or expand replaces the object.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance, which IntentService stops once its queue
	 * drains; expand and save act on whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist;

	public Radio175487_PlaylistManager() {
		super("Radio175487_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio175487_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
		// it is above 0; a load intent without this extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns a playlist only for a successful load that is not stale, with status FRESH;
	 * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
	 * after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader reports complete or failed, the method returns null; a failed
				// load sets ERROR_LOADING, a cancelled one keeps the caller's LOADING status.
				if (loader.isCancelled() || loader.hasError()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: start 1,000,000 and lastModified 900,000 give 100,000 ms, well
					// under one day, so the playlist is fresh; a negative age means a modification
					// time in the future and counts as stale.
					long millisSinceLoad = startTime - loader.lastModified;
					if (maxAgeMillis > 0 && (millisSinceLoad < 0 || millisSinceLoad > maxAgeMillis)) {
						// it's time for some new stuff
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent checks
						// for cancellation or broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException eio) {
				eio.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet; a stored string that is not an enum constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio175487_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null or empty path, or no playlist, gives ERROR_SAVING and an error broadcast. Otherwise
	 * the playlist is wrapped in a new loader assigned to the field, and status is SAVING while it
	 * writes, so onDestroy leaves that loader alone.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilePath) {
		if (playlist == null || playlistFilePath == null || "".equals(playlistFilePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilePath, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilePath);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilePath);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilePath, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the preference in step; commit writes synchronously, so a readStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String playlistFilePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilePath);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String playlistFilePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilePath != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilePath);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		if (readStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts are sent through this manager, so it must be set before any intent is
		// handled; the service lifecycle runs onCreate first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// we won't kill a playlist save in progress
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFilePath = intent.getStringExtra(EXTRA_FILENAME);
			// Load intents built by createLoadIntent pass 0 here, which turns off the age check.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (playlistFilePath == null || "".equals(playlistFilePath)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilePath, null);
			} else {
				Playlist playlist = loadPlaylist(playlistFilePath, maxAgeMillis);
				// return if we've been cancelled
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// This overwrites whatever loadPlaylist set, even FRESH, and leaves
					// currentPlaylist unchanged, although AudioService may already have been
					// handed the loaded playlist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilePath, null);
					return;
				}
				if (playlist != null) {
					currentPlaylist = playlist;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilePath);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
					// ERROR_LOADING or UNKNOWN.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilePath);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
				// Each of the four resource IDs names a string array that the expander reads; a
				// missing extra becomes 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFilePath = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set, savePlaylist is still
				// called and then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(playlistFilePath))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// The cancelled flag is checked only before expanding starts; a cancel that
				// arrives during expand is caught through the expander at the check below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// These fields are copied so the expanded playlist keeps the stream
							// URL, title, subtitle and icon of the one it replaces.
							expander.streamUrl = playlist.streamUrl;
							expander.title = playlist.title;
							expander.subtitle = playlist.subtitle;
							expander.iconUrl = playlist.iconUrl;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expand discards its result, so currentPlaylist keeps the unexpanded
				// playlist and nothing is saved.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before currentPlaylist is replaced
					// and before PLAYLIST_EXPANDED is broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						currentPlaylist = expandedPlaylist;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, playlistFilePath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or no
			// filename was given.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
							intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// see onStartCommand() method below
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier request is still running. The cancel intent is then passed on and handled as
		// a no-op. cancelled is never reset, so later load or expand requests in the same instance
		// report as cancelled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Without a start id this stops the service even if requests are still queued,
				// which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
