/*
 * Receives a file's TrackInfo for one AudioItem and fills the Radio175486 activity's track-info
 * fields. It clears the old values, assigns title, artist, album, year, Shoutcast text and
 * description, refreshes the views, sets showingTrackInfo, prepares, and opens dialog 2.
 */
package com.ixlevan.jabarradios;

final class Radio175486TrackInfoListener implements TrackInfoTask.Listener {
    final Radio175486 radio;
    final AudioItem item;
    Radio175486TrackInfoListener(Radio175486 r, AudioItem a) {
        radio = r;
        item = a;
    }

    @Override // TrackInfoTask.Listener
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 and the progress bar before dialog 2 shows the result, so both are not
        // on screen together.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // The title always comes from the AudioItem, not from the TrackInfo.
        radio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with blank artist, album and year fields in
        // place of stale values.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // On a null result, the failure toast is shown and dialog 3 is removed a second time.
            // The method then goes on to open dialog 2.
            new Radio175486TrackInfoFailedRunnable(radio).run();
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path, because a file result carries none.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Called after the fields are filled and before prepareTrackInfo.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfo();
        // Dialog 2 opens last, after showingTrackInfo and prepareTrackInfo, so it is built from
        // the fields filled above.
        radio.showDialog(2);
    }
}
