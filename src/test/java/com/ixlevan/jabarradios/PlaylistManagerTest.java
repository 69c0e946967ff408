/*
 * Runs Radio175475_PlaylistManager's LOAD, EXPAND, SAVE and CANCEL intents synchronously, one new
 * manager per intent. It checks the broadcast each intent ends with, the status readStatus reports
 * and the static current playlist. Every broadcast is collected in order, so handle() can name the
 * last one and a test can look further back. Expansion fetches the station's M3U list from the
 * local stream server, and m3uEntries reads that same list separately to say what the expanded
 * playlist must hold. Within a test, the file one step saves is what later steps load.
 */
package com.ixlevan.jabarradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Radio175475's playlist manager, driven with the intents the station sends it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the station's own prefix, while extras use the shared
     * PlaylistManager prefix in EXTRA.
     */
    private static final String PREFIX = "com.ixlevan.jabarradios.Radio175475.PlaylistManager.";
    private static final String EXTRA = "com.ixlevan.jabarradios.PlaylistManager.extra.";
    private static final String FILE = "Radio175475_playlist.json";
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The stand-in stream server serves the station's list.
        Host.startStreamServer();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // All five broadcast names under the station prefix, so any of these outcomes lands in
        // broadcasts.
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + broadcast);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The manager keeps its playlist in a static field that outlives a test, so each test
        // starts with none.
        Radio175475_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The entries of the M3U list at url: "#EXTINF:seconds,title" then the entry's path. */
    private static List<String[]> m3uEntries(String url) throws Exception {
        List<String[]> entries = new ArrayList<>();
        // An entry that comes before any #EXTINF line gets an empty info string; each later entry
        // takes the most recent #EXTINF line.
        String info = "";
        for (String line : new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("#EXTINF:")) {
                info = line;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                entries.add(new String[]{info, new URL(new URL(url), line).toString()});
            }
        }
        return entries;
    }

    /** Runs one intent through a new manager, as startService would, and returns its last broadcast's name. */
    private String handle(Intent intent) {
        // buildIntentService attaches the intent, and onHandleIntent is then called directly, so
        // the work runs here and not on a worker thread.
        Radio175475_PlaylistManager manager = Robolectric.buildIntentService(Radio175475_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Throws if nothing was broadcast. On success it returns the action with PREFIX and
        // "broadcast." removed, e.g. PLAYLIST_SAVED.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        return last.getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    /** The EXPAND intent as the station sends it, after storing its unexpanded playlist. */
    private Intent expandIntent() {
        // The stored playlist is empty but tagged, as the station's is before expansion. EXPAND
        // reads the track arrays named by the resource ids below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.tag = "Radio175475/radio_playlist_0";
        Radio175475_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio175475_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio175475_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio175475_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio175475_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag set, one EXPAND ends with PLAYLIST_SAVED right after PLAYLIST_EXPANDED,
        // as the first test checks.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * maxAge is in milliseconds; the tests pass 86400000, one day.
     */
    private Intent loadIntent(long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandsSavesLoadsAndReportsStaleMissingAndCancelledFiles() throws Exception {
        assertTrue(Playlist.isExpandable(context, R.array.Radio175475_track_types, R.array.Radio175475_track_files));
        // Before anything is saved, a load finds no file and the status is NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED", handle(loadIntent(86400000L)));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio175475_PlaylistManager.readStatus(context));

        assertEquals("PLAYLIST_SAVED", handle(expandIntent()));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        Playlist expanded = Radio175475_PlaylistManager.getCurrentPlaylist();
        List<String[]> entries = m3uEntries("http://localhost:8800/playlist.m3u");
        // The expanded list holds one live-stream item ahead of one item per M3U entry.
        assertEquals(1 + entries.size(), expanded.size());
        assertTrue(expanded.getItem(0).type.isLiveStream());
        for (int i = 0; i < entries.size(); i++) {
            AudioItem item = expanded.getItem(1 + i);
            assertEquals(entries.get(i)[1], item.uri);
            // An #EXTINF duration of -1 marks an entry as live; any other duration gives a
            // non-live item.
            assertEquals(entries.get(i)[0].startsWith("#EXTINF:-1,"), item.type.isLiveStream());
            // The title must be the text after the comma, e.g. "#EXTINF:120,Song" gives Song.
            assertTrue(entries.get(i)[0].endsWith("," + item.title));
        }

        // Clearing the static playlist makes the next LOAD read the saved file.
        Radio175475_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", handle(loadIntent(86400000L)));
        assertEquals(PlaylistStatus.FRESH, Radio175475_PlaylistManager.readStatus(context));
        Playlist loaded = Radio175475_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.getItem(1).title, loaded.getItem(1).title);
        // The folder comes back as the tag the unexpanded playlist carried.
        assertEquals("Radio175475/radio_playlist_0", loaded.folder);

        assertEquals("PLAYLIST_SAVED", handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE)));

        File file = context.getFileStreamPath(FILE);
        // Two days old against a one-day maximum age: the load refuses the file and readStatus
        // reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", handle(loadIntent(86400000L)));
        assertEquals(PlaylistStatus.STALE, Radio175475_PlaylistManager.readStatus(context));
        // The intent createLoadIntent builds still loads the two-day-old file.
        assertEquals("PLAYLIST_LOADED", handle(Radio175475_PlaylistManager.createLoadIntent(context, FILE)));

        Intent cancel = new Intent(PREFIX + "action.CANCEL");
        Radio175475_PlaylistManager manager = Robolectric.buildIntentService(Radio175475_PlaylistManager.class, cancel).create().get();
        // CANCEL arrives through onStartCommand before the load is handled, and the load then ends
        // with status CANCELLED_LOADING.
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(loadIntent(86400000L));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsAnErrorNotALoadInProgress() throws Exception {
        // The file exists but its contents cannot be parsed, unlike the missing-file case.
        Files.write(context.getFileStreamPath(FILE).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED", handle(loadIntent(86400000L)));
        // The status is ERROR_LOADING, distinct from NOT_FOUND, STALE and CANCELLED_LOADING.
        assertEquals("ERROR_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio175475_PlaylistManager.readStatus(context));
    }

    /** A track that AudioService waits to play comes from the expanded list once the manager has expanded it. */
    @Test
    public void theAudioServiceIsGivenTheExpandedPlaylist() throws Exception {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The play request names the playlist but carries no load intent, and no playlist has been
        // set, so the item must come from the expansion that follows.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", 1)
                .putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", "Radio175475/radio_playlist_0"), 0, 1);
        handle(expandIntent());
        // Track index 1 is the first M3U entry, since index 0 is the live stream.
        assertEquals(m3uEntries("http://localhost:8800/playlist.m3u").get(0)[1], service.getCurrentItem().uri);
    }

    @Test
    public void aPlaylistThatCannotBeFetchedLeavesNoPlaylistToBuild() throws Exception {
        int closedPort;
        // Binding port 0 takes a free loopback port; closing it leaves a port nothing listens on,
        // so the fetch is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio175475/radio_playlist_0", "Radio175475");
        expander.expand(new String[]{"http://localhost:" + closedPort + "/playlist.m3u"}, new String[]{"List"},
                new String[]{""}, new String[]{"playlist"});
        // With its only entry, a playlist-type one, unfetchable, build() returns null.
        assertNull(expander.build());
    }
}
