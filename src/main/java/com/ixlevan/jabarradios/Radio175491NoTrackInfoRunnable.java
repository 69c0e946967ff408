/*
 * Failure step for Radio175491: removes dialog 3, then shows unable_to_get_track_info as a long
 * toast with the activity as Context.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175491NoTrackInfoRunnable implements Runnable {

	private final Radio175491					radio;
	
	Radio175491NoTrackInfoRunnable(final Radio175491 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Cierra la ventana de progreso
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
