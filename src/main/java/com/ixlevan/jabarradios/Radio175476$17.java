/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking every other
 * trackInfo field. Unlike the TrackInfoCallback path, it calls access$5400 before the fields are
 * set, not after.
 */
package com.ixlevan.jabarradios;

	final class Radio175476$17
	  implements Runnable
	{
	  final Radio175476 radio;
	
	  final AudioItem item;
	
	  Radio175476$17(Radio175476 paramPlayer, AudioItem paramAudioItem)
	  {
	    this.radio = paramPlayer;
	    this.item = paramAudioItem;
	  }
	
	  @Override
	  public final void run()
	  {    
		this.radio.removeDialog(3);
	    Radio175476.access$5200(this.radio);
	    
	    Radio175476.access$5400(this.radio);
	    
	
	    this.radio.trackInfoTitle = this.item.title;
	    this.radio.trackInfoArtist = "";
	    this.radio.trackInfoAlbum = "";
	    this.radio.trackInfoYear = "";
	    this.radio.trackInfoShoutcast = "";
	    this.radio.trackInfoDescription = this.item.description;
	    
	    Radio175476.access$5000(this.radio);
	    this.radio.showingTrackInfo = true;
	
	    this.radio.showDialog(2);
	  }
	}
