/*
 * Fills the activity's track-info fields from a lookup result and the audio item, then removes
 * dialog 3 and shows dialog 2.
 */
package com.ixlevan.jabarradios;

final class TrackInfoCallback
implements TrackInfoListener
{
	TrackInfoCallback(Radio175479 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}
	private final AudioItem item;
	private final Radio175479 radio;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio175479.clearTrackInfoState(radio);
		radio.trackInfoTitle = 
				item.title;
		// A null result sets artist, album and year to empty strings, so no earlier values remain;
		// title and description always come from the item.
		if (info != null) {
			radio.trackInfoArtist =
					info.artist;
			radio.trackInfoAlbum =
					info.album;
			radio.trackInfoYear =
					info.year;
		} else {
			radio.trackInfoArtist =
					"";
			radio.trackInfoAlbum =
					"";
			radio.trackInfoYear =
					"";
		}
		radio.trackInfoShoutcast =
				"";
		radio.trackInfoDescription =
				item.description;
		Radio175479.refreshTrackInfoView(radio);
		radio.showingTrackInfo = true;
		Radio175479.dismissPendingDialogs(radio);
		radio.showDialog(2);
	}

}
