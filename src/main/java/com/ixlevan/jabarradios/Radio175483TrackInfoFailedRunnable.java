package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175483TrackInfoFailedRunnable implements Runnable {

    final Radio175483 radio;

    Radio175483TrackInfoFailedRunnable(Radio175483 radio) {
        this.radio = radio;
    }


    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
};
