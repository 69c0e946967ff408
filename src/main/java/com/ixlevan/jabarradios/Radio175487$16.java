package com.ixlevan.jabarradios;

/**
 * Fills the track-info fields from a lookup result, then swaps dialog 3 for dialog 2.
 */
final class Radio175487$16 implements TrackInfoListener {
    final Radio175487 radio;
    final AudioItem item;

    Radio175487$16(Radio175487 this$0, AudioItem item) {
        this.radio = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio175487.access$5200(this.radio);
        this.radio.trackTitle = this.item.title;
        // A null result still shows the dialog, with blank artist, album and genre.
        if (trackInfo != null)
        {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackGenre = trackInfo.genre;
        }
        else
        {
            // Empty strings are used rather than null, so the fields stay non-null for the dialog.
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackGenre = "";
        }

        this.radio.trackComment = "";
        this.radio.trackUrl = this.item.url;
        Radio175487.access$5000(this.radio);
        // Set before access$5400 runs here, whereas the fallback path sets it after.
        this.radio.showingTrackInfo = true;
        Radio175487.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
