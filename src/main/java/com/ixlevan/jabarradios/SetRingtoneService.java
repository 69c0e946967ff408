/*
 * Handles one ringtone request per intent on the IntentService worker thread, which takes queued
 * intents one at a time. onHandleIntent reads the extras. copySound opens the sound through
 * openSound and writes it with copy, and the resulting uri goes to RingtoneManager. The outcome is
 * reported by a local broadcast.
 */
package com.ixlevan.jabarradios;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Makes a playlist item the default ringtone, notification or alarm sound (AUDIO_ITEM, its
 * playlist's AUDIO_FOLDER under the app's assets for an asset item, RINGTONE_TYPE a
 * RingtoneManager type): copies its sound into the shared folder of that type (Ringtones,
 * Notifications or Alarms) as a MediaStore audio file marked as that type, sets it through
 * RingtoneManager, then broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.ixlevan.jabarradios.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing AUDIO_ITEM leaves item null. Its first use inside copySound then throws a
        // NullPointerException, which is caught below, so the request ends with ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without RINGTONE_TYPE the sound becomes the default ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_ERROR;
        try {
            Uri uri = copySound(item, folder, type);
            // A null uri means no MediaStore entry was made, so the default is left untouched and
            // ERROR is sent.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // Every category on an intent must appear in a receiver's IntentFilter, so receivers of
        // these broadcasts must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the item's sound, from the assets or its URL, into the shared folder for type and
     * adds it to the MediaStore as a sound of that type; returns its MediaStore uri.
     */
    private Uri copySound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including an unknown value, goes to the
        // Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // Asset items keep the last segment of their path, e.g. sounds/bell.mp3 gives bell.mp3;
        // other items get a name that URLUtil guesses from the URL.
        String fileName = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
        ContentValues values = new ContentValues();
        // An empty title falls back to the file name, so the entry always has a title.
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : fileName);
        // The MIME type is guessed from the file name's extension; when no type is known,
        // MIME_TYPE is not set.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // For the three known types exactly one flag is true; for any other type all three are
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        try (InputStream in = openSound(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore makes the file, and the sound is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null insert result skips the copy and is returned as is, which the caller
                // reports as ERROR.
                if (uri != null) {
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(in, out);
                    }
                }
                return uri;
            }
            File toDir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
            // below throws instead.
            toDir.mkdirs();
            File toFile = new File(toDir, fileName);
            try (OutputStream out = new FileOutputStream(toFile)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, toFile.getAbsolutePath());
            // DATA points the entry at the file just written, and the content uri is chosen from
            // that file's path.
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(toFile.getAbsolutePath()), values);
        }
    }

    /** The item's sound: an asset under the playlist's folder, or the file at its URL. */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        // An asset is looked up as folder/uri, e.g. ringtones and bell.mp3 give
        // ringtones/bell.mp3; a null or empty folder uses the uri alone.
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        HttpURLConnection connection = HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000);
        // A null connection becomes an IOException, so the caller treats it like any other read
        // failure.
        if (connection == null)
            throw new IOException("Not an HTTP address: " + item.uri);
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // Only the count bytes actually read are written, so short reads are handled; the loop
        // ends when read returns -1 at end of stream.
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }
}
