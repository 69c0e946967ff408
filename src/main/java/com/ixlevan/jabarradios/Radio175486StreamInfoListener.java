/*
 * Forwards a StreamInfoTask outcome for one AudioItem to the Radio175486 activity. A result goes
 * to showTrackInfo, and an error may store the status text before the failure runnable is run.
 */
package com.ixlevan.jabarradios;

final class Radio175486StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio175486 radio;
    final AudioItem item;
    Radio175486StreamInfoListener(Radio175486 r, AudioItem a) {
        radio = r;
        item = a;
    }

    @Override // ResultListener
    public final void onResult(ShoutcastStatus result) {
        // Every result is passed through, including the empty status. The activity decides what to
        // show.
        radio.showTrackInfo(item, result);
    }
    @Override // ResultListener
    public final void onError(String status, int statusCode) {
        // Only error codes -3 and -1 record the status text as lastBadHtml; every error tells the
        // user.
        if ((statusCode == StreamInfoTask.ERROR_HTTP_STATUS) ||
            (statusCode == StreamInfoTask.ERROR_BAD_PAGE)) {
            radio.lastBadHtml = status;
        }
        // The failure runnable is called directly on the current thread instead of being posted.
        new Radio175486TrackInfoFailedRunnable(radio).run();
    }
}
