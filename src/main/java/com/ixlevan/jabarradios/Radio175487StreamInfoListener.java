/*
 * Relays the outcome of a StreamInfoTask for one AudioItem back to Radio175487. A result goes to
 * showTrackInfo together with the same item. An error may first store the returned text in
 * lastBadHtml, and then always runs Radio175487TrackInfoFailedRunnable, which removes dialog 3 and
 * shows the failure toast.
 */
package com.ixlevan.jabarradios;

/**
 * Metadata callback for one AudioItem that passes the result to the activity.
 */
final class Radio175487StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio175487 radio;
    final AudioItem item;

    Radio175487StreamInfoListener(Radio175487 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastStatus resultItem) {
        this.radio.showTrackInfo(this.item, resultItem);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 keep their message. Every error tells the user.
        if ((code == StreamInfoTask.ERROR_HTTP_STATUS) || (code == StreamInfoTask.ERROR_BAD_PAGE))
        {
            this.radio.lastBadHtml = message;
        }
        new Radio175487TrackInfoFailedRunnable(this.radio).run();
    }
}
