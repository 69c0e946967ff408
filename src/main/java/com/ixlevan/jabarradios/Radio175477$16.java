/*
 * Fills the radio's track-info fields from one item plus an optional TrackInfo result, then
 * refreshes the fields, updates the display and shows dialog 2.
 */
package com.ixlevan.jabarradios;

final class Radio175477$16
  implements TrackInfoCallback
{
  final Radio175477 radio;
  final AudioItem item;

  Radio175477$16(Radio175477 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings, so the dialog still opens with
    // the item's title and description.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoFields();
    this.radio.showingTrackInfo = true;
    this.radio.updateTrackInfoDisplay();
    this.radio.showDialog(2);
  }
}
