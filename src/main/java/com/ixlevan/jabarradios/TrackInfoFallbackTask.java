/*
 * Opens the activity's track-info dialog using only the audio item's title and description,
 * leaving artist, album, year and shoutcast empty.
 */
package com.ixlevan.jabarradios;

final class TrackInfoFallbackTask implements Runnable {
    final Radio175478 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Radio175478 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Radio175478.clearTrackInfo(activity);
        Radio175478.prepareTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are refreshed after every field is set, so they hold the new values when dialog 2
        // opens.
        Radio175478.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
