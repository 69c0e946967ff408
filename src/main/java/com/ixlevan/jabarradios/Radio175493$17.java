/*
 * Given an owning Radio175493 and an AudioItem, closes the progress display, refreshes the
 * playback controls and shows the item's title and description as track info, with the other
 * fields blanked.
 */
package com.ixlevan.jabarradios;

final class Radio175493$17 implements Runnable {

	// var decl
	final Radio175493 outer;
	final AudioItem item;

	// constructor
	Radio175493$17(Radio175493 owner, AudioItem audioitem) {
		this.outer = owner;
		this.item = audioitem;
	}

	// run impl
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.dismissProgress();
		outer.updatePlaybackControls();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
