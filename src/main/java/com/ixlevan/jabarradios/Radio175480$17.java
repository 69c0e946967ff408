/*
 * Closes dialog 3 and shows dialog 2 with only the bound track's title and description; artist,
 * album, year and shoutcast fields are set empty before the views are refreshed.
 */
package com.ixlevan.jabarradios;

final class Radio175480$17 implements Runnable
{

	final Radio175480 radio;
	final AudioItem track;
	
	Radio175480$17(Radio175480 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;		
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio175480.resetTrackInfo(this.radio);
		Radio175480.prepareTrackInfoDialog(this.radio);
		this.radio.trackInfoTitle = this.track.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.track.description;
		Radio175480.refreshTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		
	}
}
