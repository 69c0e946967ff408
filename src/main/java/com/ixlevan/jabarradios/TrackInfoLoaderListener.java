package com.ixlevan.jabarradios;

/** Listener for a stream's status lookup. */
final class TrackInfoLoaderListener implements StreamInfoTask.ResultListener
{
	/** The parent. */
	final Radio175484 radio;
	/** The item. */
	final AudioItem item;

	/**
	 * Creates a new track info loader listener.
	 *
	 * @param radio the parent.
	 * @param item the item.
	 */
	TrackInfoLoaderListener(Radio175484 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastStatus resultInfo)
	{
		radio.showTrackInfo(item, resultInfo);
	}

	@Override
	public final void onError(String html, int error)
	{
		// Only error codes -3 and -1 keep the HTML on the parent; every error tells the user.
		if (error == StreamInfoTask.ERROR_HTTP_STATUS ||
				error == StreamInfoTask.ERROR_BAD_PAGE)
		{
			radio.lastBadHtml = html;
		}
		new Radio175484TrackInfoErrorTask(radio).run();
	}
}
