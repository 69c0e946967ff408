/*
 * Runs playlist work on the IntentService worker thread: onHandleIntent dispatches load, expand
 * and save actions, calling loadPlaylist or savePlaylist or building an expanded playlist from
 * string-array resources. Every status change goes through setStatus, which updates the volatile
 * field and the private preferences so that static helpers such as isLoading can read it from
 * other components. The last loaded or expanded playlist sits in a static field that outlives one
 * service instance, and results go out as local broadcasts named by the public action and extra
 * constants. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * running loader and expander before the queued intent reaches the worker.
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
 * Loads, expands and saves radio playlists using an Android IntentService.
 */
public class Radio175485_PlaylistManager extends IntentService {
    /** Create intent to load a playlist.
     * @param context Application context
     * @param filename Name of file to load playlist from
     * @return The resulting intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(LOAD_ACTION, null,
                                         context, Radio175485_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is, because
        // maxAgeMillis <= 0 skips the age check; without this extra onHandleIntent would fall back
        // to the one-day default.
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Static, so it is shared by the static accessors and kept across service instances; it is
     * replaced after each successful load or expansion and is read as the base for EXPAND_ACTION
     * and the source for SAVE_ACTION.
     */
    private static Playlist loadedPlaylist; // Restored playlist or null

    // Loading, if any
    private volatile Playlist.PlaylistLoader loader;
    // Expanding, if any
    private volatile Playlist.PlaylistExpander expander;
    // The internal status so that it does not need to be read from the preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Sending broadcasts
    private LocalBroadcastManager broadcastManager;

    // Set when a cancel request arrives
    private volatile boolean cancelled;

    /** Creates the service, naming its worker thread. */
    public Radio175485_PlaylistManager() {
        super("Radio175485_PlaylistManager");
    }

