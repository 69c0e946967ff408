package com.ixlevan.jabarradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The track-info paths that Radio175496, 175497 and 175498 take through their own listeners. */
@RunWith(RobolectricTestRunner.class)
public class Radio175496To175498Test {
    private Host host;
    private AndromoActivity station;

    @BeforeClass
    public static void startStreamServer() throws Exception {
        Host.startStreamServer();
    }

    @AfterClass
    public static void stopStreamServer() {
        Host.stopStreamServer();
    }

    /** A stream without status page is told of once; its info then shows at once, without asking again. */
    @Test
    public void eachTellsOfALiveStreamWithoutStatusPageOnce() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            for (Class<? extends AndromoActivity> stationClass : Arrays.asList(
                    Radio175496.class, Radio175497.class, Radio175498.class)) {
                asked.set(0);
                ShadowToast.reset();
                open(stationClass);
                item(0).uri = "http://localhost:" + server.getAddress().getPort() + "/live";
                showTrackInfo(0);
                assertEquals(stationClass.getSimpleName(), station.getString(R.string.unable_to_get_track_info),
                        ShadowToast.getTextOfLatestToast());
                assertEquals("", text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

                ShadowDialog.getLatestDialog().dismiss();
                showTrackInfo(0);
                assertEquals(item(0).title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
                assertEquals(stationClass.getSimpleName(), 1, asked.get());
            }
        } finally {
            server.stop(0);
        }
    }

    /** Radio175498 shows a bundled file it cannot open with the item's own title and description. */
    @Test
    public void radio175498ShowsTheItemsOwnInfoForAFileItCannotOpen() throws Exception {
        open(Radio175498.class);
        Radio175498 radio = (Radio175498) station;
        radio.pendingTrackInfoItem = new AudioItem("missing.mp3", "Missing", "Not bundled", AudioItem.TrackType.ASSET);
        radio.showDialog(3);
        ShadowLooper.idleMainLooper();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals("Not bundled", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertNull(radio.trackInfoTask);
    }

    private void open(Class<? extends AndromoActivity> stationClass) throws Exception {
        host = new Host();
        station = Robolectric.buildActivity(stationClass).setup().get();
        host.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() > 1);
    }

    private void showTrackInfo(int position) throws InterruptedException {
        rows().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int entry = 0;
        while (!menu.getAdapter().getItem(entry).toString().equals(station.getString(R.string.audio_context_menu_track_info))) {
            entry++;
        }
        menu.performItemClick(null, entry, entry);
        host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) rows().getAdapter()).getItem(position);
    }

    private RecyclerView rows() {
        RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
