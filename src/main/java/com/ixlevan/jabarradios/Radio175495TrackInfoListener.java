/*
 * Applies a TrackInfoTask result for one AudioItem to Radio175495 and opens dialog 2.
 * trackInfoTask is cleared at the start, trackInfoItem at the end, and trackInfoScrollY is set to
 * 0. None of them keeps anything from the finished request once the dialog is shown.
 */
package com.ixlevan.jabarradios;

final class Radio175495TrackInfoListener implements TrackInfoTask.Listener {
    final Radio175495 radio;
    final AudioItem item;

    Radio175495TrackInfoListener(Radio175495 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the track info dialog (2) opens.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // A null result posts the failure toast through runOnUiThread and still opens dialog 2
            // with blank artist, album and year.
            radio.runOnUiThread(new Radio175495TrackInfoErrorRunnable(radio));
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The views are refreshed after every field is set, and only then is the dialog shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
