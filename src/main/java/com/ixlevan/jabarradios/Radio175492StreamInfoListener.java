package com.ixlevan.jabarradios;

/**
 * Receives the result of a track info lookup for one audio item.
 */
final class Radio175492StreamInfoListener implements StreamInfoTask.ResultListener {

	final Radio175492 this$0;

	final AudioItem val$aitem;

	Radio175492StreamInfoListener(final Radio175492 this$0,
			final AudioItem val$aitem) {
		super();
		this.this$0 = this$0;
		this.val$aitem = val$aitem;
	}

	@Override
	public final void onResult(final ShoutcastStatus resultInfo) {
		this$0.showTrackInfo(this.val$aitem, resultInfo);
	}

	@Override
	public final void onError(String value, final int resultInfo) {
		// The text is kept only for error codes -3 and -1; any other code is ignored.
		if (resultInfo == -3) {
			this$0.lastHtml = value;
		}
		else {
			if (resultInfo == -1) {
				this$0.lastHtml = value;
			}
		}
		this$0.runOnUiThread(new Radio175492TrackInfoErrorRunnable(this$0));
	}
}
