/*
 * Removes dialog 3 and shows a long toast when track info cannot be fetched.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class TrackInfoFailedRunnable
implements Runnable
{
	TrackInfoFailedRunnable(Radio175479 radio) {
		this.radio = radio;
	}
	private final Radio175479 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  	}
}
