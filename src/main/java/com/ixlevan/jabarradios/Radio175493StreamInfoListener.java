/*
 * Routes a StreamInfoTask outcome for one AudioItem to Radio175493. A result goes to showTrackInfo
 * with the item. An error goes to lastBadHtml when its code is one of the two kept codes, and then
 * always to Radio175493TrackInfoErrorRunnable through runOnUiThread.
 */
package com.ixlevan.jabarradios;

/**
 * Shows stream info on success; on error keeps the page text for later use.
 */
final class Radio175493StreamInfoListener implements StreamInfoTask.ResultListener {

	// var decl
	final Radio175493 outer;
	final AudioItem item;

	// constructor
	Radio175493StreamInfoListener(Radio175493 owner, AudioItem item) {
		this.outer = owner;
		this.item = item;
	}

	// interface method impl
	@Override
	public final void onResult(ShoutcastStatus status) {
		outer.showTrackInfo(item, status);
	}

	// interface method impl
	@Override
	public final void onError(String html, int code) {
		// Only codes -1 and -3 keep the HTML; other error codes are ignored.
		if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_BAD_PAGE) {
			outer.lastBadHtml = html;
		}
		outer.runOnUiThread(new Radio175493TrackInfoErrorRunnable(outer));
	}

}
