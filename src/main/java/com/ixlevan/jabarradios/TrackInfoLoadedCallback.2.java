package com.ixlevan.jabarradios;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	private final Radio175485 radio;
	private final AudioItem item;
	TrackInfoLoadedCallback(Radio175485 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio175485.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (info != null) {
        	radio.trackInfoArtist = info.artist;
        	radio.trackInfoAlbum = info.album;
        	radio.trackInfoYear = info.year;
        } else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        // Always cleared here; only a Shoutcast status path would set it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio175485.access$5000(radio);
        radio.showingTrackInfo = true; 
        Radio175485.access$5400(radio);
        radio.showDialog(2);
    }
}
