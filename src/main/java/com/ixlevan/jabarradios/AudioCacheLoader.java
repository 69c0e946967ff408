/*
 * IntentService that, on its worker thread, reads the saved cache map named by the FILENAME extra,
 * registers it with AudioCacheService under that name, and reports the outcome through a local
 * broadcast. A missing file gets its own FILE_NOT_FOUND action, separate from the ERROR sent for
 * read, JSON or bad-state failures. The MERGE_AND_DELETE flag is passed back untouched for the
 * receiver to act on.
 */
package com.ixlevan.jabarradios;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved under the app's files as FILENAME and registers it with
 * AudioCacheService under that name, then answers with a LOADED, FILE_NOT_FOUND or ERROR broadcast
 * carrying FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.ixlevan.jabarradios.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.ixlevan.jabarradios.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.ixlevan.jabarradios.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.ixlevan.jabarradios.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.ixlevan.jabarradios.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheService.registerCache(cacheName, AudioCacheMap.load(this, cacheName));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        // Sent on every path, success or failure, so a waiting receiver always hears back.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, cacheName);
        // Defaults to false when the request carried no flag.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
