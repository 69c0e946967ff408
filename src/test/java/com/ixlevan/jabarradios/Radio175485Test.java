package com.ixlevan.jabarradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Radio175485's own track-info paths: its TrackInfoCanceler and TrackInfoErrorHandler. */
@RunWith(RobolectricTestRunner.class)
public class Radio175485Test {
    private Radio175485 station;

    @BeforeClass
    public static void startStreamServer() throws Exception {
        Host.startStreamServer();
    }

    @AfterClass
    public static void stopStreamServer() {
        Host.stopStreamServer();
    }

    @Before
    public void open() throws Exception {
        Host host = new Host();
        station = Robolectric.buildActivity(Radio175485.class).setup().get();
        host.runUntil(() -> station.recyclerView.getAdapter() != null);
    }

    @Test
    public void trackInfoWithNothingToLookUpSaysItCannotGetIt() {
        station.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(station.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemsOwnInfo() {
        station.pendingTrackInfoItem = new AudioItem("missing.mp3", "Missing", "Not bundled", AudioItem.TrackType.ASSET);
        station.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertTrue(station.showingTrackInfo);
        assertEquals("Missing", station.trackInfoTitle);
        assertEquals("Not bundled", station.trackInfoDescription);
        assertEquals("", station.trackInfoArtist);
        assertNull(station.pendingTrackInfoItem);
    }
}
