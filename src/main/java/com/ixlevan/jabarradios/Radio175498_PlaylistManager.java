/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent picks the branch by intent action.
 * Load reads a file through Playlist.PlaylistLoader and checks its age. Expand builds a fuller
 * playlist from four string-array resources with Playlist.PlaylistExpander, starting from the
 * static currentPlaylist. Save writes a playlist back through a loader. Progress is kept as a
 * PlaylistStatus, both in a field and in a private SharedPreferences file, so other components can
 * poll it through readStatus and the isX helpers. Cancel is acted on in onStartCommand on the main
 * thread, which flags the active loader or expander while the worker is still busy.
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

/*
 * An IntentService subclass for loading, expanding and saving playlists in a background thread
 */

public class Radio175498_PlaylistManager extends IntentService {

    /*
     * The prefix for Intent actions broadcast by the PlaylistManager
     */
    public static String getActionPrefix() {
        // Both the action prefix and the broadcast prefix are built from this string, so a
        // broadcast action is this prefix plus "broadcast." plus its name.
        return "com.ixlevan.jabarradios.Radio175498.PlaylistManager.";
    }

    /*
     * Name of the shared preferences file holding the current status
     */
    static final String PREFS_NAME = "com.ixlevan.jabarradios.Radio175498.PlaylistManager";

    /*
     * Actions accepted by the PlaylistManager Intent service
     */
    static final String ACTION_PREFIX = getActionPrefix();
    /**
     * Package-private, and acted on in onStartCommand instead of in the worker's onHandleIntent.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /*
     * Extras passed in intents sent to the PlaylistManager Intent service
     */
    public static final String EXTRA_PREFIX = "com.ixlevan.jabarradios.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less accepts a file of any age; if the extra is missing, onHandleIntent
     * uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Honoured only after a successful expand, and ignored when the filename extra is the empty
     * string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /*
     * Broadcast Intents sent by the PlaylistManager Intent service
     */
    static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /*
     * Extras passed back in Broadcast Intents sent by the PlaylistManager Intent service
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Holds status.name() of the PlaylistStatus at the moment of the broadcast.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast also read it, so it must be set before they are
     * sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The same field holds the loader for a load and the writer for a save; onDestroy leaves it
     * alone while status is SAVING.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by stop(); the worker checks it after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance. It is replaced by the loaded and expanded
     * broadcast helpers and by setCurrentPlaylist, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio175498_PlaylistManager() {
        super("Radio175498_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio175498_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the prefs file has no STATUS entry; the stored string comes from
     * saveStatusPref as an enum name and is mapped back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper prefsSource) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = prefsSource.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            String key = "STATUS";
            if (sp.contains(key)) {
                String status = sp.getString(key, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper prefsSource) {
        PlaylistStatus status = readStatus(prefsSource);
        return (PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status));
    }

    static boolean isExpanding(ContextWrapper prefsSource) {
        PlaylistStatus status = readStatus(prefsSource);
        return PlaylistStatus.EXPANDING.equals(status);
    }

    static boolean isSaving(ContextWrapper prefsSource) {
        PlaylistStatus status = readStatus(prefsSource);
        return (PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status));
    }

    /**
     * The max age is 0, so the loaded file is accepted whatever its age; an intent built without
     * this extra would reject files older than a day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio175498_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null when the load is cancelled, fails, finds a stale file, finds no file, or hits
     * an IOException. On cancel the status is left as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        fileHandler = new Playlist.PlaylistLoader();

        if (fileHandler != null) {
            try {
                // The time is taken before the read, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                // Attempt to load the playlist from the filename
                fileHandler.load(this, filename);

                // If loading the playlist was neither cancelled nor failed
                if (!fileHandler.isCancelled() && !fileHandler.hasError()) {
                    long fileTime = fileHandler.lastModified;
                    // For example, with maxAge 86,400,000 (one day) and a file changed two hours
                    // ago, fileAge is 7,200,000, so the file is FRESH. A modification time in the
                    // future gives a negative age, which counts as STALE whenever maxAge is above
                    // zero.
                    long fileAge = now - fileTime;

                    // If either:
                    // 1) The user doesn't specify a max age, or
                    // 2) The file is not older than the specified max age
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        // Read the playlist from the file
                        result = fileHandler.toPlaylist(this);
                        // This is the only place FRESH is set. AudioService is told before the
                        // LOADED broadcast goes out from onHandleIntent.
                        setStatus(PlaylistStatus.FRESH);

                        // Inform the audio service that the playlist is loaded
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (!fileHandler.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch(FileNotFoundException e) {
                // A missing file gives NOT_FOUND instead of ERROR_LOADING, so receivers of the
                // not-loaded broadcast can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Updates the field first and then the prefs file, so in-process readers and readStatus
     * callers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks the worker thread until the write completes; its boolean result is
                // not checked.
                editor.commit();
            }
        }
    }

    /**
     * A null or empty filename, or a null playlist, ends as ERROR_SAVING with an error broadcast.
     * An IOException from the writer ends the same way. Otherwise the status becomes SAVED and
     * PLAYLIST_SAVED is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean isError = false;
        if (playlist == null || filename == null || "".equals(filename))
            isError = true;
        else {
            // SAVING is set before the writer starts, so onDestroy will not mark the writer
            // cancelled mid-write.
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null)
                return;
            try {
                fileHandler.save(this, filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                isError = true;
            }
        }
        if (isError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }

    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so callers must call setStatus first for the broadcast
        // to carry the right outcome.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcasts stay inside the app's process, and receivers must register with the same
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. A pending or running load is flagged by setting its
        // state directly, and an expander is stopped through cancel().
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning()))
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a bad request moves from
                // LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is one day in milliseconds; createLoadIntent
                // passes 0 to turn the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before success, so a playlist that finished loading
                    // as the cancel arrived is reported as CANCELLED_LOADING. In that case
                    // currentPlaylist is not replaced, although loadPlaylist may already have told
                    // AudioService.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; receivers tell these
                        // apart by EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // The static is copied to a local, so a later setCurrentPlaylist cannot change the
                // input partway through an expansion.
                Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = initialPlaylist.id;
                    // Each id falls back to 0 when its extra is missing. getStringArray throws
                    // Resources.NotFoundException for an id that names no string array, 0
                    // included.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off here. A null filename still passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                    }
                    else {
                        Resources resources;
                        if (initialPlaylist != null
                            && (resources = getResources()) != null
                            && (expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name)) != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // These fields are not taken by the expander's constructor, so they
                            // are copied over before expanding.
                            expander.title = initialPlaylist.title;
                            expander.subtitle = initialPlaylist.subtitle;
                            expander.streamUrl = initialPlaylist.streamUrl;
                            expander.iconUrl = initialPlaylist.iconUrl;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // The expander's cancel flag is checked before the result, so an expansion cut
                    // short is reported as cancelled even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is set, AudioService is told, and the expanded broadcast makes
                        // this playlist current, all before the optional save. The save then moves
                        // the status to SAVING and on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Inform the audio service that the playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even when the inputs are invalid; savePlaylist then replaces
                // it with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Besides broadcasting, this makes the expanded playlist the shared currentPlaylist that later
     * save and expand requests use.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Besides broadcasting, this makes the loaded playlist the shared currentPlaylist; a null
     * playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Radio175498_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(Radio175498_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(Radio175498_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                stop();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Unlike onDestroy, this flags the loader as cancelled even during a save. stopSelf then leads
     * to onDestroy, which checks the loader and expander again.
     */
    private void stop() {
        cancelled = true;
        if (fileHandler != null) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
            expander.cancel();
        stopSelf();
    }

}
