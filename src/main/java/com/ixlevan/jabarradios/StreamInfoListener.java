/*
 * Sends a stream status lookup's outcome to Radio175488 with its item. Every status, including the
 * empty one after a failure, goes to the static showTrackInfo, and failures also post
 * Radio175488NoTrackInfoRunnable.
 */
package com.ixlevan.jabarradios;

final class StreamInfoListener implements StreamInfoTask.ResultListener {
  final Radio175488 radio;
  final AudioItem item;
  
  StreamInfoListener(Radio175488 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastStatus status) { Radio175488.showTrackInfo(radio, item, status); }
  
  @Override
  public final void onError(String html, int code) {
    // Only error codes -3 and -1 keep the raw text in lastBadHtml.
    if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_BAD_PAGE)
      radio.lastBadHtml = html; 
    radio.runOnUiThread(new Radio175488NoTrackInfoRunnable(radio));
  }
}
