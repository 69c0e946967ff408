/*
 * A runnable holding one Radio175481 activity. When run, it closes dialog 3 and shows a long
 * "unable to get track info" toast.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175481TrackInfoFailedRunnable implements Runnable {
  final Radio175481 radio;

  Radio175481TrackInfoFailedRunnable(Radio175481 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
