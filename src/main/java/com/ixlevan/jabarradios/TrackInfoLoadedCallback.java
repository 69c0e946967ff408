package com.ixlevan.jabarradios;

/** Callback invoked by the track info retriever when a track info has been loaded. */
final class TrackInfoLoadedCallback implements TrackInfoTask.Listener
{
	/** The parent. */
	final Radio175484 radio;
	/** The track. */
	final AudioItem item;

	/**
	 * Creates a new track info callback.
	 *
	 * @param radio the parent
	 * @param item the track.
	 */
	TrackInfoLoadedCallback(Radio175484 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown with the loaded track info.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// The title always comes from the track itself; the retrieved info only supplies artist,
		// album and year.
		radio.trackInfoTitle = this.item.title;
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			new Radio175484TrackInfoErrorTask(radio).run();
			// Empty strings instead of null so a failed lookup clears any earlier values.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfo();
		radio.showDialog(2);
	}
}
