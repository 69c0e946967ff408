/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through local broadcasts and storing a status in shared preferences. onHandleIntent
 * dispatches on the intent action. LOAD runs loadPlaylist. EXPAND takes the static loadedPlaylist
 * through expandPlaylist using string-array resources, and may then call savePlaylist. SAVE writes
 * the current static playlist. CANCEL takes effect in onStartCommand, which runs on the main
 * thread and flags the current loader or expander while the worker may still be busy. The static
 * loadedPlaylist is the state shared with other components, and readStatus and the is* helpers
 * read the persisted status without a service instance.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio175482_PlaylistManager extends IntentService {
    /**
     * Returns the common prefix from which every broadcast action name below is built.
     */
    public static String getPrefix()
    {
        return PLAYLIST_MANAGER_PACKAGE;
    }
	private final static String PLAYLIST_MANAGER_PACKAGE =  "com.ixlevan.jabarradios.Radio175482.PlaylistManager.";
	public final static String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_PACKAGE + "broadcast.";
	public final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public final static String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

	public final static String PLAYLIST_MANAGER_EXTRA_STATUS =
			"com.ixlevan.jabarradios.PlaylistManager.extra.STATUS";
	public final static String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
			"com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * When this extra is absent, LOAD uses 24 hours (86,400,000 ms); any value of 0 or less turns
	 * the age check off.
	 */
	public final static String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
			"com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS";// Optional.

	public final static String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
			"com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public final static String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
			"com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public final static String PLAYLIST_MANAGER_ACTION_LOAD =
			"com.ixlevan.jabarradios.Radio175482.PlaylistManager.action.LOAD";
	public final static String PLAYLIST_MANAGER_ACTION_EXPAND =
			"com.ixlevan.jabarradios.Radio175482.PlaylistManager.action.EXPAND";
	public final static String PLAYLIST_MANAGER_ACTION_SAVE =
			"com.ixlevan.jabarradios.Radio175482.PlaylistManager.action.SAVE";
	public final static String PLAYLIST_MANAGER_ACTION_CANCEL =
			"com.ixlevan.jabarradios.Radio175482.PlaylistManager.action.CANCEL";
	public final static String PLAYLIST_MANAGER_EXTRA_FILENAME =
			"com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME";

	public final static String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
			"com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID";
	public final static String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
			"com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID";
	public final static String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
			"com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Preference key under which setStatus stores the status enum name, in the same preferences
	 * file that readStatus opens.
	 */
	public final static String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

	/**
	 * Holds the loader used for the current load or save, so onStartCommand and onDestroy on the
	 * main thread can mark it cancelled; volatile because the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader storage;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent, and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Last status set; its name is copied into the STATUS extra of the not-loaded and error
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE work on whatever playlist is
	 * stored here.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Radio175482_PlaylistManager() {
		super("Radio175482_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio175482_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Creates an intent that makes this service load the given playlist file
	 * without checking its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this service class; a max age of 0 bypasses the staleness
		// check.
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Radio175482_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when loading is cancelled, fails, finds a stale file or finds no file; each of
	 * these sets a status except cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long currentTimeMillis;
		Playlist loadedPlaylist = null;
		this.storage = new Playlist.PlaylistLoader();
		if (storage == null)
			return loadedPlaylist;
		try {
			// The time is taken before loading, so the age is measured from when the load began.
			currentTimeMillis = System.currentTimeMillis();
			storage.load(this, filename);
			if (storage.isCancelled() || storage.hasError()) {
				if (!storage.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return loadedPlaylist;
			}
			// A non-positive max age disables the staleness check
			long ageMillis = currentTimeMillis - storage.lastModified;
			// Example: with maxAge 86,400,000 and a file modified 25 hours earlier, the age is
			// 90,000,000, which is above the limit, so the result is STALE; a negative age,
			// meaning a modification time in the future, is also treated as stale.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			}
			loadedPlaylist = storage.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// The audio service gets the playlist before onHandleIntent broadcasts that it is
			// loaded.
			AudioService.onPlaylistLoaded(loadedPlaylist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}
	/**
	 * Returns UNKNOWN when the preference is missing; valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status;
		SharedPreferences prefs;
		status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences("com.ixlevan.jabarradios.Radio175482.PlaylistManager", MODE_PRIVATE);
		if (prefs == null)
			return status;
		String statusStr = PLAYLIST_MANAGER_PREF_STATUS;
		if (prefs.contains(statusStr)) {
			String statusName = prefs.getString(statusStr, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone while the status is SAVING; otherwise a load that
		// is pending or running is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true to other
				// components for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading, so even a playlist that loaded correctly
				// is discarded, and the status set inside loadPlaylist is replaced by
				// CANCELLED_LOADING. A cancelled expander from an earlier request also counts.
				if (cancelled || storage != null && storage.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The not-loaded broadcast carries the status (STALE, NOT_FOUND or ERROR_LOADING)
				// so receivers can tell why loading failed.
				if (playlist == null) {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers that call
					// getLoadedPlaylist see the new playlist.
					Radio175482_PlaylistManager.loadedPlaylist = playlist;
					loadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					loadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				return;
			}
			if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist from an earlier successful LOAD or from
				// setLoadedPlaylist.
				final Playlist builtinPlaylist = loadedPlaylist;
				if (builtinPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept so that error broadcasts can name the playlist whose expansion
				// failed.
				String preservePlaylistId = builtinPlaylist.id;
				// All four IDs must name string-array resources; when an extra is missing, its
				// value is 0, which getStringArray cannot resolve.
				final int filesResId = intent.getIntExtra(
						PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// A null filename gets past this check; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, builtinPlaylist.id);
					return;
				} else {
					expandedPlaylist = expandPlaylist(builtinPlaylist,
							filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				// A CANCEL handled in onStartCommand during expansion is seen here, and the
				// expanded result is dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, preservePlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service gets the expanded playlist, and this happens before
					// the static playlist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio175482_PlaylistManager.loadedPlaylist = expandedPlaylist;
						expandedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving happens after the expanded broadcast, so the status moves on from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, preservePlaylistId);
				}
				return;
			}
			if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// When no playlist has been loaded this is null, and savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can reach work that onHandleIntent is still doing. The
		// intent is still passed to super, which queues it, and onHandleIntent then does nothing
		// with it.
		if (intent != null && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds a new playlist that keeps the id, name, subtitle, title, stream URL and icon URL of
	 * the built-in playlist, and adds the tracks from four string-array resources.
	 */
	private Playlist expandPlaylist(Playlist builtinPlaylist, final int filesResId, final int titlesResId,
									final int descriptionsResId, final int trackTypesResId) {
		Resources res;
		Playlist expandedPlaylist;
		res = getResources();
		expandedPlaylist = null;
		if (res == null)
			return null;
		// Stored in the field so that onStartCommand and onDestroy can cancel it while expand
		// runs.
		this.expander = new Playlist.PlaylistExpander(builtinPlaylist.id, builtinPlaylist.name);
		if (expander == null)
			return expandedPlaylist;
		final String[] files = res.getStringArray(filesResId);
		final String[] titles = res.getStringArray(titlesResId);
		final String[] descriptions = res.getStringArray(descriptionsResId);
		final String[] trackTypes = res.getStringArray(trackTypesResId);
		expander.subtitle = builtinPlaylist.subtitle;
		expander.title = builtinPlaylist.title;
		expander.streamUrl = builtinPlaylist.streamUrl;
		expander.iconUrl = builtinPlaylist.iconUrl;
		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		return expandedPlaylist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename, reporting ERROR_SAVING with a
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in storage while the status is SAVING, which is what makes onDestroy leave it
		// running.
		this.storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null)
			return;
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Updates both the field and the preferences, so readStatus in other components sees each
	 * change.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PLAYLIST_MANAGER_PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void saveStatusPref(final String statusStr, PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getSharedPreferences("com.ixlevan.jabarradios.Radio175482.PlaylistManager", MODE_PRIVATE);
		if (prefs == null)
			return;
		editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(statusStr, status.name());
		// commit writes synchronously; every caller of setStatus runs on the worker thread.
		editor.commit();
	}

	/**
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so any component with a context can call
	 * these helpers.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus epitaph = readStatus(context);
		return epitaph == PlaylistStatus.LOADING || epitaph == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus epitaph = readStatus(context);
		return epitaph == PlaylistStatus.SAVING || epitaph == PlaylistStatus.EXPANDING;
	}


}
