package com.ixlevan.jabarradios;

import android.widget.Toast;

	final class Radio175476TrackInfoFailedRunnable
	  implements Runnable
	{
	  final Radio175476 radio;
	
	  Radio175476TrackInfoFailedRunnable(Radio175476 paramPlayer)
	  {
	    this.radio = paramPlayer;
	  }
	
	  @Override
	  public final void run()
	  {
	    this.radio.removeDialog(3);
	
	    // Duration 1 is Toast.LENGTH_LONG.
	    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	  }
	}
