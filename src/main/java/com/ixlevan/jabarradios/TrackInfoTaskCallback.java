/*
 * Turns a file metadata lookup for Radio175498 into the info dialog. After dialog 3 is removed and
 * the old info reset, the item's title and description and the lookup's artist, album and year go
 * into the owner's fields. The views and controls are then updated and dialog 2 opens.
 */
package com.ixlevan.jabarradios;

////////////////////////////////////////////////////////////////////////////////////////////////////
// Receives the track information looked up for an item and shows it in the track info dialog.
final class TrackInfoTaskCallback implements TrackInfoTask.Listener
{
    final Radio175498 owner;
    final AudioItem item;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    TrackInfoTaskCallback(Radio175498 o, AudioItem i)
    {
        this.owner = o;
        this.item = i;

    }

    /**
     * Called when we get track information back.
     *
     * @param track Information about the current track, or null.
     */
    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();

        // Populate and show the dialog
        this.owner.trackInfoTitle = this.item.title;

        // A null track still shows the dialog, with artist, album and year cleared to empty
        // strings, after the unable_to_get_track_info toast.
        if (track != null)
        {
            // A field can be null on success where the file lacks that tag.
            this.owner.trackInfoArtist = track.artist;
            this.owner.trackInfoAlbum = track.album;
            this.owner.trackInfoYear = track.year;
        }
        else
        {
            // onTrackInfo arrives on the UI thread, so runOnUiThread runs the task at once, before
            // the fields below are filled.
            this.owner.runOnUiThread(new UnableToGetInfoTask(this.owner));
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The Shoutcast field is always blank on this path, since only track info is shown.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The views are updated only after every field, the Shoutcast one included, has been
        // written.
        this.owner.updateTrackInfoViews();
        // The flag is set before updateControls so the controls reflect the dialog being shown.
        this.owner.showingTrackInfo = true;
        this.owner.updateControls();
        this.owner.showDialog(2);
    }
}
