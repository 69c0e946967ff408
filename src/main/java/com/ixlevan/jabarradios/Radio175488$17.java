/*
 * Runnable that closes the progress dialog, fills a Radio175488 instance's track info from one
 * AudioItem's title and description, clears the other track fields and shows dialog 2.
 */
package com.ixlevan.jabarradios;

final class Radio175488$17 implements Runnable {
  final Radio175488 this$0;
  
  final AudioItem val$a;
  
  Radio175488$17(Radio175488 paramRadio175488, AudioItem paramAudioItem) {
    this$0 = paramRadio175488;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Radio175488.hideProgressDialog(this$0);
    Radio175488.resetTrackInfo(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    // The fields are set before this refresh so that it shows the new values.
    Radio175488.refreshTrackInfo(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
