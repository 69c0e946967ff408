package com.ixlevan.jabarradios;

final class Radio175489TrackInfoErrorRunnable implements Runnable
{
  final Radio175489 this$0;
  final AudioItem val$a;
  
  Radio175489TrackInfoErrorRunnable(Radio175489 this$0, AudioItem val$a)
  {
    this.this$0 = this$0;
    this.val$a = val$a;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.prepareDialog();
        
    // Only the title and description come from the audio item; the other fields are cleared.
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    
    this$0.refreshTrackViews();
    
    this$0.showingTrackInfo = true;
    // Shows the dialog with just the item's own title and description.
    this$0.showDialog(2);
  }
}
