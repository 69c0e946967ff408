/*
 * Applies a TrackInfoTask result for one AudioItem to Radio175493 and opens dialog 2. All fields
 * are written first, and updateTrackInfoViews runs after the last of them. showingTrackInfo is
 * raised before updatePlaybackControls, so that call sees the dialog flagged as showing.
 */
package com.ixlevan.jabarradios;

final class Radio175493TrackInfoListener implements TrackInfoTask.Listener {

	// var decl
	final Radio175493 outer;
	final AudioItem item;

	// constructor
	Radio175493TrackInfoListener(Radio175493 owner, AudioItem item) {
		this.outer = owner;
		this.item = item;
	}

	// interface callback impl
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the progress indicator closed before dialog 2 opens.
		outer.removeDialog(3);
		outer.dismissProgress();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// On a missing result the failure toast is posted through runOnUiThread, yet dialog 2
			// still opens with blank fields.
			outer.runOnUiThread(new Radio175493TrackInfoErrorRunnable(outer));
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Cleared so stale stream details from an earlier dialog are not shown.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.updatePlaybackControls();
		outer.showDialog(2);
	}

}
