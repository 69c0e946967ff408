/*
 * Replaces the shown track info with an audio item's details. It clears the previous info, fills
 * the title and description from the item, blanks the other fields, refreshes the views, and swaps
 * dialog 3 for dialog 2.
 */
package com.ixlevan.jabarradios;

final class Radio175490$17 implements Runnable {

    final Radio175490 this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio175490.resetTrackInfo(this$0);
        Radio175490.syncTrackInfoFlags(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio175490.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio175490$17(Radio175490 radio, AudioItem audioitem) {
        this$0 = radio;
        val$item = audioitem;
    }
}
