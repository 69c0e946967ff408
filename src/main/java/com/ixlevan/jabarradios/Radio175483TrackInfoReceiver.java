package com.ixlevan.jabarradios;

/**
 * Radio175483's listener for its track-info lookups (StreamInfoTask, AssetInfoTask,
 * RemoteInfoTask); the station calls it TrackInfoReceiver, a name another station's class holds.
 * Each lookup ends in one onTrackInfoReceived on the UI thread: for a live stream a TrackInfo
 * holding its ShoutcastStatus (the empty one when the status page could not be read), for a file
 * its TrackInfo, or one holding the empty status when the file could not be read.
 */
abstract class Radio175483TrackInfoReceiver implements StreamInfoTask.ResultListener, TrackInfoTask.Listener {
    abstract void onTrackInfoReceived(TrackInfo trackInfo);

    @Override
    public void onResult(ShoutcastStatus status) {
        onTrackInfoReceived(new TrackInfo(status));
    }

    @Override
    public void onError(String html, int code) {
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        onTrackInfoReceived(info != null ? info : new TrackInfo(ShoutcastStatus.empty()));
    }
}
