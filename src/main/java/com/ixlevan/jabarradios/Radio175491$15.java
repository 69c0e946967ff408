package com.ixlevan.jabarradios;

final class Radio175491$15 implements StreamInfoTask.ResultListener {

	private final Radio175491					radio;
	private final AudioItem								item;
	
	Radio175491$15(final Radio175491 radio,
							   final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Only statuses -3 and -1 keep the returned HTML in lastHtml; every other status leaves it
	 * unchanged.
	 */
	@Override
	public final void onStatusChanged(final String html, final int status) {
		if (status == -3 || status == -1) {
			radio.lastHtml = html;
		}
	}

	@Override
	public final void onInfoReceived(final ShoutcastStatus status) {
		radio.showTrackInfo(item, status);
	}
}
