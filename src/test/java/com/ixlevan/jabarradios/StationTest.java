/*
 * Runs the same user-level checks against every station screen: the runner builds one StationTest
 * per class from stations(), and each test first opens that station by tapping its row in the
 * launcher. The tests act through views, menus and the toolbar, then call host.run() so that
 * playback, lookups and dialogs have moved on before anything is asserted. Per-station resources
 * are found by prefixing a name with the class's simple name, so one test body serves all
 * stations. The launch intent is kept so a test can open the same station a second time.
 */
package com.ixlevan.jabarradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a station screen, each tried as a user would, on every station in the list: opened
 * from the launcher, its services, player and the stand-in stream server running (Host).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest extends StationSteps {
    /**
     * The name pattern {0} labels each run by its only parameter, the station class, so a failure
     * names the station.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return each(Radio175475.class, Radio175476.class, Radio175477.class, Radio175478.class, Radio175479.class,
                Radio175480.class, Radio175481.class, Radio175482.class, Radio175483.class, Radio175484.class,
                Radio175485.class, Radio175486.class, Radio175487.class, Radio175488.class, Radio175489.class,
                Radio175490.class, Radio175491.class, Radio175496.class, Radio175497.class, Radio175498.class,
                Radio175492.class, Radio175493.class, Radio175494.class, Radio175495.class);
    }

    /**
     * Set once per run by the runner and used to find the launcher row, build the activity and
     * prefix resource names.
     */
    private final Class<? extends AndromoActivity> stationClass;
    private ActivityController<? extends AndromoActivity> controller;
    private Intent launch;

    public StationTest(Class<? extends AndromoActivity> stationClass) {
        this.stationClass = stationClass;
    }

    /** Taps the station in the launcher and opens the screen that starts. */
    @Before
    public void openFromLauncher() throws Exception {
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The launcher rows follow activity_000_classes, so the row index is the class name's
        // position there; a station missing from the array gives -1.
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(stationClass.getName());
        list.performItemClick(null, row, row);
        // The intent the launcher fired is kept, not rebuilt, so the reopening test starts the
        // station exactly as the launcher did.
        launch = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(stationClass, launch);
        open(controller);
    }

    @Test
    public void upLeadsBackToTheLauncher() {
        ActionBar actionBar = station.getSupportActionBar();
        // The up arrow is a bit in the display options, so it is masked out rather than compared
        // whole.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(station).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(station).getNextStartedActivity().getComponent().getClassName());
        assertTrue(station.isFinishing());
    }

    @Test
    public void showsItsTitleControlsAndPlaylist() {
        assertEquals(string("activity_title"), ((Toolbar) station.findViewById(R.id.toolbar)).getTitle());
        assertNotNull(station.findViewById(R.id.play));
        assertEquals(array("track_titles")[0], rowText(0, android.R.id.text1));
        assertEquals(array("track_descriptions")[0], rowText(0, android.R.id.text2));
    }

    @Test
    public void controlsPlayPauseStopAndMoveAlongTheList() throws Exception {
        // A fresh start plays the first track.
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(rowText(0, android.R.id.text1), text(R.id.track_title));
        // Three seconds of simulated time must show as minutes and two-digit seconds, 3 s giving
        // "0:03".
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        // While paused the elapsed time blinks: its visibility is read now and must differ after
        // half a second.
        int timeShown = station.findViewById(R.id.time_current).getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotEquals(timeShown, station.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals(rowText(1, android.R.id.text1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(rowText(0, android.R.id.text1), text(R.id.track_title));

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    /** Opening the station again from the launcher leaves the track that plays playing. */
    @Test
    public void openingItAgainKeepsTheTrackThatPlays() throws Exception {
        host.run();
        click(R.id.next);
        AudioItem playing = host.audioService.getCurrentItem();
        // A second activity from the same intent stands for tapping the station in the launcher
        // again; the service must keep the item chosen by next.
        open(Robolectric.buildActivity(stationClass, launch));
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(playing.uri, host.audioService.getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() {
        // Setting shuffle off through the menu first fixes a known start, whatever earlier runs
        // left in the preferences.
        chooseOption(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", preferences().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", preferences().getString("PLAYLIST_MODE", null));
        assertEquals(station.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", preferences().getString("PLAYLIST_MODE", null));

        chooseOption(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preferences().getString("REPEAT_MODE", null));
        // From ALL_TRACKS one tap on the indicator goes straight to OFF and says so in a toast.
        click(R.id.indicator_repeat);
        assertEquals("OFF", preferences().getString("REPEAT_MODE", null));
        assertEquals(station.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    /** Only a playlist with an entry to expand has Refresh; it shows progress until the list is expanded again. */
    @Test
    public void refreshExpandsThePlaylistAgain() {
        MenuItem refresh = options().findItem(R.id.refresh);
        // Stations whose track types and files have nothing to expand get no Refresh item, so only
        // its absence is checked.
        if (!Playlist.isExpandable(station, arrayId("track_types"), arrayId("track_files"))) {
            assertNull(refresh);
            return;
        }
        options().performIdentifierAction(R.id.refresh, 0);
        // The expanded action view is the progress shown while expanding; it must collapse once
        // the host has run the work.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(array("track_titles")[0], rowText(0, android.R.id.text1));
    }

    @Test
    public void sharesWhatPlaysAndARowsTrack() {
        host.run();
        chooseOption(R.id.share);
        // Compared with startsWith because the shared text may carry more after the formatted
        // listening_to line.
        assertTrue(sharedText().startsWith(station.getString(R.string.listening_to, rowText(0, android.R.id.text1))));

        List<String> rowMenu = rowMenu(1);
        // The ringtone, notification, alarm and download entries are switched off.
        assertEquals(Arrays.asList(station.getString(R.string.audio_context_menu_track_info),
                station.getString(R.string.audio_context_menu_share)), rowMenu);
        choose(R.string.audio_context_menu_share);
        assertTrue(sharedText().startsWith(station.getString(R.string.listening_to, rowText(1, android.R.id.text1))));
    }

    @Test
    public void showsTheLiveStreamsStatus() throws Exception {
        Dialog info = showTrackInfo(0);
        assertTrue(text(info, R.id.title_text).startsWith(rowText(0, android.R.id.text1)));
        // Row 0 is the live stream; its status must show the bitrate formatted through
        // metadata_bitrate, here 128.
        assertTrue(text(info, R.id.shoutcast_text).contains(station.getString(R.string.metadata_bitrate, 128)));
        assertEquals(rowText(0, android.R.id.text2), text(info, R.id.description_text));
    }

    @Test
    public void showsAFilesInfoAndKeepsItAcrossRotation() throws Exception {
        // The retriever matches data by source, so the key must be item 1's uri with an empty
        // header map, as the station opens it.
        DataSource file = DataSource.toDataSource(item(1).uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog shown = showTrackInfo(1);
        assertEquals(rowText(1, android.R.id.text1), text(shown, R.id.title_text));
        assertEquals("Band", text(shown, R.id.artist_text));
        assertEquals("1999", text(shown, R.id.year_text));

        // Recreating stands for a rotation; controller.get() returns the new instance, so the
        // field is reassigned before the dialog is looked up again.
        controller.recreate();
        station = controller.get();
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(rowText(1, android.R.id.text1), text(info, R.id.title_text));
        assertEquals(rowText(1, android.R.id.text2), text(info, R.id.description_text));
    }

    @Test
    public void tellsWhenAFilesInfoCannotBeHad() throws Exception {
        // Makes reading item 1's source throw, so the lookup ends with no metadata and the station
        // must toast instead of showing the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(1).uri, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        showTrackInfo(1);
        // Radio175478 names the track in a message of its own.
        String message = stationClass == Radio175478.class
                ? station.getString(R.string.unable_to_retrieve_track_info, rowText(1, android.R.id.text1))
                : station.getString(R.string.unable_to_get_track_info);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /**
     * The options live on the toolbar's menu, which is where the station inflates them.
     */
    private Menu options() {
        return ((Toolbar) station.findViewById(R.id.toolbar)).getMenu();
    }

    private void chooseOption(int id) {
        // After the action, running the host lets the choice take effect before the caller checks
        // preferences or menus.
        options().performIdentifierAction(id, 0);
        host.run();
    }

    private SharedPreferences preferences() {
        // These preferences are read from the file named after the audio activity, with mode 0
        // (private), where shuffle and repeat are stored.
        return station.getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", 0);
    }

    private String sharedText() {
        // Taking the next started activity consumes it, so each call reads the share fired just
        // before it.
        Intent send = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void click(int id) {
        station.findViewById(id).performClick();
        host.run();
    }

    private String rowText(int position, int id) {
        // A row must be laid out: a position with no bound view holder returns null and throws
        // here.
        return ((TextView) rows().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    private String string(String name) {
        // Looks up, for example, Radio175481_activity_title; an unknown name gives id 0 and
        // getString then throws.
        return station.getString(station.getResources().getIdentifier(
                stationClass.getSimpleName() + "_" + name, "string", station.getPackageName()));
    }

    private String[] array(String name) {
        return station.getResources().getStringArray(arrayId(name));
    }

    private int arrayId(String name) {
        // Same prefixing for arrays, so track_titles becomes the station's own list;
        // refreshExpandsThePlaylistAgain passes these ids on to Playlist.isExpandable.
        return station.getResources().getIdentifier(stationClass.getSimpleName() + "_" + name, "array", station.getPackageName());
    }
}
