package com.ixlevan.jabarradios;

final class Radio175492TrackInfoListener implements TrackInfoTask.Listener
{
	final Radio175492 this$0;

	final AudioItem val$aitem;

	Radio175492TrackInfoListener(final Radio175492 this$0,final AudioItem val$aitem)
	{
		super();
		this.this$0 = this$0;
		this.val$aitem = val$aitem;
	}

	/**
	 * Fills the track info fields, clearing them when no track was found, and then shows dialog 2.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo track)
	{
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		// The title and description always come from the audio item.
		this$0.trackInfoTitle = this.val$aitem.title;
		if (track != null) {
			this$0.trackInfoArtist = track.artist;
			this$0.trackInfoAlbum = track.album;
			this$0.trackInfoYear = track.year;
		}
		else {
			this$0.runOnUiThread(new Radio175492TrackInfoErrorRunnable(this$0));
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$aitem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrack = null;
		this$0.showDialog(2);
	}
}
