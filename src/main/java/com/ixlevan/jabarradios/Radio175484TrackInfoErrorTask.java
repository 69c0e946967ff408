/*
 * A runnable holding one Radio175484 activity. run first closes dialog 3, then uses the activity
 * as the Context for a long failure toast.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

/** Error runnable that tells the user the track info could not be retrieved. */
final class Radio175484TrackInfoErrorTask implements Runnable
{
	/** The parent. */
	final Radio175484 radio;

	/**
	 * Creates a new track info error task.
	 *
	 * @param radio the parent.
	 */
	Radio175484TrackInfoErrorTask(Radio175484 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is dismissed before the message so it is not left open after a failure.
		radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
