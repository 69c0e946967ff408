/*
 * Reports a StreamInfoTask lookup for one AudioItem to Radio175489. A result goes, with the
 * activity and the item, to the static Radio175489.onTrackInfoLoaded. An error may first keep its
 * text in lastBadHtml, then hands a NoTrackInfoRunnable to runOnUiThread.
 */
package com.ixlevan.jabarradios;

final class Radio175489StreamInfoListener implements StreamInfoTask.ResultListener
{
  final Radio175489 radio;
  final AudioItem item;
  
  Radio175489StreamInfoListener(Radio175489 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastStatus trackInfo)
  {
	 Radio175489.onTrackInfoLoaded(radio, item, trackInfo);
  }

  /////////////////////////////////////////////////////////////////////////////////
  // keeps the failed response for error codes -3 and -1
  /////////////////////////////////////////////////////////////////////////////////
  @Override
  public final void onError(String html, int errorNumber)
  {
	// Only these two codes store the HTML; any other error leaves lastBadHtml unchanged.
	if ((errorNumber == StreamInfoTask.ERROR_HTTP_STATUS) ||
	    (errorNumber == StreamInfoTask.ERROR_BAD_PAGE))
	{
	  radio.lastBadHtml = html;
	}
	// runOnUiThread runs the runnable at once when already on the UI thread and queues it there
	// otherwise.
	radio.runOnUiThread(new NoTrackInfoRunnable(radio));
  }
}
