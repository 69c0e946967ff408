/*
 * Swaps dialog 3 for dialog 2 on the given radio, resetting its track display and filling its
 * track info from one audio item's title and description.
 */
package com.ixlevan.jabarradios;

final class Radio175495$17 implements Runnable {
    final Radio175495 radio;
    final AudioItem item;

    Radio175495$17(Radio175495 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio175495.clearTrackDisplay(radio);
        Radio175495.updateNowPlayingUi(radio);
        radio.trackInfoTitle = item.title;
        // The remaining track fields are set empty rather than kept from before.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio175495.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
