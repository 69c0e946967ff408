/*
 * Applies a TrackInfoTask result for one AudioItem to Radio175494 and opens dialog 2. Besides the
 * shown fields, it clears pendingTask at the start and pendingItem at the end, and sets
 * trackInfoScrollY to 0, so none of these keeps a value from the finished request.
 */
package com.ixlevan.jabarradios;

final class Radio175494TrackInfoListener implements TrackInfoTask.Listener {
	final Radio175494 outer;
	final AudioItem item;

	Radio175494TrackInfoListener(final Radio175494 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Removing dialog 3 before showing dialog 2 means the two dialogs are never on screen
		// together.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;

		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// Posted through runOnUiThread, so it runs at once on the UI thread and is queued
			// otherwise; dialog 2 opens with blank fields either way.
			outer.runOnUiThread(new Radio175494TrackInfoErrorRunnable(outer));
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// This path has no Shoutcast information, so that field is always cleared.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
