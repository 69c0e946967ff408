package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175483TrackInfoFailedRunnable implements Runnable {

    final Radio175483 this$0;

    Radio175483TrackInfoFailedRunnable(Radio175483 outer) {
        this.this$0 = outer;
    }


    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
};
