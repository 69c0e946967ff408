/*
 * An IntentService that loads, expands and saves one playlist at a time on its worker thread,
 * reporting each outcome both through local broadcasts and through a status kept in private shared
 * preferences, which readStatus and the is* helpers read from other components. onHandleIntent
 * dispatches on the action: load and save wrap a PlaylistLoader, and expansion feeds string-array
 * resources named in the extras to a PlaylistExpander. A loaded or expanded playlist becomes the
 * static current playlist, which ACTION_EXPAND and ACTION_SAVE then read. ACTION_CANCEL is acted
 * on in onStartCommand, which flags and cancels the active loader or expander and stops the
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

import com.ixlevan.jabarradios.Playlist.PlaylistExpander;
import com.ixlevan.jabarradios.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio175491_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.ixlevan.jabarradios.Radio175491.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILES_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID" ;
	public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID" ;
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
	public static final String EXTRA_FILENAME = "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ixlevan.jabarradios.PlaylistManager.extra.STATUS" ;
	public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID" ;
	public static final String BROADCAST_PREFIX = "com.ixlevan.jabarradios.Radio175491.PlaylistManager.broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String SP_STATUS_KEY = "STATUS";
	private static final String SHARED_PREFERENCES = "com.ixlevan.jabarradios.Radio175491.PlaylistManager";
	/**
	 * Holds the last value given to setStatus; the broadcasts copy it into EXTRA_STATUS, and
	 * onDestroy reads it on another thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/*
	 * Since we only *load* or *expand* one playlist at once, we keep the references to the loader
	 * and expander instances as fields of this class in order to be able to cancel them if
	 * necessary.
	 * 
	 * The current playlist is kept in a static field so it can be read and replaced from outside
	 * this service.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL and cleared nowhere in this class, so every later load or expand in the
	 * same service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Radio175491_PlaylistManager() {
		super("Radio175491_PlaylistManager");
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as saving here, since an expansion can end with a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the preferences or the key are absent; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name, which setStatus avoids
	 * by storing status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String pss = "";
		if (sp != null && sp.contains(SP_STATUS_KEY)) {
			pss = sp.getString(SP_STATUS_KEY, ps.name());
			ps = PlaylistStatus.valueOf(pss);
		}
		return ps;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio175491_PlaylistManager.ACTION_LOAD, null, 
				context, Radio175491_PlaylistManager.class);
		intent.putExtra(Radio175491_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in load, so any readable file is
		// accepted, whereas an intent without this extra gets the one-day default.
		long maxAge = 0;
		intent.putExtra(Radio175491_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// The loader is not cancelled while a playlist is being saved.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is, unlike the loader above.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		// Now we call super.onDestroy() so Android can destroy our service:
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day in milliseconds
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				// A null name is left out of the error broadcast, while an empty name is sent as
				// it is.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = load(fileName, maxAgeMillis);
					// The expander check can see one left over from an earlier expansion in this
					// instance.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else  if (playlist != null) {
						// broadcastPlaylistLoaded also makes this playlist the current one.
						broadcastPlaylistLoaded(fileName, playlist);
					} else {
						// The status load set, such as STALE, NOT_FOUND or ERROR_LOADING, travels
						// in EXTRA_STATUS.
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on the playlist already made current by a load, an
				// expansion or setCurrentPlaylist.
				Playlist original = currentPlaylist;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = original.id;
					// A missing id extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four resource ids must be supplied.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String destFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; for example, with the flag true and no
					// name, save still runs and reports ERROR_SAVING after the EXPANDED broadcast.
					boolean saveAfterExpanding = (! "".equals(destFileName) && 
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					} else if (original != null) {
						final Resources r = this.getResources();
						if (r != null) {
							// Stored in the field before expanding so that onStartCommand or
							// onDestroy can cancel it while expand runs.
							expander = new PlaylistExpander(original.id, original.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r.getStringArray(descriptionsId);
								String[] trackTypes = r.getStringArray(trackTypesId);
								
								expander.title = original.title;
								expander.streamUrl = original.streamUrl;
								expander.subtitle = original.subtitle;
								expander.iconUrl = original.iconUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked only after expand returns, and it wins over a built
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told about the expanded playlist; it also becomes
						// current through broadcastPlaylistExpanded.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							// save then replaces EXPANDED with SAVED or ERROR_SAVING.
							save(playlist, destFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing name ends in ERROR_SAVING.
				save(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so a cancel takes effect even while
			// the worker thread is still busy with an earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId); 
	}
	
	private Playlist load(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Replacing the field makes this loader the one a cancel or onDestroy will reach.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before the file, so the age is measured from the start of
				// loading.
				final long current = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed header leaves the playlist null; a failed one sets the
				// status to ERROR_LOADING.
				if (! loader.isCancelled() && loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (! loader.isCancelled() && ! loader.hasError()) {
					final long stored = loader.lastModified;
					// For example, with maxAgeMillis 86400000, current 1000000000 and stored
					// 900000000, lastUpdated is 100000000, which exceeds the limit, so the status
					// is STALE and null is returned; a negative age, a timestamp in the future, is
					// stale too.
					final long lastUpdated = current - stored;
					if (maxAgeMillis > 0 && (lastUpdated < 0 || lastUpdated > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the caller makes it current and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void save(Playlist playlist, String fileName) {
		boolean ok = false;
		if (playlist != null && fileName != null && ! "".equals(fileName)) {
			ok = true;
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being written, and onDestroy leaves it
			// uncancelled while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				ok = false;
			}
		}
		if (! ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus(SP_STATUS_KEY, newStatus);
	}
	
	private void putStatus(String jsonName, PlaylistStatus status) {
		SharedPreferences sp = this.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(jsonName, status.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * Sends the status as it stands when called; the file name and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}	
	
	/**
	 * This broadcast carries no EXTRA_STATUS, unlike the error and not-loaded ones.
	 */
	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before sending, so receivers calling
			// getCurrentPlaylist see the new one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}


}
