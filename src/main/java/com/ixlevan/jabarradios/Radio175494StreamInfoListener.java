/*
 * Forwards a StreamInfoTask outcome for one AudioItem to Radio175494, with a result going to
 * showTrackInfo with the item. An error stores its HTML in lastBadHtml for the two listed codes
 * and leaves it as it was for any other. Every error then posts the failure runnable.
 */
package com.ixlevan.jabarradios;

final class Radio175494StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio175494 outer;
	final AudioItem item;

	Radio175494StreamInfoListener(final Radio175494 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastStatus shoutcastStatus) {
		outer.showTrackInfo(item, shoutcastStatus);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Keep the HTML of a failed lookup for these error codes.
		if (errorCode == StreamInfoTask.ERROR_HTTP_STATUS
				|| errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
			outer.lastBadHtml = html;
		}
		outer.runOnUiThread(new Radio175494TrackInfoErrorRunnable(outer));
	}
}
