/*
 * An IntentService that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves playlists, reporting each outcome by local broadcast.
 * onHandleIntent runs each action on the worker thread, one intent at a time. Each step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so the static
 * readStatus/isLoading/isSaving helpers can answer from any component. The working playlist lives
 * in a static field: loading and expanding replace it, expanding reads it as its source, and
 * saving writes it. Cancel intents are seen first in onStartCommand on the main thread, which
 * flips volatile flags that the worker checks after loading or expanding.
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

public class Radio175475_PlaylistManager extends IntentService {
    // Actions handled by this service.
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcasts sent to the UI.
    public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_STATUS_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Intent extras
    public static final String EXTRA_PARAM_FILES_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PARAM_TITLES_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PARAM_FILENAME = "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PARAM_PLAYLIST_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Age in milliseconds. A value of 0 or below turns off the staleness check in loadPlaylist.
     * When the extra is absent, onHandleIntent uses 86400000, which is one day.
     */
    public static final String EXTRA_PARAM_MAX_PLAYLIST_AGE = "com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PARAM_PLAYLIST_STATUS = "com.ixlevan.jabarradios.PlaylistManager.extra.STATUS";

    // State file
    public static final String STATE_FILE = "com.ixlevan.jabarradios.Radio175475.PlaylistManager";
    /**
     * Key in STATE_FILE under which setStatus stores the enum name of the latest status.
     */
    static final String STATE_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus call. The error and not-loaded broadcasts copy its name into
     * EXTRA_PARAM_PLAYLIST_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Passes a max age of 0, so a playlist loaded through this intent is never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio175475_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
		intent.putExtra(EXTRA_PARAM_MAX_PLAYLIST_AGE, 0L);
        return intent;
    }


    /**
     * Returns a playlist only when the load ends with no error, no cancellation and a passing age
     * check. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND. On
     * cancellation the status is left unchanged for onHandleIntent to handle.
     */
    private Playlist loadPlaylist(String fileName, long maxPlaylistAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
	        try {
				// The time is taken before the load, so the age is measured from when loading
				// began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					long age = now - playlistLoader.lastModified;
	
				    // Example: with a max of 86400000 and a file modified 90000000 ms before now,
				    // age 90000000 exceeds the max and the file is STALE. A negative age means the
				    // file is dated in the future, and it is treated as stale too.
				    if (maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge)) {
	                    // File is too old, do not parse it.
						setStatus(PlaylistStatus.STALE);
	                } else {
	                    // Build the playlist from the loaded file.
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Telling the AudioService that a playlist has been loaded from a file.
						AudioService.onPlaylistLoaded(playlist);
	                }
	            } else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	            }
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

        return playlist;
    }


    /**
     * Lets callers outside the service read the persisted status. A missing key gives UNKNOWN.
     * valueOf throws IllegalArgumentException if the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences stateFile = context.getSharedPreferences(STATE_FILE, MODE_PRIVATE);
        if (stateFile != null && stateFile.contains(STATE_STATUS)) {
            status = PlaylistStatus.valueOf(stateFile.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Static so the static field initializers above can call it.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.jabarradios.Radio175475.PlaylistManager.";
    }


    public Radio175475_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio175475_PlaylistManager");
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    
    /**
     * A null playlist or a null or empty fileName skips straight to ERROR_SAVING. Success returns
     * early after the SAVED broadcast. An IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}                
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }


    /**
     * Writes the status to the field and to the state file together, so readStatus agrees with the
     * service once this returns.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATE_STATUS, status);
    }


    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Radio175475_PlaylistManager.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio175475_PlaylistManager.EXTRA_PARAM_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences stateFile = getSharedPreferences(STATE_FILE, MODE_PRIVATE);
        if (stateFile != null) {
            SharedPreferences.Editor editor = stateFile.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the next step runs.
                editor.commit();
            }
        }
    }


    /**
     * Receivers learn which failure happened from the status name. The filename and id extras are
     * added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio175475_PlaylistManager.PLAYLIST_STATUS_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_PLAYLIST_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(Radio175475_PlaylistManager.EXTRA_PARAM_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Radio175475_PlaylistManager.EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Reads the static field without synchronization and may return null before anything is
     * loaded.
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING counts as loading here, and isSaving also counts it as saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts made later in onHandleIntent depend on this being set, and onCreate runs
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * The loader is cancelled by setting its state directly, except while status is SAVING, so a
	 * save in progress is left to finish. The expander below is cancelled whatever the status.
	 */
	@Override
    public void onDestroy() {
		// Tell any running work to cancel itself.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Cancel the loader unless a save is in progress.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
	}


    /**
     * Called for every intent sent with startService(),
     * even if the service is already running.
     * @param intent    Intent with the action to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, and a null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
                // The status is set before any work starts, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                long maxPlaylistAge = intent.getLongExtra(EXTRA_PARAM_MAX_PLAYLIST_AGE, 86400000L);
                Playlist playlist = null;

                // A null or empty name ends as ERROR_LOADING plus an error broadcast, and
                // loadPlaylist never runs.
                if (fileName == null || "".equals(fileName)) {
                    // No filename passed in. Can't load it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {
                    playlist = loadPlaylist(fileName, maxPlaylistAge);
                }

                // Checked after the load returns. Any cancel flag, from the service, the loader or
                // an expander left over from earlier, makes the result CANCELLED_LOADING and
                // replaces whatever status loadPlaylist set.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Send error message
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    // Now, notify the UI via Intent that it has been loaded.
                    notifyUI_PlaylistLoaded(playlist, fileName);
                } else {
                    // Notify the UI so that it can report that the playlist could not be loaded.
                   notifyUI_PlaylistNotLoaded(fileName);
                }

                return;
			} else if (ACTION_EXPAND.equals(action)) {
                // As with load, the status is set first so isExpanding reports true while the
                // expansion runs.
                setStatus(PlaylistStatus.EXPANDING);
                handleActionExpand(intent);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                handleActionSave(intent);
                return;
			} else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
		}
	}


	private void notifyUI_PlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Radio175475_PlaylistManager.PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
	}


	private void notifyUI_PlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Radio175475_PlaylistManager.PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_PLAYLIST_STATUS, status.name());
        intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Expands the current playlist from string-array resources and optionally saves it.
     */
    private void handleActionExpand(Intent intent) {
        // Copied to a local so the whole expansion uses one source even if the static field is
        // replaced meanwhile. With no current playlist, an error broadcast is sent with neither
        // filename nor id.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        String playlistId = sourcePlaylist.id;
        Playlist playlist = null;
        // Each resource id comes from the intent, and an absent extra yields 0.
        int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        boolean saveAfterExpanding = false;

        // A null filename still reads the flag here. savePlaylist then rejects it, ending in
        // ERROR_SAVING.
        if ("".equals(filename)) {
            // Do not save with blank filename
            saveAfterExpanding = false;
        } else {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
        }

        // Cancellation is checked once before the expansion begins and again after it ends.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
        } else {
            // Code to expand.
            Resources resources = getResources();
            if (resources != null) {
                // The expander gets only the id and name, so the stream and display metadata are
                // copied over from the source below.
                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                if (playlistExpander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // Copy stream/metadata from playlist that was just loaded.
                    playlistExpander.streamUrl = sourcePlaylist.streamUrl;
                    playlistExpander.iconUrl = sourcePlaylist.iconUrl;
                    playlistExpander.title = sourcePlaylist.title;
                    playlistExpander.subtitle = sourcePlaylist.subtitle;

                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        // Returns before broadcasting EXPANDED and before any save, so a cancelled expansion never
        // writes a file.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Tell the AudioService that a playlist has been added.
            AudioService.onPlaylistExpanded(playlist);
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Radio175475_PlaylistManager.PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the static current one, so a later ACTION_SAVE writes
            // the expanded version.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }

        // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to SAVING
        // and then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
        }
    }


    private void handleActionSave(Intent intent) {
		// Saves whatever the static current playlist is at this moment, and a null playlist
		// reports ERROR_SAVING.
		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
	}


    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander while the worker is still busy. The intent is still passed to super, which queues
     * it and sends it later through the empty ACTION_CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Call cancel on the objects that can be canceled.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
