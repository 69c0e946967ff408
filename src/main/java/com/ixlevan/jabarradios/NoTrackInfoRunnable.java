/*
 * Handles a failed track-info lookup for a Radio175489 screen: closes its dialog 3, then shows a
 * long toast with the unable_to_get_track_info text.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable
{
  final Radio175489 radio;
  
  NoTrackInfoRunnable(Radio175489 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast so it does not stay open after the request has failed.
    radio.removeDialog(3);
       
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
