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
public
class Radio175494_PlaylistManager
    extends IntentService
{
    // Members.
	private static final String ACTION_PREFIX =
        "com.ixlevan.jabarradios.Radio175494.PlaylistManager.";
    // Intent extras use their own prefix, without the station number.
    private static final String EXTRA_PREFIX =
        "com.ixlevan.jabarradios.PlaylistManager.extra.";
    /**
     * Actions carry the station-specific prefix so that intents meant for this service do not
     * match those of other station services.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    /**
     * Extras use the shared prefix, so a receiver can read them the same way whichever station
     * sent the broadcast.
     */
    private static final String EXTRA_MAX_AGE =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_TITLES =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_SAVE =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PREFIX =
        ACTION_PREFIX + "broadcast.";
    /**
     * The preferences file name is the action prefix with its trailing dot removed, so each
     * station keeps its status in its own store.
     */
    private static String STORED_PREFS =
        ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static String STORED_PREF_STATUS = "STATUS";
    private static final String BROADCAST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_NOT_LOADED =
	    BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    /**
     * This is static so the playlist outlives a single service instance; the service stops itself
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes this from the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
	/**
	 * This is set on the main thread by a cancel request and read on the worker thread between
	 * steps.
	 */
	private volatile boolean cancelled;

	/**
     * Creates an IntentService. Invoked by subclass's constructor.
     */
    public
    Radio175494_PlaylistManager ()
    {
        // The name is used for the worker thread that IntentService starts.
        super("Radio175494_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist.
     *
     * @param context An Android context.
     * @param filename The relative pathname of the stored playlist.
     *
     * @return A new load intent.
     */
    static
    Intent createLoadIntent (Context context,
                             String filename)
    {
        Intent intent =
            new Intent(ACTION_LOAD, null, context,
                       Radio175494_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check, so any stored playlist is accepted
        // whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Attempts to load a playlist from a stored content item.
     *
     * @param filename The relative pathname of the stored playlist.
     * @param maxAgeInMilliSecs The maximum acceptable age, in milliseconds,
     * of the stored playlist. If it is positive and the stored playlist is
     * older than that (or dated in the future), the playlist is marked as
     * stale and not loaded.
     *
     * @return The playlist loaded from the stored playlist, or {@code null} if
     * it wasn't able to be loaded.
     */
    private
    Playlist loadPlaylist (String filename,
                           long maxAgeInMilliSecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The start of the load is recorded before reading, so the time spent reading is
                // not counted in the age.
                long startOfLoad = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError())
                {
                    // For example, with a timestamp of 1,000 and a load that starts at 87,401,000,
                    // the age is 87,400,000 ms, which is over the 86,400,000 default and so stale.
                    long age = startOfLoad - loader.lastModified;
                    if ((maxAgeInMilliSecs > 0) &&
                        ((age < 0) || (age > maxAgeInMilliSecs)))
                    {
                        // A stale playlist returns null, so the caller broadcasts NOT_LOADED with
                        // the status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before the LOADED broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND, apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the playlist status stored in the application's local storage.
     *
     * @param context The launching context.
     *
     * @return The stored status value. Or
     * {@code PlaylistStatus.UNKNOWN} if it can't be read from the
     * store.
     */
    static
    PlaylistStatus readStatus (ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(STORED_PREFS, Context.MODE_PRIVATE);
        // If no status has been stored yet, this returns UNKNOWN and does not touch the default.
        if ((prefs != null) && prefs.contains(STORED_PREF_STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored name does not match a current
            // enum constant.
            status =
                PlaylistStatus.valueOf(
                    prefs.getString(STORED_PREF_STATUS,
                                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the shared prefix for intent actions and broadcasts
     * received from this class.
     *
     * @return The common intent action prefix.
     */
    public static
    String getActionPrefix ()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components set the playlist that the next expand or save action will use.
     */
    static
	void setCurrentPlaylist (Playlist playlist)
    {
        Radio175494_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Attempts to save a playlist to a stored content item.
     *
     * @param playlist The playlist to be saved.
     * @param filename The relative pathname of the stored playlist.
     */
    private
    void savePlaylist (Playlist playlist, String filename)
    {
    	// A null playlist or a null or empty filename goes straight to the error path below.
    	if ((playlist != null) && (filename != null) && !"".equals(filename))
    	{
	        setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null)
	        {
	            try
	            {
	                loader.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                broadcastSaved(filename);
	                // Returning here keeps a successful save from reaching the error status below
	                // it.
	                return;
	            }
	            catch (IOException exc)
	            {
	                // Fall through to unsuccessful completion of save.
	                exc.printStackTrace();
	            }
	        }
    	}

        // Saving did not complete normally.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case the error broadcast leaves it out.
        broadcastError(filename, null);
    }

    /**
     * Saves the playlist status to the application's local storage.
     *
     * @param status The playlist status to be saved.
     */
    private
	void setStatus (PlaylistStatus status)
    {
        this.status = status;
        // The status is kept in memory and also stored, so the static is* queries can read it from
        // other components.
        storeStatus(STORED_PREF_STATUS, status);
    }

    /**
     * Broadcasts a playlist saved message.
     *
     * @param filename The filename that the playlist was successfully
     * saved to.
     */
    private
	void broadcastSaved (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a status, by name, to the application's local storage.
     *
     * @param fieldName The name of the string field.
     * @param status The status to be stored.
     */
    private
	void storeStatus (String fieldName, PlaylistStatus status)
    {
        final SharedPreferences prefs =
            getSharedPreferences(STORED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(fieldName, status.name());
                // commit writes synchronously on the worker thread, so a status query right after
                // this sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a playlist error message.
     *
     * @param filename (Optional) The filename that the playlist was being
     * saved to, or loaded from.
     * @param playlistId (Optional) The id of the playlist that was being
     * processed.
     */
    private
	void broadcastError (String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell apart the different kinds of failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Retrieves the current playlist.
     *
     * @return The current playlist.
     */
    static
	Playlist getCurrentPlaylist ()
    {
        return Radio175494_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns whether or not the service is currently expanding a playlist.
     *
     * @param context The context of the application checking the status.
     *
     * @return {@code true} if the service is currently expanding a playlist;
     * {@code false} if not.
     */
    static
    boolean isExpanding (ContextWrapper context)
    {
        // These queries read the stored status, so a status left behind by a crash can remain
        // until the next action.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether or not the service is currently loading or expanding a
     * playlist.
     *
     * @param context The context of the application making the call.
     *
     * @return {@code true} if the service is currently loading or expanding a
     * playlist; {@code false} if it's not.
     */
    static
    boolean isLoadingOrExpanding (ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns whether or not the service is currently saving or expanding a
     * playlist.
     *
     * @param context The context of the application making the call.
     *
     * @return {@code true} if the service is currently saving or expanding a
     * playlist; {@code false} if it's not.
     */
    static
    boolean isSavingOrExpanding (ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public
    void onCreate ()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public
    void onDestroy ()
    {
        // A save that is under way is not cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning()))
        {
            // Setting the state directly marks the loader as cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) &&
            (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected
    void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default is one day; createLoadIntent always passes
                // 0.
                final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                Playlist loadedPlaylist = null;
                if ((filename != null) && !"".equals(filename))
                {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after loading, so a load that was cancelled reports
                // CANCELLED_LOADING and never NOT_LOADED.
                if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist == null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    if (loadedPlaylist != null)
                    {
                    	Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers that
                        // read it get the new one.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                 loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on whatever playlist is current; a load or setCurrentPlaylist
                // must come first.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist newPlaylist = null;

                final String playlistId = sourcePlaylist.id;

                // A missing resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for it.
                final int filesResID =
                    intent.getIntExtra(EXTRA_FILES, 0);
                final int titlesResID =
                    intent.getIntExtra(EXTRA_TITLES, 0);
                final int descriptionsResID =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
                final int trackTypesResID =
                    intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, and savePlaylist then reports it as a save
                // error.
                boolean saveAfterExpanding =
                    (!"".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE, false));

                boolean status = false;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                                 sourcePlaylist.name);
                        if (expander != null)
                        {
	                        expander.subtitle = sourcePlaylist.subtitle;
	                        expander.streamUrl = sourcePlaylist.streamUrl;
	                        expander.title = sourcePlaylist.title;
	                        expander.iconUrl = sourcePlaylist.iconUrl;

	                        String[] filenames =
	                            resources.getStringArray(filesResID);
	                        final String[] titles =
	                            resources.getStringArray(titlesResID);
	                        final String[] descriptions =
	                            resources.getStringArray(descriptionsResID);
	                        final String[] trackTypes =
	                            resources.getStringArray(trackTypesResID);

	                        newPlaylist =
	                            expander.expand(filenames,
	                                            titles,
	                                            descriptions,
	                                            trackTypes)
	                            .build();
                        }
                    }
                }

                // This also catches a cancel that arrives while expand is running.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null)
                {
                    status = true;
                }

                if (status)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service gets the expanded playlist, not the source one.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null)
                    {
                    	Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                 newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // If the flag was set to save the expanded playlist, do so
                    // now on the same thread.
                    if (saveAfterExpanding)
                    {
                        // The save runs only once expansion has succeeded, and on the same worker
                        // thread.
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            // Otherwise, it's a save action request.
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            // Otherwise, it's a cancel action request.
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public
    int onStartCommand (Intent intent, int flags, int startId)
    {
        // A cancel is handled here on the main thread because onHandleIntent would only see it
        // after earlier queued work had finished.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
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
            // Stopping the service also triggers onDestroy, which cancels any active work.
            this.stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
