/*
 * Passes a StreamInfoTask outcome for one AudioItem to Radio175495. A result goes to showTrackInfo
 * with the item. An error reaches lastBadHtml only for the two listed codes, and every error then
 * posts the failure runnable through runOnUiThread.
 */
package com.ixlevan.jabarradios;

final class Radio175495StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio175495 radio;
    final AudioItem item;

    Radio175495StreamInfoListener(Radio175495 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onResult(ShoutcastStatus status) {
        radio.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String badHtml, int error) {
        // Only error codes -3 and -1 keep the HTML; any other error is ignored.
        if (error == StreamInfoTask.ERROR_HTTP_STATUS || error == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = badHtml;
        }
        radio.runOnUiThread(new Radio175495TrackInfoErrorRunnable(radio));
    }
}
