/*
 * An AsyncTask that deletes paths on a worker thread and hands one pass-or-fail result to a
 * listener on the main thread.
 */
package com.ixlevan.jabarradios;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onFilesDeleted(boolean succeeded);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted, so only an existing file that won't delete makes
            // the result false; no paths at all gives true.
            if (file.exists() && !file.delete()) {
                succeeded = false;
            }
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (listener != null) {
            listener.onFilesDeleted(succeeded);
        }
    }
}
