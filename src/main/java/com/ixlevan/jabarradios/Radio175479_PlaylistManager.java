/*
 * Runs playlist requests on an IntentService worker thread: LOAD reads an XML playlist through a
 * PlaylistLoader, EXPAND builds a new playlist from four string-array resources on top of the
 * current one, and SAVE writes the current playlist to a file. Each outcome is reported by a local
 * broadcast, and the last status is written to a private SharedPreferences file so that static
 * helpers such as readStatus and isLoading can check it from other components. The loaded or
 * expanded playlist is kept in a static field, so EXPAND and SAVE only find a playlist after a
 * LOAD or a setCurrentPlaylist call. A CANCEL intent is acted on in onStartCommand, on the main
 * thread, which sets a flag and marks the running loader or expander cancelled for the worker to
 * notice.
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
 * Requests are queued and handled one at a time on the worker thread, while onStartCommand and
 * onDestroy run on the main thread, which is why the shared fields are volatile.
 */
public class Radio175479_PlaylistManager extends IntentService {
    /**
     * See {@link PlaylistStatus}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Sends local broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** See {@link PlaylistStatus#EXPANDING}. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * See
     * {@link Playlist.PlaylistLoader}.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * This is set by {@link #onStartCommand(Intent, int, int)} if a cancel
     * intent is received.
     */
    private volatile boolean cancelled;

    /** The most recently loaded or expanded playlist. */
    private static Playlist currentPlaylist;

    /**
     * The string given to super names the worker thread.
     */
    public Radio175479_PlaylistManager() {
        super("Radio175479_PlaylistManager");
    }

