/*
 * A runnable holding one Radio175486 activity. The station's stream and track listeners call its
 * run directly, so it runs on whichever thread delivered their callback.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175486TrackInfoFailedRunnable implements Runnable {
    final Radio175486 radio;
    Radio175486TrackInfoFailedRunnable(Radio175486 r) {
        radio = r;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed so the failure toast is not left behind it.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
