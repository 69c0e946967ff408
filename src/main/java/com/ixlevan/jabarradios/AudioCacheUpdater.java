/*
 * IntentService that records one finished download in a cache map. It takes the map registered
 * with AudioCacheService, or else loads it from its file, or else starts a new one when no file
 * exists; it then sets the entry's file, the downloaded flag and the DOWNLOADED state, and saves
 * the map. A registered map is changed in place, so its holders see the update at once, whereas a
 * loaded or new map is only saved, not registered. The reply broadcast copies every extra of the
 * request.
 */
package com.ixlevan.jabarradios;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache map AUDIO_CACHE_FILENAME (the one
 * AudioCacheService has registered under that name, else the one in its file, else a new one) and
 * saves that map to its file; then answers with a SAVED or ERROR broadcast carrying the request's
 * extras. Started as a foreground service, it shows a notification on AudioCacheService's channel
 * while it works.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.ixlevan.jabarradios.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.ixlevan.jabarradios.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.ixlevan.jabarradios.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlevan.jabarradios.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.ixlevan.jabarradios.extra.KEY";
    public static final String EXTRA_PATH = "com.ixlevan.jabarradios.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showWorkingNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored and get no reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(cacheName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, cacheName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // setPath creates the entry if needed, and status comes last, so a status listener is
            // called only after the path and the flag are in place.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, cacheName);
            action = BROADCAST_SAVED;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH and AUDIO_CACHE_FILENAME therefore come back to the receiver unchanged.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
