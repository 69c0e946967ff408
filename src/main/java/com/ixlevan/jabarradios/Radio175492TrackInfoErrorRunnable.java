package com.ixlevan.jabarradios;

import android.widget.Toast;

final class Radio175492TrackInfoErrorRunnable implements Runnable
{
	final Radio175492 this$0;

	Radio175492TrackInfoErrorRunnable(final Radio175492 this$0)
	{
		super();
		this.this$0 = this$0;
	}

	/**
	 * Closes dialog 3 and shows the failure as a long toast, since a duration of 1 is LENGTH_LONG.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
