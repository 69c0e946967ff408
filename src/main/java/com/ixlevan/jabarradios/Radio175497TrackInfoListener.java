/*
 * Applies a TrackInfoTask result for one AudioItem to Radio175497 and opens dialog 2.
 * resetTrackInfo runs before any field is set and updateTrackInfoFields after the last one.
 * refreshTrackInfoView runs only once showingTrackInfo is true, so that call sees the dialog
 * flagged as showing.
 */
package com.ixlevan.jabarradios;

final class Radio175497TrackInfoListener implements TrackInfoTask.Listener {
    final Radio175497 radio;
    final AudioItem item;

    Radio175497TrackInfoListener(Radio175497 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is dismissed before dialog 2 shows the gathered details.
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            // With no track info, the fields are blanked so values from an earlier item never
            // show, after the unable_to_get_track_info toast.
            radio.runOnUiThread(new Radio175497TrackInfoErrorRunnable(radio));
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // No shoutcast text comes from this path, so the field is blanked on success too.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoFields();

        radio.showingTrackInfo = true;
        radio.refreshTrackInfoView();
        radio.showDialog(2);
    }
}
