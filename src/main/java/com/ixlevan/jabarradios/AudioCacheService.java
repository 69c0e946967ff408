/*
 * Keeps the in-memory audio cache map for the current named cache file and coordinates the
 * separate loader, saver, downloader and updater services. It starts each of them by intent and
 * hears their outcome through four local broadcast receivers registered in onCreate, then
 * re-announces results as its own AudioCache broadcasts. The name fields currentCacheName,
 * loadingFileName and savingFileName match replies to the requests this instance made, and they
 * stop the same load or save from starting twice. lastChangeTime against lastSaveTime decides
 * whether a save is needed. activeJobCount and pendingDownloads track downloads in flight and hold
 * the foreground notification until the last one finishes. onCreate must run before anything that
 * broadcasts, since it sets localBroadcastManager.
 */
package com.ixlevan.jabarradios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * Capacity handed to every AudioCacheMap this class creates: in the constructor, in onCreate
     * when no usable map exists, and in switchCache when no map is registered under the name.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles AudioCacheSaver results. A result counts only when its filename equals
     * savingFileName, so results of saves this instance did not start, or that arrive after
     * onDestroy cleared the name, are dropped. Each handled outcome clears savingFileName, which
     * lets startSaver accept the same name again, and then starts any load waiting in
     * pendingCacheName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheName = intent.getStringExtra("com.ixlevan.jabarradios.extra.FILENAME");
                if (cacheName != null && cacheName.equals(savingFileName)) {
                    // This marks the cache clean up to the time the save started, so
                    // hasChangesPending stays false until the next status change.
                    if (cacheName.equals(currentCacheName))
                        lastSaveTime = saveStartTime;
                    // Re-announces the save under this service's own action so listeners need only
                    // watch AudioCache broadcasts.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlevan.jabarradios.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlevan.jabarradios.extra.FILENAME", cacheName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        startLoader(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            } else if ("com.ixlevan.jabarradios.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.ixlevan.jabarradios.extra.FILENAME");
                if (cacheName != null && cacheName.equals(savingFileName)) {
                    broadcastCacheCancelled(cacheName);
                    savingFileName = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        startLoader(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            } else if ("com.ixlevan.jabarradios.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.ixlevan.jabarradios.extra.FILENAME");
                if (cacheName != null && cacheName.equals(savingFileName)) {
                    broadcastCacheError();
                    savingFileName = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        startLoader(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results of two kinds: normal loads from startLoader, tracked by
     * loadingFileName, and merge-and-delete loads from loadIfNotMissing, flagged by the
     * MERGE_AND_DELETE extra and not tracked by any name field.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.ixlevan.jabarradios.extra.FILENAME");
                if (cacheName != null && cacheName.length() > 0) {
                    // Merge-and-delete: the map registered under the loaded name absorbs the map
                    // in use, becomes the map in use under currentCacheName, and its own file is
                    // then deleted and forgotten. If nothing is registered under that name,
                    // nothing changes and no broadcast goes out.
                    if (intent.getBooleanExtra("com.ixlevan.jabarradios.extra.MERGE_AND_DELETE", false)) {
                        boolean replaceCurrent = false;
                        // A file carrying the current name is never merged here, so this branch
                        // never deletes the current cache file.
                        if (cacheName.length() > 0 && !cacheName.equals(currentCacheName)) {
                            AudioCacheMap cache = getCache(cacheName);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // Skipping the merge when both are the same object keeps a map
                                // from merging into itself; a null map in use leaves the loaded
                                // entries as they are.
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;
                                registerCache(currentCacheName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs as a FileDeleteTask whose
                                // result is ignored.
                                File cacheDeleteFile = getFileStreamPath(cacheName);
                                String cacheDeleteFileName = cacheDeleteFile.getAbsolutePath();
                                if (cacheDeleteFile.exists()) {
                                    new FileDeleteTask(succeeded -> {}).execute(cacheDeleteFileName);
                                }
                                // Records the name in preferences so loadIfNotMissing will not
                                // request this file again, and removes it from the registry so
                                // getCache no longer returns it.
                                markNotFound(AudioCacheService.this, cacheName);
                                if (sCaches != null)
                                    sCaches.remove(cacheName);
                                replaceCurrent = true;
                            }
                        }
                        // Stamping lastChangeTime makes hasChangesPending true, so the next
                        // saveIfChanged writes the merged entries under the current name.
                        if (replaceCurrent) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastCacheLoaded(cacheName);
                        }
                    } else {
                        // A normal load counts only if its name is still current; a result for a
                        // cache switched away from in the meantime is not applied.
                        if (cacheName.equals(currentCacheName)) {
                            // Merges the map in use into the one registered under this name. If
                            // none is registered, switchCache creates an empty map, and its
                            // startLoader call does nothing because loadingFileName still holds
                            // this name until it is cleared below.
                            switchCache(cacheName, true);
                            if (cacheName.equals(pendingCacheName))
                                pendingCacheName = "";
                            // Marks the merged result as unsaved so it is written out later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastCacheLoaded(cacheName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ixlevan.jabarradios.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.ixlevan.jabarradios.extra.FILENAME");
                if (cacheName != null && cacheName.equals(loadingFileName)) {
                    broadcastCacheCancelled(cacheName);
                    loadingFileName = "";
                }
            } else if ("com.ixlevan.jabarradios.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheName = intent.getStringExtra("com.ixlevan.jabarradios.extra.FILENAME");
                if (intent.getBooleanExtra("com.ixlevan.jabarradios.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheName);
                } else {
                    if (cacheName != null && cacheName.equals(loadingFileName)) {
                        broadcastCacheError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlevan.jabarradios.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.ixlevan.jabarradios.extra.FILENAME");
                if (!intent.getBooleanExtra("com.ixlevan.jabarradios.extra.MERGE_AND_DELETE", false) &&
                        cacheName != null && cacheName.equals(loadingFileName)) {
                    broadcastCacheError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. The AUDIO_CACHE_FILENAME extra holds the cache
     * name that was current when the request was sent (see enqueueDownload and cancelDownload).
     * The in-memory map is updated when that name is still current or when the map in use already
     * holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.ixlevan.jabarradios.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (cacheName != null && cacheName.equals(currentCacheName));
            if ("com.ixlevan.jabarradios.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.jabarradios.extra.FROM_URI");
                // pendingDownloads is a set, so re-adding a URI already marked by enqueueDownload
                // changes nothing.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.ixlevan.jabarradios.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    markPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ixlevan.jabarradios.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.ixlevan.jabarradios.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.ixlevan.jabarradios.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.jabarradios.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.ixlevan.jabarradios.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay intent fires after the entry is marked downloaded, so whatever
                    // it starts finds the entry ready. A cancelled PendingIntent is ignored and
                    // the download stays recorded.
                    if (intent.getBooleanExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Computed before the URI is removed below; afterwards isPendingDownload would
                    // return false.
                    boolean pending =
                            isCurrent || isPendingDownload(fromUri);
                    // An emptied set is dropped to null; isPendingDownload treats null as empty
                    // and markPending creates a new set.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (pending) {
                        // Each download started raised activeJobCount once. The count is clamped at
                        // zero so a stray or repeated finish broadcast cannot push it negative.
                        // The last job to finish saves and drops the foreground notification.
                        activeJobCount--;
                        if (activeJobCount <= 0) {
                            activeJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // This runs whether or not the in-memory branch above ran. The result goes to
                // AudioCacheUpdater, whose reply arrives at AudioCacheUpdaterReceiver.
                if (!isCurrent) {
                    // The download belongs to another cache file, so update that file on disk
                    String toPath = intent.getStringExtra("com.ixlevan.jabarradios.extra.TO_PATH");
                    if (cacheName != null && !cacheName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                        Intent saveCacheIntent = new Intent("com.ixlevan.jabarradios.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null)
                            saveCacheIntent.putExtras(intent.getExtras());
                        saveCacheIntent.putExtra("com.ixlevan.jabarradios.extra.AUDIO_CACHE_FILENAME", cacheName);
                        saveCacheIntent.putExtra("com.ixlevan.jabarradios.extra.KEY", fromUri);
                        saveCacheIntent.putExtra("com.ixlevan.jabarradios.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, saveCacheIntent);
                    }
                }
            } else if ("com.ixlevan.jabarradios.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Shows progress in the foreground notification. The shown name is the text after
                // the last '/' or, failing that, after the last '\'. For example, "/cache/a.mp3"
                // gives "a.mp3", and "a.mp3" with no separator is shown whole. Missing byte counts
                // default to 0.
                String fromUri = intent.getStringExtra("com.ixlevan.jabarradios.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    long progressCount = intent.getLongExtra("com.ixlevan.jabarradios.extra.PROGRESS_BYTES", 0);
                    long totalCount = intent.getLongExtra("com.ixlevan.jabarradios.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.ixlevan.jabarradios.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        int sepIndex = toPath.lastIndexOf('/');
                        if (sepIndex < 0)
                            sepIndex = toPath.lastIndexOf('\\');
                        if (sepIndex >= 0)
                            fileName = toPath.substring(sepIndex + 1);
                        else
                            fileName = toPath;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalCount, (int) progressCount, false)
                            .build();
                    // Posting under the id given to startForeground updates that notification in
                    // place. The builder is shared, so this content text stays until
                    // enqueueDownload resets it to "".
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlevan.jabarradios.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.jabarradios.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeJobCount--;
                        if (activeJobCount <= 0) {
                            activeJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlevan.jabarradios.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.jabarradios.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlevan.jabarradios.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlevan.jabarradios.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastCacheError();
                    }
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeJobCount--;
                        if (activeJobCount <= 0) {
                            activeJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies to SET_DOWNLOADED requests, keyed by the KEY extra. SAVED
     * always re-announces the download, while CANCELLED and ERROR act only on URIs still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.jabarradios.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixlevan.jabarradios.extra.PATH");
                    if (intent.getBooleanExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Take a download for another cache whose URI is not in the map in use. It
                    // skips the in-memory branch of FileDownloaderReceiver, so it stays in
                    // pendingDownloads, and its job is released here instead.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeJobCount--;
                        if (activeJobCount <= 0) {
                            activeJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.ixlevan.jabarradios.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.jabarradios.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeJobCount--;
                    if (activeJobCount <= 0) {
                        activeJobCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlevan.jabarradios.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.jabarradios.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeJobCount--;
                    if (activeJobCount <= 0) {
                        activeJobCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Used both to create the channel in onCreate and to build the download notification.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Name of the cache file the map in use belongs to; "" means none has been chosen, and
     * saveIfChanged then saves nothing because startSaver ignores empty names.
     */
    private String currentCacheName = "";
    /**
     * Name of the normal load in progress; "" when none. startLoader refuses to start a load for
     * the name held here.
     */
    private String loadingFileName;

    /**
     * Name of the save in progress; "" when none. startSaver refuses to start a second save under
     * the same name.
     */
    private String savingFileName;

    /**
     * Name of a load to start once the current save finishes; "" when none.
     */
    private String pendingCacheName = "";

    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when a save starts and copied into lastSaveTime only when that save succeeds for the
     * current name. Say a save starts at 1000, a change lands at 1500 and SAVED arrives at 2000:
     * lastSaveTime becomes 1000, still below 1500, so the change stays pending.
     */
    private long saveStartTime;

    /**
     * Number of download jobs started and not yet finished; held at zero or above by the finish
     * handlers.
     */
    private int activeJobCount;
    /**
     * URIs with a download in flight; null rather than empty when there are none.
     */
    private Set<String> pendingDownloads;

    /**
     * Map in use; null after onDestroy, which every public accessor below checks.
     */
    private AudioCacheMap cacheMap;
    private PlaylistLoader.StatusListener listener;

    /**
     * Process-wide registry of maps by cache name, shared by every instance of this service and
     * created on first registerCache.
     */
    private static Map<String, AudioCacheMap> sCaches;

    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns delete outcomes reported by a map into DELETED or ERROR broadcasts. It is attached to
     * every map this service creates or takes over.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            (path, fileName, succeeded) -> {
                if (succeeded)
                    broadcastDeleted(path, fileName);
                else
                    broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, fileName));
            };

    /**
     * Called on each status change in the map. It stamps lastChangeTime so saveIfChanged knows
     * there is unsaved state, then broadcasts STATUS_CHANGE and forwards to listener when one is
     * set.
     */
    private PlaylistLoader.StatusListener statusListener =
            (cacheName, status) -> {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.ixlevan.jabarradios.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ixlevan.jabarradios.extra.STATUS", status.name());
                intent.putExtra("com.ixlevan.jabarradios.extra.FILE", cacheName);
                localBroadcastManager.sendBroadcast(intent);
                if (listener != null)
                    listener.onStatusChanged(cacheName, status);
            };

    /**
     * Creates a map before onCreate runs; statusListener is attached only in onCreate, after
     * localBroadcastManager exists.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    /**
     * Writes "notfound_" plus the name as true with apply(), which saves in the background.
     * loadIfNotMissing reads the same key.
     */
    private static void markNotFound(Context context, String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * An empty or null name is ignored; a null cache removes the name instead of storing it.
     */
    public static void registerCache(String cacheName, AudioCacheMap cache) {
        if (cacheName != null && cacheName.length() > 0) {
            if (sCaches == null)
                sCaches = new ConcurrentHashMap<>();
            if (sCaches != null) {
                if (cache != null)
                    sCaches.put(cacheName, cache);
                else
                    sCaches.remove(cacheName);
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap getCache(String cacheName) {
        AudioCacheMap cache = null;
        if (cacheName != null && cacheName.length() > 0 && sCaches != null) {
            cache = sCaches.get(cacheName);
        }
        return cache;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // AudioCacheMap.EMPTY is replaced with a real map so that later writes have somewhere to
        // go.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.ixlevan.jabarradios.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlevan.jabarradios.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlevan.jabarradios.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlevan.jabarradios.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.jabarradios.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            filter = new IntentFilter("com.ixlevan.jabarradios.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlevan.jabarradios.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.jabarradios.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.ixlevan.jabarradios.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlevan.jabarradios.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlevan.jabarradios.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.jabarradios.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.ixlevan.jabarradios.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlevan.jabarradios.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.jabarradios.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixlevan.jabarradios.AudioCache.action.START")) {
        } else if (action.equals("com.ixlevan.jabarradios.AudioCache.action.SAVE_CACHE")) {
            String cacheName = intent.getStringExtra("com.ixlevan.jabarradios.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache name.
            if ((cacheName == null || cacheName.length() == 0) &&
                    currentCacheName != null && currentCacheName.length() > 0)
                cacheName = currentCacheName;
            // With ONLY_IF_CHANGED set, the save runs only when changes are newer than the last
            // successful save.
            if (!intent.getBooleanExtra("com.ixlevan.jabarradios.extra.ONLY_IF_CHANGED", false)
                    || hasChangesPending())
                saveCacheFile(cacheName);
        } else if (action.equals("com.ixlevan.jabarradios.AudioCache.action.LOAD_CACHE")) {
            String cacheName = intent.getStringExtra("com.ixlevan.jabarradios.extra.FILENAME");
            if ((cacheName == null || cacheName.length() == 0) &&
                    currentCacheName != null && currentCacheName.length() > 0)
                cacheName = currentCacheName;
            startLoader(cacheName);
        } else if (action.equals("com.ixlevan.jabarradios.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixlevan.jabarradios.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlevan.jabarradios.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.ixlevan.jabarradios.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixlevan.jabarradios.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public final void loadIfNotMissing(String cacheName) {
        if (cacheName.length() > 0) {
            boolean notFound = false;
            if (cacheName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + cacheName, false);
                }
            }
            if (!notFound && !cacheName.equals(currentCacheName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlevan.jabarradios.extra.FILENAME", cacheName);
                intent.putExtra("com.ixlevan.jabarradios.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastCacheLoaded(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.jabarradios.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.jabarradios.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCacheCancelled(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.jabarradios.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.jabarradios.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastErrorMessage but puts an empty FILE and no ERROR_MESSAGE
     * extra.
     */
    final void broadcastCacheError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.jabarradios.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.jabarradios.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the entry is already downloaded and its file still
     * exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.jabarradios.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlevan.jabarradios.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.jabarradios.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlevan.jabarradios.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.jabarradios.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlevan.jabarradios.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.jabarradios.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlevan.jabarradios.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void startLoader(String cacheName) {
        // loadingFileName is set before the service starts so that the loader's reply matches it
        // in AudioCacheLoaderReceiver.
        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ixlevan.jabarradios.extra.FILENAME", cacheName);
            loadingFileName = cacheName;
            startService(loaderIntent);
            if (cacheName.equals(pendingCacheName))
                pendingCacheName = "";
        }
    }

    private void startSaver(String cacheName, AudioCacheMap cacheMap) {
        // The map is registered under the name first, so getCache can find it under that name.
        // saveStartTime marks the point up to which the cache counts as saved if this save
        // succeeds.
        if (cacheName != null && cacheName.length() > 0 && cacheMap != null &&
                !cacheName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(cacheName, cacheMap);
            saverIntent.putExtra("com.ixlevan.jabarradios.extra.FILENAME", cacheName);
            savingFileName = cacheName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    private void switchCache(String cacheName, boolean merge) {
        // If nothing is registered under the name, a fresh empty map is registered and a load is
        // started to fill it. Otherwise the registered map takes over, and with merge set it first
        // absorbs the map in use. Either way the name becomes current.
        AudioCacheMap newCache = getCache(cacheName);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(cacheName, cacheMap);
            startLoader(cacheName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge && cacheMap != null && newCache != cacheMap)
                newCache.mergeFrom(cacheMap);
            cacheMap = newCache;
        }
        currentCacheName = cacheName;
    }

    public final void saveCacheKey(String cacheName) {
        // Switching to the current name does nothing. With a current name, the map in use is saved
        // under that name and the switch happens without merging, so its entries stay with the old
        // file. With no current name, the unsaved entries are merged into the new cache.
        if (cacheName.length() > 0) {
            if (cacheMap != null) {
                if (cacheName.equals(currentCacheName))
                    return;
                else {
                    if (currentCacheName != null && currentCacheName.length() > 0) {
                        registerCache(currentCacheName, cacheMap);
                        saveCacheFile(currentCacheName);
                        switchCache(cacheName, false);
                    } else {
                        switchCache(cacheName, true);
                    }
                }
            } else {
                switchCache(cacheName, false);
            }
        }
    }

    private void saveIfChanged() {
        // Does nothing while currentCacheName is "", since startSaver ignores empty names.
        if (hasChangesPending()) {
            saveCacheFile(currentCacheName);
        }
    }

    private void saveCacheFile(String cacheName) {
        startSaver(cacheName, cacheMap);
    }

    private boolean hasChangesPending() {
        // Strictly greater: a change stamped in the same millisecond as the last successful save
        // start counts as saved. For example, change 1000 against save 1000 gives false.
        return lastChangeTime > lastSaveTime;
    }

    private void markPending(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    final boolean isPendingDownload(String fileName) {
        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so a setting made by one caller, such as the content text, stays
        // until changed.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // This count has to match the finish handlers. enqueueDownload raises it only when it
        // actually starts a download, which later sends a finish broadcast.
        activeJobCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public final boolean downloadFile(String fromUri) {
        // Plain download, with no overwrite and no autoplay.
        return enqueueDownload(fromUri, false, false, null);
    }

    public final boolean enqueueDownload(String fromUri,
                                         boolean overwrite,
                                         boolean startOnceDownloaded,
                                         PendingIntent autoplayIntent) {
        // A URI already in flight returns true without starting a second job, so activeJobCount is
        // raised once per download.
        if (isPendingDownload(fromUri))
            return true;
        // Returns true when the download is pending, already cached, or newly started. It returns
        // false for a null map, an empty URI, or when UrlHelper reports offline. An entry marked
        // downloaded whose file is gone is downloaded again.
        boolean result = false;
        if (cacheMap != null &&
                fromUri != null && fromUri.length() > 0) {
            boolean downloadOk = true;
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    result = true;
                    downloadOk = false;
                }
            }
            if (downloadOk && UrlHelper.isOnline()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists before the downloader writes into it; the
                // result of mkdirs is not checked.
                new File(cacheMap.getDirectory()).mkdirs();
                final String path = cacheMap.generatePath(fromUri);
                cacheMap.setPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlevan.jabarradios.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.ixlevan.jabarradios.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", startOnceDownloaded);
                // Records the cache that is current now, so the result can still be routed if the
                // cache changes before the download finishes.
                intent.putExtra("com.ixlevan.jabarradios.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                intent.putExtra("com.ixlevan.jabarradios.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.ixlevan.jabarradios.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.ixlevan.jabarradios.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // The job count and the foreground notification come before the downloader starts,
                // matching the decrement that its finish broadcast triggers.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                markPending(fromUri);
                result = true;
            }
        }
        return result;
    }

    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING entries are cancelled; the outcome arrives as a
        // FileDownloader CANCELLED broadcast.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ixlevan.jabarradios.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlevan.jabarradios.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlevan.jabarradios.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(String fromUri) {
        // Returns true as soon as the entry is marked downloaded, before the background delete has
        // finished. It returns false when offline or when the entry is not downloaded.
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                UrlHelper.isOnline() && cacheMap.isDownloaded(fromUri)) {
            result = true;
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The map is captured so the callback updates the map that was in use at call
                    // time, even if the cache is switched before the delete finishes.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask deleteTask = new FileDeleteTask(succeeded -> {
                        if (succeeded) {
                            map.setDownloaded(fromUri, false);
                            map.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // A file already gone is just marked not downloaded, and no DELETED broadcast
                    // is sent.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
        }
        return result;
    }

    public final CacheItem getItem(String key) {
        // With no map, for example after onDestroy, an empty CacheItem is returned instead of
        // null.
        CacheItem item;
        if (cacheMap != null)
            item = cacheMap.getItem(key);
        else
            item = CacheItem.empty();
        return item;
    }

    public final boolean isCached(String fromUri) {
        // This and the getters below return false or "" when no map exists.
        boolean result = false;
        if (cacheMap != null)
            result = cacheMap.contains(fromUri);
        return result;
    }

    public final boolean isFileCached(String fromUri) {
        boolean result = false;
        if (cacheMap != null)
            result = cacheMap.isDownloaded(fromUri);
        return result;
    }

    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getDirectory();
        return result;
    }

    public final String getFilePath(String fromUri) {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getFilePath(fromUri);
        return result;
    }

    public final String getFileName(String fromUri) {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getFileName(fromUri);
        return result;
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        // These setters do nothing when no map exists; changes made through the map reach
        // statusListener as that map reports them.
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, downloaded);
    }

    public final void setSize(String fromUri, int size) {
        if (cacheMap != null)
            cacheMap.setSize(fromUri, size);
    }

    public final void setSizeAndStatus(String fromUri, int size, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setSizeAndStatus(fromUri, size, status);
    }

    /** Where the entry's track resumes playing, in milliseconds; 0 starts it over. */
    public final void setPlaybackPosition(String fromUri, int position) {
        // Does nothing when no map exists.
        if (cacheMap != null)
            cacheMap.getItem(fromUri).playbackPosition = position;
    }

}
