package com.ixlevan.jabarradios;

/**
 * Radio175481's listener for its track-info lookups (StreamInfoTask, AssetInfoTask,
 * RemoteInfoTask); the station calls it TrackInfoCallback, a name another station's class holds.
 * Each lookup ends in one trackInfoReceived on the UI thread: a live stream's ShoutcastStatus, the
 * empty status for a file, whose metadata is then in trackInfo, or null when the stream or the file
 * could not be read. The item is the one the station asked about; the callback does not know it
 * and passes null.
 */
abstract class Radio175481TrackInfoCallback implements StreamInfoTask.ResultListener, TrackInfoTask.Listener {
    abstract void trackInfoReceived(AudioItem item, ShoutcastStatus info);

    /** A file's metadata, once its lookup has ended (null when it could not be read). */
    TrackInfo trackInfo;

    @Override
    public void onResult(ShoutcastStatus status) {
        trackInfoReceived(null, status != ShoutcastStatus.empty() ? status : null);
    }

    @Override
    public void onError(String html, int code) {
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        trackInfo = info;
        trackInfoReceived(null, info != null ? ShoutcastStatus.empty() : null);
    }
}
