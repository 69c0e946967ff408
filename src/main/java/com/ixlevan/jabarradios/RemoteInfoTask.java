/*
 * Reads the metadata of a remote audio file for a TrackInfoTask.Listener. doInBackground uses only
 * params[0]. Any RuntimeException from setDataSource or the TrackInfo constructor yields null. The
 * retriever is released in every case, and an IOException from release is only printed.
 * onPostExecute passes the value, null included, to the listener.
 */
package com.ixlevan.jabarradios;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote audio file's metadata from its url (the only parameter). */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final Listener listener;

    RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map sends no extra request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
