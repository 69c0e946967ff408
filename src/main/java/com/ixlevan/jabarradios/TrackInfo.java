/*
 * Carries what the info dialog needs about one track. For a file, that is four metadata strings
 * read once from a retriever; for a live stream, it is a Shoutcast status with those strings left
 * null.
 */
package com.ixlevan.jabarradios;

import android.media.MediaMetadataRetriever;

/**
 * The metadata of an audio file, as MediaMetadataRetriever reads it. A field is null when the
 * file does not carry it.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the fields from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * The initializer runs before either constructor body, so a file's info holds the shared empty
     * status and the stream constructor then overwrites it.
     */
    ShoutcastStatus shoutcastStatus = ShoutcastStatus.empty();

    TrackInfo(ShoutcastStatus shoutcastStatus) {
        title = null;
        artist = null;
        album = null;
        year = null;
        this.shoutcastStatus = shoutcastStatus;
    }
}
