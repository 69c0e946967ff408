/*
 * Receives a file metadata lookup for Radio175475 and fills the station's trackInfo fields from
 * the item and the lookup before opening dialog 2, which reads those fields.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

/**
 * Radio175475's listener for a file's metadata lookup (AssetInfoTask, RemoteInfoTask); runs on the
 * UI thread. It swaps the progress dialog (3) for the info dialog (2): the item's own title and
 * description with the file's artist, album and year. When the metadata could not be read, the
 * dialog still shows, without them, after the unable_to_get_track_info toast.
 */
final class TrackInfoCallbackHelper implements TrackInfoTask.Listener {
    final Radio175475 radio;
    final AudioItem item;

    TrackInfoCallbackHelper(Radio175475 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Drops the station's hold on the finished lookup before the dialogs change.
        radio.metadataTask = null;
        radio.pendingTrackInfo = null;
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        if (info != null) {
            // Even on success a field can still be null where the file lacks that tag.
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // A file has no Shoutcast status, so this field is blanked over any value a stream lookup
        // left behind.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
