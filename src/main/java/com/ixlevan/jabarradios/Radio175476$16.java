/*
 * Callback that fills the radio's trackInfo fields for one AudioItem, taking the title and
 * description from the item and the artist, album and year from the TrackInfo result, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.ixlevan.jabarradios;

	final class Radio175476$16
	  implements TrackInfoCallback
	{
	  final Radio175476 radio;
	
	  final AudioItem item;
	
	  Radio175476$16(Radio175476 paramPlayer, AudioItem paramAudioItem)
	  {
	    this.radio = paramPlayer;
	    this.item = paramAudioItem;
	  }
	
	  @Override
	  public final void onTrackInfo(TrackInfo paramTrackInfo)
	  {
	    this.radio.removeDialog(3);
	    Radio175476.access$5200(this.radio);
	
	    this.radio.trackInfoTitle = this.item.title;
	    // A null result blanks artist, album and year instead of keeping the values from an
	    // earlier track.
	    if (paramTrackInfo != null)
	    {
	      this.radio.trackInfoArtist = paramTrackInfo.artist;
	      this.radio.trackInfoAlbum = paramTrackInfo.album;
	      this.radio.trackInfoYear = paramTrackInfo.year;
	    }
	    else
	    {
	      this.radio.trackInfoArtist = "";
	      this.radio.trackInfoAlbum = "";
	      this.radio.trackInfoYear = "";
	    }
	    this.radio.trackInfoShoutcast = "";
	    this.radio.trackInfoDescription = this.item.description;
	    
	    Radio175476.access$5000(this.radio);
	    this.radio.showingTrackInfo = true;
	
	    Radio175476.access$5400(this.radio);
	
	    this.radio.showDialog(2);
	  }
	}