    // Load the playlist from the given file.
    // Returns playlist or null if not loaded
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is read before loading starts, so ageMillis is measured from the start of
                // the request rather than from when a slow read finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if ((!loader.isCancelled()) &&
                        (!loader.hasError())) {
                    final long ageMillis = now - loader.lastModified;
                    // Worked example: with the one-day default of 86,400,000 ms, a file last
                    // modified 25 hours earlier gives ageMillis 90,000,000, which is over the
                    // limit, so the status becomes STALE and null is returned; a negative age,
                    // from a modification time after now, is also STALE unless maxAgeMillis <= 0
                    // turns the check off.
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist reaches AudioService here; onHandleIntent still
                        // decides whether to store it in loadedPlaylist and broadcast it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    // A cancelled loader without an error leaves the status at LOADING here;
                    // onHandleIntent then sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, apart from read failures, so receivers of
                // the not-loaded broadcast can tell the two cases apart through STATUS_EXTRA.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /** Read the current PlaylistStatus from the playlist service's
        persistent preferences.
    @return An existing PlaylistStatus or, if none exists, UNKNOWN. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
        // Stored values are PlaylistStatus names written by saveStatus, so valueOf maps them back;
        // any component with a context reads the same private preferences file.
        if ((prefs != null) && prefs.contains(STATUS_PREF)) {
            // Yup, read it
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }
    /**
     * Lets other components replace the shared playlist that later expand and save requests work
     * on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    // Save the playlist to the file
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Set here as well because the expand path arrives with status EXPANDED; onDestroy
            // checks for SAVING so that it does not mark the loader cancelled during a save.
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field so a cancel request in onStartCommand can reach the loader
            // doing the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    // Synchronize the internal status and its persistent storage
    private void setStatus(PlaylistStatus value) {
        // The field serves in-process readers such as broadcastError and onDestroy, while the
        // preference copy serves the static is* helpers called from other components.
        status = value;
        saveStatus(STATUS_PREF, value);
    }
    // Inform the listener, if any, that the savePlaylist succeeded
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        // broadcastManager is assigned in onCreate, so these broadcast helpers may only run after
        // the service is created, and LocalBroadcastManager delivers only to receivers in this
        // process.
        broadcastManager.sendBroadcast(intent);
    }
    /** Save the PlaylistStatus to this service's persistent preferences.
     * @param key The key associated with the value.
     * @param value The value to be saved with the key.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so a readStatus right after
                // setStatus returns already sees the new value.
                editor.commit();
            }
        }
    }
    // Inform the listener, if any, that the operation failed
    // Either the filename or the playlistId may be null
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS_EXTRA carries whatever status is current, so callers set the failure status
        // before calling this so that receivers get the right reason.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) intent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null) intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /** Is the current status "Expanding"?
    @param context Context to use to access the preferences
    @return true If the current status is Expanding. */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /** Is the current status "Loading" or "Expanding"?
    @param context Context to use to access the preferences
    @return true If the current status is Loading or Expanding. */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Reads the persisted value, so the answer reflects the last setStatus of any service
        // instance and keeps that value after the service stops.
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }
    /** Is the current status "Saving" or "Expanding"?
    @param context Context to use to access the preferences
    @return true If the current status is Saving or Expanding. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override // Service
    public void onCreate() {
        super.onCreate();
        // Every result path in onHandleIntent broadcasts through this manager, so it must exist
        // before the first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override // Service
    public void onDestroy() {
        // A loader used for saving is left alone so a save under way is not marked cancelled when
        // the service stops.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                // Marks a pending or running load as CANCELLED so that the isCancelled checks in
                // loadPlaylist and onHandleIntent see it.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled when it is pending or running.
        if ((expander != null) && (expander.isPending() || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override // IntentService
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time, so load,
        // expand and save requests run in sequence and never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without MAX_AGE_EXTRA the one-day default applies; createLoadIntent always
                // passes 0, which turns the age check off.
                final long ageMillis = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_AGE_MILLISECS);
                if ((filename == null)||"".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Loaded playlist if successful
                    final Playlist playlist = loadPlaylist(filename, ageMillis);
                    // Cancellation takes priority over a result: a playlist loaded before the
                    // cancel arrived is neither stored nor broadcast as loaded, and the request is
                    // reported as CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                                     ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    // Broadcast that the playlist has been loaded
                    } else if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Apart from setCurrentPlaylist, the static playlist changes only
                                // on a successful load or expansion, so a failed load keeps the
                                // previous playlist.
                                loadedPlaylist = playlist;
                                loadedIntent.putExtra(FILENAME_EXTRA, filename);
                                loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                    } else {
                        // STATUS_EXTRA carries the status loadPlaylist left behind, such as STALE
                        // or NOT_FOUND, so receivers can tell why nothing was loaded.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                        notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final String playlistId;
                // A local copy is taken so that a setCurrentPlaylist call from another thread
                // cannot swap the base during the expansion.
                final Playlist base = loadedPlaylist;
                if (base != null) {
                    playlistId = base.id;
                    // Each resource ID defaults to 0 when the extra is absent, and the caller must
                    // supply all four, because getStringArray throws Resources.NotFoundException
                    // for an ID that does not exist.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this intent was dequeued stops the expansion
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                    } else if (base != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the shared field so onStartCommand and onDestroy can cancel
                            // it while expand is running.
                            expander = new Playlist.PlaylistExpander(base.id, base.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The stream URL, title, subtitle and icon are copied from the
                                // base, together with its id and name, so the expanded playlist
                                // keeps the identity of the loaded one.
                                expander.streamUrl = base.streamUrl;
                                expander.title = base.title;
                                expander.subtitle = base.subtitle;
                                expander.iconUrl = base.iconUrl;
                                playlist = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes first, so an expansion cancelled while running is
                    // reported as cancelled even if it still returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is notified with the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later
                            // SAVE_ACTION writes the expanded form.
                            loadedPlaylist = playlist;
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast on the same worker thread,
                        // moving the status from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when the resources or the expander were unavailable or the build
                        // produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so there is nothing to expand and no ID to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Saves whatever playlist the static field holds at this moment; a null one leads
                // to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override // Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which lets a cancel reach the
        // work in progress instead of waiting behind it in the IntentService queue.
        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed to super, so it is also queued for onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String PRIVATE_ACTION_PREFIX =
            "com.ixlevan.jabarradios.Radio175485.PlaylistManager.";
    /**
     * Exposes the prefix so receivers can build or match the broadcast action names derived from
     * it.
     */
    public static String getActionPrefix() { return PRIVATE_ACTION_PREFIX; }
    private static final String CANCEL_ACTION = PRIVATE_ACTION_PREFIX + "action.CANCEL";
    private static final String LOAD_ACTION = PRIVATE_ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = PRIVATE_ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = PRIVATE_ACTION_PREFIX + "action.SAVE";
    private static final String PRIVATE_PREFIX =
            "com.ixlevan.jabarradios.";
    public static final String PLAYLIST_LOADED_BROADCAST =
            PRIVATE_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST =
            PRIVATE_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST =
            PRIVATE_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST =
            PRIVATE_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_BROADCAST =
            PRIVATE_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The public extras name the data carried in broadcasts sent to receivers.
     */
    public static final String PLAYLIST_ID_EXTRA = PRIVATE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILENAME_EXTRA = PRIVATE_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA =
            PRIVATE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA =
            PRIVATE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            PRIVATE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA =
            PRIVATE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_EXTRA =
            PRIVATE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING =
            PRIVATE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA =
            PRIVATE_PREFIX + "PlaylistManager.extra.STATUS";
    // Milliseconds per day
    private static final long DEFAULT_AGE_MILLISECS = (24 * 60 * 60 * 1000);

    /**
     * One preferences file is shared by setStatus and the static status readers, and STATUS_PREF
     * is the only key written to it here.
     */
    private static final String PREFS_TAG =
            PRIVATE_PREFIX + "Radio175485.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
}
