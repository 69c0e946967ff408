/*
 * Connects one StreamInfoTask request to Radio175485 for a single AudioItem. A result shows the
 * track info, and any error runs a TrackInfoCanceler, after first keeping the returned page text
 * when the error is an HTTP status or a bad page.
 */
package com.ixlevan.jabarradios;

final class TrackLoadListener implements StreamInfoTask.ResultListener {
	private final Radio175485 radio;
	private final AudioItem item;
	TrackLoadListener(Radio175485 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(ShoutcastStatus status) {
		radio.showTrackInfo(item, status);
	}
	@Override
	public final void onError(String html, int status) {
		if (status == StreamInfoTask.ERROR_HTTP_STATUS ||
			status == StreamInfoTask.ERROR_BAD_PAGE) {
			radio.lastBadHtml = html;
		}
		new TrackInfoCanceler(radio).run();
	}
}
