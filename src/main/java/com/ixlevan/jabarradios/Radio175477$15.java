/*
 * Forwards a stream-info status for one audio item to the radio's track-info display, and records
 * failing URLs.
 */
package com.ixlevan.jabarradios;

final class Radio175477$15
  implements StreamInfoTask.ResultListener
{
  final Radio175477 radio;
  final AudioItem item;

  Radio175477$15(Radio175477 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStatus(ShoutcastStatus status)
  {
    this.radio.showTrackInfo(this.item, status);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 set lastBadUrl; other codes are dropped.
    if ((code == -3) || (code == -1))
      this.radio.lastBadUrl = url;
  }
}
