/*
 * Removes the activity's dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio175478 activity;

    TrackInfoErrorTask(Radio175478 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
