/*
 * Background service that loads, expands and saves a playlist one request at a time, and reports
 * each outcome as a local broadcast. onHandleIntent dispatches on the action. LOAD reads a file
 * through a PlaylistLoader and checks its age. EXPAND rebuilds the static current playlist from
 * four string-array resources through a PlaylistExpander and may then save it. SAVE writes the
 * current playlist. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static getStatus helpers can read progress from other components,
 * while CANCEL is handled on the main thread in onStartCommand by flagging the running loader or
 * expander.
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

public class Radio175495_PlaylistManager extends IntentService
{
	public Radio175495_PlaylistManager()
	{
		// The name passed to IntentService only names its worker thread.
		super(("Radio175495" + "_" +TAG));
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Written on the worker thread and read by onDestroy and broadcastError, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work in
	 * progress; savePlaylist reuses this field for its save loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so a cancelled instance stays cancelled until
	 * it is destroyed.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance and is shared with other classes through the
	 * getter and setter; replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			final String stat = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(stat);
		}
				
		return status;
	}

	static boolean isExpanding(final ContextWrapper wrapper )
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
	{
		final PlaylistStatus stat = getStatus(wrapper);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper)
	{
		final PlaylistStatus stat = getStatus(wrapper);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Updates the field and the shared preference together, so in-process and cross-component
	 * readers see the same state.
	 */
	private void setStatus(final PlaylistStatus stat)
	{

		status = stat;
		saveStatus(STATUS_KEY, stat);

	}

	private void saveStatus(final String key, final PlaylistStatus stat)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, stat.name());
				// commit writes synchronously, which is acceptable here because callers run on the
				// worker thread.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}



	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * A max age of 0 turns the age check off in loadPlaylist, so any readable file is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent result = new Intent(ACTION_LOAD, null, context, Radio175495_PlaylistManager.class);
		result.putExtra(FILENAME, filename);
		result.putExtra(MAX_AGE_MILLISECS, (long)0);
		return result;
	}

	/**
	 * Returns a playlist only when loading succeeded, was not cancelled and the file is young
	 * enough; otherwise null with status NOT_FOUND, ERROR_LOADING or STALE. On cancellation it
	 * sets no status, leaving LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		
		if (loader != null)
		{
			try
			{
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError())
				{
					// nothing was loaded
					if (!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example: start 100000, lastModified 40000 gives age 60000, accepted under
					// the 86400000 default but STALE with a max of 30000. A negative age is
					// rejected unless the check is off.
					final long ageMillis = startTime - loader.lastModified;
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
					{
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before the loaded broadcast
						// goes out.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return result;

	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// 86400000 ms is 24 hours, used only when the intent lacks the extra.
				final long defaultMaxMillis = 86400000;
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, defaultMaxMillis);
				if (filename != null && (!"".equals(filename)))
				{
					final Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and overrides any result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null)
					{
						if (result != null)
						{
							final Intent resultIntent = new Intent();
							resultIntent.setAction(PLAYLIST_LOADED_BROADCAST_INTENT);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = result;
							resultIntent.putExtra(FILENAME, filename);
							resultIntent.putExtra(Radio175495_PlaylistManager.PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else
					{
						final Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_INTENT);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing loaded: NOT_FOUND, STALE or
						// ERROR_LOADING.
						resultIntent.putExtra(STATUS, status.name());
						resultIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Read once so a concurrent setCurrentPlaylist cannot change the playlist
				// mid-expansion.
				final Playlist playlist = currentPlaylist;

				if (playlist != null)
				{
					// Kept so error broadcasts name the playlist that was asked to expand.
					String origPlaylistId = playlist.id;

					// Callers must pass all four resource ids; a missing extra gives 0, which
					// getStringArray cannot resolve.
					final int fileResId = intent.getIntExtra(Radio175495_PlaylistManager.FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(Radio175495_PlaylistManager.TITLES_RES_ID, 0);
					final int descriptionResId = intent.getIntExtra(Radio175495_PlaylistManager.DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(Radio175495_PlaylistManager.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// An empty filename disables saving; a null filename still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					final boolean doSave = "".equals(filename) ? false : intent.getBooleanExtra(Radio175495_PlaylistManager.SAVE_AFTER_EXPANDING, false);

					final String[] files;
					final String[] titles;
					final String[] descriptions;
					final String[] trackTypes;

					Playlist result = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Assigned to the field before expand runs so a CANCEL arriving
							// meanwhile can reach it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								files = resources.getStringArray(fileResId);
								titles = resources.getStringArray(titleResId);
								descriptions = resources.getStringArray(descriptionResId);
								trackTypes = resources.getStringArray(trackTypeResId);
								// The expanded playlist carries over the source playlist's display
								// metadata and stream and icon URLs.
								expander.title = playlist.title;
								expander.subtitle = playlist.subtitle;
								expander.streamUrl = playlist.streamUrl;
								expander.iconUrl = playlist.iconUrl;

								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion wins even if expand returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);

						if (result != null)
						{
							final Intent resultIntent = new Intent();
							resultIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_INTENT);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							resultIntent.putExtra(Radio175495_PlaylistManager.PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(resultIntent);
						}

						if (doSave)
						{
							// savePlaylist sets its own SAVING, SAVED or ERROR_SAVING status, so
							// after expand-and-save the stored status reflects the save, not
							// EXPANDED.
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}

				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set before validation; savePlaylist replaces it with ERROR_SAVING if
				// the current playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(Radio175495_PlaylistManager.FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here ... cancel issued in onStartCommand()
			}
		}
	}

	/**
	 * Reports failure through broadcastError and success through broadcastPlaylistSaved; both
	 * carry the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{

		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader field means onDestroy sees a save loader, which it
			// leaves running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{

				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}

	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_INTENT);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The current status name is always included; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST_INTENT);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(Radio175495_PlaylistManager.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private static final String TAG = "PlaylistManager";
	/**
	 * Action names carry the Radio175495 segment, while EXTRA_PREFIX below does not.
	 */
	private static final String ACTION_PREFIX = ("com.ixlevan.jabarradios" + "." + ("Radio175495") + "." + TAG + ".");
	private static final String PREFS_NAME = ("com.ixlevan.jabarradios" + "." + "Radio175495" + "." + TAG);
	private static final String EXTRA_PREFIX = ("com.ixlevan.jabarradios" + "." + TAG + "." + "extra.");
	private static final String STATUS_KEY = "STATUS";

	public static final String ACTION_LOAD = (ACTION_PREFIX + "action.LOAD");
	public static final String ACTION_EXPAND = (ACTION_PREFIX + "action.EXPAND");
	public static final String ACTION_CANCEL = (ACTION_PREFIX + "action.CANCEL");
	public static final String ACTION_SAVE = (ACTION_PREFIX + "action.SAVE");

	public static final String PLAYLIST_LOADED_BROADCAST_INTENT = (ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_INTENT = (ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
	public static final String PLAYLIST_EXPANDED_BROADCAST_INTENT = (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
	public static final String PLAYLIST_SAVED_BROADCAST_INTENT = (ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
	public static final String PLAYLIST_MANAGER_ERROR_BROADCAST_INTENT = (ACTION_PREFIX + "broadcast.ERROR");

	public static final String MAX_AGE_MILLISECS = (EXTRA_PREFIX + "MAX_AGE_MILLISECS");
	public static final String FILES_RES_ID = (EXTRA_PREFIX + "FILES_RES_ID");
	public static final String FILENAME = (EXTRA_PREFIX + "FILENAME");
	public static final String SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");
	public static final String PLAYLIST_ID = (EXTRA_PREFIX + "PLAYLIST_ID");
	public static final String STATUS = (EXTRA_PREFIX + "STATUS");
	public static final String TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "TRACK_TYPES_RES_ID");
	public static final String TITLES_RES_ID = (EXTRA_PREFIX + "TITLES_RES_ID");
	public static final String DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");

	/**
	 * broadcastManager must exist before onHandleIntent runs, since every result path broadcasts
	 * through it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * while earlier work is still running. The CANCEL intent is still passed on and queued, where
	 * onHandleIntent treats it as a no-op.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Interrupts a pending or running load or expansion when the service stops, but not a save, so
	 * a partly written file is not abandoned through this path.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}


}
