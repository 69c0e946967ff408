package com.ixlevan.jabarradios;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A live stream whose status page fails, on the stations whose stream listener is their own joined
 * companion: the toast, the info without status, and the stream remembered so that the next lookup
 * shows its info without asking again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StatusPageFailureTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][]{
                {Radio175492.class},
                {Radio175493.class},
                {Radio175494.class},
                {Radio175495.class},
        });
    }

    private final Class<? extends AndromoActivity> stationClass;
    private Host host;
    private AndromoActivity station;

    public StatusPageFailureTest(Class<? extends AndromoActivity> stationClass) {
        this.stationClass = stationClass;
    }

    @BeforeClass
    public static void startStreamServer() throws Exception {
        Host.startStreamServer();
    }

    @AfterClass
    public static void stopStreamServer() {
        Host.stopStreamServer();
    }

    @Test
    public void remembersAStreamWithoutStatusPage() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            host = new Host();
            station = Robolectric.buildActivity(stationClass).setup().get();
            host.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() > 0);
            AudioItem stream = ((PlaylistAdapter) rows().getAdapter()).getItem(0);
            stream.uri = "http://localhost:" + server.getAddress().getPort() + "/live";

            showTrackInfo();
            assertEquals(station.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertEquals(stream.title, text(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

            ShadowDialog.getLatestDialog().dismiss();
            showTrackInfo();
            assertEquals(stream.description, text(R.id.description_text));
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    /** Picks Track info from the first row's context menu and waits for the info dialog. */
    private void showTrackInfo() throws InterruptedException {
        rows().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(station.getString(R.string.audio_context_menu_track_info))) {
                menu.performItemClick(null, i, i);
            }
        }
        host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    private static String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private RecyclerView rows() {
        RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }
}
