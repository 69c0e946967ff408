package com.ixlevan.jabarradios;

final class StreamInfoListener implements StreamInfoTask.ResultListener {
  final Radio175488 this$0;
  final AudioItem val$a;
  
  StreamInfoListener(Radio175488 paramRadio175488, AudioItem paramAudioItem) {
    this$0 = paramRadio175488;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onResult(ShoutcastStatus status) { Radio175488.showTrackInfo(this$0, val$a, status); }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only error codes -3 and -1 keep the raw text in lastBadHtml.
    if (paramInt == -3 || paramInt == -1)
      this$0.lastBadHtml = paramString; 
    this$0.runOnUiThread(new Radio175488NoTrackInfoRunnable(this$0));
  }
}
