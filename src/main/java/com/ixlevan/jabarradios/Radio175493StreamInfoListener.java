package com.ixlevan.jabarradios;

/**
 * Shows stream info on success; on error keeps the page text for later use.
 */
final class Radio175493StreamInfoListener implements StreamInfoTask.ResultListener {

	// var decl
	final Radio175493 outer;
	final AudioItem item;

	// constructor
	Radio175493StreamInfoListener(Radio175493 owner, AudioItem audioitem) {
		this.outer = owner;
		this.item = audioitem;
	}

	// interface method impl
	@Override
	public final void onResult(ShoutcastStatus shouscaststatus) {
		outer.showTrackInfo(item, shouscaststatus);
	}

	// interface method impl
	@Override
	public final void onError(String html, int i) {
		// Only codes -1 and -3 keep the HTML; other error codes are ignored.
		if (i == -3 || i == -1) {
			outer.lastBadHtml = html;
		}
		outer.runOnUiThread(new Radio175493TrackInfoErrorRunnable(outer));
	}

}
