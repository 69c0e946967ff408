/*
 * Runs the radio screen: it shows a playlist of stations, binds to the audio playback service and
 * sends it play, pause, stop, previous and next commands. The playlist comes from a playlist
 * manager service through local broadcasts after a load or an expand request. When the track
 * resources are not expandable, the playlist is built at once from resource arrays instead. Either
 * way it ends up in the list adapter and in the service, and the service's state broadcasts update
 * the title, time, seek bar and buttons. Row context menus can share a track, show its metadata,
 * run cache actions, or set it as a tone after a write-settings check and a storage permission
 * check. The pending request code and track index carry a tone request across those permission
 * round trips. Binding and receivers are set up in onStart and torn down in onStop.
 */
package com.ixlevan.jabarradios;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the adapter's row-click and row context-menu listener and as the click listener for the
 * transport buttons, so rows and buttons all route into playTrack, onCreateItemContextMenu and
 * onClick.
 */
public class Radio175476 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * Created once in the static initializer; isParentReachable asks it whether a parent screen
	 * can be reached.
	 */
	private static ParentActivityResolver parentChecker;
	protected RecyclerView recycler;
	/**
	 * Stays -1 until onCreate fills in the default station; the share actions use it for fallback
	 * text naming the station.
	 */
	int stationId = -1;
	/**
	 * These track-info fields hold the contents of the track info dialog (id 2), so
	 * onPrepareDialog can rebuild it. They are saved and restored through the instance bundle so
	 * the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched for the progress dialog (id 3). It is restored from the
	 * bundle, and while it is set onCreate loads the playlist with a zero max age.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch. Result listeners show a result only while this is still set, and
	 * cancelling the progress dialog clears it.
	 */
	TrackInfoTask currentMetadataTask;
	/**
	 * Volatile because it is written from a StreamInfoTask error callback and read by isNewHtml; a
	 * live-stream uri equal to it is not fetched again.
	 */
	volatile String lastHtml;
	protected LinearLayoutManager layoutManager;
	/**
	 * Paired with pendingTrackIndex, -1 means no tone request is waiting. Values 1, 2 and 3 pick
	 * ringtone, notification sound and alarm sound.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private String statusText;
	private Toast toast = null;
	private int toolbarSwatchColor;
	/**
	 * Built when the activity is constructed, so its posts run on that thread; showTrackInfo and
	 * the failure paths use it to touch dialogs from task callbacks.
	 */
	private final Handler handler;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheStatusHelper infoTask;
	private int themeColor;
	private int themeColorAlt;
	/**
	 * serviceBound is set by the connection callback. serviceBinding is set when bindService is
	 * called, so onStart does not issue a second bind while one is in flight.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean cacheBound;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareVisible;
	private boolean blinkOn;
	private boolean playlistExpandable;
	/**
	 * True for a fresh launch that did not come from a notification. It is consumed once, by
	 * whichever of onServiceConnected or updateList first has both the playlist and the service.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private TextView trackTitleView;
	private TextView timeView;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressPending;
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private int rotation;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra. It is read only when there is no
	 * saved bundle and takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private BlinkTimer progressBlinker;
	private Runnable progressUpdater;

	/**
	 * Sets field defaults and builds the two service connections, the time blinker and the
	 * progress loop as anonymous objects that reach back into this activity.
	 */
	public Radio175476() {
		this.themeColor = -536870913;
		this.themeColorAlt = -536870913;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.ringtoneAllowed = false;
		this.notificationAllowed = false;
		this.alarmAllowed = false;
		this.shareAllowed = true;
		this.shareVisible = true;
		this.blinkOn = false;
		this.handler = new Handler();
		this.rotation = -1;
		this.autoPlayTrack = -1;
		this.audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				// The binder must be a ServiceBinder. The service comes from a reference whose
				// get() can return null, which is why the following steps check audioService
				// again.
				audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
				serviceBound = true;
				syncPlaybackUi();
				// When the service is paused on this same playlist, the elapsed time starts
				// blinking right away instead of waiting for the next state broadcast.
				if (audioService != null) {
					if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
				if (playlist != null) {
					if (audioService != null) {
						// If the service already holds a non-empty playlist that isSameAs ours,
						// the activity adopts the service's instance so the current index and
						// state match what is playing. If the service holds no playlist or an
						// empty one, ours is handed to it. A different non-empty playlist is left
						// alone.
						Playlist playlist = audioService.getPlaylist();
						if (playlist != null && playlist.size() != 0) {
							if (Radio175476.this.playlist.isSameAs(playlist)) {
								Radio175476.this.playlist = playlist;
								audioService.playerType = 3;
								audioService.setResumePosition(false);
								PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(playlist);
								}
							}
						} else {
							audioService.setPlaylist(Radio175476.this.playlist);
							audioService.playerType = 3;
							audioService.setResumePosition(false);
						}
						// Auto-play is allowed only when the service is stopped, or paused on a
						// different playlist. For example, a service paused on this same playlist
						// gives false, so reopening the screen does not restart its track.
						boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !Radio175476.this.playlist.isSameAs(audioService.getPlaylist()));
						// An explicit auto-play track wins over the generic pending flag. Both
						// flags are cleared whether or not playback started, so auto-play runs at
						// most once per launch.
						if (autoPlayTrack >= 0) {
							if (canAutoPlay) {
								playTrack(autoPlayTrack);
							}
							autoPlayTrack = -1;
							autoPlayPending = false;
						} else if (autoPlayPending) {
							if (canAutoPlay) {
								playTrack(0);
							}
							autoPlayPending = false;
						}
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				// Only the bound flag is cleared; audioService keeps its last reference, so
				// callers that test it for null still see the old service.
				serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				// Keeps the bound cache service for cachedFileExists, the context-menu cache
				// actions and CacheSyncTask, then passes it the two cache file names.
				audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
				cacheBound = true;
				audioCacheService.saveCacheKey("audio_cache.dat");
				audioCacheService.loadIfNotMissing("Radio175476_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				cacheBound = false;
				// Also drops infoTask, which belongs to the cache connection.
				infoTask = null;
			}
		};
		// Each tick applies the current blinkOn value and then flips it. Starting from false, the
		// first tick hides the time, the second shows it again, and so on.
		this.progressBlinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (timeView != null) {
					if (blinkOn) {
						timeView.setVisibility(View.VISIBLE);
					} else {
						timeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
		// Reads the service position and shows it on the seek bar and time text; a position of -1
		// shows "0:00". It posts itself again after 1000 ms only while the service is playing, so
		// the loop ends once playback stops or pauses.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getCurrentPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setTimeText(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					} else {
						int position = audioService.getCurrentPosition();
						if (position != -1) {
							setTimeText(TimeFormatter.format(position));
						} else {
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							timeView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for a track: the title followed by whichever of artist, album and year
	 * are non-empty, in brackets and joined by commas. For example, title "Song" with an empty
	 * artist, album "Live" and year "1999" gives "Song (Live, 1999)".
	 */
	private String describeTrack(AudioItem track) {
		String result = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) details = details + ", " + album;
						if (hasYear) details = details + ", " + year;
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) details = details + ", " + year;
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// In this branch the title is non-empty, so URL items get the title, a space, then
				// the uri. An item with no title falls back to its uri alone.
				result = track.isUrl() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
			} else {
				String fileName = track.uri;
				if (fileName != null && fileName.length() > 0) {
					result = track.uri;
				}
			}
		}
		// Every path, including a null track, goes through the listening_to format string.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Second permission step, reached after canWriteSettings passes. The pending pair is stored
	 * first so the dialog buttons and onRequestPermissionsResult can read the track index later.
	 */
	private void setToneWhenPermitted(final int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// A result other than PERMISSION_GRANTED means storage write permission is not granted yet. A rationale
		// dialog is shown first when the platform asks for one; otherwise permission is requested
		// directly.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// The positive button starts the request. The negative button,
						// any other button and cancelling all drop the pending pair.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								Radio175476.this.pendingRequestCode = -1;
								Radio175476.this.pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the stored code as the request code, so the answer lands in
								// the matching tone case of onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio175476.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio175476.this.pendingRequestCode);
								break;
							}
							default: {
								Radio175476.this.pendingRequestCode = -1;
								Radio175476.this.pendingTrackIndex = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Radio175476.this.pendingRequestCode = -1;
						Radio175476.this.pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Permission is already held: the code maps 1 to ringtone, 2 to notification and 3 to
			// alarm. Any other code sets nothing, but the pending pair is still cleared.
			switch (requestCode) {
				case 1: {
					this.setTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setTone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than
	 * maxAgeMillis. onCreate passes 0 while track info is showing or being fetched, and 86400000
	 * (one day in milliseconds) otherwise. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.ixlevan.jabarradios.Radio175476.PlaylistManager.action.LOAD", null, this, Radio175476_PlaylistManager.class);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175476_playlist.json");
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Called from metadata task callbacks. It clears the task and pending item at once, so a later
	 * cancel or save sees no fetch in progress, and posts the dialog work to the handler.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus shoutcastStatus, final TrackInfo trackInfo) {
		this.currentMetadataTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the progress dialog before showing the info dialog (id 2);
					// onPrepareDialog fills id 2 from the fields set here.
					Radio175476.this.removeDialog(3);
					String shoutcast_text;
					// A null status, or the very object returned by ShoutcastStatus.empty()
					// (compared by reference), gives only the item's title and no status block.
					if (shoutcastStatus == null || shoutcastStatus == ShoutcastStatus.empty()) {
						Radio175476.this.trackInfoTitle = audioItem.title;
						shoutcast_text = "";
					} else {
						String separator = System.getProperty("line.separator");
						String track_info_title = shoutcastStatus.getTitle();
						// A non-empty status title is appended below the item title after a blank
						// line.
						if (track_info_title.length() > 0) track_info_title = audioItem.title + separator + separator + shoutcastStatus.getTitle();
						else track_info_title = audioItem.title;
						Radio175476.this.trackInfoTitle = track_info_title;
						// The status block lists online or offline (status non-zero means online),
						// current and unique listeners, peak, maximum and bitrate, one per line.
						track_info_title = getString(shoutcastStatus.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, shoutcastStatus.peakListeners) + separator + getString(R.string.metadata_max_listeners, shoutcastStatus.maxListeners) + separator + getString(R.string.metadata_bitrate, shoutcastStatus.bitrate);
						shoutcast_text = track_info_title;
					}
					Radio175476.this.trackInfoShoutcast = shoutcast_text;
					// Without TrackInfo, artist, album and year become empty, and onPrepareDialog
					// hides those sections.
					Radio175476.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
					Radio175476.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
					Radio175476.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
					Radio175476.this.trackInfoDescription = audioItem.description;
					Radio175476.this.trackInfoScrollY = 0;
					Radio175476.this.showingTrackInfo = true;
					Radio175476.this.showDialog(2);
					Radio175476.this.isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so callers tell them apart by the which
	 * argument. Cancelling by back or an outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void updateControlButtons(final boolean playing) {
		// Pause is shown only when playback is active and the service holds this playlist; in
		// every other case the play button is shown.
		final boolean showPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean cachedFileExists(final String fileName) {
		// False when there is no cache service or the name is null or empty. Otherwise it checks
		// whether the file exists at the path the service gives for that name.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isNewHtml(final String uri) {
		// True for a non-null uri that differs from the last one whose stream page failed with an
		// HTTP status or bad-page error.
		return uri != null && !uri.equals(this.lastHtml);
	}

	/**
	 * First permission step for setting a tone on API 23 and later. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * the flow. Cancel or dismissal drops the pending pair.
	 */
	private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Radio175476.this.pendingRequestCode = -1;
						Radio175476.this.pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
						Radio175476.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Radio175476.this.pendingRequestCode = -1;
						Radio175476.this.pendingTrackIndex = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Radio175476.this.pendingRequestCode = -1;
				Radio175476.this.pendingTrackIndex = -1;
			}
		});
	}

	// Hands the newly loaded playlist to the audio service, keeping its current track and state.
	private void updateServicePlaylist(final Playlist newPlaylist) {
		// Does nothing until both the service and the new playlist exist. When the service has no
		// playlist, the new one is handed over directly without copying state.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				// Comparison setup must run before matches, which checks the service playlist
				// against the activity's previous playlist.
				Playlist.prepareComparison();
				if (!current.matches(this.playlist)) {
					// A service playlist that neither matches the old one nor isSameAs the new one
					// belongs to some other screen, so it is left untouched.
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service playlist's own index is kept when it still points at the item
					// the service is playing. Otherwise the item is looked up in the new playlist,
					// first as an item and then by uri.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							// Example: the service plays an item at index 4 that sits at index 2
							// of the new playlist, so indexOf gives 2 and the new playlist's
							// cursor moves there.
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied over so the list shows the same playing or paused
				// state after the swap.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Writes the shuffle mode to the activity playlist, the service's playlist and the
	 * PLAYLIST_MODE preference. getShuffleMode and later playlist builds read that preference
	 * first. The toast appears only for a non-empty message, and the menu options pass null.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so an immediate getShuffleMode call sees the new
				// value.
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Applies the repeat mode through the service, on the activity playlist and in the REPEAT_MODE
	 * preference. The toast follows the same non-empty rule as setPlaylistMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * A single Toast is reused, so quick successive messages replace the text of the one on screen
	 * rather than queueing new toasts.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void applyThemeColor(final int color) {
		// A color of -1 means none was given, so the color is derived as a contrast to the toolbar
		// theme's primary color. If the theme attribute is 0, themeColor keeps its earlier value.
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.themeColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
			}
		} else {
			this.themeColor = color;
		}
		// themeColorAlt starts equal to themeColor and is then adjusted against the toolbar's
		// primary color when a toolbar theme exists.
		this.themeColorAlt = this.themeColor;
		final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.themeColorAlt = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(this, toolbarTheme), this.themeColor);
		}
		// The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
		// the same color.
		final ImageView playImage = (ImageView) this.findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = (TextView) this.findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.themeColor);
		}
		final TextView timeText = (TextView) this.findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(this.themeColor);
		}
		final ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in this order: external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and a ringtone is not being set on a device without
	 * telephony. Notification and alarm sounds skip the telephony check. Once all pass, it starts
	 * SetRingtoneService with the item, the playlist folder and the tone type.
	 */
	private void setTone(final int trackIndex, final int toneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getToneLabel(toneType)), android.widget.Toast.LENGTH_LONG).show();
					} else if (!this.isPhoneAvailable() && toneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", toneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getToneLabel(toneType)), android.widget.Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(final String text) {
		// The view is looked up lazily, and text is silently dropped when the layout has no time
		// view.
		if (this.timeView == null) {
			this.timeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeView != null) {
			this.timeView.setText(text);
		}
	}

	/**
	 * Moves our playlist's cursor first, then uses the adapter to confirm the position has an
	 * item. Nothing is sent when the adapter has no item there or the service is not set. The
	 * recycler must already exist, which onCreate ensures.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && this.audioService != null) {
			// Before the play command, the service gets this playlist, player type 3 and no
			// resume, so the command's track index refers to our list.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setResumePosition(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing the cached title view makes syncPlaybackUi fetch the new now-playing text,
			// since it sets the title only when that reference is null.
			this.trackTitleView = null;
			// If not bound, it binds with the same intent and onServiceConnected performs the
			// sync; otherwise it syncs now.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioConnection, android.content.Context.BIND_AUTO_CREATE);
			} else {
				this.syncPlaybackUi();
			}
		}
	}

	private void setTrackTitle(final String statusText) {
		// statusText is stored even when no title view exists; it is saved across recreation and
		// checked by the receiver's stopped logic.
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getToneLabel(final int toneType) {
		int labelId = 0;
		switch (toneType) {
			default: {
				throw new IllegalArgumentException("Invalid type: " + toneType);
			}
			case RingtoneManager.TYPE_RINGTONE: {
				labelId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				labelId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				labelId = R.string.alarm_sound;
				break;
			}
		}
		return this.getString(labelId);
	}

	private static String getEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
	 * save it afterwards. An empty template carrying tag, automatic source, stored shuffle mode,
	 * repeat off and owner class is placed as the manager's current playlist before the intent is
	 * sent. The refresh animation starts here and is stopped by the PLAYLIST_EXPANDED broadcast or
	 * an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.ixlevan.jabarradios.Radio175476.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio175476_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.tag = "Radio175476/radio_playlist_1";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();
		Radio175476_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175476_track_files);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175476_track_titles);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175476_track_descriptions);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175476_track_types);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175476_playlist.json");
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Returns early when there is no recycler. The first call creates the adapter with this
	 * activity as all three listeners; later calls only swap its playlist. The saved scroll
	 * position is then restored.
	 */
	private void updateList() {
		if (this.recycler == null) {
			return;
		}
		if (this.recycler.getAdapter() == null) {
			this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio175476));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		this.restoreScrollPosition();
		// The same auto-play rule as onServiceConnected applies: play only when the service is
		// stopped, or paused on another playlist. An explicit track index wins over the pending
		// flag, and track 0 is used for the flag.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}
				final boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
					this.playTrack(0);
				}
			}
			// Reached from either branch, so the pending flag is consumed even when nothing was
			// played.
			this.autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file rather than getPreferences, which is per activity; shuffle and
	 * repeat modes are kept here, and scroll data goes to the activity's own file.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", android.content.Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			// valueOf throws on a stored name that is not a ShuffleMode constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		// Without a stored mode, the playlist's mode is used, then the service's, then SEQUENTIAL.
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Scrolls back to the first fully visible row saved by saveScrollPosition, or row 0 if
			// nothing was saved.
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (this.layoutManager != null) {
			int scrolledChildPosition;
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
			// as on an empty list, and that is stored as 0.
			if ((scrolledChildPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
				scrolledChildPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", scrolledChildPosition);
					if (this.playlist != null) {
						// The player state name and current track index are stored in the same
						// commit as the list index.
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service's playlist isSameAs ours, whatever the playback state; many
		// methods use it to decide whether service broadcasts and commands concern this screen.
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23, writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no telephony.
	 */
	private boolean isPhoneAvailable() {
		// The string "phone" is the value of Context.TELEPHONY_SERVICE.
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Without a refresh menu item yet, the request is remembered in startProgressPending for
	 * onCreateOptionsMenu to replay.
	 */
	private void startRefreshAnimation() {
		boolean startProgressPending = true;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			startProgressPending = false;
		}
		this.startProgressPending = startProgressPending;
	}

	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		// The pending flag is cleared too, so a menu created later does not start the animation
		// again.
		this.startProgressPending = false;
	}

	/**
	 * Does nothing until the service holds this playlist. It then sets the title, time and buttons
	 * from the service, and starts the one-second progress loop when playing and a time view
	 * exists.
	 */
	private void syncPlaybackUi() {
		if (this.audioService != null && this.isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				// The title is pulled only when the cached title view is null, so it does not
				// overwrite text already set by broadcasts. playTrack and onStop clear the
				// reference to force a refresh.
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				final int position = this.audioService.getCurrentPosition();
				String timeText;
				if (position != -1) {
					timeText = TimeFormatter.format(position);
				} else {
					timeText = "0:00";
				}
				this.setTimeText(timeText);
				if (this.audioService.isPlaying() && this.timeView != null) {
					this.timeView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}
			this.updateControlButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Publishes the current playlist through the manager's static setter before the SAVE intent,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.ixlevan.jabarradios.Radio175476.PlaylistManager.action.SAVE", null, this, Radio175476_PlaylistManager.class);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175476_playlist.json");
		Radio175476_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist == null || !this.playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem item = this.playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs both the ringtone flag and a device with telephony, matching
		// the check in setTone.
		if (this.ringtoneAllowed && this.isPhoneAvailable()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationAllowed) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmAllowed) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareAllowed) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio175476_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared resolver with the "material" style argument.
		return Radio175476.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Request code 50 is the one used by requestWriteSettingsPermission. If writing is now
		// allowed and a tone request is pending, the flow moves on to the storage permission step;
		// otherwise the pending pair is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.setToneWhenPermitted(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id != R.id.play) {
				if (id != R.id.pause) {
					if (id != R.id.stop) {
						if (id == R.id.prev) {
							// With the service on this playlist, the service moves the track.
							// Otherwise only the local cursor moves and the rows are redrawn, and
							// with no playlist a toast is shown.
							if (this.isPlayingThisPlaylist()) {
								this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
								return;
							}
							if (this.playlist != null) {
								this.playlist.previous();
								final RecyclerView.Adapter adapter = this.recycler.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								return;
							}
							Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
						} else if (id == R.id.next) {
							if (this.isPlayingThisPlaylist()) {
								this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
								return;
							}
							if (this.playlist != null) {
								this.playlist.next(Playlist.AdvanceReason.MANUAL);
								final RecyclerView.Adapter adapter = this.recycler.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								return;
							}
							Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
						} else if (id == R.id.indicator_shuffle) {
							// Shuffle toggles between two modes. Repeat cycles OFF, ONE_TRACK,
							// ALL_TRACKS and back to OFF; a missing playlist counts as OFF, so the
							// first tap sets ONE_TRACK.
							if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
								this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
							} else {
								this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
							}
						} else if (id == R.id.indicator_repeat) {
							switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
								case OFF: {
									this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
									break;
								}
								case ONE_TRACK: {
									this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
									break;
								}
								case ALL_TRACKS: {
									this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
									break;
								}
							}
						}
					} else if (this.audioService != null) {
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						return;
					}
				} else if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (this.audioService != null) {
				// Play pushes this playlist to the service and starts the playlist's current
				// index, or index 0 when there is no playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				int trackIndex;
				if (this.playlist != null) {
					trackIndex = this.playlist.getCurrentIndex();
				} else {
					trackIndex = 0;
				}
				intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
				this.startService(intent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		final int itemId = menuItem.getItemId();
		if (itemId != -1)
		{
			switch (menuItem.getGroupId())
			{
				case 1:
				{
					// Tone groups 1 to 3 run the write-settings check first and then the storage
					// permission step, using the group id as the pending request code.
					if (this.ringtoneAllowed)
					{
						if (this.canWriteSettings())
						{
							this.setToneWhenPermitted(1, itemId);
							break;
						}
						this.requestWriteSettingsPermission(1, itemId);
						break;
					}
					break;
				}
				case 2:
				{
					if (this.notificationAllowed)
					{
						if (this.canWriteSettings())
						{
							this.setToneWhenPermitted(2, itemId);
							break;
						}
						this.requestWriteSettingsPermission(2, itemId);
						break;
					}
					break;
				}
				case 3:
				{
					if (this.alarmAllowed)
					{
						if (this.canWriteSettings())
						{
							this.setToneWhenPermitted(3, itemId);
							break;
						}
						this.requestWriteSettingsPermission(3, itemId);
						break;
					}
					break;
				}
				case 4:
				{
					if (this.shareAllowed)
					{
						// Share tries the row's description and falls back to the station name
						// when the text is empty. A missing playlist or item shows an error toast
						// and starts no activity.
						Intent intent = null;
						if (this.playlist != null)
						{
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null)
							{
								String shareText = this.describeTrack(item);
								if (shareText.length() == 0)
								{
									shareText = this.getString(R.string.listening_to, StationNames.getStationName(this, this.stationId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							this.startActivity(intent);
							break;
						}
						break;
					}
					break;
				}
				case 6:
				{
					if (this.playlist != null)
					{
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null)
						{
							// Track info stores the item and shows the progress dialog;
							// onPrepareDialog starts the fetch for the stored item.
							this.pendingTrackItem = item;
							this.showDialog(3);
							break;
						}
						break;
					}
					break;
				}
				case 11:
				{
					if (this.playlist != null)
					{
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// Download-then-play builds a PendingIntent that replays the track in
							// the audio service, with its playlist id, manager prefix, optional
							// title and a PendingIntent that reloads the playlist. Each gets its
							// own RequestCodes.next() value, so the system does not merge the two
							// into one PendingIntent.
							final int requestCode = RequestCodes.next();
							final Playlist playlist = this.playlist;
							final String title = item.title;
							final Intent playIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
							if (playlist != null)
							{
								playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX", Radio175476_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", title);
							}
							final Intent loadIntent = Radio175476_PlaylistManager.createLoadIntent(this, "Radio175476_playlist.json");
							playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null)
							{
								// A bound cache service queues the download directly. Otherwise
								// the cache service is started with a DOWNLOAD intent that carries
								// the same autoplay PendingIntent.
								if (this.audioCacheService != null)
								{
									this.audioCacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
									getEventName();
									this.getActivityTitleForAnalytics();
									break;
								}
								final Intent downloadIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", autoplayIntent);
								this.startService(downloadIntent);
								getEventName();
								this.getActivityTitleForAnalytics();
								break;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								break;
							}
						}
						else
						{
							break;
						}
					}
					break;
				}
				case 12:
				{
					if (this.playlist != null)
					{
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// Plain download: a bound cache service downloads directly, leaving
							// serviceIntent null so nothing more is started; otherwise a DOWNLOAD
							// intent without autoplay is sent.
							Intent serviceIntent = null;
							if (this.audioCacheService != null)
							{
								this.audioCacheService.downloadFile(item.uri);
							}
							else
							{
								serviceIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
							}
							if (serviceIntent == null) break;
							this.startService(serviceIntent);
							break;
						}
						else
						{
							break;
						}
					}
					break;
				}
				case 13:
				{
					// Cancel needs both a playlist and a bound cache service; otherwise the pick
					// is consumed without effect.
					if (this.playlist != null && this.audioCacheService != null)
					{
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null)
						{
							this.audioCacheService.cancelDownload(item.uri);
						}
						break;
					}
					break;
				}
				case 14:
				case 15:
				{
					this.playTrack(itemId);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					// Pause (16) and stop (17) act only on the track the service is playing from
					// this playlist; picks on other rows do nothing.
					final boolean isCurrentTrack = this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId));
					if (isCurrentTrack)
					{
						this.audioService.playerType = 3;
						this.audioService.setResumePosition(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						break;
					}
					break;
				}
				case 17:
				{
					final boolean isCurrentTrack = this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId));
					if (isCurrentTrack)
					{
						this.audioService.playerType = 3;
						this.audioService.setResumePosition(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						break;
					}
					break;
				}
				case 18:
				{
					if (this.audioService != null && this.playlist != null)
					{
						// Resetting to the start stops playback first when the row is the
						// service's current track, then sets the cached position to 0. For any
						// other row it needs the cache service. Rows are redrawn only when
						// something changed.
						int changed = 0;
						final boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
						if (isCurrentTrack)
						{
							changed = 1;
							this.audioService.playerType = 3;
							this.audioService.setResumePosition(false);
							this.audioService.stopPlayback();
							if (this.audioCacheService != null)
							{
								this.audioCacheService.setPlaybackPosition(this.playlist.getKey(itemId), 0);
							}
						}
						else if (this.audioCacheService != null)
						{
							this.audioCacheService.setPlaybackPosition(this.playlist.getKey(itemId), 0);
							changed = 1;
						}
						if (changed != 0)
						{
							final RecyclerView.Adapter adapter = this.recycler.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								break;
							}
							break;
						}
						break;
					}
					break;
				}
				case 19:
				{
					if (this.playlist != null)
					{
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null)
						{
							// Delete follows the same pattern as plain download: direct call on a
							// bound cache service, otherwise a DELETE intent to start it.
							Intent serviceIntent = null;
							if (this.audioCacheService != null)
							{
								this.audioCacheService.deleteCachedFile(item.uri);
							}
							else
							{
								serviceIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", item.uri);
							}
							if (serviceIntent == null) break;
							this.startService(serviceIntent);
							break;
						}
						else
						{
							break;
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(menuItem);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio175476_activity_title);
		// Swaps the controls stub's layout before inflating. With NO_ID the inflated root keeps
		// the id its own layout gives it, and a failed inflate hides the stub.
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		// The recycler must exist in the content layout; the list and playTrack use it without
		// null checks.
		this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
		this.recycler.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recycler.setLayoutManager(this.layoutManager);
		if (this.stationId == -1) {
			this.stationId = StationNames.getDefaultStationId(this);
		}
		boolean gettingTrackInfo = false;
		// Restores the dialog, title and refresh state written by onSaveInstanceState under the
		// same keys. A restored pending item marks a metadata fetch in progress.
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastHtml = bundle.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			gettingTrackInfo |= (this.pendingTrackItem != null);
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Boolean fromNotification = false;
		final Intent intent = this.getIntent();
		if (intent != null) {
			// Auto-play only applies to a fresh launch; after recreation from a bundle both
			// auto-play paths are off. A launch from a notification also turns off the generic
			// auto-play.
			this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = (bundle == null && !fromNotification);
		// If the manager is not already loading, an expandable playlist is loaded asynchronously,
		// while a plain one is built from the resource arrays and shown at once. If it is loading,
		// the broadcast from that load will deliver the playlist.
		if (!Radio175476_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio175476_track_types, R.array.Radio175476_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				long maxAgeMillis;
				if (this.showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0L;
				} else {
					// 86400000 ms is one day.
					maxAgeMillis = 86400000L;
				}
				this.loadPlaylist(maxAgeMillis);
			} else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.tag = "Radio175476/radio_playlist_1";
				final Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this, R.array.Radio175476_track_files, R.array.Radio175476_track_titles, R.array.Radio175476_track_descriptions, R.array.Radio175476_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = this.getShuffleMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.ownerClassName = this.getClass().getName();
				this.playlist = loadedExpander.build();
				this.updateList();
			}
		} else {
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio175476_track_types, R.array.Radio175476_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			// An expansion already in progress keeps its refresh animation running after
			// recreation.
			if (Radio175476_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// The display rotation at creation is stored in rotation.
		final Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.rotation = defaultDisplay.getRotation();
		}
		// -1 makes applyThemeColor derive the tint from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		this.applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}
			case 2: {
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view. Closing the dialog clears showingTrackInfo so it is
				// not restored later.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Radio175476.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Radio175476.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while a fetch runs stops the task and removes the dialog, so the next
				// showDialog(3) builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (Radio175476.this.currentMetadataTask != null) {
							Radio175476.this.currentMetadataTask.cancel(true);
							Radio175476.this.currentMetadataTask = null;
							Radio175476.this.pendingTrackItem = null;
							Radio175476.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// Always showing it as an action keeps share in the toolbar.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressPending) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the inflated menu to the base class's three-argument overload.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running metadata fetch and drops the pending item and service reference
		// before the base teardown.
		if (this.currentMetadataTask != null) {
			this.currentMetadataTask.cancel(true);
			this.currentMetadataTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				handled = true;
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					break;
				}
				break;
			}
			case R.id.share: {
				handled = true;
				String shareText;
				// Share text prefers the service's now-playing text unless it equals the no_track
				// string. For URL items the uri is appended after a space. Without a service track
				// it describes the playlist's current item, and an empty result falls back to the
				// station name.
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, nowPlaying);
					} else {
						shareText = "";
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.describeTrack(this.playlist.getCurrentItem());
				} else {
					shareText = "";
				}
				if (shareText.length() == 0) {
					shareText = this.getString(R.string.listening_to, StationNames.getStationName(this, this.stationId));
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				break;
			}
			case R.id.refresh: {
				handled = true;
				// The scroll position is saved before expanding so updateList can restore it when
				// the expanded playlist arrives.
				this.saveScrollPosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case R.id.shuffle_mode_off: {
				handled = false;
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				handled = false;
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				handled = false;
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				handled = false;
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				handled = false;
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				break;
			}
		}
		boolean result = handled;
		if (!handled) {
			result = super.onOptionsItemSelected(menuItem);
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		this.saveScrollPosition();
		this.configChanging = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String trackInfoTitle;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						trackInfoTitle = this.trackInfoTitle;
					} else {
						trackInfoTitle = this.getString(R.string.track_has_no_title);
					}
					titleText.setText(trackInfoTitle);
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The description scroll position is applied in a post, after layout, so a
						// restored offset such as 240 px lands on measured content.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio175476.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem pendingTrackItem = this.pendingTrackItem;
			if (pendingTrackItem != null) {
				// Live streams are queried with StreamInfoTask unless their uri is the one that
				// last failed; that case shows the dialog at once with an empty status.
				if (pendingTrackItem.type.isLiveStream()) {
					if (this.isNewHtml(pendingTrackItem.uri)) {
						this.pendingTrackItem = pendingTrackItem;
						final StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public final void onError(final String html, final int code) {
								// Only HTTP-status and bad-page errors record the uri, so other
								// errors can try again next time. Every error path posts the
								// failure runnable.
								if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_BAD_PAGE) {
									Radio175476.this.lastHtml = html;
								}
								Radio175476.this.handler.post(new Radio175476TrackInfoFailedRunnable(Radio175476.this));
							}

							@Override
							public final void onResult(final ShoutcastStatus status) {
								// A result is shown only while currentMetadataTask is still set,
								// meaning the progress dialog was not cancelled; instanceof also
								// rejects a null status.
								if (Radio175476.this.currentMetadataTask != null && (status instanceof ShoutcastStatus)) {
									Radio175476.this.showTrackInfo(pendingTrackItem, status, null);
								} else {
									Radio175476.this.removeDialog(3);
								}
							}
						});
						this.currentMetadataTask = streamInfoTask;
						streamInfoTask.execute(new String[] { pendingTrackItem.uri });
						return;
					}
					this.showTrackInfo(pendingTrackItem, ShoutcastStatus.empty(), null);
					return;
				}
				this.pendingTrackItem = pendingTrackItem;
				final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public final void onTrackInfo(final TrackInfo info) {
						if (info == null) {
							Radio175476.this.handler.post(new Radio175476TrackInfoFailedRunnable(Radio175476.this));
						}
						// The same cancellation check applies to file metadata; a null TrackInfo
						// still reaches showTrackInfo here.
						if (Radio175476.this.currentMetadataTask != null) {
							Radio175476.this.showTrackInfo(pendingTrackItem, null, info);
						} else {
							Radio175476.this.removeDialog(3);
						}
					}
				};
				if (pendingTrackItem.isAsset()) {
					final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					this.currentMetadataTask = assetInfoTask;
					try {
						final String fileName = pendingTrackItem.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						// Asset paths join the playlist folder and file name. For example, folder
						// "tracks" and uri "a.mp3" give "tracks/a.mp3", and an empty or missing
						// folder uses the name alone.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						this.currentMetadataTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Radio175476.this.removeDialog(3);
								}
							});
						}
						return;
					}
				}
				// All other items are fetched remotely by uri.
				final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
				this.currentMetadataTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] { pendingTrackItem.uri });
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed
			// through the handler.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Radio175476.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending pair is cleared for every code, whether the permission was granted or not.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.reset();
			final PlaylistStatus readStatus = Radio175476_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (readStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		bundle.putString("LastBad7Html", this.lastHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The dialog's live scroll offset is read only while the info dialog is showing, and the
		// assignment also updates the field.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			final Intent intent = new Intent("com.ixlevan.jabarradios.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection, android.content.Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered with the local broadcast manager only when its field is
		// null, and onStop unregisters it and resets the field, so starts and stops stay paired.
		if (this.audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.ixlevan.jabarradios.Radio175476.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixlevan.jabarradios.Radio175476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixlevan.jabarradios.Radio175476.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixlevan.jabarradios.Radio175476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixlevan.jabarradios.Radio175476.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		// Before the service connects this call has no effect; onServiceConnected repeats it.
		this.syncPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving.
		if (this.playlistExpandable && !Radio175476_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again.
		if (this.serviceBound) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after restart. stopRefreshAnimation
		// also clears the pending animation flag.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int titleTextColor) {
		// A swatch of -1 leaves the controls background as it is. The title color is still passed
		// on, and -1 there makes applyThemeColor derive the color from the theme.
		if (toolbarSwatchColor != -1) {
			this.toolbarSwatchColor = toolbarSwatchColor;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		this.applyThemeColor(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	static {
		Radio175476.parentChecker = new ParentActivityResolver();
	}

	/**
	 * Brings cache records for each playlist item in line with the files on disk and, when the
	 * service is known, with its playback state, then reports whether any record changed. The
	 * activity field must be set before execute because doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio175476 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				final boolean available = NetworkState.isAvailable();
				final boolean onWifi = NetworkState.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					final boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// Outside the service's playlist, items are compared against AudioItem.empty()
					// instead of the service's current item.
					final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.isCached(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded flag is kept only when the network is available
									// and the cached file exists; otherwise it is cleared.
									if (!(available && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (available && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState cachedState = cacheItem.state;
								// Queued items start downloading when auto-download is enabled and
								// the item is downloadable and not a live stream. A PLAYING or
								// STREAMING record on anything but the service's current item is
								// set to STOPPED.
								if (onWifi && cachedState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cachedState == CacheItem.CacheState.PLAYING || cachedState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other state skips the
							// update.
							if (isCurrentPlaylist && isCurrentItem) {
								final CacheItem.CacheState playState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setStatus(uri, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without the service, only the downloaded flags and DOWNLOADED states are
					// reconciled, by the same rules as above.
					final int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (this.activity.audioCacheService.isCached(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (available && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (available && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean is boxed into the Object result and unboxed again in onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			// Rows are redrawn only when the task was not cancelled and some record changed.
			if (!this.isCancelled() && changed && this.activity.recycler != null) {
				final RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Applies audio service broadcasts to the controls, but only while the service holds this
	 * playlist; all others are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Radio175476.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra must name a PlaybackState constant, since valueOf throws
				// otherwise.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE"));
				intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);
				switch (state) {
					// Stopped resets the seek bar and time, shows play, stops the blink with the
					// time left visible, and clears the title unless it already shows the no_track
					// string.
					case Stopped: {
						if (Radio175476.this.seekBar == null) {
							Radio175476.this.seekBar = (SeekBar) Radio175476.this.findViewById(R.id.seekbar);
						}
						if (Radio175476.this.seekBar != null) {
							Radio175476.this.seekBar.setProgress(0);
						}
						Radio175476.this.setTimeText("0:00");
						Radio175476.this.updateControlButtons(false);
						if (Radio175476.this.progressBlinker != null && Radio175476.this.timeView != null) {
							Radio175476.this.progressBlinker.stop();
							Radio175476.this.timeView.setVisibility(View.VISIBLE);
						}
						if (Radio175476.this.statusText != null && !Radio175476.this.statusText.equals(Radio175476.this.getString(R.string.no_track))) {
							Radio175476.this.setTrackTitle("");
							break;
						}
						break;
					}
					// Preparing shows the now-playing text and the pause button and resets the
					// progress to zero.
					case Preparing: {
						if (Radio175476.this.audioService != null) {
							Radio175476.this.setTrackTitle(Radio175476.this.audioService.getNowPlayingText());
						}
						Radio175476.this.updateControlButtons(true);
						if (Radio175476.this.progressBlinker != null && Radio175476.this.timeView != null) {
							Radio175476.this.progressBlinker.stop();
							Radio175476.this.timeView.setVisibility(View.VISIBLE);
						}
						if (Radio175476.this.seekBar != null) {
							Radio175476.this.seekBar.setProgress(0);
						}
						Radio175476.this.setTimeText("0:00");
						break;
					}
					// Playing resyncs, which also starts the progress loop, and stops the blink.
					// Paused shows play and starts blinking the time.
					case Playing: {
						Radio175476.this.syncPlaybackUi();
						Radio175476.this.updateControlButtons(true);
						if (Radio175476.this.progressBlinker != null && Radio175476.this.timeView != null) {
							Radio175476.this.progressBlinker.stop();
							Radio175476.this.timeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						Radio175476.this.updateControlButtons(false);
						if (Radio175476.this.progressBlinker != null) {
							Radio175476.this.progressBlinker.start();
							break;
						}
						break;
					}
				}
				// After any state change the rows are redrawn so per-row play indicators follow.
				final RecyclerView.Adapter adapter = Radio175476.this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				final String text;
				if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
					if (Radio175476.this.seekBar != null) {
						// A missing seek position counts as 0, so the time shows "0:00".
						final int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
						Radio175476.this.seekBar.setProgress(position);
						Radio175476.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio175476.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0)));
					}
				} else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					text = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
					String title;
					// An empty now-playing text becomes the no_track string. While the service is
					// stopped and the current title is something other than no_track, the title is
					// cleared instead. For example, stopped with title "Song" and new text "X"
					// gives an empty title.
					if (text != null && text.length() != 0) {
						title = text;
						if (Radio175476.this.audioService != null) {
							title = text;
							if (Radio175476.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
								title = text;
								if (Radio175476.this.statusText != null) {
									title = text;
									if (!Radio175476.this.statusText.equals(Radio175476.this.getString(R.string.no_track))) {
										title = "";
									}
								}
							}
						}
					} else {
						title = Radio175476.this.getString(R.string.no_track);
					}
					Radio175476.this.setTrackTitle(title);
				} else if (!"com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action) && "com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
					text = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
					if (text != null) {
						Radio175476.this.setTrackTitle(text);
					}
				}
			}
		}
	}

	/**
	 * Applies playlist manager results: adopts a loaded or expanded playlist, expands when nothing
	 * was loaded, and stops the refresh animation when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlevan.jabarradios.Radio175476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, so it checks whether the service had
				// no playlist or held the old one; only then is the new playlist pushed to it.
				boolean serviceTakesNew = Radio175476.this.audioService != null && (Radio175476.this.audioService.getPlaylist() == null || Radio175476.this.audioService.getPlaylist().isSameAs(Radio175476.this.playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = Radio175476.this.getShuffleMode();
				final Playlist currentPlaylist = Radio175476_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Radio175476.this.playlist = currentPlaylist;
					// Repeat mode is reset to OFF while shuffle mode comes from the stored
					// preference.
					Radio175476.this.playlist.repeatMode = repeatMode;
					Radio175476.this.playlist.shuffleMode = shuffleMode;
					// The service is updated with index mapping first, then the list is rebuilt
					// and the playlist saved again, before the direct hand-over below.
					Radio175476.this.updateServicePlaylist(Radio175476.this.playlist);
					Radio175476.this.updateList();
					Radio175476.this.savePlaylist();
					if (serviceTakesNew) {
						Radio175476.this.audioService.setPlaylist(Radio175476.this.playlist);
						Radio175476.this.audioService.playerType = 3;
					}
					Radio175476.this.syncPlaybackUi();
					if (Radio175476.this.audioService != null) {
						if (Radio175476.this.isPlayingThisPlaylist() && Radio175476.this.audioService.getState() == AudioService.PlaybackState.Paused) {
							if (Radio175476.this.progressBlinker != null) {
								Radio175476.this.progressBlinker.start();
							}
						}
					}
				}
			} else {
				// A playlist that could not be loaded is rebuilt from the resource arrays.
				if ("com.ixlevan.jabarradios.Radio175476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					Radio175476.this.expandPlaylist();
					return;
				}
				if ("com.ixlevan.jabarradios.Radio175476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean serviceTakesNew = Radio175476.this.audioService != null && (Radio175476.this.audioService.getPlaylist() == null || Radio175476.this.audioService.getPlaylist().isSameAs(Radio175476.this.playlist));
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					final Playlist.ShuffleMode shuffleMode = Radio175476.this.getShuffleMode();
					final Playlist currentPlaylist = Radio175476_PlaylistManager.getCurrentPlaylist();
					if (currentPlaylist != null) {
						Radio175476.this.playlist = currentPlaylist;
						Radio175476.this.playlist.repeatMode = repeatMode;
						Radio175476.this.playlist.shuffleMode = shuffleMode;
						Radio175476.this.updateServicePlaylist(Radio175476.this.playlist);
						Radio175476.this.updateList();
						if (serviceTakesNew) {
							Radio175476.this.audioService.setPlaylist(Radio175476.this.playlist);
							Radio175476.this.audioService.playerType = 3;
						}
					}
					// The animation stops after an expansion even when no playlist was delivered.
					Radio175476.this.stopRefreshAnimation();
				} else if (!"com.ixlevan.jabarradios.Radio175476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ixlevan.jabarradios.Radio175476.PlaylistManager.broadcast.ERROR".equals(action)) {
					final String statusName = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						switch (PlaylistStatus.valueOf(statusName)) {
							case ERROR_EXPANDING: {
								Radio175476.this.stopRefreshAnimation();
								break;
							}
							default: {
								break;
							}
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
