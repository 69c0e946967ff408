/*
 * Hands the outcome of a StreamInfoTask lookup for one AudioItem to Radio175492. A result goes to
 * showTrackInfo with the item. An error may keep its text in lastHtml, and always posts
 * Radio175492TrackInfoErrorRunnable through runOnUiThread, which removes dialog 3 and shows the
 * failure toast.
 */
package com.ixlevan.jabarradios;

/**
 * Receives the result of a track info lookup for one audio item.
 */
final class Radio175492StreamInfoListener implements StreamInfoTask.ResultListener {

	final Radio175492 radio;

	final AudioItem item;

	Radio175492StreamInfoListener(final Radio175492 radio,
			final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastStatus resultInfo) {
		radio.showTrackInfo(this.item, resultInfo);
	}

	@Override
	public final void onError(String html, final int code) {
		// The text is kept only for error codes -3 and -1; any other code is ignored.
		if (code == StreamInfoTask.ERROR_HTTP_STATUS) {
			radio.lastHtml = html;
		}
		else {
			if (code == StreamInfoTask.ERROR_BAD_PAGE) {
				radio.lastHtml = html;
			}
		}
		radio.runOnUiThread(new Radio175492TrackInfoErrorRunnable(radio));
	}
}
