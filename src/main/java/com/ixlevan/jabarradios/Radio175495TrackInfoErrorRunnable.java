/*
 * Failure step for Radio175495: removes dialog 3 and shows unable_to_get_track_info as a long
 * toast, using the activity as Context.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175495TrackInfoErrorRunnable implements Runnable {
    final Radio175495 radio;

    Radio175495TrackInfoErrorRunnable(Radio175495 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
