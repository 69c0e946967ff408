/*
 * Passes a StreamInfoTask outcome for one AudioItem to Radio175491: a result goes to showTrackInfo
 * with the item. Every error, after the lastHtml check in onError, posts
 * Radio175491NoTrackInfoRunnable through runOnUiThread, so dialog 3 closes and the toast appears.
 */
package com.ixlevan.jabarradios;

final class Radio175491StreamInfoListener implements StreamInfoTask.ResultListener {

	private final Radio175491					radio;
	private final AudioItem								item;
	
	Radio175491StreamInfoListener(final Radio175491 radio,
							   final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Only statuses -3 and -1 keep the returned HTML in lastHtml; every other status leaves it
	 * unchanged.
	 */
	@Override
	public final void onError(final String html, final int status) {
		if (status == StreamInfoTask.ERROR_HTTP_STATUS || status == StreamInfoTask.ERROR_BAD_PAGE) {
			radio.lastHtml = html;
		}
		radio.runOnUiThread(new Radio175491NoTrackInfoRunnable(radio));
	}

	@Override
	public final void onResult(final ShoutcastStatus status) {
		radio.showTrackInfo(item, status);
	}
}
