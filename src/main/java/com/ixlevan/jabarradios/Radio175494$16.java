package com.ixlevan.jabarradios;

final class Radio175494$16 implements TrackInfoCallback {
	final Radio175494 outer;
	final AudioItem item;

	Radio175494$16(final Radio175494 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Removing dialog 3 before showing dialog 2 means the two dialogs are never on screen
		// together.
		outer.removeDialog(3);
		Radio175494.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;

		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// This path has no Shoutcast information, so that field is always cleared.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio175494.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Radio175494.prepareTrackInfoDisplay(outer);
		outer.showDialog(2);
	}
}
