/*
 * Failure step shared by both Radio175492 listeners. Removing dialog 3 makes the activity forget
 * it, so a later showDialog(3) builds it anew.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175492TrackInfoErrorRunnable implements Runnable
{
	final Radio175492 radio;

	Radio175492TrackInfoErrorRunnable(final Radio175492 radio)
	{
		super();
		this.radio = radio;
	}

	/**
	 * Closes dialog 3 and shows the failure as a long toast.
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
