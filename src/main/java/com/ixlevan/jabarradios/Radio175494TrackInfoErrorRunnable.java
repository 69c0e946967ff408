/*
 * Failure step for Radio175494: removes dialog 3 and shows unable_to_get_track_info as a long
 * toast, with the activity as Context.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175494TrackInfoErrorRunnable implements Runnable {
	final Radio175494 outer;

	Radio175494TrackInfoErrorRunnable(final Radio175494 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast so it does not stay up after a failure.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
