/*
 * A track-info callback that removes dialog 3 and resets the track-info state. It then fills the
 * fields from the captured item and the received info, refreshes the views and shows dialog 2.
 */
package com.ixlevan.jabarradios;

final class Radio175483$16 implements TrackInfoCallback {

    final Radio175483 this$0;
    final AudioItem val$item;
    
    Radio175483$16(Radio175483 outer, AudioItem audioitem) {
        this.this$0 = outer;
        val$item = audioitem;
    }


    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        this.this$0.trackInfoTitle = val$item.title;
        // With null info, the artist, album and year are set to empty strings, and the title and
        // description still come from the item.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.refreshTrackInfoViews();
        // The flag is set before updateTrackInfoUi runs, so the UI update sees track info as
        // shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoUi();
        this.this$0.showDialog(2);
    }
};
