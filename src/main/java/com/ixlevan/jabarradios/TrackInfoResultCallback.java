/*
 * Handles a track-info lookup result by opening dialog 2, with artist, album and year from the
 * result and title and description from the audio item.
 */
package com.ixlevan.jabarradios;

final class TrackInfoResultCallback implements TrackInfoCallback {
    final Radio175478 activity;
    final AudioItem item;

    TrackInfoResultCallback(Radio175478 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);

        Radio175478.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields left empty.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio175478.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // Unlike the fallback task, prepareTrackInfo runs here after the fields and views are set.
        Radio175478.prepareTrackInfo(activity);
        activity.showDialog(2);
    }
}
