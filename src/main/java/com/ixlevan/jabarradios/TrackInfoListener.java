/*
 * Fills Radio175488's info dialog from a file metadata lookup. The item supplies the title and
 * description, and the lookup supplies the artist, album and year, or empty strings when it
 * failed. The static helpers refresh and reset before dialog 2 opens.
 */
package com.ixlevan.jabarradios;

final class TrackInfoListener implements TrackInfoTask.Listener {
  final Radio175488 radio;
  
  final AudioItem item;
  
  TrackInfoListener(Radio175488 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Closes dialog 3 and the progress dialog before dialog 2 shows the track details.
    radio.removeDialog(3);
    Radio175488.hideProgressDialog(radio);
    radio.trackInfoTitle = item.title;
    // A null trackInfo still opens the dialog, with empty artist, album and year, so the title and
    // description are always shown.
    if (trackInfo != null) {
      // A field stays null on success where the file lacks that tag.
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      // onTrackInfo comes on the UI thread, so this runnable runs here at once.
      radio.runOnUiThread(new Radio175488NoTrackInfoRunnable(radio));
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    } 
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio175488.refreshTrackInfo(radio);
    radio.showingTrackInfo = true;
    Radio175488.resetTrackInfo(radio);
    radio.showDialog(2);
  }
}
