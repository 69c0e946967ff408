/*
 * Passes a track-info loader's status and result to the activity for one audio item.
 */
package com.ixlevan.jabarradios;

final class TrackLoadCallback
implements TrackInfoUrlLoader.PlayerListener
{

	private final AudioItem item;
	private final Radio175479 radio;
	TrackLoadCallback(Radio175479 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStatus(String track, int level) {
		// Only levels -3 and -1 store the text as lastHtml.
		if (level == -3 ||
			level == -1) {
			radio.lastHtml = track;
		}
	}

	@Override
	public final void onResult(ResultInfo info) {
		Radio175479.showTrackInfo(radio, item, info);
	}

}
