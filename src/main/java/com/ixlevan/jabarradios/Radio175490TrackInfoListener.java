package com.ixlevan.jabarradios;

final class Radio175490TrackInfoListener implements TrackInfoTask.Listener {

    final Radio175490 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // The dialog with ID 3 is removed before dialog 2 is shown with the new track details.
        this$0.removeDialog(3);
        Radio175490.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        // When no track info arrives, the fields are set to empty strings so the values from the
        // last track are not shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.runOnUiThread(new Radio175490NoTrackInfoRunnable(this$0));
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio175490.refreshTrackInfoViews(this$0);
        // This flag is set before syncTrackInfoFlags runs so that the sync sees the dialog as
        // showing.
        this$0.showingTrackInfo = true;
        Radio175490.syncTrackInfoFlags(this$0);
        this$0.showDialog(2);
    }

    Radio175490TrackInfoListener(Radio175490 radio, AudioItem audioitem) {
        this$0 = radio;
        val$item = audioitem;
    }
}
