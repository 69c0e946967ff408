/*
 * Fills Radio175489's info dialog from a file metadata lookup, setting every trackInfo field from
 * the item and the lookup. It then refreshes the views, raises showingTrackInfo and prepares the
 * dialog before dialog 2 opens.
 */
package com.ixlevan.jabarradios;

final class TrackInfoResultListener implements TrackInfoTask.Listener
{
  final Radio175489 radio;
  final AudioItem item;
  
  TrackInfoResultListener(Radio175489 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
	// Removes dialog 3 before showing dialog 2 with the fields set below.
	radio.removeDialog(3);
    radio.clearTrackInfo();
        
    radio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      // A field can still be null here when the file lacks that tag.
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Empty strings rather than nulls clear the previous track's values when no track info is
      // returned.
      radio.runOnUiThread(new NoTrackInfoRunnable(radio));
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // Always cleared, because this callback carries no Shoutcast data.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
        
    radio.refreshTrackViews();
    
    radio.showingTrackInfo = true;
        
    radio.prepareDialog();
    // Called last so the dialog opens only after every field has been set and the views refreshed.
    radio.showDialog(2);
  }
}
