/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static readStatus and is… helpers can
 * report progress to other components without a service instance. A load or an expansion stores
 * its result in the static currentPlaylist and passes it to AudioService; expand and save then
 * read that playlist, so a load (or setCurrentPlaylist) has to come first. A cancel intent is
 * handled in onStartCommand on the main thread, which flags the running loader or expander;
 * onHandleIntent checks those flags after the work returns.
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

public class Radio175492_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives this service instance, which stops when its queue empties; load and
	 * expand replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared for this instance, so every later load or expand it
	 * handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The broadcast helpers read this field for their STATUS extra, so it must be set before they
	 * are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio175492_PlaylistManager() {
		super("Radio175492_PlaylistManager");
	}

	/**
	 * Passing 0 means the file is accepted at any age, whereas a LOAD intent without this extra
	 * gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Radio175492_PlaylistManager.class);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);

		// A max age of 0 turns off the staleness check.
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws; the status says which,
	 * except for cancel, which leaves it as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Age is measured from the moment the load started, not from when reading finished.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasError()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// A positive max age rejects files that are too old (or dated in the future).
			long lastModifiedTimestamp = loader.lastModified;
			long fileAge = currentTimeMillis - lastModifiedTimestamp;
			// Example: with a one-day limit of 86400000 ms and a file changed two hours ago, the
			// age is 7200000 and the file is accepted; a file changed 25 hours ago gives 90000000
			// and becomes STALE.
			if (!(maxAgeMillisecs <= 0) && !(fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// Conversion happens only once the checks pass, and AudioService gets the playlist
			// before onHandleIntent broadcasts it.
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = wrapper.getSharedPreferences(
				"com.ixlevan.jabarradios.Radio175492.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf needs the stored text to be a constant name; setStatus stores name(), so its
			// values read back.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.ixlevan.jabarradios.Radio175492.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename ends as ERROR_SAVING with an error broadcast that carries no
		// playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save goes through the shared loader field, and onDestroy does not cancel it while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes before returning, so readStatus in another component sees the new value
		// at once.
		saveStatus("STATUS", status);
	}

	// Saved callback
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String preferenceKey, PlaylistStatus statusValue) {
		SharedPreferences preferences = getSharedPreferences(
				"com.ixlevan.jabarradios.Radio175492.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(preferenceKey, statusValue.name());
				preferencesEditor.commit();
			}
		}
	}

	// Error callback
	private void broadcastError(String filename, String playlistId) {
		// Receivers tell the kinds of failure apart by the STATUS extra; filename and playlist id
		// are added only when known.
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		// These checks read the stored status rather than the field, so they work from any
		// component with a context.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled; every broadcast in this class depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop an unfinished load unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Stop an unfinished expansion.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent has no action to act on.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		// Load intent
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// Stored first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME");
			// Defaults to one day.
			long maxAgeMillisecs = intent.getLongExtra(
					"com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked before the null test so that a cancelled load, which loadPlaylist leaves
			// without a status, reports CANCELLED_LOADING in an error broadcast instead of
			// PLAYLIST_NOT_LOADED.
			if (cancelled || (loader != null && loader.isCancelled() || expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				// The STATUS extra carries the reason set by loadPlaylist: NOT_FOUND, STALE or
				// ERROR_LOADING.
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				// Notify listeners that the playlist has been loaded.
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before sending, so receivers that call getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		// Expand intent
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistIdBeingExpanded = originalPlaylist.id;

			// A missing extra gives 0, which is not a valid resource id, so getStringArray would
			// throw Resources.NotFoundException.
			int filesResourceId = intent.getIntExtra(
					"com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResourceId = intent.getIntExtra(
					"com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResourceId = intent.getIntExtra(
					"com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResourceId = intent.getIntExtra(
					"com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveAsFileName = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off; a missing (null) one passes this test and is
			// then rejected by savePlaylist as ERROR_SAVING.
			boolean saveAfterExpansion = !"".equals(saveAsFileName)
					&& intent.getBooleanExtra(
							"com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist enhancedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistIdBeingExpanded);
			} else if (originalPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(originalPlaylist.id,
							originalPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						// Header fields are copied over so the expanded playlist keeps the
						// original stream, icon, title and subtitle.
						expander.streamUrl = originalPlaylist.streamUrl;
						expander.iconUrl = originalPlaylist.iconUrl;
						expander.title = originalPlaylist.title;
						expander.subtitle = originalPlaylist.subtitle;

						// The long-running step; a cancel can arrive from the main thread while it
						// runs.
						enhancedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after expand returns, because a cancel during expansion is seen only here.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistIdBeingExpanded);
				return;
			} else {
				if (enhancedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service receives the expanded playlist, as does the broadcast
					// below.
					AudioService.onPlaylistExpanded(enhancedPlaylist);

					// Notify listeners that the playlist has been expanded.
					if (enhancedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, as with a load, so a save that follows
						// writes the expanded playlist.
						currentPlaylist = enhancedPlaylist;
						broadcast.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID",
								enhancedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					if (saveAfterExpansion) {
						// The save runs after the expanded broadcast, and its SAVING or SAVED
						// status overwrites EXPANDED.
						savePlaylist(enhancedPlaylist, saveAsFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdBeingExpanded);
				}
			}
		}
		// Save intent
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the last load or expansion left in currentPlaylist.
			savePlaylist(currentPlaylist,
					intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME"));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel reaches the work under way; the cancel intent
		// is still passed to super and queued, where onHandleIntent matches no branch for it.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
