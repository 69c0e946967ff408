package com.ixlevan.jabarradios;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio175496 activity;
    final AudioItem item;
	
	TrackInfoLoadedCallback(final Radio175496 activity, final AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
	      // Dialog 3 is removed before dialog 2 is shown with the track info.
	      activity.removeDialog(3);
	      Radio175496.access$5200(activity);
	      activity.trackInfoTitle = item.title;
	      // A null trackInfo still shows the dialog, with empty artist, album and year.
	      if(trackInfo != null) {
	          activity.trackInfoArtist = trackInfo.artist;
	          activity.trackInfoAlbum = trackInfo.album;
	          activity.trackInfoYear = trackInfo.year;
	      } else {
	          activity.trackInfoArtist = "";
	          activity.trackInfoAlbum = "";
	          activity.trackInfoYear = "";
	      }
	      // Always cleared, as this path supplies no shoutcast text.
	      activity.trackInfoShoutcast = "";
	      activity.trackInfoDescription = item.description;
	      Radio175496.access$5000(activity);
	      activity.showingTrackInfo = true;
	      Radio175496.access$5400(activity);
	      activity.showDialog(2);
	  }
}
