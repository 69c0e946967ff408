/*
 * Runs playlist load, save and expand requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action to loadPlaylist,
 * savePlaylist or the inline expand path, which use Playlist.PlaylistLoader and
 * Playlist.PlaylistExpander. Every step records a PlaylistStatus both in a field and in shared
 * preferences, so the static is... helpers can read it without a service instance. The static
 * currentPlaylist is shared with other classes and is replaced after each successful load or
 * expand. Cancel intents are caught in onStartCommand on the main thread, where they flag the
 * running loader or expander while the worker is still busy.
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

public class Radio175483_PlaylistManager extends IntentService
{
    public static String getActionPrefix()
    {
        return "com.ixlevan.jabarradios.Radio175483.PlaylistManager.";
    }

    /**
     * Every broadcast action is the action prefix plus "broadcast." plus a name, e.g. the prefix
     * followed by "broadcast.ERROR".
     */
    private static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_ACTION_PREFIX = "com.ixlevan.jabarradios.PlaylistManager.extra.";
    /**
     * Filled with status.name() in error and not-loaded broadcasts so receivers can tell why no
     * playlist arrived.
     */
    public static final String EXTRA_STATUS = EXTRA_ACTION_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_ACTION_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_ACTION_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_ACTION_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_ACTION_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ACTION_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ACTION_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ACTION_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, the load path uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ACTION_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The currently loaded playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The loader: used when loading/saving a playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The expander: used when expanding a playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A flag indicating whether the service has been cancelled.
     */
    private volatile boolean cancelled;

    // API BEGIN

    protected static final String ACTION_PREFIX = getActionPrefix();
    /**
     * Command actions handled by onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Returns true if the manager currently is expanding a playlist.
     * @return true if the manager currently is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, so this works from any component even when no service
        // instance is running; CANCELLED_EXPANDING and ERROR_EXPANDING count as not expanding.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the manager currently is loading or expanding a playlist.
     * @return true if the manager currently is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the manager currently is saving or expanding a playlist.
     * @return true if the manager currently is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the current playlist, if there is any.
     * @return the current playlist, if there is any.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     * @param playlist a playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // API END

    /**
     * Reads the status from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Returns UNKNOWN when nothing has been stored yet. The preferences file name must match
        // the one in putStatus, and valueOf only succeeds because putStatus always stores an enum
        // name().
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.jabarradios.Radio175483.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     *  Creates a default PlaylistManager.
     */
    public Radio175483_PlaylistManager()
    {
        // The name given to the superclass names the worker thread.
        super("Radio175483_PlaylistManager");
    }

    /**
     * Creates a new load intent.
     * @param context context.
     * @param fileName name of playlist file.
     * @return a load intent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        // Targets this service explicitly. Max age 0 disables the staleness check, so any saved
        // file that loads without error is accepted.
        Intent result =
                new Intent(
                        ACTION_LOAD,
                        null, context, Radio175483_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts need this manager; IntentService hands intents to onHandleIntent only after
        // onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish its loader; otherwise a pending or running loader
        // is marked cancelled. The expander is cancelled in either case.
        boolean mustCancel = status != PlaylistStatus.SAVING;
        if (mustCancel)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on one worker thread, one intent at a time, so load, save and
        // expand never overlap inside this service.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // The status is persisted before the work starts so that isLoadingOrExpanding
                // already sees LOADING.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms applies only when the extra is missing;
                // createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast that carries no filename.
                if (fileName != null && !"".equals(fileName))
                {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Any cancellation seen after the load wins, even when loadPlaylist returned a
                // playlist, and the result is CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    // A null result carries the status loadPlaylist left behind, such as
                    // NOT_FOUND, STALE or ERROR_LOADING, in the not-loaded broadcast.
                    if (playlist != null)
                    {
                        broadcastPlaylistLoaded(fileName, playlist);
                    }
                    else
                    {
                        broadcastPlaylistNotLoaded(fileName, playlist);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if that is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;
                // The static is read once so that later changes to it do not affect this
                // expansion.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (playlist != null)
                {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0, which Resources.getStringArray rejects with
                    // a NotFoundException, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist later rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    {
                        saveAfterExpanding = true;
                    }

                    // A cancel that arrived before expansion starts skips the work.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is created from the source id and name and gets the
                            // remaining display fields copied in. expand then combines the four
                            // resource arrays, and build produces the new playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.subtitle = playlist.subtitle;
                                expander.iconUrl = playlist.iconUrl;
                                expander.title = playlist.title;
                                expander.streamUrl = playlist.streamUrl;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel during expand is reported as CANCELLED_EXPANDING even when a playlist
                // was built.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    // Order matters: the status becomes EXPANDED, AudioService gets the playlist,
                    // then the broadcast makes it the current playlist. Only after that does an
                    // optional save move the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the expanded playlist, as is the broadcast.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    if (saveAfterExpanding)
                    {
                        String fileName = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(expanded, fileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel reaches the loader
        // and expander while the worker is still busy with an earlier intent.
        if (intent != null)
        {
            String action = intent.getAction();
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
                // Stopping triggers onDestroy, which cancels the expander again and any loader
                // that is not saving.
                stopSelf();
            }
        }
        // The superclass queues every intent, including cancel ones, which then do nothing in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the playlist.
     * @param playlist The playlist to save.
     * @param fileName The name of the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist and a null or empty filename are both rejected before any loader is
        // created.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced so that a cancel and onDestroy act on this save;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
                try
                {
                    loader.save(this, fileName);
                    // SAVED is set only when save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Loads a playlist from a file on storage.
     *
     * @param fileName the name of the file to load.
     * @return the loaded playlist, or null if no playlist could be loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist result = null;
        // The loader is stored in the field before load so that a cancel on the main thread can
        // mark it.
        if ((loader = new Playlist.PlaylistLoader()) != null)
        {
            try
            {
                // The time is taken before loading, so the load itself is not counted in the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // Cancelled or failed loaders give no playlist; only a cancelled one leaves the
                // status at LOADING.
                if (!loader.isCancelled() && !loader.hasError())
                {
                    long lastModified = loader.lastModified;
                    long age = now - lastModified;
                    // For example, with a max age of 86,400,000 ms, a file modified 90,000,000 ms
                    // ago is STALE and null is returned. A last-modified time in the future gives
                    // a negative age and is also stale.
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    // AudioService is told about the playlist before the caller sends the loaded
                    // broadcast.
                    result = loader.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                else if (!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // NOT_FOUND lets receivers tell a missing file from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Sets the status.
     * @param status the status.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field feeds this instance's broadcasts, and the persisted copy feeds the static
        // readStatus helpers.
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Writes the status to the shared preferences.
     * @param key key of the status.
     * @param value value of the status.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.jabarradios.Radio175483.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, which is acceptable on the worker thread and means
                // readStatus sees the value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends a playlist loaded broadcast.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Sending the broadcast also makes this the static current playlist, so receivers can
            // fetch it with getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sends a playlist not loaded broadcast.
     */
    private void broadcastPlaylistNotLoaded(String fileName, Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status left by loadPlaylist, explaining why no playlist was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a playlist expanded broadcast.
     *
     * @param playlist the expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Receivers get only the id and read the expanded playlist through getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sends a playlist saved broadcast.
     *
     * @param fileName name of the file the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error broadcast.
     *
     * @param playlistId the id of the playlist or null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status as it stands at this call, so every caller sets the status before
        // broadcasting the error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
