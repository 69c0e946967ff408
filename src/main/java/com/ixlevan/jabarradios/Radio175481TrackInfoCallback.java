package com.ixlevan.jabarradios;

/**
 * Radio175481's listener for its track-info lookups (StreamInfoTask, AssetInfoTask,
 * RemoteInfoTask); the station calls it TrackInfoCallback, a name another station's class holds.
 * Each lookup ends in one trackInfoReceived on the UI thread: a live stream's ShoutcastStatus (the
 * empty one when its status page could not be read), or the empty status for a file, whose
 * metadata the station does not show. The item is the one the station asked about; the callback
 * does not know it and passes null.
 */
abstract class Radio175481TrackInfoCallback implements StreamInfoTask.ResultListener, TrackInfoTask.Listener {
    abstract void trackInfoReceived(AudioItem item, ShoutcastStatus info);

    @Override
    public void onResult(ShoutcastStatus status) {
        trackInfoReceived(null, status);
    }

    @Override
    public void onError(String html, int code) {
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        trackInfoReceived(null, ShoutcastStatus.empty());
    }
}
