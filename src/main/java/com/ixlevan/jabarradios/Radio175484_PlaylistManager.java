/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts, using the action and extra names declared here. Each request
 * moves through PlaylistStatus values. Each value is kept in the status field and also written to
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it
 * from any context. A successful load passes the playlist to AudioService and stores it in the
 * static loadedPlaylist. Expand and save both start from that stored playlist, so a load or
 * setLoadedPlaylist must come first. Cancel requests arrive through onStartCommand on the main
 * thread and flag the loader, the expander and the cancelled field, which the worker checks
 * afterwards.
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

public class Radio175484_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX =
		"com.ixlevan.jabarradios.Radio175484.PlaylistManager.";
	public static final String
		ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL_LOAD = ACTION_PREFIX + "action.CANCEL",
		BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String
		EXTRA_STATUS = "com.ixlevan.jabarradios.PlaylistManager.extra.STATUS",
		EXTRA_FILENAME = "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLIS =
			"com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID =
			"com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID =
			"com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID =
			"com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID =
			"com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID =
			"com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING =
			"com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The status is stored as its enum name and read back with valueOf, so the stored text must
	 * match a PlaylistStatus constant.
	 */
	private static final String
		PREFERENCES_NAME = "com.ixlevan.jabarradios.Radio175484.PlaylistManager",
		PREF_KEY_STATUS = "STATUS";

	/**
	 * This is set in onCreate, and every broadcast method depends on it being set before any
	 * intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * This field and the next three are volatile because onStartCommand and onDestroy read or
	 * change them on the main thread while onHandleIntent works on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Being static, this is shared by all instances and outlives any one service run. Expand and
	 * save read it, and only a successful load or expand replaces it.
	 */
	private static Playlist loadedPlaylist;

	public Radio175484_PlaylistManager() {
		super("Radio175484_PlaylistManager");
	}

	/**
	 * This replaces the loader field, so a cancel or onDestroy during saving reaches the save
	 * loader. A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
	 * and an error broadcast with the filename, which may be null, and no playlist id.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * This returns null for every outcome except a fresh load, and leaves the reason in status:
	 * ERROR_LOADING, STALE or NOT_FOUND. After a cancellation it leaves status as it was. Only on
	 * success does it set FRESH and notify AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
		        // The start time is taken before reading, so the age is measured from when the
		        // request began rather than after a slow load.
		        long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled()) return playlist;
				if(loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// For example, a start of 100000 with lastModified 40000 gives an age of 60000,
				// which is fresh against the default 86400000 but STALE against a maxAge of 50000.
				// A maxAge of 0 or less turns the check off, and a negative age counts as stale
				// while the check is on.
				long playlistAge = startTime - loader.lastModified;
				if(!(maxAge <= 0) && (playlistAge < 0 || playlistAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
	            	return playlist;
 				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The field feeds the broadcast extras, and the preference feeds the static checks. The
	 * preference is written with commit, which writes synchronously.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		writeStatus(PREF_KEY_STATUS, s);
	}
	
	/**
	 * The status name is always included; the filename and playlist id are added only when they
	 * are non-null.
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
		broadcaster.sendBroadcast(intent);		
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);		
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file loads
	 * whatever its age.
	 */
	static Intent loadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, packageContext,
				Radio175484_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
    
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private void writeStatus(String key, PlaylistStatus s) {
		SharedPreferences sp =
				getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * This returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
			context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(sp != null && sp.contains(PREF_KEY_STATUS)) {
			s = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a request that
	 * is already running on the worker. The cancel intent is still queued afterwards, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL_LOAD.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy, which runs its own checks on the loader and
			// expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is set before the filename is validated, so isLoading reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is tested first because a cancelled load also returns null and
					// would otherwise be reported as PLAYLIST_NOT_LOADED.
					if(cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so receivers
							// calling getLoadedPlaylist see the new one.
							setLoadedPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getLoadedPlaylist();
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is kept so the failure broadcasts below can name the playlist.
					String existingPlaylistId = playlist.id;
					// A missing extra yields 0, which is never a valid resource id, so
					// getStringArray below would throw.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then ends it in ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) &&
					        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
					        		false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
				        Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions =
									res.getStringArray(descriptionsResId);
								String[] trackTypes =
										res.getStringArray(trackTypesResId);
								// The expander constructor takes only id and name, so the
								// remaining display fields are copied over here.
								expander.title = playlist.title;
								expander.iconUrl = playlist.iconUrl;
								expander.subtitle = playlist.subtitle;
								expander.streamUrl = playlist.streamUrl;
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
			        // Cancellation takes precedence over any playlist the expander built.
			        if (expander != null && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, existingPlaylistId);
			        } else if (expandedPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		// AudioService is notified before the broadcast and before the static
			    		// playlist is replaced.
			    		AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving moves status from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING, and sends a saved broadcast after the expanded one.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
			        } else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, existingPlaylistId);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again. A null loaded playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL_LOAD.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left unflagged; otherwise a running or pending load
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
