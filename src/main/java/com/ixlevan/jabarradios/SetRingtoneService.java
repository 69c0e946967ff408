package com.ixlevan.jabarradios;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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

/**
 * Makes a playlist item the default ringtone, notification or alarm sound (AUDIO_ITEM, its
 * playlist's AUDIO_FOLDER under the app's assets for an asset item, RINGTONE_TYPE a
 * RingtoneManager type): copies its sound to the shared folder of that type on external storage,
 * adds it to the MediaStore and sets it through RingtoneManager, then broadcasts RINGTONE_SET, or
 * ERROR when any step fails.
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
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_ERROR;
        try {
            File file = copySound(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the item's sound, from the assets or its URL, into the shared folder for type. */
    private File copySound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File toDir = Environment.getExternalStoragePublicDirectory(directory);
        toDir.mkdirs();
        if (item.isAsset()) {
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            File toFile = new File(toDir, new File(item.uri).getName());
            try (InputStream in = getAssets().open(assetPath);
                 OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            return toFile;
        }
        File toFile = new File(toDir, URLUtil.guessFileName(item.uri, null, null));
        HttpURLConnection connection = HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000);
        if (connection == null)
            throw new IOException("Not an HTTP address: " + item.uri);
        HttpUtils.downloadToFile(connection, toFile, null);
        return toFile;
    }
}
