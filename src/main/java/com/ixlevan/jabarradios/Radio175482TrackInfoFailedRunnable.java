/*
 * A runnable holding one Radio175482 activity. run closes dialog 3 and then shows a long toast
 * saying track info could not be fetched.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175482TrackInfoFailedRunnable implements Runnable {
    Radio175482TrackInfoFailedRunnable(Radio175482 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio175482 radio;
}
