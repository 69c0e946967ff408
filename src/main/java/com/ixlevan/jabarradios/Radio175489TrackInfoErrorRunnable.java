/*
 * Shows dialog 2 for one AudioItem from the item alone, without a toast. Dialog 3 is removed, the
 * state is cleared and prepareDialog runs before any field is written. refreshTrackViews runs only
 * after all six fields are set, and showingTrackInfo is raised just before showDialog(2).
 */
package com.ixlevan.jabarradios;

final class Radio175489TrackInfoErrorRunnable implements Runnable
{
  final Radio175489 radio;
  final AudioItem item;
  
  Radio175489TrackInfoErrorRunnable(Radio175489 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.prepareDialog();
        
    // Only the title and description come from the audio item; the other fields are cleared.
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    
    radio.refreshTrackViews();
    
    radio.showingTrackInfo = true;
    // Shows the dialog with just the item's own title and description.
    radio.showDialog(2);
  }
}
