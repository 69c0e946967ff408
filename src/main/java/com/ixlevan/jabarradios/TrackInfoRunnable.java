package com.ixlevan.jabarradios;

final class TrackInfoRunnable implements Runnable {
	private final Radio175485 radio;
	private final AudioItem item;
	TrackInfoRunnable(Radio175485 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
    	radio.removeDialog(3);
    	Radio175485.access$5200(radio);
        Radio175485.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio175485.access$5000(radio);
        radio.showingTrackInfo = true; 
        radio.showDialog(2);
	}
}
