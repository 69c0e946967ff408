package com.ixlevan.jabarradios;

final class Radio175490StreamInfoListener implements StreamInfoTask.ResultListener {

    final Radio175490 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
        this$0.runOnUiThread(new Radio175490NoTrackInfoRunnable(this$0));
    }

    @Override
    public final void onResult(ShoutcastStatus shoutcaststatus) {
        Radio175490.showTrackInfo(this$0, val$item, shoutcaststatus);
    }

    Radio175490StreamInfoListener(Radio175490 radio, AudioItem audioitem) {
        this$0 = radio;
        val$item = audioitem;
    }
}
