package com.ixlevan.jabarradios;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track-info paths that only one station has, tried from its row menu. */
@RunWith(RobolectricTestRunner.class)
public class StationTrackInfoTest {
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

    private void open(Class<? extends AndromoActivity> stationClass) throws Exception {
        host = new Host();
        station = Robolectric.buildActivity(stationClass).setup().get();
        host.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() > 1);
    }

    /** Radio175480 keeps a stream whose status page fails, and shows its info at once next time. */
    @Test
    public void radio175480RemembersAStreamWithoutStatusPage() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            open(Radio175480.class);
            item(0).uri = "http://localhost:" + server.getAddress().getPort() + "/live";
            showTrackInfo(0);
            assertEquals(station.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertEquals("", text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

            ShadowDialog.getLatestDialog().dismiss();
            showTrackInfo(0);
            assertEquals(item(0).title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    /** Radio175482 keeps a file's tags on its item, so sharing that row names them. */
    @Test
    public void radio175482SharesTheTagsItRead() throws Exception {
        open(Radio175482.class);
        DataSource file = DataSource.toDataSource(item(1).uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        showTrackInfo(1);

        choose(1, R.string.audio_context_menu_share);
        Intent send = Shadows.shadowOf(station).getNextStartedActivity();
        assertEquals(station.getString(R.string.listening_to, item(1).title + " (Band, 1999) " + item(1).uri),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void showTrackInfo(int position) throws InterruptedException {
        choose(position, R.string.audio_context_menu_track_info);
        host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    /** Long-presses the row and picks the entry from the context menu that opens. */
    private void choose(int position, int entry) {
        rows().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(station.getString(entry))) {
                menu.performItemClick(null, i, i);
            }
        }
        host.run();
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
