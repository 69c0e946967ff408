/*
 * Runs FileDownloader's onHandleIntent on the test thread for a URL the local stream server does
 * not have, and checks the failure path. There must be exactly one broadcast, an error carrying
 * the source URL and a message containing the 404 status, and no file may be left at the target
 * path. The receiver listens for the downloaded action as well, so a success broadcast would also
 * be caught and fail the count.
 */
package com.ixlevan.jabarradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Test
    public void failedDownloadBroadcastsErrorAndLeavesNoFile() {
        // The stand-in stream server answers 404 for a file it does not have.
        Host.startStreamServer();
        // Built and created but never started; onHandleIntent is called directly, so the download
        // runs synchronously here.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ERROR);
        filter.addAction(FileDownloader.BROADCAST_DOWNLOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(downloader).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        String uri = "http://localhost:8800/files/missing.wav";
        // The target lies in the app's cache dir. Its absence afterwards shows that a failed
        // download leaves no partial file.
        File toFile = new File(downloader.getCacheDir(), "missing.wav");
        Intent intent = new Intent(downloader, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toFile.getAbsolutePath());

        downloader.onHandleIntent(intent);
        // Local broadcasts are delivered on the main looper, so it must idle before the list is
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(FileDownloader.BROADCAST_ERROR, received.get(0).getAction());
        assertEquals(uri, received.get(0).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertTrue(received.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(toFile.exists());
    }
}
