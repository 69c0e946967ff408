/*
 * Failure step for the Radio175487 listeners. removeDialog(3) also makes the activity forget that
 * dialog, so a later showDialog(3) builds it again.
 */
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
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
