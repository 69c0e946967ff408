/*
 * A Runnable that removes and rebuilds the outer screen's track-info dialog, fills it from one
 * AudioItem with artist, album, year and shoutcast fields blanked, refreshes the views, then shows
 * the dialog.
 */
package com.ixlevan.jabarradios;

final class Radio175494$17 implements Runnable {
	final AudioItem item;
	final Radio175494 outer;

	Radio175494$17(final Radio175494 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio175494.prepareTrackInfoDialog(outer);
		Radio175494.prepareTrackInfoDisplay(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio175494.refreshTrackInfoViews(outer);
		// The flag is set before showDialog so the screen already counts the dialog as shown.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
