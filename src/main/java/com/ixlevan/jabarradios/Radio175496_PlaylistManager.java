/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading goes through loadPlaylistFile, expanding builds a new playlist from four
 * string-array resources, and saving goes through savePlaylist, with each path ending in a status
 * change followed by a broadcast. The current playlist lives in a static field that sendPlaylist
 * and sendExpandedPlaylist replace. The status is kept both in a volatile field and in shared
 * preferences, so the static readers can query it from any context. Cancellation arrives through
 * onStartCommand on the main thread, which flags the running loader or expander.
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

public class Radio175496_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.ixlevan.jabarradios.Radio175496.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    /**
     * The max age of 0 turns off the age check in loadPlaylistFile, so the file is accepted
     * however old it is. A load intent built without this extra gets the one-day default from
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Radio175496_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";

    public static final String EXTRA_PREFIX = "com.ixlevan.jabarradios.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) {
        Radio175496_PlaylistManager.currentPlaylist = playlist;
    }
    /**
     * Shared by every instance and thread; written by sendPlaylist, sendExpandedPlaylist and
     * setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;

    private static final String PREFS_NAME = "com.ixlevan.jabarradios.Radio175496.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * In-memory copy of the status mirrored to preferences by setStatus; sendError and the
     * not-loaded broadcast read this field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Missing preferences or a missing key both give UNKNOWN; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }
    /**
     * EXPANDING counts as loading here and as busy in isBusy, while LOADING alone is loading but
     * not busy and SAVING is busy but not loading.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isBusy(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the stored status is already updated when the broadcast that
     * follows is sent and receivers calling readStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_STATUS, status);
    }
    private void storeStatus(String id, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(id, status.name());
                e.commit();
            }
        }
    }

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    public static String getActionPrefix() { return ACTION_PREFIX; }
    /**
     * Replaced by the worker for each job while onStartCommand and onDestroy read them on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

	public Radio175496_PlaylistManager() {
		super("Radio175496_PlaylistManager");
	}

	@Override
	public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A loader used for saving is left to finish because the status is SAVING; an expander is
        // cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because this runs at once on the main thread,
        // while queued intents wait behind the running job; the cancel intent still reaches
        // onHandleIntent later and is ignored there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day, used only when the
                // extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                    // Checked after the load returns, so a cancel during loading wins even if a
                    // playlist came back. The expander check can also see an expander left over
                    // from an earlier expand job.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        sendPlaylist(playlist, filename);
                    } else {
                        // Reached when loadPlaylistFile already set STALE, NOT_FOUND or
                        // ERROR_LOADING, so the broadcast carries that status with the filename.
                        final Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(Radio175496_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bintent);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must come first; a null playlist leads to ERROR_EXPANDING with no id.
                final Playlist playlist = Radio175496_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saveAfterwards can be true;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterwards = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes the id and name of the current playlist, and the
                            // lines below copy title, stream URL, subtitle and icon. The expanded
                            // playlist therefore keeps the source's identity and gains tracks from
                            // the four arrays in the order files, titles, descriptions, track
                            // types.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResourceId);
                                final String[] titles = res.getStringArray(titlesResourceId);
                                final String[] descriptions = res.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = res.getStringArray(trackTypesResourceId);

                                // copy the playlist's attributes to the expander
                                playlistExpander.title = playlist.title;
                                playlistExpander.streamUrl = playlist.streamUrl;
                                playlistExpander.subtitle = playlist.subtitle;
                                playlistExpander.iconUrl = playlist.iconUrl;

                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // onStartCommand may cancel the expander while expand runs, so this check
                    // comes before the result is used and overrides a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The order is status, then AudioService, then the broadcast that replaces
                        // the current playlist, then the optional save. Receivers therefore see
                        // EXPANDED before the save switches the status to SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist, which receivers of the broadcast also get
                        // as the current playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendExpandedPlaylist(expandedPlaylist);
                        if (saveAfterwards) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; a null playlist or filename ends as ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(Radio175496_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader finished without cancel or error and the file age is
     * within the limit; otherwise it returns null. On cancel the status stays LOADING for the
     * caller to change.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisec) {
        Playlist playlist = null;

        // Stored in the field before loading so onStartCommand and onDestroy can cancel it
        // mid-load.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the file's
                // age.
                final long millisec = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                    if (!playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long ageMillisec = millisec - playlistLoader.lastModified;
                    // Example: with a limit of 86400000 and a file last modified 25 hours ago, the
                    // age is 90000000, above the limit, so STALE. A negative age, meaning a
                    // modification time in the future, is also stale.
                    if (maxAgeMillisec > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent broadcasts it and
                        // stores it as current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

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
     * Success sets SAVED, broadcasts the filename and returns early. Any rejected argument or
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy sees it, though it skips cancelling it while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }
    private void sendPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so receivers calling getCurrentPlaylist get this playlist;
            // the intent carries only the filename and id, not the playlist.
            Radio175496_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void sendExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as sendPlaylist, but without a filename because expansion has none.
            Radio175496_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void sendSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The status comes from the field, and filename and id are added only when non-null, so
     * receivers must handle either extra being absent.
     */
    private void sendError(String filename, String playlistId) {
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
}
