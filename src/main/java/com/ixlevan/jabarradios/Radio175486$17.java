/*
 * When run, applies the given AudioItem to the Radio175486 instance: removes dialog 3, hides the
 * progress bar, sets the track-info title and description from the item, clears the other
 * track-info fields, then shows dialog 2.
 */
package com.ixlevan.jabarradios;

final class Radio175486$17 implements Runnable {
    final Radio175486 radio;
    final AudioItem item;
    Radio175486$17(Radio175486 r, AudioItem a) {
        radio = r;
        item = a;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideProgressBar();
        radio.setDialogMessage();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.lastItemIsShoutcast();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
