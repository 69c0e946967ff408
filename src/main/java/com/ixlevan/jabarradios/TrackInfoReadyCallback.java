/*
 * Fills the radio's track info from a TrackInfo result for one audio item and shows dialog 2 after
 * removing dialog 3. Title and description come from the item; artist, album and year come from
 * the result, or become empty strings when it is null, and the Shoutcast field is always cleared.
 */
package com.ixlevan.jabarradios;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    TrackInfoReadyCallback(Radio175482 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio175482.clearTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio175482.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        // Here resetTrackInfoFields runs after the views are refreshed and the flag is set, while
        // TrackInfoFallbackRunnable calls it before filling the fields.
        Radio175482.resetTrackInfoFields(radio);
        radio.showDialog(2);
    }

    final Radio175482 radio;
    final AudioItem item;
}
