/*
 * Opens each listed station, points row 0's item at a local HttpServer whose /7.html answers 404
 * and counts each request, and shows track info twice. The first lookup must show the
 * unable-to-get toast and an info dialog with the item's own title, while the status row is hidden
 * or left empty depending on the station. The second lookup must show the item's title and
 * description while the server has still counted only one request.
 */
package com.ixlevan.jabarradios;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A live stream whose status page fails, on the stations that handle it in code of their own
 * (Radio175480 inline, the others through their own listener): the toast, the info without status,
 * and the stream remembered so that the next lookup shows its info without asking again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StatusPageFailureTest extends StationSteps {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return each(Radio175480.class, Radio175496.class, Radio175497.class, Radio175498.class,
                Radio175492.class, Radio175493.class, Radio175494.class, Radio175495.class);
    }

    /** These hide the status row of the info; the others leave it empty. */
    private static final List<Class<?>> HIDING_THE_STATUS_ROW = Arrays.asList(
            Radio175492.class, Radio175493.class, Radio175494.class, Radio175495.class);

    private final Class<? extends AndromoActivity> stationClass;

    public StatusPageFailureTest(Class<? extends AndromoActivity> stationClass) {
        this.stationClass = stationClass;
    }

    @Test
    public void remembersAStreamWithoutStatusPage() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 takes a free port on loopback; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            open(stationClass);
            AudioItem stream = item(0);
            // Changes the adapter's own item in place, so the lookup goes to this server; only
            // /7.html has a handler here.
            stream.uri = "http://localhost:" + server.getAddress().getPort() + "/live";

            Dialog info = showTrackInfo(0);
            assertEquals(station.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertEquals(stream.title, text(info, R.id.title_text));
            if (HIDING_THE_STATUS_ROW.contains(stationClass)) {
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            } else {
                assertEquals("", text(info, R.id.shoutcast_text));
            }

            // Dismissed first, because otherwise showTrackInfo would find the old dialog still
            // showing and return it at once.
            info.dismiss();
            info = showTrackInfo(0);
            assertEquals(stream.title, text(info, R.id.title_text));
            assertEquals(stream.description, text(info, R.id.description_text));
            // One request for two lookups: the failed stream was remembered, and its status page
            // was not asked for again.
            assertEquals(1, asked.get());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}
