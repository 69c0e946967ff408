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
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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
public class StationTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][]{
                {Radio175475.class},
                {Radio175476.class},
                {Radio175477.class},
                {Radio175478.class},
                {Radio175479.class},
                {Radio175480.class},
                {Radio175481.class},
                {Radio175482.class},
                {Radio175483.class},
                {Radio175484.class},
                {Radio175485.class},
                {Radio175486.class},
                {Radio175487.class},
                {Radio175488.class},
                {Radio175489.class},
                {Radio175490.class},
                {Radio175491.class},
                {Radio175496.class},
                {Radio175497.class},
                {Radio175498.class},
                {Radio175492.class},
                {Radio175493.class},
                {Radio175494.class},
                {Radio175495.class},
        });
    }

    private final Class<? extends AndromoActivity> stationClass;
    private Host host;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity station;

    public StationTest(Class<? extends AndromoActivity> stationClass) {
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

    /** Taps the station in the launcher and opens the screen that starts. */
    @Before
    public void openFromLauncher() throws Exception {
        host = new Host();
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(stationClass.getName());
        list.performItemClick(null, row, row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(stationClass, intent).setup();
        station = controller.get();
        host.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() > 0);
    }

    @Test
    public void upLeadsBackToTheLauncher() {
        ActionBar actionBar = station.getSupportActionBar();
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
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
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

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() {
        chooseOption(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", preferences().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", preferences().getString("PLAYLIST_MODE", null));
        assertEquals(station.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        chooseOption(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preferences().getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", preferences().getString("REPEAT_MODE", null));
        assertEquals(station.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    /** Only a playlist with an entry to expand has Refresh; it shows progress until the list is expanded again. */
    @Test
    public void refreshExpandsThePlaylistAgain() {
        MenuItem refresh = options().findItem(R.id.refresh);
        if (!Playlist.isExpandable(station, arrayId("track_types"), arrayId("track_files"))) {
            assertNull(refresh);
            return;
        }
        options().performIdentifierAction(R.id.refresh, 0);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(array("track_titles")[0], rowText(0, android.R.id.text1));
    }

    @Test
    public void sharesWhatPlaysAndARowsTrack() {
        host.run();
        chooseOption(R.id.share);
        assertTrue(sharedText().startsWith(station.getString(R.string.listening_to, rowText(0, android.R.id.text1))));

        List<String> rowMenu = rowMenu(1);
        // The ringtone, notification, alarm and download entries are switched off.
        assertEquals(Arrays.asList(station.getString(R.string.audio_context_menu_track_info),
                station.getString(R.string.audio_context_menu_share)), rowMenu);
        chooseFromRowMenu(rowMenu, R.string.audio_context_menu_share);
        assertTrue(sharedText().startsWith(station.getString(R.string.listening_to, rowText(1, android.R.id.text1))));
    }

    @Test
    public void showsTheLiveStreamsStatus() throws Exception {
        chooseFromRowMenu(rowMenu(0), R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertTrue(text(info, R.id.title_text).startsWith(rowText(0, android.R.id.text1)));
        assertTrue(text(info, R.id.shoutcast_text).contains(station.getString(R.string.metadata_bitrate, 128)));
        assertEquals(rowText(0, android.R.id.text2), text(info, R.id.description_text));
    }

    @Test
    public void showsAFilesInfoAndKeepsItAcrossRotation() throws Exception {
        chooseFromRowMenu(rowMenu(1), R.string.audio_context_menu_track_info);
        assertEquals(rowText(1, android.R.id.text1), text(trackInfoDialog(), R.id.title_text));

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
        String uri = ((PlaylistAdapter) rows().getAdapter()).getItem(1).uri;
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        chooseFromRowMenu(rowMenu(1), R.string.audio_context_menu_track_info);
        trackInfoDialog();
        // Radio175478 names the track in a message of its own.
        String message = stationClass == Radio175478.class
                ? station.getString(R.string.unable_to_retrieve_track_info, rowText(1, android.R.id.text1))
                : station.getString(R.string.unable_to_get_track_info);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    private Menu options() {
        return ((Toolbar) station.findViewById(R.id.toolbar)).getMenu();
    }

    private void chooseOption(int id) {
        options().performIdentifierAction(id, 0);
        host.run();
    }

    private SharedPreferences preferences() {
        return station.getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", 0);
    }

    private String sharedText() {
        Intent send = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses the row and returns the entries of the context menu that opens. */
    private List<String> rowMenu(int position) {
        rows().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(list.getAdapter().getItem(i).toString());
        }
        return entries;
    }

    private void chooseFromRowMenu(List<String> entries, int entry) {
        int index = entries.indexOf(station.getString(entry));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        host.run();
    }

    /** Waits for the track info dialog to replace the progress dialog. */
    private Dialog trackInfoDialog() throws InterruptedException {
        host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        station.findViewById(id).performClick();
        host.run();
    }

    private RecyclerView rows() {
        RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    private String rowText(int position, int id) {
        return ((TextView) rows().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    private String string(String name) {
        return station.getString(station.getResources().getIdentifier(
                stationClass.getSimpleName() + "_" + name, "string", station.getPackageName()));
    }

    private String[] array(String name) {
        return station.getResources().getStringArray(arrayId(name));
    }

    private int arrayId(String name) {
        return station.getResources().getIdentifier(stationClass.getSimpleName() + "_" + name, "array", station.getPackageName());
    }
}
