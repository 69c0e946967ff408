package com.ixlevan.jabarradios;

final class Radio175492$16 implements TrackInfoCallback
{
	final Radio175492 this$0;

	final AudioItem val$aitem;

	Radio175492$16(final Radio175492 this$0,final AudioItem val$aitem)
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
		Radio175492.access$5200(this$0);
		// The title and description always come from the audio item, because TrackInfo does not
		// supply them.
		this$0.trackInfoTitle = this.val$aitem.title;
		if (track != null) {
			this$0.trackInfoArtist = track.artist;
			this$0.trackInfoAlbum = track.album;
			this$0.trackInfoYear = track.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$aitem.description;
		Radio175492.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio175492.access$5400(this$0);
		this$0.showDialog(2);
	}
}
