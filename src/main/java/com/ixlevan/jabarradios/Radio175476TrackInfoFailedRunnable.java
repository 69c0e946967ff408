/*
 * A runnable bound to one Radio175476 activity that reports a failed track-info lookup by closing
 * dialog 3 and then showing a long toast.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

	final class Radio175476TrackInfoFailedRunnable
	  implements Runnable
	{
	  final Radio175476 radio;
	
	  Radio175476TrackInfoFailedRunnable(Radio175476 radio)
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
