/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a file into a Playlist and can
 * reject it as stale, EXPAND builds a fuller playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, which the static isLoading, isExpanding and isSaving
 * helpers read from other components. The loaded or expanded result is kept in the static
 * currentPlaylist, which EXPAND and SAVE consume, so one of them needs a playlist stored there by
 * an earlier step before it can succeed. Results go out as local broadcasts, and AudioService is
 * told directly when a playlist is loaded or expanded. A CANCEL intent is acted on in
 * onStartCommand, ahead of the work queue.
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
*
*  Playlist manager, extends IntentService
*
*  This service loads, expands and saves playlists on request and reports
*  the results through local broadcasts.
*/
public class Radio175480_PlaylistManager extends IntentService {

    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile like the other fields shared between the two.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save so onStartCommand and onDestroy can mark it
     * cancelled while it runs.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status set through setStatus; broadcastError and the not-loaded broadcast read it, so a
     * status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance of the service: set after a successful load or expansion, or
     * through setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Radio175480_PlaylistManager() {
        super("Radio175480_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which makes loadPlaylist skip the staleness check
     * and accept the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(actionLoad, null, context, Radio175480_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        intent.putExtra(extraMaxAgeMilliseconds, (long)0);
        return intent;
    }


    /**
     * Loads the playlist from the filesystem,
     * if not expired, and returns it
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load runs, and the file's age is now minus the loader's
                // lastModified.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.lastModified;
                    // Example: with the 24 h default of 86,400,000 ms and lastModified 25 h before
                    // now, age is 90,000,000 ms, so the status becomes STALE and null is returned;
                    // a negative age (lastModified after now) is stale too, and a max age of 0 or
                    // less turns the check off.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch yields a playlist; every other path returns null with
                        // the reason left in status.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // manager is also responsible for informing audio service
                        // that this playlist is loaded
                        AudioService.onPlaylistLoaded(playlist);

                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                // FileNotFoundException is caught before its superclass IOException, giving
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException cause) {
                cause.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Prefix shared by every action and broadcast name below, and exposed through getActionPrefix.
     */
    static final String ACTION_PREFIX = "com.ixlevan.jabarradios.Radio175480.PlaylistManager.";

    /**
     * Loads a playlist file. Does not expand
     */
    private static final String actionLoad = ACTION_PREFIX + "action.LOAD";

    /**
     * Expands the loaded playlist
     */
    private static final String actionExpand = ACTION_PREFIX + "action.EXPAND";

    /**
     * Saves the current playlist
     */
    private static final String actionSave = ACTION_PREFIX + "action.SAVE";

    /**
     * halts everything and stops the service immediately
     */
    private static final String actionCancel = ACTION_PREFIX + "action.CANCEL";

    /**
     * The intent indicates the playlist was loaded. Its extras include the
     * playlist id
     */
    private static final String broadcastPlaylistLoaded = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * The intent indicates the playlist was not loaded.
     */
    private static final String broadcastPlaylistNotLoaded = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The intent indicates the playlist was expanded. Its extras include the
     * playlist id
     */
    private static final String broadcastPlaylistExpanded = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The intent indicates the playlist was saved. Its extras include the
     * playlist filename
     */
    private static final String broadcastPlaylistSaved = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Indicates an error occurred. Its extras include the playlist filename/id
     * and a status code describing the error.
     */
    private static final String broadcastError = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras for these params are added to the intents sent from actions, when
     * triggered
     */
    private static final String extraFilename = "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME";

    /**
     * Read as a long; when the extra is absent onHandleIntent uses 24 hours.
     */
    private static final String extraMaxAgeMilliseconds = "com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extras for these params are added to the intents sent from broadcasts,
     * when triggered
     */
    private static final String extraStatus = "com.ixlevan.jabarradios.PlaylistManager.extra.STATUS";
    private static final String extraPlaylistId = "com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of the four string arrays EXPAND hands to PlaylistExpander.expand; each reads
     * as 0 when absent, so an EXPAND intent needs all four.
     */
    private static final String extraFilesResId = "com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID";
    private static final String extraTitlesResId = "com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extraDescriptionsResId = "com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = "com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string; the expanded playlist is then
     * saved to that filename.
     */
    private static final String extraSaveAfterExpanding = "com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences key under which setStatus persists the status name.
     */
    private static final String LAST_STATUS = "STATUS";
    /**
     * Used for temporary cache of status
     */
    private static final String manifest = "com.ixlevan.jabarradios.Radio175480.PlaylistManager";
    /**
     * Reads the last status persisted by any instance of the service, or UNKNOWN if none was
     * written; valueOf needs the stored text to match a PlaylistStatus constant name exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(manifest, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(LAST_STATUS)) {
                String statusString = prefs.getString(LAST_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from the save all end in
     * ERROR_SAVING and an error broadcast carrying the filename; success sets SAVED and sends the
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean isOk = playlist != null && filename != null && !"".equals(filename);
        if (isOk) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built from the playlist does the writing; keeping it in the field also
            // exposes it to the cancel in onStartCommand.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException cause) {
                cause.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and commits it to preferences, so the static status queries see
     * it from outside this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(LAST_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastPlaylistSaved);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraFilename, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String tag, PlaylistStatus status) {
       SharedPreferences prefs = getSharedPreferences(manifest, Context.MODE_PRIVATE);
       if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
              editor.putString(tag, status.name());
              // commit writes synchronously; every caller here runs on the worker thread.
              editor.commit();
          }
       }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastError);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so the caller's preceding setStatus decides which
        // error is reported.
        broadcastIntent.putExtra(extraStatus, status.name());
        if (filename != null)
            broadcastIntent.putExtra(extraFilename, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(extraPlaylistId, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
        // return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled; a pending or running load is marked CANCELLED, and
        // a pending or running expander is cancelled in every case.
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

    /*
     * Load, expand or save a playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // LOAD queued before an EXPAND finishes and sets currentPlaylist first.
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraFilename);
                // A missing max age falls back to 86,400,000 ms (24 h); createLoadIntent sends 0
                // instead.
                final long maxAgeMilliseconds = intent.getLongExtra(extraMaxAgeMilliseconds, 24 * 60 * 60 * 1000);
                boolean isValidFile = filename != null && !"".equals(filename);
                Playlist playlist = null;
                if (isValidFile) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation wins over any result: the flag from onStartCommand, a cancelled
                    // loader, or a cancelled expander left from an earlier EXPAND all give
                    // CANCELLED_LOADING.
                    if (cancelled || ((loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcastPlaylistLoaded);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so it is in place by the time any
                            // receiver runs.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(extraFilename, filename);
                            broadcastIntent.putExtra(extraPlaylistId, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist without cancellation carries STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist, passed on in the status extra.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcastPlaylistNotLoaded);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(extraStatus, status.name());
                        broadcastIntent.putExtra(extraFilename, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // EXPAND works only on the playlist kept by an earlier LOAD or setCurrentPlaylist;
                // with none it ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                    String filename = intent.getStringExtra(extraFilename);
                    boolean saveAfterExpanding = !"".equals(filename);
                    saveAfterExpanding = saveAfterExpanding
                            && intent.getBooleanExtra(extraSaveAfterExpanding, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Stream URL, icon URL, title and subtitle are carried over
                                // unchanged; the track list comes from the four resource arrays.
                                expander.streamUrl = playlist.streamUrl;
                                expander.iconUrl = playlist.iconUrl;
                                expander.title = playlist.title;
                                expander.subtitle = playlist.subtitle;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expansion, so a cancel that arrives during expand is reported
                    // as CANCELLED_EXPANDING instead of as a result.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcastPlaylistExpanded);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                            // Replacing currentPlaylist means a later SAVE writes the expanded
                            // list.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(extraPlaylistId, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast, so receivers get EXPANDED
                        // before SAVED or the saving error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(extraFilename);
                // Saves whatever currentPlaylist holds; a null playlist yields ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (actionCancel.equals(action)) {
                /*
                 * cancelling is handled in onStartCommand
                 */
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
     * load or expansion is still running on the worker thread; the intent still goes to super and
     * later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (actionCancel.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After the stop, onDestroy repeats the cancellation for any loader or expander
                // still pending or running.
                stopSelf(); // defunct ASAP
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
