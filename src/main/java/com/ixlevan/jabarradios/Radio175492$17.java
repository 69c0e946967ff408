/*
 * A Runnable bound to a Radio175492 instance and an AudioItem that, when run, removes dialog 3,
 * calls three access methods, fills the track-info fields from the item's title and description
 * with the others blank, and shows dialog 2.
 */
package com.ixlevan.jabarradios;

final class Radio175492$17 implements Runnable
{
	final Radio175492 this$0;

	final AudioItem val$aitem;

	Radio175492$17(final Radio175492 this$0,final AudioItem val$aitem)
	{
		super();
		this.this$0 = this$0;
		this.val$aitem = val$aitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio175492.access$5200(this$0);
		Radio175492.access$5400(this$0);
		this$0.trackInfoTitle = this.val$aitem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$aitem.description;
		Radio175492.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
