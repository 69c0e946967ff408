package com.ixlevan.jabarradios;

final class TrackInfoListener implements TrackInfoTask.Listener {
  final Radio175488 this$0;
  
  final AudioItem val$a;
  
  TrackInfoListener(Radio175488 paramRadio175488, AudioItem paramAudioItem) {
    this$0 = paramRadio175488;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Closes dialog 3 and the progress dialog before dialog 2 shows the track details.
    this$0.removeDialog(3);
    Radio175488.hideProgressDialog(this$0);
    this$0.trackInfoTitle = val$a.title;
    // A null trackInfo still opens the dialog, with empty artist, album and year, so the title and
    // description are always shown.
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.runOnUiThread(new Radio175488NoTrackInfoRunnable(this$0));
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    } 
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Radio175488.refreshTrackInfo(this$0);
    this$0.showingTrackInfo = true;
    Radio175488.resetTrackInfo(this$0);
    this$0.showDialog(2);
  }
}
