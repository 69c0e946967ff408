/*
 * Failure step for Radio175488: removes dialog 3, so the activity forgets it for later showDialog
 * calls, then shows unable_to_get_track_info as a long toast.
 */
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
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