    /**
     * The max age extra is set to 0, which makes loadPlaylist skip the staleness check; an intent
     * without this extra would instead get the one-day default (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(
            final Context context,
            final String xmlFilename
            ) {
        // Put this in an intent
        final Intent intent = new Intent(
                "com.ixlevan.jabarradios.Radio175479.PlaylistManager.action.LOAD",
                null, context, Radio175479_PlaylistManager.class
                );
        intent.putExtra(
                "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", xmlFilename
                );
        intent.putExtra(
                "com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L
                );
        return intent;
    }

    /**
     * Returns null when the loader reports cancelled or done, when the copy is stale, or when
     * reading fails. In each case the status says which. On cancelled the status stays as the
     * caller left it (LOADING); on done it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(
            final String xmlFilename, final long maxAgeMillis
            ) {
        Playlist playlist = null;
        // A new loader is made for each call and kept in the field so that a CANCEL or onDestroy
        // arriving mid-load can mark it cancelled.
        storage = new Playlist.PlaylistLoader();

        if (null != storage) {
            try {
                // The value is in milliseconds from currentTimeMillis, and the difference from
                // lastModified is compared directly with maxAgeMillis.
                long currentTimeSecs = System.currentTimeMillis();
                // try to load the playlist
                storage.load(
                        this, xmlFilename
                );

                // Cancellation is tested before the error flag, so a cancelled load sets no status
                // here and onHandleIntent reports it as CANCELLED_LOADING.
                boolean cancelling = storage.isCancelled();
                boolean done = storage.hasError();

                if (!cancelling && !done) {
                    final long loadedTimeSecs = storage.lastModified;
                    final long ageSecs =
                            currentTimeSecs - loadedTimeSecs;

                    // Example: with maxAgeMillis 86400000 and an age of 90000000 the copy is STALE
                    // and null is returned; a negative age (timestamp ahead of the clock) is also
                    // stale; with maxAgeMillis 0 the age is never checked.
                    if (maxAgeMillis > 0 && (ageSecs < 0 || ageSecs > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = storage.toPlaylist(
                                        this
                        );
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before onHandleIntent stores it
                        // as current and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!cancelling) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value persisted by setStatus, so it works from any context; UNKNOWN is returned
     * when nothing has been saved yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // read pref file to see what the last status was
        final String preferenceFileName = "com.ixlevan.jabarradios.Radio175479.PlaylistManager";
        SharedPreferences settings =
                context.getSharedPreferences(
                        preferenceFileName, MODE_PRIVATE
                        );

        if (null != settings) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        settings.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()
                                ));
            }
        }
        return status;
    }

    /**
     * The prefix is the preference file name plus a dot; the action and broadcast names start with
     * it, but the extra keys do not.
     */
    public static String getPrefix() {
        return "com.ixlevan.jabarradios.Radio175479.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives a single service instance and is shared with every caller
     * in the process, with no locking.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On a null playlist, a null or empty file name, or an IOException, the status becomes
     * ERROR_SAVING and an error broadcast is sent; only a completed save gives SAVED and
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, final String fileName) {
        boolean success = false;

        if (playlist != null && fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
            // while the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage == null) {
                return;
            }
            try {
                storage.save(
                        this, fileName
                );
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so it must follow setStatus to carry
            // ERROR_SAVING.
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the in-memory field and the persisted copy equal, so readStatus elsewhere sees what
     * this service last set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String savedFileName) {
        Intent intent = new Intent();

        intent.setAction("com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", savedFileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences settings =
                getSharedPreferences(
                        "com.ixlevan.jabarradios.Radio175479.PlaylistManager", MODE_PRIVATE
                        );

        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();

            if (null != editor) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field at send time, so callers set the status first; file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(
            final String fileName, final String playlistID
            ) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            intent.putExtra(
                    "com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", playlistID
                    );
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // get the broadcast manager for our service instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is not marked cancelled while a save is in progress, so tearing down the
        // service does not flag a save as cancelled.
        if (status != PlaylistStatus.SAVING &&
            storage != null && (storage.isRunning() || storage.isPending()))
        {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.ixlevan.jabarradios.Radio175479.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is persisted before the file name is checked, so an empty name moves
                // from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String xmlFilename =
                        intent.getStringExtra(
                                "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME"
                                );
                // The one-day default only applies when the extra is absent; createLoadIntent
                // always puts 0.
                final long maxAgeMillis =
                        intent.getLongExtra(
                                "com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L
                                );

                if (xmlFilename != null && ! "".equals(xmlFilename)) {

                    final Playlist playlist =
                            loadPlaylist(
                                    xmlFilename, maxAgeMillis
                                    );

                    // was loading cancelled?
                    if (cancelled ||
                        (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        // Cancellation is tested first because loadPlaylist also returns null on
                        // cancel, which would otherwise be reported as not loaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(xmlFilename, null);
                    }
                    else if (playlist == null) {

                        // send a broadcast telling the activity that the
                        // playlist was not loaded successfully
                        Intent bintent = new Intent();
                        bintent.setAction("com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is whatever loadPlaylist set, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        bintent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS", status.name());
                        bintent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", xmlFilename);

                        broadcastManager.sendBroadcast(bintent);
                    } else {

                        // send a broadcast telling the activity that the
                        // playlist was loaded successfully

                        if (playlist != null) {
                            // send intent to receivers
                            Intent bintent = new Intent();

                            bintent.setAction("com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // calling getCurrentPlaylist find it.
                            setCurrentPlaylist(playlist);
                            bintent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", xmlFilename);
                            bintent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(bintent);
                        }
                    }
                } else {
                    // no file name was given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(xmlFilename, null);
                }
            } else if ("com.ixlevan.jabarradios.Radio175479.PlaylistManager.action.EXPAND".equals(action)) {
                // this sets the last status to EXPANDING in the preferences
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistID = null;

                if (playlist != null) {
                    playlistID = playlist.id;
                    // Each array resource ID defaults to 0 when its extra is missing.
                    final int filesArrayResID = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResID = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResID = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResID = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String xmlFilename = intent.getStringExtra(
                            "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME"
                            );
                    // The save flag is read only when the file name is not the empty string;
                    // otherwise no save follows the expansion.
                    final boolean saveAfterExpanding = ! "".equals(xmlFilename)? intent.getBooleanExtra(
                            "com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false):false;
                            // The flag is set by a CANCEL received on the main thread before this
                            // intent reached the worker.
                            if (cancelled) {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, playlist.id);
                            } else if (playlist != null) {

                                final Resources resources = getResources();

                                if (resources != null) {

                                    // Kept in the field so a CANCEL or onDestroy can call cancel
                                    // on it while expand is running.
                                    expander = new Playlist.PlaylistExpander(
                                            playlist.id,  playlist.name
                                            );

                                    if (expander != null) {

                                        final String[] hrefs =
                                                resources.getStringArray(
                                                        filesArrayResID
                                                        );
                                        final String[] titles =
                                                resources.getStringArray(
                                                        titlesArrayResID
                                                        );
                                        final String[] descriptions =
                                                resources.getStringArray(
                                                        descriptionsArrayResID
                                                        );
                                        final String[] trackTypes =
                                                resources.getStringArray(
                                                        trackTypesArrayResID
                                                        );
                                        // The title, stream URL, subtitle and icon URL of the
                                        // current playlist are carried over to the expanded one.
                                        expander.title = playlist.title;

                                        expander.streamUrl = playlist.streamUrl;
                                        expander.subtitle = playlist.subtitle;
                                        expander.iconUrl = playlist.iconUrl;

                                        // The four arrays are passed in the same order they were
                                        // read: file hrefs, titles, descriptions and track types.
                                        expandedPlaylist =
                                                expander.expand(
                                                        hrefs, titles, descriptions, trackTypes
                                                        ).build();
                                    }
                                }
                            // A cancelled expansion is checked before a null result, so it is
                            // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                            if (expander!= null && expander.isCancelled()) {
                                // the playlist was not expanded
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, playlistID);
                            }
                            else if (expandedPlaylist == null) {
                                // the playlist expansion failed
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistID);
                            } else {

                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService is told first, then the expanded playlist replaces
                                // the current one before PLAYLIST_EXPANDED is sent.
                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                if (expandedPlaylist != null)
                                {
                                    // send intent to receivers
                                    Intent bintent = new Intent();
                                    bintent.setAction("com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                    setCurrentPlaylist(expandedPlaylist);
                                    bintent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                                    broadcastManager.sendBroadcast(bintent);
                                }
                                // savePlaylist sets its own statuses, so after a save the
                                // persisted status ends as SAVED or ERROR_SAVING instead of
                                // EXPANDED.
                                if (saveAfterExpanding) {
                                    // try to save the expanded playlist
                                    savePlaylist(expandedPlaylist, xmlFilename);
                                }
                            }
                            }
                } else {
                    // there is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // playlistID is still null here, so the error broadcast carries neither a
                    // playlist id nor a file name.
                    broadcastError(null, playlistID);
                }
            } else if ("com.ixlevan.jabarradios.Radio175479.PlaylistManager.action.SAVE".equals(action)) {
                // this sets the last status to SAVING in the preferences
                setStatus(PlaylistStatus.SAVING);

                // try to save the current playlist
                savePlaylist(
                        getCurrentPlaylist(), intent.getStringExtra(
                                "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME"
                                ));
            } else if ("com.ixlevan.jabarradios.Radio175479.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a long
     * load or expand is still running; the queued CANCEL later reaches onHandleIntent and does
     * nothing there.
     */
    @Override
    public int onStartCommand(
            final Intent intent, final int flags, final int startId
            ) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.ixlevan.jabarradios.Radio175479.PlaylistManager.action.CANCEL".equals(action)) {

                this.cancelled = true;

                // stop the running tasks
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(
                intent, flags, startId
                );
    }

}
