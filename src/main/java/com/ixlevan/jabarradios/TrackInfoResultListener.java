package com.ixlevan.jabarradios;

final class TrackInfoResultListener implements TrackInfoTask.Listener
{
  final Radio175489 this$0;
  final AudioItem val$a;
  
  TrackInfoResultListener(Radio175489 this$0, AudioItem val$a)
  {
    this.this$0 = this$0;
    this.val$a = val$a;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
	// Removes dialog 3 before showing dialog 2 with the fields set below.
	this$0.removeDialog(3);
    this$0.clearTrackInfo();
        
    this$0.trackInfoTitle = val$a.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Empty strings rather than nulls clear the previous track's values when no track info is
      // returned.
      this$0.runOnUiThread(new NoTrackInfoRunnable(this$0));
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Always cleared, because this callback carries no Shoutcast data.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
        
    this$0.refreshTrackViews();
    
    this$0.showingTrackInfo = true;
        
    this$0.prepareDialog();
    // Called last so the dialog opens only after every field has been set and the views refreshed.
    this$0.showDialog(2);
  }
}
