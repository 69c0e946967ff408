/*
 * Failure step for Radio175496: removes dialog 3 and shows unable_to_get_track_info as a long
 * toast, with the activity as Context.
 */
package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175496TrackInfoErrorRunnable implements Runnable {
    final Radio175496 activity;
    
	Radio175496TrackInfoErrorRunnable(final Radio175496 activity) {
    	this.activity = activity;
    }

	@Override
	public final void run() {
	      activity.removeDialog(3);
	      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
}
