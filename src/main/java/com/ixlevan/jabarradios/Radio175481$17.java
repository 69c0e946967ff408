/*
 * Shows dialog 2 for one AudioItem with only its title and description, blanking the artist,
 * album, year and shoutcast fields; unlike Radio175481$16 it never uses looked-up track info.
 */
package com.ixlevan.jabarradios;

final class Radio175481$17 implements Runnable {
  final Radio175481 radio;
  final AudioItem item;

  Radio175481$17(Radio175481 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio175481.access$5200(radio);
    Radio175481.access$5400(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio175481.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
