/*
 * Relays a StreamInfoTask outcome for one AudioItem to Radio175497. A result goes to showTrackInfo
 * with the item. An error reaches lastBadHtml only for the two listed codes, and in every case the
 * failure runnable is posted through runOnUiThread.
 */
package com.ixlevan.jabarradios;

final class Radio175497StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio175497 radio;
    final AudioItem item;

    Radio175497StreamInfoListener(Radio175497 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastStatus result) {
        this.radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int err) {
        // Only these two error codes keep the HTML; other errors leave the previous value.
        if (err == StreamInfoTask.ERROR_HTTP_STATUS || err == StreamInfoTask.ERROR_BAD_PAGE)
            radio.lastBadHtml = html;
        radio.runOnUiThread(new Radio175497TrackInfoErrorRunnable(radio));
    }
}
