package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175488NoTrackInfoRunnable implements Runnable {
  final Radio175488 this$0;

  Radio175488NoTrackInfoRunnable(Radio175488 paramRadio175488) {
    this$0 = paramRadio175488;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    // The duration argument 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
