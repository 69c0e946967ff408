/*
 * Checks track-info paths that differ from station to station, with one plain test per case
 * instead of parameters. showProgress opens a station and lets the test write that station's
 * pending field directly. It then shows dialog 3 and lets host run, so the lookup starts in the
 * dialog's prepare step and finishes. Each test then reads the latest toast, the newest dialog, or
 * the station's own fields. Field names differ between stations, so each test sets the one its
 * station reads.
 */
package com.ixlevan.jabarradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import java.util.HashMap;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track-info paths that only one station has: its progress dialog (showDialog(3)) with no track
 * pending or with a bundled file that cannot be opened, and what it keeps of a file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class StationTrackInfoTest extends StationSteps {
    /**
     * An ASSET item whose file is not in the app, so opening it fails; its title and description
     * are what the fallback info must show.
     */
    private final AudioItem missing = new AudioItem("missing.mp3", "Missing", "Not bundled", AudioItem.TrackType.ASSET);

    /** Opens the station, sets what it has pending, and shows its progress dialog, whose prepare step starts the lookup. */
    private <T extends AndromoActivity> T showProgress(Class<T> stationClass, Consumer<T> pending) throws InterruptedException {
        T radio = open(stationClass);
        // Must run before showDialog, because the prepare step reads the pending field.
        pending.accept(radio);
        radio.showDialog(3);
        host.run();
        return radio;
    }

    /** Radio175478 names a bundled file that cannot be opened in a toast of its own. */
    @Test
    public void radio175478TellsWhichBundledFileCannotBeOpened() throws Exception {
        Radio175478 radio = showProgress(Radio175478.class, r -> r.pendingTrackItem = missing);
        // The expected text is the error string, a colon, a space and the item's title.
        assertEquals(radio.getString(R.string.error_track_has_invalid_file) + ": Missing",
                ShadowToast.getTextOfLatestToast());
    }

    /** Radio175482 keeps a file's tags on its item, so sharing that row names them. */
    @Test
    public void radio175482SharesTheTagsItRead() throws Exception {
        open(Radio175482.class);
        // The data source must equal the one the lookup opens, row 1's uri with no headers, for
        // these tags to be returned.
        DataSource file = DataSource.toDataSource(item(1).uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The info lookup runs first, because the share text checked below must carry the tags it
        // read.
        showTrackInfo(1);

        rowMenu(1);
        choose(R.string.audio_context_menu_share);
        Intent send = Shadows.shadowOf(station).getNextStartedActivity();
        // For example, title T and uri U give "T (Band, 1999) U" inside listening_to.
        assertEquals(station.getString(R.string.listening_to, item(1).title + " (Band, 1999) " + item(1).uri),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Radio175485's TrackInfoCanceler: nothing pending to look up. */
    @Test
    public void radio175485SaysItCannotGetInfoWhenNoTrackIsPending() throws Exception {
        // An empty consumer leaves nothing pending.
        Radio175485 radio = showProgress(Radio175485.class, r -> { });
        assertEquals(radio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Radio175485's TrackInfoErrorHandler: an asset that cannot be opened keeps the item's own info. */
    @Test
    public void radio175485ShowsTheItemsOwnInfoWhenItsAssetCannotBeOpened() throws Exception {
        Radio175485 radio = showProgress(Radio175485.class, r -> r.pendingTrackInfoItem = missing);
        assertTrue(radio.showingTrackInfo);
        assertEquals("Missing", radio.trackInfoTitle);
        assertEquals("Not bundled", radio.trackInfoDescription);
        // Artist is an empty string, not null, when the item's own info is used, and the pending
        // item is cleared once it has been handled.
        assertEquals("", radio.trackInfoArtist);
        assertNull(radio.pendingTrackInfoItem);
    }

    @Test
    public void radio175488ShowsAnUntitledInfoWhenNoTrackIsPending() throws Exception {
        Radio175488 radio = showProgress(Radio175488.class, r -> { });
        // With nothing pending, this station still shows an info dialog, with the no-title text as
        // its title.
        assertEquals(radio.getString(R.string.track_has_no_title), text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void radio175489TellsWhenNoTrackIsPending() throws Exception {
        Radio175489 radio = showProgress(Radio175489.class, r -> { });
        assertEquals(radio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void radio175489ShowsTheItemsOwnInfoWhenItsAssetCannotBeOpened() throws Exception {
        showProgress(Radio175489.class, r -> r.pendingTrackItem = missing);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals("Not bundled", text(info, R.id.description_text));
    }

    /** Radio175495 shows no info dialog for a bundled file that cannot be opened. */
    @Test
    public void radio175495ShowsNoInfoWhenItsAssetCannotBeOpened() throws Exception {
        // This station reads trackInfoItem, not pendingTrackInfoItem or pendingTrackItem as the
        // others do.
        Radio175495 radio = showProgress(Radio175495.class, r -> r.trackInfoItem = missing);
        assertFalse(radio.showingTrackInfo);
        assertNull(radio.trackInfoItem);
        // The item and the task are both cleared, so a later lookup starts fresh.
        assertNull(radio.trackInfoTask);
    }

    @Test
    public void radio175498ShowsTheItemsOwnInfoWhenItsAssetCannotBeOpened() throws Exception {
        Radio175498 radio = showProgress(Radio175498.class, r -> r.pendingTrackInfoItem = missing);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals("Not bundled", text(info, R.id.description_text));
        // The artist row is hidden rather than left empty, and the task is cleared.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertNull(radio.trackInfoTask);
    }
}
