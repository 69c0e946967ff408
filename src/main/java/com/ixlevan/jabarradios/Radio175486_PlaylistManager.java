/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action's suffix. Each step records a PlaylistStatus in the
 * volatile field and under the STATUS key in private SharedPreferences, so the static isLoading,
 * isExpanding and isSaving checks can read progress without a service instance. LOAD and EXPAND
 * replace the static current playlist that a later EXPAND or SAVE works from, so a successful LOAD
 * must come first. Results go out as local broadcasts carrying the filename, playlist id and
 * status name, while CANCEL is acted on in onStartCommand.
 */
package com.ixlevan.jabarradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio175486_PlaylistManager extends IntentService {
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can flag the job running
     * on the worker thread as cancelled; volatile makes those writes visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Last status written by setStatus; the error and not-loaded broadcasts send its name, and
     * onDestroy checks it so a save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset, so every later load or expand handled by this same
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Radio175486_PlaylistManager() {
        super("Radio175486_PlaylistManager");
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names the same way.
     */
    public static String getActionPrefix()
    {
        return "com.ixlevan.jabarradios.Radio175486.PlaylistManager.";
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio175486_PlaylistManager.getActionPrefix()+"action.LOAD", null, context, Radio175486_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra falls back to one day (86400000 ms).
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Static, so it outlives the service instance and is shared with the accessors' callers; LOAD
     * and EXPAND write it on the worker thread.
     */
    static private Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist newPlaylist) 
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so it works with no running instance;
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = Radio175486_PlaylistManager.loadStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio175486_PlaylistManager.loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too, since an expansion may end by saving its result.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = Radio175486_PlaylistManager.loadStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Falls back to UNKNOWN when the preferences or the key are missing; a stored string that
     * names no enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.jabarradios.Radio175486.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                status = 
                    PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every outcome of onHandleIntent ends in a
        // sendBroadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so cancellation flags the live
        // loader and expander directly instead of waiting in the queue behind the current job.
        if ((intent != null) &&
                (Radio175486_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(intent.getAction()))
        {
            // Cancel playlist load
            this.cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Stopping leads to onDestroy, which again cancels a loader or expander still pending
            // or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel playlist load or expansion
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() ||
                 loader.isRunning())) 
        {
            // A loader is left alone while status is SAVING, because savePlaylist reuses this
            // field and a save under way should not be cut short.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }    
        if ((expander != null) &&
                (expander.isPending() ||
                 expander.isRunning())) 
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio175486_PlaylistManager.getActionPrefix()+"action.LOAD").equals(action)) {
                // Stored before the filename is checked, so an empty filename passes through
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename)))
                {
                    playlist = loadPlaylist(filename, maxAge);
                } 
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading returns, so a cancel that arrives during a load which
                // still produced a playlist is reported as CANCELLED_LOADING and the playlist is
                // dropped.
                if ((cancelled == true) ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                        )
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null) {
                        Intent loadIntent = new Intent(); 
                        loadIntent.setAction(Radio175486_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced only on success, so a failed or stale load keeps the previous
                        // playlist for EXPAND and SAVE.
                        currentPlaylist = playlist;

                        loadIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
                        loadIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(loadIntent);
                    }   
                }
                else 
                {
                    // Reached when loadPlaylist returned null without cancellation; status is then
                    // STALE, NOT_FOUND or ERROR_LOADING, and its name is sent in the STATUS extra.
                    Intent loadIntent = new Intent(); 
                    loadIntent.setAction(Radio175486_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    loadIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS", status.name());
                    loadIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(loadIntent);
                }
            } 
            else if ((Radio175486_PlaylistManager.getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Read once into a local so the whole expansion works on one playlist even if the
                // static field changes meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null)
                {
                    String playlistId = sourcePlaylist.id;

                    // Missing resource id extras default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesArrayResId   = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId  = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsArrayResId   = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackArrayResId   = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(playlistFilename) ?
                                                    false :
                                                    intent.getBooleanExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL from earlier in this instance's life stops the expansion before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field so a CANCEL or onDestroy can stop this
                            // expansion; the header fields below are copied onto the expander so
                            // the built playlist keeps the source's metadata.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null)
                            {
                                String[] fileList = resources.getStringArray(filesArrayResId);
                                String[] titleList = resources.getStringArray(titlesArrayResId);
                                String[] descList = resources.getStringArray(descsArrayResId);
                                String[] trackTypeList  = resources.getStringArray(trackArrayResId);

                                expander.subtitle = sourcePlaylist.subtitle;
                                expander.streamUrl = sourcePlaylist.streamUrl;
                                expander.title = sourcePlaylist.title;
                                expander.iconUrl = sourcePlaylist.iconUrl;

                                expandedPlaylist = 
                                    expander.expand(fileList, titleList, descList, trackTypeList).build();
                            }
                        }
                    }

                    // Cancellation outranks a result: if the expander was cancelled, any expanded
                    // playlist is dropped and neither AudioService nor currentPlaylist sees it.
                    if ((expander != null) &&
                            (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } 
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist, not the source one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Broadcast expanded intent
                            Intent expandIntent = new Intent(); 
                            expandIntent.setAction(Radio175486_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist becomes current, so a later SAVE writes the
                            // expanded form.
                            currentPlaylist = expandedPlaylist;

                            expandIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandIntent);
                        }

                        // Saving comes after the EXPANDED broadcast, so listeners see EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } 
                    else 
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } 
                else
                {
                    // No playlist was loaded, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } 
            else if ((Radio175486_PlaylistManager.getActionPrefix()+"action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME");

                // Saves whatever LOAD or EXPAND last stored; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            }
            else if ((Radio175486_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast;
     * otherwise status goes SAVING then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if
     * the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && 
                (filename != null) &&
                (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a CANCEL during saving reaches this loader, while
            // onDestroy skips it because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try 
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only when the file loaded without error or cancellation and is recent
     * enough; every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try 
            {
                // Time taken before loading, so a slow load does not add to the file's age.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);
                
                if (!loader.isCancelled() && !loader.hasError())
                {
                    // With maxAge 86400000 and a file modified 25 hours ago, fileAge is 90000000,
                    // so STALE and null result; a negative age (modified in the future) also
                    // counts as stale, and maxAge 0 skips the check.
                    long fileAge = currentTime - loader.lastModified;

                    // Check if file is too old
                    if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } 
                    else
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notify Audio Service of new playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!loader.isCancelled())
                {
                    // A cancelled load sets no status here, leaving LOADING for onHandleIntent to
                    // replace with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } 
            catch (FileNotFoundException e) 
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND.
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
     * The field is set before storing, so a broadcast built right after carries the same value
     * other components read through loadStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status; 
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.jabarradios.Radio175486.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Create an editor to modify the preferences
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // commit writes synchronously, so a loadStatus call after setStatus returns sees
                // the new value.
                editor.putString(key, status.name());
                // Ensure changes are committed
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent loadIntent = new Intent(); 
        loadIntent.setAction(Radio175486_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

        loadIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Filename and id are added only when non-null; the STATUS extra tells receivers which
     * operation failed and how.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent loadIntent = new Intent(); 
        loadIntent.setAction(Radio175486_PlaylistManager.getActionPrefix()+"broadcast.ERROR");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

        loadIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            loadIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            loadIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(loadIntent);
    }
}
