package com.ixlevan.jabarradios;

final class Radio175489StreamInfoListener implements StreamInfoTask.ResultListener
{
  final Radio175489 this$0;
  final AudioItem val$a;
  
  Radio175489StreamInfoListener(Radio175489 this$0, AudioItem val$a)
  {
    this.this$0 = this$0;
    this.val$a = val$a;
  }
  
  @Override
  public final void onResult(ShoutcastStatus trackInfo)
  {
	 Radio175489.onTrackInfoLoaded(this$0, val$a, trackInfo);
  }

  /////////////////////////////////////////////////////////////////////////////////
  // keeps the failed response for error codes -3 and -1
  /////////////////////////////////////////////////////////////////////////////////
  @Override
  public final void onError(String html, int errorNumber)
  {
	// Only these two codes store the HTML; any other error leaves lastBadHtml unchanged.
	if ((errorNumber == -3) ||
	    (errorNumber == -1))
	{
	  this$0.lastBadHtml = html;
	}
	this$0.runOnUiThread(new NoTrackInfoRunnable(this$0));
  }
}
