/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time. Every step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static readStatus, isLoading, isExpanding and
 * isSaving queries can read progress from any component. Results and failures go out as local
 * broadcasts that carry the filename, playlist id or status. The static lastPlaylist links the
 * actions: a successful load or expand replaces it, setLastPlaylist can set it, and expand and
 * save read it, so one of these must come first. Cancel intents are caught in onStartCommand, on
 * the main thread, which sets flags that the worker checks after each step.
 */
package com.ixlevan.jabarradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * We use the broadcast manager to signal events in this class loading and saving playlists. Components that want to be told about these
 * events simply instantiate and register with the broadcast manager.
 */
public class Radio175493_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Used both as the prefix of action and broadcast names and as the SharedPreferences file name
	 * read by readStatus.
	 */
	private static final String PLAYLIST_MANAGER = "com.ixlevan.jabarradios.Radio175493.PlaylistManager";
	private static final String ACTION_PREFIX = PLAYLIST_MANAGER + ".";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Volatile because the worker thread writes status, loader, expander and cancelled while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getLastPlaylist and setLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Extras use a prefix that differs from PLAYLIST_MANAGER, so senders and receivers must use
	 * these exact keys.
	 */
	private static final String EXTRA_PREFIX = "com.ixlevan.jabarradios.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = PLAYLIST_MANAGER + ".broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Other tags we use for saving status.
	private static final String TAG_STATUS = "STATUS";

	public Radio175493_PlaylistManager() {
		super("Radio175493_PlaylistManager");
	}

	// ---- PUBLIC CLASS METHODS ----

	static Intent createLoadIntent(final Context context, final String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio175493_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		// Zero means no age limit, whereas an intent without this extra gets the one-day default
		// in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Called by this class' onHandleIntent() to do actual loading. maxAge of 0 or less means no max age.
	 */

	private Playlist loadPlaylist(final String path, final long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			PlaylistStatus failedLoadingStatus = PlaylistStatus.ERROR_LOADING;

			try {
				// The time is taken before loading, so the age is measured from the start of the
				// read.
				final long now = System.currentTimeMillis();
				loader.load(this, path);

				if (!loader.isCancelled() && !loader.hasError()) { // Only go on if the loader was not stopped.
					final long age = now - loader.lastModified;

					// For example, with maxAge 86,400,000 and a file last modified 100,000,000 ms
					// before now, age exceeds maxAge, the status becomes STALE and null is
					// returned; a negative age, meaning a modification time in the future, also
					// counts as stale.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}

					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the just-loaded playlist to the Service.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returning here skips the failure status below, so a cancelled read leaves the
				// status as it was and returns null.
				return playlist;
			}

			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND; any other IOException keeps
				// ERROR_LOADING.
				failedLoadingStatus = PlaylistStatus.NOT_FOUND;
			}

			catch (IOException e) {
				e.printStackTrace();
			}

			setStatus(failedLoadingStatus);
		}

		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, android.content.Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(TAG_STATUS)) {
				// The stored string must be a PlaylistStatus name, which saveStatus guarantees by
				// writing status.name().
				status = PlaylistStatus.valueOf(prefs.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the playlist that the next expand or save works on.
	 */
	static void setLastPlaylist(final Playlist lastPlaylist) {
		Radio175493_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	/**
	 * Saves the playlist and broadcasts the result.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		boolean savedOK = true;

		if (playlistToSave != null) {
			if (filename != null && !"".equals(filename)) {
				// Recording SAVING first also keeps onDestroy from marking this loader cancelled
				// while it writes.
				setStatus(PlaylistStatus.SAVING);

				// "Re-instantiate" our loader using the playlist to be saved.
				loader = new Playlist.PlaylistLoader(playlistToSave);

				if (loader == null) {
					return;
				} else {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);

						// Tell the world about this playlist.
						broadcastPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
						savedOK = false;
					}
				}
			}

			else {
				savedOK = false;
			}
		}

		else {
			savedOK = false;
		}

		if (!savedOK) {
			// The status is set before broadcastError because that broadcast reads the status
			// field.
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Broadcast this error.
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Every status change is mirrored to preferences so the static queries see it without a
		// service instance.
		saveStatus(TAG_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String pathname) {
		// Tell the world about this playlist.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, pathname);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves a String-valued status in "Shared Preferences".
	 */
	private void saveStatus(final String tag, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, android.content.Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(tag, status.name());
				// commit writes synchronously, so a reader calling readStatus right after sees the
				// new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Callers must set the status first, because the broadcast carries the current status field.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast the error along with the current status.
		final Intent intent = new Intent();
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

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
		// save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize the broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// We cancel the loader or the expander to avoid them continuing to
		// process.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so isLoading reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Absent this extra, the age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one
				// day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Any of three cancel sources counts: the flag set in onStartCommand, a
					// cancelled loader, or a cancelled expander.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					else {
						if (playlist == null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so receivers calling getLastPlaylist get
								// the playlist named by the broadcast id.
								lastPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = lastPlaylist;

				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlistToExpand.id;
					String[] files, titles, descriptions, trackTypes;
					Playlist loadedPlaylist = null;
					String filename;
					boolean saveAfterExpanding;

					// Each array resource id defaults to 0, so the caller must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then records
					// ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}

					else {
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = playlistToExpand.title;
								// The expander copies these display fields from the source
								// playlist so the expanded one keeps them.
								expander.streamUrl = playlistToExpand.streamUrl;
								expander.subtitle = playlistToExpand.subtitle;
								expander.iconUrl = playlistToExpand.iconUrl;
								loadedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expansion, since a cancel from onStartCommand can arrive while
					// expand runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

					else if (loadedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Hand the expanded playlist to the Service.
						AudioService.onPlaylistExpanded(loadedPlaylist);

						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces lastPlaylist, so a later save or expand
						// works on it.
						lastPlaylist = loadedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);

						if (saveAfterExpanding) {
							// Saving overwrites EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(loadedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds at the time this intent is handled.
				final Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// We just want the cancel action to be intercepted and handled at the top level.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// The flag stays set for the rest of this instance, so load and expand intents it
				// handles afterwards report cancellation.
				cancelled = true;

				if (loader != null) {
					// Tell the loader to stop.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
