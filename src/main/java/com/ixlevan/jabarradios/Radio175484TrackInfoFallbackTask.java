/*
 * Fills the Radio175484 activity's track-info fields from the AudioItem alone and opens dialog 2.
 * The steps run in a fixed order: remove dialog 3, clear the fields, prepare, assign, refresh
 * views, set the flag, and show.
 */
package com.ixlevan.jabarradios;

/** Fallback runnable that shows the track info from the track's own title and description. */
final class Radio175484TrackInfoFallbackTask implements Runnable
{
	/** The parent. */
	final Radio175484 radio;
	/** The track. */
	final AudioItem item;

	/**
	 * Creates a new track info fallback task.
	 *
	 * @param radio the parent
	 * @param item the track.
	 */
	Radio175484TrackInfoFallbackTask(Radio175484 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// The fields are cleared first, so nothing from an earlier track survives into this one.
		radio.clearTrackInfo();
		// Unlike the loaded callback, prepareTrackInfo runs before the fields are filled.
		radio.prepareTrackInfo();
		// Only the track's own title and description are shown; the other fields are blanked.
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.updateTrackInfoViews();
		// showingTrackInfo is set before showDialog(2), so the activity's state already says track
		// info is showing when the dialog is built.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
