/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers can tell other components whether
 * work is under way without holding the service. A loaded or expanded playlist becomes the static
 * current playlist before its broadcast goes out, so receivers can fetch it at once. A cancel
 * intent is handled in onStartCommand on the main thread: it flags the loader and expander while
 * an earlier intent is still running.
 */
package com.ixlevan.jabarradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio175490_PlaylistManager extends IntentService {

	public Radio175490_PlaylistManager() {
		super("Radio175490_PlaylistManager");
	}

	// Prefijo de las acciones reconocidas
	public static String getActionPrefix() {
		// Every action and broadcast name defined below that belongs to this service starts with
		// this string.
		return "com.ixlevan.jabarradios.Radio175490.PlaylistManager.";
	}
	
	// Acciones reconocidas
	private final static String LOAD_PLAYLIST_ACTION = "com.ixlevan.jabarradios.Radio175490.PlaylistManager.action.LOAD";
	private final static String EXPAND_PLAYLIST_ACTION = "com.ixlevan.jabarradios.Radio175490.PlaylistManager.action.EXPAND";
	private final static String SAVE_PLAYLIST_ACTION = "com.ixlevan.jabarradios.Radio175490.PlaylistManager.action.SAVE";
	private final static String CANCEL_ACTION = "com.ixlevan.jabarradios.Radio175490.PlaylistManager.action.CANCEL";
	
	// Antigüedad máxima por defecto de la playlist cargada: 24 horas
	private final static long DAY_MILLISECS = 86400000L;
	
	// Intent para cargar la playlist indicada, sin límite de antigüedad
	static Intent createLoadIntent(final Context context, final String filename) {
		// The explicit component makes the intent go to this service, whose onHandleIntent matches
		// the action string.
		final Intent i = new Intent(LOAD_PLAYLIST_ACTION, null, context, Radio175490_PlaylistManager.class);
		i.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		i.putExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 0l);
		return i;
	}

	// Extras que se pasan en los intents enviados por PlaylistManager
	private final static String PLAYLIST_FILENAME_EXTRA = "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME";
	private final static String	PLAYLIST_ID_EXTRA = "com.ixlevan.jabarradios.PlaylistManager.extra.PLAYLIST_ID";
	private final static String	PLAYLIST_STATUS_EXTRA = "com.ixlevan.jabarradios.PlaylistManager.extra.STATUS";
	private final static String	PLAYLIST_MAX_AGE_MILLISECS_EXTRA =
																   "com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA =
																  "com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String PLAYLIST_FILES_RES_ID_EXTRA = "com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID";
	private final static String PLAYLIST_TITLES_RES_ID_EXTRA =
			"com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID";
	private final static String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA =
			"com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA =
			"com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Acciones de los intents difundidos por PlaylistManager
	public final static String PLAYLIST_LOADED = "com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED = "com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public final static String PLAYLIST_EXPANDED = "com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	public final static String PLAYLIST_SAVED = "com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	public final static String ERROR = "com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.ERROR";	

	// Playlist actual; su id se devuelve con los intents enviados
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Estado actual de la playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The stored copy is what readStatus and the is* helpers see; the field is what outgoing
		// broadcasts report.
		storeStatus(STATUS_KEY, status);
	}
	
	// Objetos que se encargan del trabajo pesado de cargar, guardar y expandir la playlist
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	// El usuario puede cancelar la operación que se esté realizando
	private volatile boolean cancelled = false;
	
	// El gestor de notificaciones envía intents a todos los objetos escuchando, dependiendo del filtro
	// activado
	private LocalBroadcastManager broadcastManager;
		
	/**
	 * Returns null for a cancelled load, an error, a missing file or a stale file, and sets the
	 * matching status in each case except a cancel without error.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return null;
		}
		Playlist result = null;
		try {
			// Taken before the load, so the time the load takes does not count toward the file's
			// age.
			final long now = System.currentTimeMillis();
			storage.load(this, filename);
			if (storage.isCancelled() || storage.hasError()) {
				if (storage.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			final long age = now - storage.lastModified;
			// With the default maxAge of 86400000, a file modified 25 hours earlier has an age of
			// 90000000 and is STALE; a modification time in the future gives a negative age and is
			// also STALE; maxAge 0 skips the check.
			if (maxAge > 0l && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			result = storage.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Actualiza información en el servicio de audio
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	// Nombre del archivo de preferencias compartidas en el que se guarda la información a persistir
	private final static String STATUS_PREFERENCE_NAME = "com.ixlevan.jabarradios.Radio175490.PlaylistManager";
	
	private void storeStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCE_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is readable as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			// valueOf needs the stored text to be the exact name of a PlaylistStatus constant.
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
															PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// An expansion counts as loading and also, in isSaving, as saving, because it may end with
		// a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private final static String STATUS_KEY = "STATUS";

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so an ongoing save is not marked
		// cancelled when the service stops.
		if (status != PlaylistStatus.SAVING && storage != null &&
				(storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		Playlist loadedPlaylist;
		String filename;
		String playlistId;
		final String action = intent.getAction();
		if (LOAD_PLAYLIST_ACTION.equals(action)) {
			// Set before the filename is checked, so the stored status reads LOADING until this
			// request ends.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
			// A missing extra means a 24-hour limit; createLoadIntent sends 0 for no limit.
			final long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, DAY_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Variable que almacena la playlist cargada
			loadedPlaylist = loadPlaylist(filename, maxAge);
			// Si se ha cancelado la operación, ya no se puede completar esta acción
			if (cancelled || (storage != null && storage.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loadedPlaylist == null) {
				// Genera intent de fallo de la carga
				final Intent i = new Intent();
				i.setAction(PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why the load failed, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				i.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
				i.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			if (loadedPlaylist != null) {
				// Genera intent de carga efectiva
				final Intent i = new Intent();
				i.setAction(PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Guarda una copia de la playlist en el manager
				setCurrentPlaylist(loadedPlaylist);
				i.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
				i.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
				broadcastManager.sendBroadcast(i);
			}
			return;
		}
		if (EXPAND_PLAYLIST_ACTION.equals(action)) {
			Playlist expandedPlaylist = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works only on whatever the last load or expansion stored; with nothing
			// loaded it fails with ERROR_EXPANDING.
			loadedPlaylist = getCurrentPlaylist();
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Recibe el id de la playlist que se ha pedido expandir
			playlistId = loadedPlaylist.id;
			// Ids de los recursos con los archivos, títulos, descripciones y tipos de pista
			final int filesResId =
								intent.getIntExtra(PLAYLIST_FILES_RES_ID_EXTRA, 0);
			final int titlesResId =
								intent.getIntExtra(PLAYLIST_TITLES_RES_ID_EXTRA, 0);
			final int descriptionsResId =
								intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
			final int trackTypesResId =
								intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);
			filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
			// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding =
					(!"".equals(filename) &&
					intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, false));
			// Comprueba si se ha recibido cancelación del usuario
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
			} else {				
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
															loadedPlaylist.name);
					if (expander != null) {
						// Carga los arrays de los recursos
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Copia la configuración de la playlist al expansor
						expander.streamUrl = loadedPlaylist.streamUrl;
						expander.iconUrl = loadedPlaylist.iconUrl;
						expander.title = loadedPlaylist.title;
						expander.subtitle = loadedPlaylist.subtitle;
						// Expansión
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Si se ha cancelado la operación, ya no se puede completar esta acción
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Genera intent de expansión correcta
			setStatus(PlaylistStatus.EXPANDED);
			
			// Actualiza información en el servicio de audio
			AudioService.onPlaylistExpanded(expandedPlaylist);
			
			if (expandedPlaylist != null) {
				final Intent i = new Intent();
				i.setAction(PLAYLIST_EXPANDED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Guarda una copia de la playlist en el manager
				setCurrentPlaylist(expandedPlaylist);
				i.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
				broadcastManager.sendBroadcast(i);
			}
			if (saveAfterExpanding) {
				// Runs after PLAYLIST_EXPANDED is sent, so receivers get a second broadcast,
				// PLAYLIST_SAVED or ERROR.
				savePlaylist(expandedPlaylist, filename);
			}
			return;
		}
		if (SAVE_PLAYLIST_ACTION.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the current playlist, which may be null; savePlaylist handles that case by
			// reporting ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(),
									intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));
			return;
		}
		if (CANCEL_ACTION.equals(action)) {
			// The cancel itself was already applied in onStartCommand; nothing is left to do on
			// the worker thread.
			return;
		}
	}

	private void savePlaylist(final Playlist p, final String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Guarda la playlist en un archivo
		setStatus(PlaylistStatus.SAVING);
		// Assigned to the shared field so onStartCommand and onDestroy can reach the loader doing
		// the save.
		storage = new Playlist.PlaylistLoader(p);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		// Genera intent de guardado correcto
		final Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		// Genera intent de error
		final Intent i = new Intent();
		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so callers set the failing status first.
		i.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
		if (filename != null) {
			i.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier intent is still running in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued through the superclass and later reaches
		// onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
