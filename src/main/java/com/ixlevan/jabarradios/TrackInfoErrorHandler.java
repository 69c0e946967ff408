/*
 * Opens Radio175485's info dialog for an item whose metadata could not be read. Once dialog 3 is
 * gone and the old info is cleared, only the item's title and description are filled and the rest
 * are left empty. The views are updated before dialog 2 shows.
 */
package com.ixlevan.jabarradios;

final class TrackInfoErrorHandler implements Runnable {
	private final Radio175485 radio;
	private final AudioItem item;
	TrackInfoErrorHandler(Radio175485 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
    	radio.removeDialog(3);
    	radio.clearTrackInfo();
        radio.prepareTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true; 
        radio.showDialog(2);
	}
}
