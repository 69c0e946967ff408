/*
 * Fills Radio175491's info fields from a TrackInfoTask result for one AudioItem and opens dialog
 * 2. The state is reset first. Title and description come from the item; artist, album and year
 * come from the result, or are blanks. The views are then refreshed, and saveTrackInfoState
 * records the state before showDialog(2).
 */
package com.ixlevan.jabarradios;

final class Radio175491TrackInfoListener implements TrackInfoTask.Listener {
	
	private final Radio175491					radio;
	private final AudioItem								item;
	
	Radio175491TrackInfoListener(final Radio175491 radio,
							   final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Cierra la ventana de progreso
		radio.removeDialog(3);
		// Resetea variables del estado y la vista
		radio.resetTrackInfoState();
		// Actualiza variables del estado a los datos recibidos
		radio.infoTitle = item.title;
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoYear = trackInfo.year;
		} else {
			// Posted through runOnUiThread, so it runs at once on the UI thread and is queued
			// otherwise; the dialog still opens with blank fields.
			radio.runOnUiThread(new Radio175491NoTrackInfoRunnable(radio));
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.refreshTrackInfoViews();
		// Variable de estado
		radio.showingTrackInfo = true;
		// Saved after showingTrackInfo is set to true, so the stored state includes the open
		// dialog.
		radio.saveTrackInfoState();
		// Muestra ventana de información de la pista
		radio.showDialog(2);
	}
}
