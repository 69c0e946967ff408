/*
 * Shows track info built from the audio item alone, with no lookup data.
 */
package com.ixlevan.jabarradios;

final class TrackInfoReadyRunnable
implements Runnable
{
	TrackInfoReadyRunnable(Radio175479 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	private final AudioItem item;
	private final Radio175479 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio175479.clearTrackInfoState(radio);
		// Pending dialogs are dismissed before the fields are set; artist, album, year and
		// shoutcast stay empty.
		Radio175479.dismissPendingDialogs(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio175479.refreshTrackInfoView(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
  	}
}
