/*
 * IntentService that writes a cache map already registered with AudioCacheService to the private
 * file of the same name, then sends a local SAVED or ERROR broadcast carrying that name. It calls
 * startForeground in onCreate, so it can run when started as a foreground service. Requests run
 * one at a time on the worker thread, and a name with no registered map is answered with ERROR
 * without touching the file.
 */
package com.ixlevan.jabarradios;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered as FILENAME to the file of that name under
 * the app's files, then answers with a SAVED or ERROR broadcast carrying FILENAME. Started as a
 * foreground service, it shows a notification on AudioCacheService's channel while it works.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.ixlevan.jabarradios.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.ixlevan.jabarradios.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.ixlevan.jabarradios.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showWorkingNotification(this);
    }

    /** Shows a cache service's notification while it works, as a started foreground service must. */
    static void showWorkingNotification(IntentService service) {
        // AudioCacheService, which starts these services, has made the "audio_cache" channel.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(cacheName);
        // Stays ERROR when no map is registered under this name or when saving throws.
        String action = BROADCAST_ERROR;
        if (cache != null) {
            try {
                cache.save(this, cacheName);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, cacheName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
