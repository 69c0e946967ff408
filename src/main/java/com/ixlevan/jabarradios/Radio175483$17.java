/*
 * A runnable that shows dialog 2 with only the captured item's title and description. The artist,
 * album, year and Shoutcast fields are all empty.
 */
package com.ixlevan.jabarradios;

final class Radio175483$17 implements Runnable {

    final Radio175483 this$0;
    final AudioItem val$item;
    
    Radio175483$17(Radio175483 outer, AudioItem audioitem) {
        this.this$0 = outer;
        val$item = audioitem;
    }


    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        // Here updateTrackInfoUi runs right after clearing, before the fields and showingTrackInfo
        // are set.
        this.this$0.updateTrackInfoUi();
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
};
