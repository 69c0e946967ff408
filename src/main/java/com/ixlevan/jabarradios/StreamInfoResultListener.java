/*
 * Hands a Shoutcast status fetched for one audio item to radio.showTrackInfo, and on a failed
 * fetch keeps the returned HTML in radio.lastBadHtml.
 */
package com.ixlevan.jabarradios;

final class StreamInfoResultListener implements ShoutcastStatusFetcher.ResultListener {
    StreamInfoResultListener(Radio175482 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastStatus ss) {
        radio.showTrackInfo(item, ss);
    }

    @Override
    public final void onError(String html, int exitCode) {
        // Other exit codes leave lastBadHtml unchanged.
        if (exitCode == -3 || exitCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    final Radio175482 radio;
    final AudioItem item;
}
