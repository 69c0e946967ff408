/*
 * Sends a stream status lookup's outcome to Radio175475 together with the item captured at
 * construction. After a failure, the empty status reaches showTrackInfo just as a real one does,
 * once onError has run.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

/** Radio175475's listener for a live stream's status lookup (StreamInfoTask); runs on the UI thread. */
final class StreamInfoCallbackHelper implements StreamInfoTask.ResultListener {
    final Radio175475 radio;
    final AudioItem item;

    StreamInfoCallbackHelper(Radio175475 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastStatus status) {
        radio.showTrackInfo(item, status);
    }

    /**
     * A page that is not a status page (-1) or an HTTP error (-3) keeps the stream's url in
     * lastBadHtml, so the next lookup of that stream shows its info at once; a network failure
     * (-2) is tried again next time. The info then shows with the empty status.
     */
    @Override
    public final void onError(String html, int code) {
        if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = html;
        }
        // The toast shows for every code, network failures included, even though only two of the
        // codes touch lastBadHtml.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
