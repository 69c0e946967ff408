/*
 * Failure step for Radio175490: removes dialog 3 and shows the unable_to_get_track_info text as a
 * long toast, using the activity as Context.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175490NoTrackInfoRunnable implements Runnable {

    final Radio175490 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio175490NoTrackInfoRunnable(Radio175490 radio) {
        this.radio = radio;
    }
}
