package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175488NoTrackInfoRunnable implements Runnable {
  final Radio175488 radio;

  Radio175488NoTrackInfoRunnable(Radio175488 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    // The duration argument 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
