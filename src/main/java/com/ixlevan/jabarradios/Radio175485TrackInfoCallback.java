/*
 * Receives a file's TrackInfo for one AudioItem and fills the Radio175485 activity's track-info
 * fields. It combines the item's title and description with the artist, album and year when they
 * exist, then opens dialog 2.
 */
package com.ixlevan.jabarradios;

final class Radio175485TrackInfoCallback implements TrackInfoTask.Listener {
	private final Radio175485 radio;
	private final AudioItem item;
	Radio175485TrackInfoCallback(Radio175485 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // With a result, artist, album and year are copied from it. Otherwise all three are
        // blanked, so dialog 2 still opens showing only the title and description.
        if (info != null) {
        	radio.trackInfoArtist = info.artist;
        	radio.trackInfoAlbum = info.album;
        	radio.trackInfoYear = info.year;
        } else {
        	// On a null result, TrackInfoCanceler runs on the activity before the blank fields are
        	// written.
        	new TrackInfoCanceler(radio).run();
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        // Always cleared here; only a Shoutcast status path would set it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true; 
        // Here prepareTrackInfo runs after the fields are filled and the flag is set, and just
        // before showDialog(2).
        radio.prepareTrackInfo();
        radio.showDialog(2);
    }
}
