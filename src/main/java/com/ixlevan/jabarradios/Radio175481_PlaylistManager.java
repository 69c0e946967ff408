/*
 * Loads, expands and saves playlists on the IntentService worker thread, one LOAD, EXPAND or SAVE
 * intent at a time. Each status change is kept in the volatile status field and committed to
 * private SharedPreferences, so readStatus and the static isXxx helpers can report progress
 * without a service instance. Results go out as local broadcasts. A loaded or expanded playlist is
 * kept in the static loadedPlaylist, which EXPAND and SAVE work on, so they need a prior LOAD or
 * setLoadedPlaylist. CANCEL is handled in onStartCommand on the main thread, where it flags the
 * running loader or expander while onHandleIntent is still busy.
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

public class Radio175481_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; it is written by setLoadedPlaylist and by
     * each successful LOAD or EXPAND, and read by getLoadedPlaylist, EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader, the expander and the flags are volatile because onStartCommand and onDestroy
     * write them on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared, so any LOAD or EXPAND that this instance handles afterwards
     * ends as cancelled.
     */
    private volatile boolean cancelled;

    public Radio175481_PlaylistManager() { super("Radio175481_PlaylistManager"); }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so the file loads however old
     * it is; a LOAD intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175481.PlaylistManager.action.LOAD", null, context, Radio175481_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.ixlevan.jabarradios.Radio175481.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.ixlevan.jabarradios.Radio175481.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE operate on without running a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while saving, because savePlaylist reuses the loader field
        // for the write; a pending or running expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.Radio175481.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, which is one day.
                long maxAge = intent.getLongExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails with ERROR_LOADING before any file access.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel signal wins over the result: even a loaded playlist is then
                    // reported as CANCELLED_LOADING, although loadPlaylist has already set FRESH
                    // and told AudioService.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.ixlevan.jabarradios.Radio175481.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // Stored before sending, so receivers that call getLoadedPlaylist
                                // see the new playlist.
                                loadedPlaylist = playlist;
                                loadedIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // With no playlist and no cancellation, the status keeps what
                            // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, and
                            // that name goes out as the STATUS extra.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.ixlevan.jabarradios.Radio175481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            notLoadedIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if ("com.ixlevan.jabarradios.Radio175481.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND starts from the static loaded playlist; without one it fails with
                // ERROR_EXPANDING and the error broadcast carries no ids.
                Playlist pl = loadedPlaylist;
                if (pl != null) {
                    String playlistId = pl.id;
                    // Resource ids default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    int filesId = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // The save request is only read for a filename other than the empty string; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (!cancelled) {
                        if (pl != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is seeded with the loaded playlist's id, name,
                                // subtitle, stream URL, title and icon URL before the four
                                // resource arrays are expanded and built.
                                expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    expander.subtitle = pl.subtitle;
                                    expander.streamUrl = pl.streamUrl;
                                    expander.title = pl.title;
                                    expander.iconUrl = pl.iconUrl;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    }
                    // Only the expander's own cancel state is checked here; the cancelled flag was
                    // checked before expanding.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            // The order is status EXPANDED, then AudioService, then the broadcast,
                            // then an optional save, which moves the stored status on to SAVING
                            // and then to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is handed the expanded playlist built above.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.ixlevan.jabarradios.Radio175481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                loadedPlaylist = playlist;
                                expandedIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.ixlevan.jabarradios.Radio175481.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the static loaded playlist; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
                return;
            } else if ("com.ixlevan.jabarradios.Radio175481.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent reaches the worker queue, so CANCEL can stop a
        // job that onHandleIntent is still running.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.Radio175481.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loads without error or cancellation and passes the
     * age check; otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or with
     * the status left unchanged on cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long loadedLastModified = loader.lastModified;
                    // With maxAge 86400000, a file modified two hours before now has fileAge
                    // 7200000 and is FRESH, while one modified two days before has 172800000 and
                    // is STALE.
                    long fileAge = now - loadedLastModified;
                    // A positive maxAge rejects files that are older than it or dated in the future
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it writes
     * through a PlaylistLoader that wraps the playlist, then broadcasts PLAYLIST_SAVED or an
     * error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the load loader, so CANCEL and onDestroy now act on this save loader; onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field that the broadcasts read and persists the same value for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.ixlevan.jabarradios.Radio175481.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call right after setStatus sees the
                // new value; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.ixlevan.jabarradios.Radio175481.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlevan.jabarradios.Radio175481.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        // The STATUS extra is the current field, so callers set the failure status before calling.
        errorIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they answer without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
