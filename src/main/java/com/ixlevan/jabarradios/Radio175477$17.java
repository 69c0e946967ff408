/*
 * Runnable that shows track info for one item using only its title and description, with artist,
 * album, year and Shoutcast cleared.
 */
package com.ixlevan.jabarradios;

final class Radio175477$17
  implements Runnable
{
  final Radio175477 radio;
  final AudioItem item;

  Radio175477$17(Radio175477 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    // The display is updated right after the reset, before the item's title and description are
    // assigned.
    this.radio.updateTrackInfoDisplay();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoFields();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
