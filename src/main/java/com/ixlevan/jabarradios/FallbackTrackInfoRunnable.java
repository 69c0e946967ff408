/*
 * Runnable that removes dialog 3, calls three activity helpers, fills the activity's track-info
 * fields from the item's title and description, then shows dialog 2.
 */
package com.ixlevan.jabarradios;

final class FallbackTrackInfoRunnable implements Runnable
{
    final Radio175496 activity;
    final AudioItem item;
	
	FallbackTrackInfoRunnable(final Radio175496 activity, final AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Radio175496.access$5200(activity);
		Radio175496.access$5400(activity);
		activity.trackInfoTitle = item.title;
		// Blank strings replace whatever earlier values these fields held.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio175496.access$5000(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
