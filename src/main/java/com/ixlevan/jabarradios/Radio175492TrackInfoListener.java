/*
 * Applies a TrackInfoTask result for one AudioItem to Radio175492's fields and opens dialog 2.
 * Besides the displayed fields it resets bookkeeping: pendingTask and pendingTrack become null and
 * trackInfoScrollY becomes 0, so none of them keeps a value from the request that just finished.
 */
package com.ixlevan.jabarradios;

final class Radio175492TrackInfoListener implements TrackInfoTask.Listener
{
	final Radio175492 radio;

	final AudioItem item;

	Radio175492TrackInfoListener(final Radio175492 radio,final AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Fills the track info fields, clearing them when no track was found, and then shows dialog 2.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo track)
	{
		radio.removeDialog(3);
		radio.pendingTask = null;
		// The title and description always come from the audio item.
		radio.trackInfoTitle = this.item.title;
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		}
		else {
			// runOnUiThread runs the toast at once on the UI thread and queues it otherwise;
			// dialog 2 opens either way.
			radio.runOnUiThread(new Radio175492TrackInfoErrorRunnable(radio));
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrack = null;
		radio.showDialog(2);
	}
}
