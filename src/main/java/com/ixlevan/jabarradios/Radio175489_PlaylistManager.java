/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work by the intent's action string. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * readStatus and the isLoading, isExpanding and isSaving helpers. Results go out as local
 * broadcasts whose actions and extras share the prefix constants. The static _currentPlaylist
 * carries the playlist from a LOAD to later EXPAND and SAVE requests. A CANCEL intent is acted on
 * in onStartCommand by flagging and cancelling the active loader or expander and stopping the
 * service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio175489_PlaylistManager extends IntentService {

	/**
	 * Last status passed to setStatus; read back when building the error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader and expander of the current request are kept in fields so that onStartCommand and
	 * onDestroy, which run on the main thread, can cancel them.
	 */
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistExpander _expander;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * service instance reports a cancelled status.
	 */
	private volatile boolean _cancelled;

	private static final String INTENT_ACTION_PREFIX = "com.ixlevan.jabarradios.Radio175489.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlevan.jabarradios.PlaylistManager.extra.";
	private static final String PREFERENCES_NAME = "com.ixlevan.jabarradios.Radio175489.PlaylistManager";

	/**
	 * Static, so it outlives a single service instance: LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist _currentPlaylist;

	private LocalBroadcastManager _broadcastManager;

	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		_currentPlaylist = currentPlaylist;
	}

	public Radio175489_PlaylistManager() {
		super("Radio175489_PlaylistManager");
	}

	/**
	 * A max age of 0 tells loadPlaylist to accept the file whatever its age, while an intent
	 * without this extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(INTENT_ACTION_PREFIX + "action.LOAD", null, context, Radio175489_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load succeeds and the file is recent enough. Otherwise it
	 * returns null with the reason left in the status (STALE, NOT_FOUND or ERROR_LOADING), or with
	 * the status unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

		Playlist playlist = null;

		_loader = new Playlist.PlaylistLoader();
		if ((_loader != null)) {

			try {
				// Taken before load runs, so the time spent loading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();

				_loader.load(this, filename);
				if (!_loader.isCancelled() && !_loader.hasError()) {

					final long age = now - _loader.lastModified;
					// Example: with the one-day default of 86400000 ms, a file modified two hours
					// earlier has age 7200000 and is accepted. One modified two days earlier is
					// STALE, and so is one whose timestamp lies after now, which gives a negative
					// age. A max age of 0 or less skips the check.
					if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
						// Load...
						playlist = _loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// _currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!_loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves only with a non-null playlist and a non-empty filename. Any other input, or an
	 * IOException, ends with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		final boolean saveAs = (playlist != null) && (filename != null) && !"".equals(filename);

		if (saveAs) {

			setStatus(PlaylistStatus.SAVING);

			_loader = new Playlist.PlaylistLoader(playlist);
			if (_loader == null) {
				return;
			}

			try {
				_loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the shared failure path below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		_broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every status change is committed to preferences synchronously, so readStatus in another
	 * component sees it once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		_status = status;
		putPreference("STATUS", _status);
	}

	private void putPreference(final String name, final PlaylistStatus value) {
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", _status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistID);
		}
		_broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and isSaving counts it as saving too.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled by setting its state directly.
		if (_status != PlaylistStatus.SAVING && _loader != null && (_loader.isPending() || _loader.isRunning())) {
			_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (_expander != null && (_expander.isRunning() || _expander.isPending())) {
			_expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((INTENT_ACTION_PREFIX + "action.LOAD").equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);

				// A null or empty filename is rejected before any loading is attempted.
				final boolean stale = ((filename == null) || ("".equals(filename)));
				if (stale) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if loadPlaylist returned a playlist.
					if (_cancelled || (_loader != null && _loader.isCancelled()) || (_expander != null && _expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							Radio175489_PlaylistManager._currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							_broadcastManager.sendBroadcast(broadcast);
						}

					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
						// receivers why nothing was loaded.
						broadcast.putExtra(EXTRA_PREFIX + "STATUS", _status.name());
						broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						_broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ((INTENT_ACTION_PREFIX + "action.EXPAND").equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever playlist the last LOAD or EXPAND left in the static
				// field.
				final Playlist playlist = _currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					final String playlistID = playlist.id;

					// The four extras name string-array resources read through getStringArray.
					// Each defaults to 0 when missing, so callers must pass all four.
					final int fileUrisArrayID = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesArrayID = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descsArrayID = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayID = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A missing filename is null rather than empty, so it passes this test, and
					// savePlaylist then reports ERROR_SAVING for it.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					if (_cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {

							_expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (_expander != null) {

								final String[] fileUris = resources.getStringArray(fileUrisArrayID);
								final String[] titles = resources.getStringArray(titlesArrayID);
								final String[] descriptions = resources.getStringArray(descsArrayID);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayID);

								_expander.streamUrl = playlist.streamUrl;
								_expander.iconUrl = playlist.iconUrl;
								_expander.title = playlist.title;
								_expander.subtitle = playlist.subtitle;

								expandedPlaylist = _expander
										.expand(fileUris, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel that arrives during expansion is detected here, after expand
					// returns.
					if ((_expander != null) && _expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							Radio175489_PlaylistManager._currentPlaylist = expandedPlaylist;

							broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
							_broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs after the expanded broadcast, and its status (SAVING, then
						// SAVED or ERROR_SAVING) replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if ((INTENT_ACTION_PREFIX + "action.SAVE").equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever _currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				final Playlist playlist = _currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

				savePlaylist(playlist, filename);

			} else if ((INTENT_ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// The onStartCommand will handle this.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if ((Radio175489_PlaylistManager.INTENT_ACTION_PREFIX + "action.CANCEL").equals(action)) {
				_cancelled = true;
				if (_loader != null) {
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (_expander != null) {
					_expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
