/*
 * Runs RemoteInfoTask on two URLs whose metadata ShadowMediaMetadataRetriever supplies. For the
 * first, registered with four tags, the listener must receive them as title, artist, album and
 * year. For the second, registered to throw, the listener must receive null. lookUp waits for the
 * task's background work, then idles the main looper, so the listener call has run before its
 * result is read.
 */
package com.ixlevan.jabarradios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** A remote file's metadata, with Robolectric's retriever standing in for the decoder. */
@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {
    private TrackInfo lookUp(String url) throws Exception {
        // A one-element array so the anonymous listener can store into it; it stays null if the
        // listener is never called.
        final TrackInfo[] heard = {null};
        new RemoteInfoTask(new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                heard[0] = info;
            }
        }).execute(url).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return heard[0];
    }

    @Test
    public void givesTheFilesTagsOrNullWhenItCannotBeRead() throws Exception {
        // The retriever keys metadata by DataSource, here the URL with an empty header map.
        DataSource tagged = DataSource.toDataSource("http://localhost/tagged.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TrackInfo info = lookUp("http://localhost/tagged.mp3");
        assertArrayEquals(new String[]{"Song", "Artist", "Album", "1999"},
                new String[]{info.title, info.artist, info.album, info.year});

        // The retriever throws for this source, and the task must report that as a null result.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("http://localhost/broken.mp3", new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        assertNull(lookUp("http://localhost/broken.mp3"));
    }
}
