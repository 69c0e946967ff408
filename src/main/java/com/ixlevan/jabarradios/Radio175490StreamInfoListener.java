/*
 * Delivers a StreamInfoTask outcome for one AudioItem to Radio175490. A result goes to the static
 * Radio175490.showTrackInfo with the activity and the item. An error may store its text in
 * lastBadHtml, then always posts the failure runnable through runOnUiThread.
 */
package com.ixlevan.jabarradios;

final class Radio175490StreamInfoListener implements StreamInfoTask.ResultListener {

    final Radio175490 radio;
    final AudioItem item;

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml.
        if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_BAD_PAGE)
            radio.lastBadHtml = html;
        radio.runOnUiThread(new Radio175490NoTrackInfoRunnable(radio));
    }

    @Override
    public final void onResult(ShoutcastStatus status) {
        Radio175490.showTrackInfo(radio, item, status);
    }

    Radio175490StreamInfoListener(Radio175490 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
