package com.ixlevan.jabarradios;

final class Radio175494$15 implements StreamInfoTask.ResultListener {
	final Radio175494 outer;
	final AudioItem item;

	Radio175494$15(final Radio175494 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onItemReady(final ShoutcastStatus shoutcastStatus) {
		Radio175494.handleShoutcastStatus(outer, item, shoutcastStatus);
	}

	@Override
	public final void onItemError(final String html, final int errorCode) {
		// Keep the HTML of a failed lookup for these error codes.
		if (errorCode == -3
				|| errorCode == -1) {
			outer.lastBadHtml = html;
		}
	}
}
