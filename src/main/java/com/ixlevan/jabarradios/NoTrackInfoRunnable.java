package com.ixlevan.jabarradios;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable
{
  final Radio175489 this$0;
  
  NoTrackInfoRunnable(Radio175489 this$0)
  {
    this.this$0 = this$0;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast so it does not stay open after the request has failed.
    this$0.removeDialog(3);
       
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
