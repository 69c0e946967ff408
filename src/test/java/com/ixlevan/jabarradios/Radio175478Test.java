package com.ixlevan.jabarradios;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The one track info path only Radio175478 has. */
@RunWith(RobolectricTestRunner.class)
public class Radio175478Test {
    /** A bundled file that cannot be opened is named in a toast of its own. */
    @Test
    public void tellsWhichBundledFileCannotBeOpened() {
        Host host = new Host();
        Radio175478 station = Robolectric.buildActivity(Radio175478.class).setup().get();
        host.run();
        station.pendingTrackItem = new AudioItem("missing.mp3", "Lost jingle", "", AudioItem.TrackType.ASSET);
        station.showDialog(3);
        host.run();
        assertEquals(station.getString(R.string.error_track_has_invalid_file) + ": Lost jingle",
                ShadowToast.getTextOfLatestToast());
    }
}
