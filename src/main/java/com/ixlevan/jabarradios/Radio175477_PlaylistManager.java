/*
 * Runs playlist work from intents on the IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND builds a new playlist from the current one plus four string-array
 * resources, SAVE writes the current playlist, and CANCEL takes effect at once in onStartCommand.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static status helpers can report progress to other components without a reference to the
 * service. Results go out as local broadcasts, and the STATUS extra carries the status name. The
 * static currentPlaylist links the steps: a successful load or expand replaces it, and later
 * EXPAND or SAVE intents read it, so an expand needs an earlier load or setCurrentPlaylist call.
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
public class Radio175477_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance; volatile because onDestroy runs on the main thread while
     * the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and polled by the worker thread during LOAD and
     * EXPAND.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds whichever loader ran last, including the one savePlaylist creates for writing, which
     * is why onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared by all instances and by callers through the static accessors; replaced after each
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    public static String getKeyPrefix() {
        return "com.ixlevan.jabarradios.Radio175477.PlaylistManager.";
    }

    public Radio175477_PlaylistManager() {
        super("Radio175477_PlaylistManager");
    }

    /**
     * These predicates read the persisted status, so they work from any context even when no
     * service instance exists, and they report the last step recorded rather than whether work is
     * running now.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus(cw);

        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus(cw);

        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus(cw);

        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key was never written; the stored text must be a PlaylistStatus
     * constant name, since valueOf throws IllegalArgumentException otherwise, and writeStatus only
     * stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must match the name used in writeStatus, or reader and writer would use different
        // preference files.
        String prefsName = "com.ixlevan.jabarradios.Radio175477.PlaylistManager";
        SharedPreferences prefs =
            cw.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusKey = "STATUS";

            if (prefs.contains(statusKey)) {
                String value = prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(value);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio175477_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expand
     * already running on the worker thread; the intent is still handed to super and then ignored
     * in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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

    /**
     * The SAVING check keeps a save in progress from being marked cancelled, because savePlaylist
     * stores its loader in the same field that loads use.
     */
    @Override
    public void onDestroy() {
        /* Cancel any loading or expanding still in progress */
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // The max age read next falls back to one day only when the extra is absent;
                // newLoadIntent always passes 0, which loadPlaylist treats as no age limit.
                final String filename = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME");
                /* Default maximum age is one day */
                long maxAge =
                    intent.getLongExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the null result, so a cancelled load goes out
                    // as an ERROR broadcast with CANCELLED_LOADING rather than as NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // A null playlist without cancellation means loadPlaylist already set
                        // NOT_FOUND, STALE or ERROR_LOADING, and that status rides in the STATUS
                        // extra.
                        broadcastPlaylistNotLoaded(filename);
                    } else {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without an earlier load or setCurrentPlaylist call, this is null and the final
                // else reports ERROR_EXPANDING with neither filename nor id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is captured first so error broadcasts name the source playlist even
                    // when expansion yields nothing.
                    String playlistId = playlist.id;
                    Playlist expanded = null;
                    // Each resource-id extra defaults to 0; all four must name string-array
                    // resources for the getStringArray calls below.
                    final int filesResId = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrsResId = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                        intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than the
                    // empty string; a null filename passes this test and is then rejected by
                    // savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpand =
                        !("".equals(filename)) &&
                            intent.getBooleanExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        Resources resources = (playlist == null) ? null : getResources();

                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descrsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.subtitle = playlist.subtitle;
                                expander.title = playlist.title;
                                expander.streamUrl = playlist.streamUrl;
                                expander.iconUrl = playlist.iconUrl;
                                Playlist result = expander.expand(files, titles, descriptions, trackTypes).build();
                                expanded = result;
                            }
                        }
                    }

                    // Tested before the null check, so an expander cancelled mid-run is reported
                    // as CANCELLED_EXPANDING even if it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, listeners and the save all get the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        // The save runs after the broadcast, so listeners hear of the expansion
                        // before SAVING and SAVED are written.
                        if (saveAfterExpand) {
                            savePlaylist(expanded, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves currentPlaylist as it stands; a null playlist or filename makes
                // savePlaylist report ERROR_SAVING.
                playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                /* Handled in onStartCommand */
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without error or cancellation and is fresh
     * enough; other paths return null after setting NOT_FOUND, STALE or ERROR_LOADING, except a
     * cancelled load, which leaves the status for onHandleIntent to set.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // is reported as NOT_FOUND rather than ERROR_LOADING.
            try {
                // Taken before loading, so the age is measured from when the request began.
                long loadRequestTime = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasError()) {
                    /* Load was cancelled or failed; don't try to process it as a playlist file */
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // Example: with a max age of 86400000 and a file modified 90000000 ms before
                    // the request, the age exceeds the limit and the result is STALE; a negative
                    // age, from a modification time after the request, is also stale, and a max
                    // age of 0 or less skips both tests.
                    long playlistAge = loadRequestTime - loader.lastModified;
                    if (maxPlaylistAge > 0 && (playlistAge < 0 ||
                            playlistAge > maxPlaylistAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before the PLAYLIST_LOADED
                        // broadcast makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING); }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it; success broadcasts
     * PLAYLIST_SAVED, while a null playlist, a null or empty filename, or an IOException
     * broadcasts ERROR with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // Set again here because the expand path arrives with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared loader field; the SAVING status is what stops onDestroy from
            // cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Field and preferences are updated together, so this instance's broadcasts and the static
     * readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String statusKey, PlaylistStatus status) {
        String prefsName = "com.ixlevan.jabarradios.Radio175477.PlaylistManager";
        SharedPreferences prefs =
            getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusKey, status.name());
                // commit writes synchronously, so the status is stored before setStatus returns
                // and before any broadcast that follows.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename,
                                         Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Making the loaded playlist current is what later EXPAND and SAVE intents rely on.
        if (playlist != null)
            currentPlaylist = playlist;
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null)
            currentPlaylist = playlist;
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing was loaded, such as NOT_FOUND or STALE.
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS is always present, but filename and playlist id are added only when non-null, so
     * receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private static final String ACTION_LOAD =
        "com.ixlevan.jabarradios.Radio175477.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.ixlevan.jabarradios.Radio175477.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.ixlevan.jabarradios.Radio175477.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.ixlevan.jabarradios.Radio175477.PlaylistManager.action.CANCEL";

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so the file is accepted
     * whatever its age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio175477_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
