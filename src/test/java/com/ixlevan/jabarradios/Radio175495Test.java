package com.ixlevan.jabarradios;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Radio175495's own track-info path: a bundled file that cannot be opened shows no info dialog. */
@RunWith(RobolectricTestRunner.class)
public class Radio175495Test {
    @BeforeClass
    public static void startStreamServer() throws Exception {
        Host.startStreamServer();
    }

    @AfterClass
    public static void stopStreamServer() {
        Host.stopStreamServer();
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsNoInfo() throws Exception {
        Host host = new Host();
        Radio175495 station = Robolectric.buildActivity(Radio175495.class).setup().get();
        host.runUntil(() -> station.recyclerView.getAdapter() != null);
        station.trackInfoItem = new AudioItem("missing.mp3", "Missing", "Not bundled", AudioItem.TrackType.ASSET);
        station.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertFalse(station.showingTrackInfo);
        assertNull(station.trackInfoItem);
        assertNull(station.trackInfoTask);
    }
}
