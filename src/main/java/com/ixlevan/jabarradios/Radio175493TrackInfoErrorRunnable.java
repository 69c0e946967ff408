/*
 * Failure step for Radio175493: removes dialog 3 so the activity forgets it, then shows
 * unable_to_get_track_info as a long toast.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175493TrackInfoErrorRunnable implements Runnable {

	// var decl
	final Radio175493 outer;

	// constructor
	Radio175493TrackInfoErrorRunnable(Radio175493 owner) {
		this.outer = owner;
	}

	// run impl
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
