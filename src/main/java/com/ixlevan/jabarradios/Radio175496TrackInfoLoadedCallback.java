/*
 * Applies a TrackInfoTask result for one AudioItem to Radio175496 and opens dialog 2.
 * clearTrackInfo runs before any field is written. Title and description come from the item;
 * artist, album and year come from the result, or are blanks. updateTrackInfoViews follows the
 * last assignment, and showingTrackInfo is raised before prepareTrackInfo, so that call sees the
 * flag set.
 */
package com.ixlevan.jabarradios;

final class Radio175496TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final Radio175496 activity;
    final AudioItem item;
	
	Radio175496TrackInfoLoadedCallback(final Radio175496 activity, final AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
	      // Dialog 3 is removed before dialog 2 is shown with the track info.
	      activity.removeDialog(3);
	      activity.clearTrackInfo();
	      activity.trackInfoTitle = item.title;
	      // A null trackInfo still shows the dialog, with empty artist, album and year, after the
	      // unable_to_get_track_info toast.
	      if(trackInfo != null) {
	          activity.trackInfoArtist = trackInfo.artist;
	          activity.trackInfoAlbum = trackInfo.album;
	          activity.trackInfoYear = trackInfo.year;
	      } else {
	          // Queued through runOnUiThread, or run at once when already on the UI thread.
	          activity.runOnUiThread(new Radio175496TrackInfoErrorRunnable(activity));
	          activity.trackInfoArtist = "";
	          activity.trackInfoAlbum = "";
	          activity.trackInfoYear = "";
	      }
	      // Always cleared, as this path supplies no shoutcast text.
	      activity.trackInfoShoutcast = "";
	      activity.trackInfoDescription = item.description;
	      activity.updateTrackInfoViews();
	      activity.showingTrackInfo = true;
	      activity.prepareTrackInfo();
	      activity.showDialog(2);
	  }
}
