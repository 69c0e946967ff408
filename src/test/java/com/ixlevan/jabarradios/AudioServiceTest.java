/*
 * Drives AudioService directly through onStartCommand with play, pause, stop, next and previous
 * intents. After each intent it idles the main looper, so queued work and state broadcasts finish
 * before anything is asserted. setUp gives every URL in FILES a one-second duration in
 * ShadowMediaPlayer and records each STATE_CHANGED broadcast's state name into states, in arrival
 * order. Each test installs the three-track list from playlist() and reads back the state, index
 * or item the service reports. The last test sends a play request for a playlist the service
 * lacks: the service must start the manager's load intent, then play once onPlaylistLoaded
 * delivers the list.
 */
package com.ixlevan.jabarradios;

import static org.junit.Assert.assertEquals;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven with the intents the stations send it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Order matters: index 0 is the live stream and indexes 1 and 2 are the remote files, matching
     * the titles and types that playlist() passes.
     */
    private static final String[] FILES = {"http://localhost:8800/live", "http://localhost:8800/files/track1.wav", "http://localhost:8800/files/track2.wav"};

    /**
     * Filled by the receiver registered in setUp. JUnit makes a new test instance per test, so
     * each test starts with an empty list.
     */
    private final List<String> states = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        for (String file : FILES) {
            // MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, so
            // the 1500 ms idle in the finished-track test runs past a track's end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is built, so every broadcast the service sends afterwards
        // is recorded.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // valueOf throws IllegalArgumentException for a name not in PlaybackState, so an
                // unknown state fails the test instead of being recorded.
                states.add(AudioService.PlaybackState.valueOf(intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE")).name());
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * The descriptions array is new String[3], three nulls. The tag is the same id the last test
     * sends as PLAYLIST_ID.
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio175475/radio_playlist_0", "Radio175475");
        expander.repeatMode = repeatMode;
        return expander.expand(FILES, new String[]{"Live", "One", "Two"}, new String[3], new String[]{"stream", "remote", "remote"}).build();
    }

    /**
     * Every call passes start id 1. The looper idle lets posted work and local broadcasts run
     * before the caller checks state.
     */
    private void send(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends the play action with TRACK_INDEX set, so one helper covers both starting a track and
     * resuming a paused one, as the first test does.
     */
    private void play(int index) {
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", index), 0, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The index that a list end leads to, by Next from the last track or Previous from the first. */
    private int indexAfter(Playlist.RepeatMode repeatMode, int start, String action) {
        // Each call installs a fresh playlist, so one case's position never carries into the next.
        service.setPlaylist(playlist(repeatMode));
        play(start);
        send(action);
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void playsPausesResumesAndStopsWithStateBroadcasts() {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        play(1);
        assertEquals("One", service.getNowPlayingText());
        send(service.getPauseAction());
        play(1);
        send(service.getStopAction());
        // Resuming with play(1) while paused yields a single Playing with no second Preparing,
        // unlike the first start.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
        // -1 is the position the service must report once stopped.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousAtTheListEndsFollowTheRepeatMode() {
        // With OFF the index stays put at either end; ALL_TRACKS and ONE_TRACK both wrap on an
        // explicit Next or Previous, e.g. Next from 2 gives 0.
        assertEquals(2, indexAfter(Playlist.RepeatMode.OFF, 2, service.getNextAction()));
        assertEquals(0, indexAfter(Playlist.RepeatMode.OFF, 0, service.getPreviousAction()));
        assertEquals(0, indexAfter(Playlist.RepeatMode.ALL_TRACKS, 2, service.getNextAction()));
        assertEquals(2, indexAfter(Playlist.RepeatMode.ALL_TRACKS, 0, service.getPreviousAction()));
        assertEquals(0, indexAfter(Playlist.RepeatMode.ONE_TRACK, 2, service.getNextAction()));
        assertEquals(2, indexAfter(Playlist.RepeatMode.ONE_TRACK, 0, service.getPreviousAction()));
    }

    @Test
    public void aFinishedLastTrackStopsRepeatsOrStartsTheListAgain() {
        // One service serves every mode; each pass replaces the playlist and starts track 2 again.
        for (Playlist.RepeatMode repeatMode : Playlist.RepeatMode.values()) {
            service.setPlaylist(playlist(repeatMode));
            play(2);
            // 1500 ms passes the 1000 ms duration, so track 2 completes during this idle.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            // OFF stops on the last track, ONE_TRACK replays it and ALL_TRACKS moves to index 0.
            String expected = repeatMode == Playlist.RepeatMode.OFF ? "Stopped 2"
                    : repeatMode == Playlist.RepeatMode.ONE_TRACK ? "Playing 2" : "Playing 0";
            assertEquals(expected, service.getState() + " " + service.getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThroughItsManagerAndPlaysWhenLoaded() {
        Context context = RuntimeEnvironment.getApplication();
        // The manager's own load intent. The test only checks that the service starts it, not that
        // it runs.
        Intent load = Radio175475_PlaylistManager.createLoadIntent(context, "Radio175475_playlist.json");
        Intent intent = new Intent(service.getPlayAction())
                .putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", 1)
                .putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", "Radio175475/radio_playlist_0")
                .putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // No playlist was set on this service, so it must fire the PendingIntent. Robolectric
        // records the started service instead of running it.
        service.onStartCommand(intent, 0, 1);
        assertEquals(load.getAction(), Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // Delivers the list as a successful load would. The earlier TRACK_INDEX of 1 then selects
        // the track titled One.
        AudioService.onPlaylistLoaded(playlist(Playlist.RepeatMode.OFF));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Playing One", service.getState() + " " + service.getCurrentItem().title);
    }
}
