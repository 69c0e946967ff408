package com.ixlevan.jabarradios;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast.
 */
final class Radio175487TrackInfoFailedRunnable implements Runnable {
    final Radio175487 radio;

    Radio175487TrackInfoFailedRunnable(Radio175487 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
