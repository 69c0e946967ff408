/*
 * A runnable bound to one Radio175480 activity. When run, it reports a failed track-info lookup,
 * using the activity as the toast's Context.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175480TrackInfoFailedRunnable implements Runnable
{

	final Radio175480 radio;
	
	Radio175480TrackInfoFailedRunnable(Radio175480 radio)
	{
		this.radio = radio;		
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay on screen after the failure.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}
}
