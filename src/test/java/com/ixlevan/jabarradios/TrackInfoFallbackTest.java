package com.ixlevan.jabarradios;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The track-info progress dialog's fallbacks that only one station has. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoFallbackTest {
    private final Host host = new Host();

    @Test
    public void radio175488ShowsAnUntitledInfoWhenNoTrackIsPending() {
        Radio175488 station = Robolectric.setupActivity(Radio175488.class);
        station.showDialog(3);
        host.run();
        assertEquals(station.getString(R.string.track_has_no_title), text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void radio175489TellsWhenNoTrackIsPending() {
        Radio175489 station = Robolectric.setupActivity(Radio175489.class);
        station.showDialog(3);
        host.run();
        assertEquals(station.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void radio175489ShowsTheItemsOwnInfoWhenItsAssetCannotBeOpened() {
        Radio175489 station = Robolectric.setupActivity(Radio175489.class);
        host.run();
        station.pendingTrackItem = new AudioItem("missing.mp3", "Jingle", "A jingle", AudioItem.TrackType.ASSET);
        station.showDialog(3);
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Jingle", text(info, R.id.title_text));
        assertEquals("A jingle", text(info, R.id.description_text));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
