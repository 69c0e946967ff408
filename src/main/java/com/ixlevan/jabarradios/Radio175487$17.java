/*
 * Runnable that shows an audio item on the radio: it removes one dialog, runs two radio helpers,
 * sets the track title and URL from the item while blanking other track fields, runs another
 * helper, then marks track info shown and opens a dialog.
 */
package com.ixlevan.jabarradios;

final class Radio175487$17 implements Runnable {
    final Radio175487 radio;
    final AudioItem item;

    Radio175487$17(Radio175487 this$0, AudioItem item) {
        this.radio = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio175487.access$5200(this.radio);
        Radio175487.access$5400(this.radio);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackGenre = "";
        this.radio.trackComment = "";
        this.radio.trackUrl = this.item.url;
        Radio175487.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
