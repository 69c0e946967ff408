/*
 * Receives a web player's answer for one audio item: a result goes to showTrackInfo, and an error
 * only records the returned page.
 */
package com.ixlevan.jabarradios;

final class TrackInfoUrlListener implements WebPlayer.PlayerListener {
    final Radio175478 activity;
    final AudioItem item;

    TrackInfoUrlListener(Radio175478 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ResultInfo rinfo) {
        Radio175478.showTrackInfo(activity, item, rinfo);
    }

    /**
     * Any other error code is ignored, with no message shown and lastBadHtml left unchanged.
     */
    @Override
    public final void onError(String html, int error) {
        /* Keep the returned page for these error codes */
        if (error == -3 ||
            error == -1) {
            activity.lastBadHtml = html;
        }
    }
}
