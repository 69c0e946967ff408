/*
 * Background task that reads track metadata from an opened asset descriptor through
 * MediaMetadataRetriever and hands the resulting TrackInfo to the listener in onPostExecute. The
 * TrackInfo is null when the retriever rejects the source.
 */
package com.ixlevan.jabarradios;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled asset's metadata from its opened descriptor (the only parameter), then closes it. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final Listener listener;

    AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor file = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever is released and the
            // descriptor closed every time; a failing close is only logged.
            try {
                retriever.release();
                file.close();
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
