/*
 * Holds the Radio175477 activity that it reports to. run belongs on the UI thread, because it
 * removes one of the activity's dialogs and shows a Toast.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Radio175477TrackInfoFailedRunnable
  implements Runnable
{
  final Radio175477 radio;

  Radio175477TrackInfoFailedRunnable(Radio175477 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
