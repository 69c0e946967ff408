/*
 * Shows track info built only from one audio item: it removes dialog 3, clears and resets the
 * radio's track info state, then takes title and description from the item with empty artist,
 * album, year and Shoutcast fields, refreshes the views and shows dialog 2.
 */
package com.ixlevan.jabarradios;

final class TrackInfoFallbackRunnable implements Runnable {
    TrackInfoFallbackRunnable(Radio175482 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio175482.clearTrackInfoState(radio);
        Radio175482.resetTrackInfoFields(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio175482.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio175482 radio;
    final AudioItem item;
}
