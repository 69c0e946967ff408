package com.ixlevan.jabarradios;

final class Radio175495$15 implements ShoutcastResolver.ResultListener {
    final Radio175495 radio;
    final AudioItem item;

    Radio175495$15(Radio175495 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onResolved(ShoutcastStatus status) {
        Radio175495.showTrackInfo(radio, item, status);
    }

    @Override
    public final void onResolveError(String badHtml, int error) {
        // Only error codes -3 and -1 keep the HTML; any other error is ignored.
        if (error == -3 || error == -1) {
            radio.lastBadHtml = badHtml;
        }
    }
}
