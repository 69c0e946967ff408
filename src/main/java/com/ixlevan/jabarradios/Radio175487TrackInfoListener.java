/*
 * Turns a TrackInfoTask result for one AudioItem into the state behind dialog 2 of Radio175487.
 * Title and description always come from the item, and artist, album and year come from the
 * result. All fields are written first; then the views are updated, showingTrackInfo is raised,
 * prepareTrackInfo runs, and only then is dialog 2 shown.
 */
package com.ixlevan.jabarradios;

/**
 * Fills the track-info fields from a lookup result, then swaps dialog 3 for dialog 2.
 */
final class Radio175487TrackInfoListener implements TrackInfoTask.Listener {
    final Radio175487 radio;
    final AudioItem item;

    Radio175487TrackInfoListener(Radio175487 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with blank artist, album and year.
        if (trackInfo != null)
        {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A missing result also runs the failure runnable, so the toast appears while dialog 2
            // still opens with the blanked fields.
            new Radio175487TrackInfoFailedRunnable(this.radio).run();
            // Empty strings are used rather than null, so the fields stay non-null for the dialog.
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        // Set before prepareTrackInfo runs here.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfo();
        this.radio.showDialog(2);
    }
}
