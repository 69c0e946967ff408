/*
 * A common AsyncTask base with no progress type, so a station can keep and cancel any of the three
 * lookups through one type.
 */
package com.ixlevan.jabarradios;

import android.os.AsyncTask;

/**
 * A track-info lookup run in the background: a live stream's status (StreamInfoTask) or a
 * file's metadata (RemoteInfoTask, AssetInfoTask). A station keeps the running one so that it
 * can cancel it; a cancelled task calls no listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Told on the UI thread of a file's metadata, or of null when it could not be read. */
    interface Listener {
        void onTrackInfo(TrackInfo info);
    }
}
