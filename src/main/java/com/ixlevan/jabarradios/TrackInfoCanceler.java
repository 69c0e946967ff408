/*
 * Removes dialog 3 from Radio175485 and shows the long unable_to_get_track_info toast, packaged as
 * a Runnable that a station can post.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class TrackInfoCanceler implements Runnable {
	private final Radio175485 radio;
	TrackInfoCanceler(Radio175485 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
        		R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
	}
}
