/*
 * Serves a short byte payload from an in-process HTTP server and runs SetRingtoneService on an
 * AudioItem pointing at it. It checks that the service broadcast only RINGTONE_SET, and that the
 * default notification sound now resolves to content equal to the served bytes. A new server on a
 * free loopback port is started before each test and stopped after it.
 */
package com.ixlevan.jabarradios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Only the bytes matter: the stored sound is compared with them byte for byte.
     */
    private static final byte[] SOUND = "RIFF-chime".getBytes();

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, read back later through getAddress(). A backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/chime.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The fixed length is sent as Content-Length; the whole body is written and the
            // exchange closed so the client's read can finish.
            exchange.sendResponseHeaders(200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, freeing its port.
        server.stop(0);
    }

    @Test
    public void copiesTheSoundAndMakesItTheDefaultNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
        // ERROR is listened for too, so a failure shows up as a wrong list rather than an empty
        // one.
        filter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        AudioItem item = new AudioItem("http://localhost:" + server.getAddress().getPort() + "/files/chime.wav",
                "Chime", "", AudioItem.TrackType.REMOTE_FILE);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", "Radio175475");
        // TYPE_NOTIFICATION makes the notification default the one that must change.
        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);

        // onHandleIntent runs on the test thread, so the download and copy finish before the
        // looper idles.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET"), received);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // Reading through the content resolver shows the sound's bytes are stored where the URI
        // points, not just that the URI is set.
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(SOUND, in.readAllBytes());
        }
    }
}
