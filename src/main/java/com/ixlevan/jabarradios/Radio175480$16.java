/*
 * Closes dialog 3, resets and fills the activity's track-info fields from the bound track and the
 * received info, using empty strings for artist, album and year when info is null, then refreshes
 * the views and shows dialog 2.
 */
package com.ixlevan.jabarradios;

final class Radio175480$16 implements TrackInfoCallback
{

	final Radio175480 radio;
	final AudioItem track;
	
	Radio175480$16(Radio175480 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;		
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);
		Radio175480.resetTrackInfo(this.radio);
		this.radio.trackInfoTitle = this.track.title;
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this callback.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.track.description;
		Radio175480.refreshTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		Radio175480.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
		
	}
}
