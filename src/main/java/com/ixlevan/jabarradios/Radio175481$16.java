/*
 * Fills the radio's track info fields for one AudioItem once track info arrives, after removing
 * dialog 3, then shows dialog 2. Title and description come from the item; artist, album and year
 * come from trackInfo, or are blank when it is null.
 */
package com.ixlevan.jabarradios;

final class Radio175481$16 implements TrackInfoListener {
  final Radio175481 radio;
  final AudioItem item;

  Radio175481$16(Radio175481 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio175481.access$5200(radio);
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio175481.access$5000(radio);
    radio.showingTrackInfo = true;
    Radio175481.access$5400(radio);
    radio.showDialog(2);
  }
}
