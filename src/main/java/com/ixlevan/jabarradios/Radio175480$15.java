/*
 * Forwards a track-info result for one track to the activity's showTrackInfo; on error codes -3 or
 * -1 it keeps the returned HTML in lastBadHtml.
 */
package com.ixlevan.jabarradios;

final class Radio175480$15 implements TrackInfoUrlLoader.PlayerListener
{
	final Radio175480 radio;
	final AudioItem track;
	
	Radio175480$15(
			Radio175480 radio, AudioItem track
	)
	{
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void onResult(ResultInfo result) {
		this.radio.showTrackInfo(track,  result);
	}
	
	@Override
	public final void onError(String html, int errorcode) {
		if (-3 == errorcode || -1 == errorcode) {
			this.radio.lastBadHtml = html;
		}
	}
	
}
