package com.ixlevan.jabarradios;

final class Radio175491$17 implements Runnable {

	private final Radio175491					radio;
	private final AudioItem								item;
	
	Radio175491$17(final Radio175491 radio,
							   final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Cierra la ventana de progreso
		radio.removeDialog(3);
		// Resetea variables del estado y la vista
		radio.resetTrackInfoState();
		// Saved right after the reset, before the new fields are filled, so the stored state does
		// not include this item.
		radio.saveTrackInfoState();
		// Actualiza variables del estado a los datos recibidos
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.refreshTrackInfoViews();
		// Variable de estado
		radio.showingTrackInfo = true;
		// Muestra ventana de información de la pista
		radio.showDialog(2);
	}
}
