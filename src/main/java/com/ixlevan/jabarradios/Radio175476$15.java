/*
 * Forwards a track-info URL result for one AudioItem to Radio175476.access$3100. For error codes
 * -3 and -1 it stores the error string in the radio's lastHtml, and it ignores all other codes.
 */
package com.ixlevan.jabarradios;

	final class Radio175476$15
	  implements TrackInfoUrlLoader.PlayerListener
	{
	  final Radio175476 radio;
	
	  final AudioItem item;
	
	  Radio175476$15(Radio175476 paramPlayer, AudioItem paramAudioItem)
	  {
	    this.radio = paramPlayer;
	    this.item = paramAudioItem;
	  }
	
	  @Override
	  public final void onResult(ResultInfo paramResultInfo)
	  {
	    Radio175476.access$3100(this.radio, this.item, paramResultInfo);
	  }
	
	  @Override
	  public final void onError(String paramString, int paramInt)
	  {
	    if (paramInt == -3)
	    {
	      this.radio.lastHtml = paramString;
	    }
	    else if (paramInt == -1)
	    {
	      this.radio.lastHtml = paramString;
	    }
	  }
	}
