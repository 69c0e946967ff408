/*
 * Fills Radio175490's track info state from a TrackInfoTask result for one AudioItem and opens
 * dialog 2. Resetting, view refresh and flag sync are static Radio175490 helpers that take the
 * activity. Every field is assigned before refreshTrackInfoViews, so the views get the final
 * values, including the blanks written when no result came.
 */
package com.ixlevan.jabarradios;

final class Radio175490TrackInfoListener implements TrackInfoTask.Listener {

    final Radio175490 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog with ID 3 is removed before dialog 2 is shown with the new track details.
        radio.removeDialog(3);
        Radio175490.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // When no track info arrives, the fields are set to empty strings so the values from the
        // last track are not shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // If this already runs on the UI thread the toast is shown at once; otherwise it is
            // queued for the UI thread.
            radio.runOnUiThread(new Radio175490NoTrackInfoRunnable(radio));
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio175490.refreshTrackInfoViews(radio);
        // This flag is set before syncTrackInfoFlags runs so that the sync sees the dialog as
        // showing.
        radio.showingTrackInfo = true;
        Radio175490.syncTrackInfoFlags(radio);
        radio.showDialog(2);
    }

    Radio175490TrackInfoListener(Radio175490 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
