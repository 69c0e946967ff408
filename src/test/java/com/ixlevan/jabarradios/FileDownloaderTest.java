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

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void failedDownloadBroadcastsErrorAndLeavesNoFile() {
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
        String uri = "http://localhost:" + server.getAddress().getPort() + "/files/missing.wav";
        File toFile = new File(downloader.getCacheDir(), "missing.wav");
        Intent intent = new Intent(downloader, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toFile.getAbsolutePath());

        downloader.onHandleIntent(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(FileDownloader.BROADCAST_ERROR, received.get(0).getAction());
        assertEquals(uri, received.get(0).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertTrue(received.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(toFile.exists());
    }
}
