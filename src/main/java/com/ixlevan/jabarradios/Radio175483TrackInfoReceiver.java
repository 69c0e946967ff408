/*
 * Adapts the stream and file lookup listeners onto one abstract method, onTrackInfoReceived, that
 * always receives a non-null TrackInfo.
 */
package com.ixlevan.jabarradios;

/**
 * Radio175483's listener for its track-info lookups (StreamInfoTask, AssetInfoTask,
 * RemoteInfoTask); the station calls it TrackInfoReceiver, a name another station's class holds.
 * Each lookup ends in one onTrackInfoReceived on the UI thread: for a live stream a TrackInfo
 * holding its ShoutcastStatus, for a file its TrackInfo (holding the empty status), or, when the
 * stream or the file could not be read, a TrackInfo holding no status (null).
 */
abstract class Radio175483TrackInfoReceiver implements StreamInfoTask.ResultListener, TrackInfoTask.Listener {
    abstract void onTrackInfoReceived(TrackInfo trackInfo);

    @Override
    public void onResult(ShoutcastStatus status) {
        // Reference comparison with the empty() instance. That instance is replaced by null before
        // wrapping, so the station sees no status rather than an empty one.
        onTrackInfoReceived(new TrackInfo(status != ShoutcastStatus.empty() ? status : null));
    }

    @Override
    public void onError(String html, int code) {
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        // The cast selects the TrackInfo constructor that takes a ShoutcastStatus. A null info is
        // still turned into a non-null TrackInfo.
        onTrackInfoReceived(info != null ? info : new TrackInfo((ShoutcastStatus) null));
    }
}
