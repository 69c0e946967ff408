/*
 * Runnable that removes dialog 3 and shows dialog 2 on the given radio, first clearing and
 * refreshing the track info. It then fills the title and description from the item, blanks the
 * other fields and marks the track info as showing.
 */
package com.ixlevan.jabarradios;

final class Radio175497$17 implements Runnable {
    final Radio175497 radio;
    final AudioItem item;

    Radio175497$17(Radio175497 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.refreshTrackInfoView();
        this.radio.trackInfoTitle = item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;

        this.radio.updateTrackInfoFields();

        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
