/*
 * Shows dialog 2 for one AudioItem of Radio175498, with no lookup result and no toast. It removes
 * dialog 3, resets the state and updates the controls while showingTrackInfo still holds its
 * earlier value. It then fills the fields, updates the views, and only after that raises the flag
 * and opens the dialog.
 */
package com.ixlevan.jabarradios;

////////////////////////////////////////////////////////////////////////////////////////////////////
// Shows the track info dialog using only the item's title and description.
final class Radio175498TrackInfoErrorRunnable implements Runnable
{
    final Radio175498 owner;
    final AudioItem item;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    Radio175498TrackInfoErrorRunnable(Radio175498 o, AudioItem i)
    {
        this.owner = o;
        this.item = i;
    }

    @Override
    public final void run()
    {
        // Populate and show the dialog
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // Runs before showingTrackInfo is set, so the controls still reflect the previous flag
        // value.
        this.owner.updateControls();

        // Show only the title and description from the playlist item
        this.owner.trackInfoTitle = this.item.title;
        // Fields other than title and description are blanked so values from an earlier track are
        // not left behind.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // Runs after every field is assigned, so the views receive the blanks written above.
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
