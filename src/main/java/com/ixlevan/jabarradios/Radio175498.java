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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons, and the item-click and
 * context-menu listener for the PlaylistAdapter that refreshPlaylistAdapter creates, so taps on
 * list rows come back to onItemClick and onCreateItemContextMenu here.
 */
public class Radio175498 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enableRetain = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.ParentActivityResolver parentResolver = new AndromoActivity.ParentActivityResolver();

	/**
	 * Set only by onToolbarSwatchReady when it gets a real swatch, and then used as the background
	 * of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * The last text given to setTrackTitle. It is saved as "StatusText" and put back in onCreate,
	 * and the Stopped and now-playing handlers compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * Set when the binder connects and cleared in onDestroy; onServiceDisconnected leaves it set,
	 * so code here guards with null checks or isPlaylistActive rather than serviceBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A background pass that reconciles cache records with files on disk and with the player;
	 * onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The view inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset, so it must be set before either touches dialog 2.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is saved on rotation and reapplied after
	 * layout, and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The row whose info is being fetched while dialog 3 is up. It is saved as "GettingTrackInfo",
	 * so a recreated activity counts the fetch as still pending and restarts it when dialog 3 is
	 * prepared again.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URL that isNewHtml treats as already known bad, so its status fetch is skipped. It
	 * is kept across recreation under "LastBad7Html" and is volatile because it is read outside
	 * the main thread's usual flow.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays need the playlist manager to expand them. Only then does the
	 * screen save the playlist on stop and reload or re-expand it on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service exist. It is set only on a
	 * fresh launch not opened from a notification, and whichever of onServiceConnected or
	 * refreshPlaylistAdapter first sees both clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh entry. Until then startRefreshProgress
	 * cannot expand it and only records startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner that was asked for before the menu existed. It is saved in
	 * instance state and honoured in onCreateOptionsMenu.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog is dismissed or cancelled. It is saved so a
	 * rotated screen shows the dialog again, and it decides which max age loadPlaylist gets in
	 * onCreate.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStatusHelper cacheConnectionTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Holds the id from StationNames.getDefaultStationId, looked up in onCreate while the value is
	 * still -1, and passed to StationNames.getStationName as the fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * -1 means no sound-setting request is in flight. The code is 1, 2 or 3 for ringtone,
	 * notification or alarm, set together with pendingTrackIndex before any dialog or permission
	 * request and reset on every exit path.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the text of the visible one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting values only; applyThemeColor overwrites both from the toolbar theme or the colour
	 * it is given.
	 */
	private int themeColor = -536870913;
	private int themeAccentColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks. serviceBindRequested stops onStart and
	 * playTrack from binding twice before the connection arrives, and onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. With the values here only share is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The visibility that the next blink tick applies, flipped on each tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so it posts to the thread that built the activity. Task callbacks
	 * and dialog code use it to run dialog changes there.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * An explicit track from the "AutoPlayTrack" intent extra, read on a fresh launch only. It
	 * wins over autoPlayPending and is reset to -1 once acted on.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Receives the AudioService binding. On connect it reconciles the service's playlist with this
	 * screen's and then carries out any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference whose get() can return null, which is why the steps
			// below check audioService again before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateControls();
			// A service already paused on this playlist makes the time text blink straight away,
			// as the Paused broadcast would.
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already plays an equal playlist, its instance is adopted so the
				// current index and state shown come from the service. A different non-empty
				// service playlist is left alone here.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setResumePosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, gets this screen's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePosition(false);
				}

				// && binds tighter than ||, so auto-play runs when the service is stopped, or when
				// it is paused on some other playlist. For example, a service paused on this same
				// playlist gives false, and the paused track is not replaced.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// An explicit auto-play index takes priority, and returning here also clears
				// autoPlayPending so track 0 is not started as well.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}

				// Without an explicit index, a fresh launch starts from the first track.
				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// On connect the cache service gets two file names, "audio_cache.dat" through
			// saveCacheKey and this screen's "Radio175498_cache.dat" through loadIfNotMissing.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.saveCacheKey("audio_cache.dat");
			cacheService.loadIfNotMissing("Radio175498_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Losing the cache service also drops the cacheConnectionTask helper.
			cacheConnectionTask = null;
		}
	};
	/**
	 * Each tick flips the current-time view between VISIBLE and INVISIBLE. It is used
	 * while paused, and stopBlinking forces it back to visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Refreshes the seek bar and the time text from the service position, then posts itself again
	 * after 1000 ms while the service is playing, so it stops by itself once playback stops or
	 * pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service has none; the bar still gets -1 but the
					// text shows "0:00".
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// With a seek bar the repost goes through the bar; without one it goes
						// through the time view below.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				// No seek bar is shown, so only the time text changes.
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the "listening to" share text for one item. For example, title "Song", artist "A", no
	 * album, year "1999" gives "Song (A, 1999)"; a URL item gets " " plus its uri appended, and an
	 * item with no title falls back to its uri alone. The result always passes through the
	 * listening_to string, with an empty argument for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details in parentheses are added only when at least one of artist, album or year
				// is non-empty, and they join with ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}

				// Only URL items get their address in the text; local files show only the title.
				if (item.isUrl()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				// With no title the uri alone is used, and an empty uri leaves the text empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 * The code and index are stored first so the permission callbacks can finish the job later.
	 */
	private void setSoundWithPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		// 0 is PERMISSION_GRANTED, so this branch runs only while external storage writing is not
		// yet allowed.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// After an earlier refusal, the reason is explained first and the system request is
			// sent only if the user accepts.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// -1 is the positive button and -2 the negative one. Any answer except OK
						// drops the pending request.
						switch (which) {
							case -2:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							case -1:
								// The stored request code is passed as the permission request
								// code, so onRequestPermissionsResult can tell ringtone,
								// notification and alarm apart.
								ActivityCompat.requestPermissions(Radio175498.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			// The pending values stay set so onRequestPermissionsResult can use the track index;
			// that callback clears them.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// The permission is already held, so the sound is set at once.
		switch (requestCode) {
			case 1:
				startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Cleared after a direct run, just as the permission callbacks clear them.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than
	 * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, and the second one starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlevan.jabarradios.Radio175498.PlaylistManager.action.LOAD", null, this,
				Radio175498_PlaylistManager.class);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175498_playlist.json");
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends a track info fetch: the task and pending item are cleared at once, and the dialog
	 * switch is posted to the handler so it runs on the activity's thread even when called from a
	 * task callback.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// Removing dialog 3 before showing dialog 2 closes the spinner; the fields are filled
			// before showDialog so onPrepareDialog finds them ready.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Drops only the task reference; the pending item and the dialogs are left as they are.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
	}

	/**
	 * Only the saved scroll offset is reset, so the next showing starts at the top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * The mode is applied to both the local and the service playlist and persisted as
	 * "PLAYLIST_MODE", which getPlaylistMode reads back.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// commit writes synchronously, so getPlaylistMode sees the new mode at once.
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist and stores it as
	 * "REPEAT_MODE". A playlist that PlaylistManagerReceiver installs is set to OFF again rather
	 * than to the stored value. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Fills the track info dialog fields, adding the server status for a stream.
	private void fillTrackInfo(AudioItem item, ShoutcastStatus status) {
		String statusText;
		// ShoutcastStatus.empty() is compared by reference, so only that exact shared instance
		// counts as "no status"; any other instance, even an empty one, gets the full status
		// block.
		if (status != null && status != ShoutcastStatus.empty()) {
			// The status title goes under the item title after a blank line. For example,
			// "Station" with status title "Song" becomes "Station", a blank line and then "Song".
			String separator = System.getProperty("line.separator");
			trackInfoTitle = status.getTitle().length() > 0
					? item.title + separator + separator + status.getTitle() : item.title;
			statusText = new StringBuilder()
					.append(getString(status.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			statusText = "";
		}

		// Artist, album and year are cleared, so onPrepareDialog hides those three sections for
		// every item shown through here.
		trackInfoShoutcast = statusText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which tells them apart by its which argument;
		// dismissing the dialog goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while this screen's playlist is the one playing. Play and pause are
		// toggled between VISIBLE and GONE, so exactly one of them takes space.
		boolean showPause = playing && isPlaylistActive();
		// Buttons are looked up lazily and cached, so this also works before onCreate has wired
		// them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the path the cache
	 * service builds for that name exists on disk.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * False for null and for the URL stored in lastBadHtml; any other URL counts as new and gets a
	 * fresh status fetch.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not change system settings. On OK it opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult then continues with the
	 * stored code and index.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					case -1:
						// Any answer other than OK clears the pending request, so a later
						// onActivityResult has nothing to resume.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands a newly loaded playlist to the service, keeping the track it is on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. A service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// When the service playlist no longer matches the shown one but is the same list as
			// the new one, the new playlist takes over the service's position before the service
			// is switched to it.
			if (servicePlaylist != null) {
				// Playlist.prepareComparison() runs before matches() and isSameAs() are trusted below.
				Playlist.prepareComparison();
				// A service playlist that neither matches the shown playlist nor equals the new
				// one belongs to another screen, and the method returns without touching the
				// service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is trusted only when it points at the item actually
					// playing. Otherwise the playing item is looked up in the new list, first by
					// identity and then by uri, and -1 means not found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index that is not valid in the new list leaves its current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state so rows can show playing or
				// paused.
				newPlaylist.playerState = audioService.getState();
			}

			// The service always ends up holding the new playlist here, except on the early return
			// above.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text and then reused for every message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means derive a contrasting colour from the toolbar theme's primary colour. If
	 * no toolbar theme is set, themeColor keeps its previous value. The result tints the play,
	 * pause and stop icons and colours the title and time text.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, theme));
				this.themeColor = color;
			}
		} else {
			this.themeColor = color;
		}

		// The accent starts as the theme colour and, with a toolbar theme, is adjusted against the
		// toolbar's primary colour.
		this.themeAccentColor = this.themeColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.themeAccentColor = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(this, theme), this.themeColor);
		}

		// Each view is optional, so a layout without the controls skips it quietly.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.themeColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.themeColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * type is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, as used by
	 * getSoundTypeName. Live streams are refused, and so is a ringtone on a device without phone
	 * radio. Every failure is reported with a long toast.
	 */
	private void startSetRingtoneService(int index, int type) {
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, then phone radio for ringtones. The first failure shows its toast and stops.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}

				if (item != null) {
					// A live stream has no fixed audio file to use as a sound.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The service gets the item, the playlist's folder and the sound type. Its
					// results come back as broadcasts to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * The looked-up view is cached in currentTimeView, which the blink timer and progressUpdater
	 * also use.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Makes a row the current track and asks the service to play it. The local index changes even
	 * when nothing plays, but playing needs the adapter to have an item at that index and a
	 * connected service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The cursor moves first, so the row highlight follows the tap even if the service is
			// not connected.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The service is handed this playlist before the PLAY intent, so TRACK_INDEX refers to
		// this list.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePosition(false);
			// startService is used so playback keeps running after this screen unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updateControls read the now-playing text again,
			// because it only sets the title while that view is null.
			trackTitleView = null;
			// If the service is not bound yet, the same intent is used to bind, and
			// onServiceConnected updates the controls.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}

			updateControls();
		}
	}

	/**
	 * Stores the text in statusText even when no title view exists, so it survives recreation
	 * through the saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			nameId = R.string.alarm_sound;
		}

		return getString(nameId);
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts a fresh expansion. An empty playlist with this screen's tag, automatic source, stored
	 * shuffle mode and repeat off is handed to the manager first, then the resource arrays are
	 * sent so the manager fills, saves and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.jabarradios.Radio175498.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio175498_PlaylistManager.class);
		// The playlist is built before the intent is sent, so the manager already holds it when
		// the EXPAND action arrives.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.tag = "Radio175498/radio_playlist_23";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio175498_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175498_track_files);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175498_track_titles);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio175498_track_descriptions);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175498_track_types);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175498_playlist.json");
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh spinner keeps running until the EXPANDED or ERROR_EXPANDING broadcast stops
		// it.
		startRefreshProgress();
	}

	/**
	 * Shows the current playlist and carries out pending auto-play. The first call creates the
	 * adapter with this activity as both listeners and later calls only swap the playlist;
	 * auto-play waits for onServiceConnected while the service is missing.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// Creating the adapter only once keeps its listeners and layout, and later loads reuse it.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio175498));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The saved scroll position is applied after the data changes, so it points into the new
		// rows.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// The same rule as in onServiceConnected: play when stopped, or when paused on another
			// playlist. An explicit index is consumed even when it does not play.
			if (autoPlayTrackIndex >= 0) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// With nothing pending, return early and leave the flags as they are.
				if (!autoPlayPending) {
					return;
				}

				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Private preferences file that holds the stored shuffle and repeat modes.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored "PLAYLIST_MODE" wins; without one, the mode comes from the playlist, then the
	 * service, and is SEQUENTIAL when neither is available.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// The stored name must be a ShuffleMode constant; valueOf throws IllegalArgumentException
		// for any other string.
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPlayerPreferences();
		String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * getPreferences(0) is this activity's own private file. Without a saved "listIndex" the list
	 * scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Records the first fully visible row so the list can scroll back to it, plus the playlist's
	 * state and current track.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and it is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// Writes the playerState name and current track index only when a playlist
						// exists; the scroll position is written either way.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Forcing the view visible means a stop during the hidden phase does not leave the time
	 * invisible.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when both exist and the service holds a playlist equal to the shown one.
	 * Broadcasts and prev/next are gated on it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Sets the bar to 0 and the text to "0:00"; used on Stopped.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * 0 is PHONE_TYPE_NONE. A missing TelephonyManager is counted as having a phone, so ringtones
	 * stay allowed then.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * "mounted" is the value of MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * With the refresh item present, its action view is expanded now. Otherwise
	 * startProgressWhenReady is set and onCreateOptionsMenu calls this again.
	 */
	private void startRefreshProgress() {
		boolean startLater;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		} else {
			startLater = true;
		}

		startProgressWhenReady = startLater;
	}

	/**
	 * Also clears the deferred flag, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Changes nothing unless the service plays this playlist. It shows the position, schedules
	 * progressUpdater while playing and sets the play/pause buttons.
	 */
	void updateControls() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				// The title is filled only while no title view is cached. After playTrack or
				// onStop clears it, this fetches the service's now-playing text again.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// progressUpdater takes over the once-a-second refresh from here.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed to the manager before the SAVE intent, and the manager writes it to
	 * the same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.jabarradios.Radio175498.PlaylistManager.action.SAVE", null, this,
				Radio175498_PlaylistManager.class);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175498_playlist.json");
		Radio175498_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions, such as -1 for a row already gone from the adapter, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the flag and a phone radio.
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio175498_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names from a resource array, used by the base class to resolve parent screens.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared resolver with the "material" style.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 comes back from the write-settings screen that requestWriteSettings opened. If
	 * writing is now allowed and a request is pending, it continues to the storage permission
	 * step; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this code is handled here; every code is still passed to the superclass.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop always go to the service when it is connected. Prev and next go to the
	 * service only while this playlist is active, and otherwise just move the local cursor.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands this playlist to the service and sends its current index, or 0
				// without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When another playlist is playing, prev only moves this list's cursor and redraws
				// it without starting playback.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}

				// No playlist and no active service shows an error toast.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}

				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// A toggle: SEQUENTIAL goes to SHUFFLE and any other mode goes to SEQUENTIAL, each
				// with its own toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}

				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
				// cycle starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Item ids are row positions from onCreateItemContextMenu, and -1 is left to the superclass.
	 * The group id picks the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Stores the row and shows progress dialog 3; onPrepareDialog for that dialog starts the
		// actual fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					pendingTrackInfoItem = selected;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intent = null;
		boolean changed = false;
		switch (groupId) {
			// Groups 1 to 3 take the same path: with write-settings access they go straight to the
			// storage permission step, otherwise the settings screen is asked for first.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemId);
					} else {
						requestWriteSettings(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemId);
					} else {
						requestWriteSettings(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemId);
					} else {
						requestWriteSettings(3, itemId);
					}
				}
				break;
			// Shares text/plain through ACTION_SEND, with a toast when there is no playlist or the
			// row has no item.
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							String text = buildNowPlayingText(selected);
							// An empty text falls back to "listening to" plus the station name.
							String shareText = text.length() == 0
									? getString(R.string.listening_to, StationNames.getStationName(this, defaultColor)) : text;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download, then play. A PLAY PendingIntent carrying the track, playlist id, manager
			// prefix and title is built, plus a nested LOAD PendingIntent so the service can
			// reload this playlist. The download is then queued with that intent as the callback.
			case 11:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						// Each PendingIntent takes a fresh request code. Extras do not tell
						// PendingIntents apart, so equal requests with the same code would reuse
						// one intent and its old extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX",
								Radio175498_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", title);
						}

						// The load intent reads the same JSON file as loadPlaylist.
						Intent loadIntent = Radio175498_PlaylistManager.createLoadIntent(this, "Radio175498_playlist.json");
						playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// Flags 0 means an existing matching PendingIntent is returned as it
						// stands.
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null) {
							// A bound cache service queues the download directly; otherwise the
							// cache service is started with a DOWNLOAD intent carrying the same
							// auto-play request.
							if (cacheService != null) {
								cacheService.enqueueDownload(selected.uri, false, true, service);
							} else {
								Intent downloadIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 only downloads, with no auto-play; downloadable, non-live items only.
			case 12:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.downloadFile(selected.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing is sent.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						cacheService.cancelDownload(selected.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row that is the current track of the playlist the
			// service is playing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setResumePosition(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setResumePosition(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets the stored playback position to 0; changed then decides whether the list is
			// redrawn.
			case 18:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setResumePosition(false);
						// Playback is stopped before the cached position is reset, so the file is not
						// in use while it is cleared.
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getKey(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getKey(itemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// the cache service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCachedFile(selected.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up views and state, then obtains the playlist by one of three paths: load or expand
	 * through the manager, build directly from resources, or wait for a load already under way.
	 * Saved state is read before the playlist path, because its flags choose the max age for
	 * loading.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio175498_activity_title);
		// The stub becomes the radio controls layout; if inflating gives nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler and its layout manager must exist before refreshPlaylistAdapter or
		// restoreListPosition run further down.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The default station id is looked up only while it still has its initial -1.
		if (defaultColor == -1) {
			defaultColor = StationNames.getDefaultStationId(this);
		}

		boolean trackInfoPending;
		// Restores the track info dialog fields, the status title and the menu flags, so a rotated
		// screen shows the same dialog and refresh state.
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A fetch that was running before recreation counts as pending track info.
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			// A saved status title is shown at once, before the service reports anything.
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The explicit auto-play track is read only on a fresh launch, so rotating never
			// replays it.
			autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// Recreated screens and launches from a notification do not auto-play.
		autoPlayPending = bundle == null && !fromNotification;
		// When the manager is not loading yet, this screen starts the work. When it is, the
		// playlist will arrive by broadcast.
		if (!Radio175498_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio175498_track_types,
					R.array.Radio175498_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day. With track info showing or pending after recreation, a
				// max age of 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A playlist that needs no expansion is built straight from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.tag = "Radio175498/radio_playlist_23";
				Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Radio175498_track_files,
						R.array.Radio175498_track_titles, R.array.Radio175498_track_descriptions,
						R.array.Radio175498_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh launch during a load the flags are worked out again; a recreated screen
			// keeps its saved values.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio175498_track_types, R.array.Radio175498_track_files);
			}

			// A running expansion shows the refresh spinner now, or as soon as the menu exists.
			if (Radio175498_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
		setVolumeControlStream(3);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The window service's default display gives the current rotation.
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 is the track info dialog and dialog 3 the indeterminate "getting track info"
	 * spinner; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The inflated view is kept so onPrepareDialog can fill it on each showing; both
				// OK and cancel clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner stops the running fetch and forgets the pending item, and
				// removeDialog makes the next showing build a new dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Share and refresh are kept or removed by flags. The deferred refresh spinner is started here
	 * once the menu item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// 2 is SHOW_AS_ACTION_ALWAYS, so share sits on the toolbar.
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Without the refresh action refreshMenuItem stays null, so startRefreshProgress only
		// records the request.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A fetch still running is cancelled so its callback does not reach this destroyed screen. The
	 * service reference is dropped as well.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for handled items, otherwise falls back to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so refreshPlaylistAdapter can
				// scroll back to it once the new list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Share prefers the service's now-playing text, then the current playlist item, and
			// falls back to the station name.
			case R.id.share: {
				String text = "";
				// A now-playing text equal to no_track is not shared; a URL track still gets its
				// address appended.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// With nothing playing, the playlist's current item is described through
					// buildNowPlayingText.
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				String shareText = text.length() == 0
						? getString(R.string.listening_to, StationNames.getStationName(this, defaultColor)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// The stop entry works like the stop button and is handled even when no service is
			// connected.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position and player state are saved whenever the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. For dialog 3 the fetch for
	 * pendingTrackInfoItem starts here, so a dialog restored after rotation fetches again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section is shown with its heading and divider only when its text is non-empty;
		// otherwise all three go GONE.
		if (id == 2) {
			// Runs only while the info is meant to be visible and the view has been inflated.
			if (showingTrackInfo && trackInfoView != null) {
				// An empty or missing title shows the track_has_no_title text.
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out; scrolling
						// before layout would have no effect.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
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
				return;
			}
		} else if (id == 3) {
			// The fetch type depends on the item: live streams get a status fetch, assets a local
			// file read, and anything else a remote fetch. The task is stored so cancelling or
			// onDestroy can stop it.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A stream URL recorded in lastBadHtml skips the network and shows the item with
				// an empty status.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoTaskCallback callback = new StreamInfoTaskCallback(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					// Passing the shared empty instance makes fillTrackInfo leave out the status
					// block.
					showTrackInfo(item, ShoutcastStatus.empty());
					return;
				}

				pendingTrackInfoItem = item;
				TrackInfoTaskCallback callback = new TrackInfoTaskCallback(this, item);
				// Asset paths are joined with the playlist folder. For example, folder "audio" and
				// uri "a.mp3" open "audio/a.mp3"; a null or empty folder uses the uri alone.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Radio175498TrackInfoErrorRunnable(this, item));
						}
						return;
					}
				}

				RemoteInfoTask task = new RemoteInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no pending item the spinner is removed through the handler rather than in the
			// middle of preparing it.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound requests from setSoundWithPermission. Other codes go to the
	 * superclass. The pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults means the request was interrupted; 0 is
				// PERMISSION_GRANTED.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Coming back from the background, an expandable playlist is refreshed according to the
	 * manager's last status: EXPANDED expands again and SAVED reloads with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio175498_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining state; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those onCreate reads. The pending item is saved only while a fetch runs.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service unless a bind is already connected or requested, registers the
	 * three local receivers once each, and refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is read again on every start.
		playbackSource = PodcastPreferences.getPlayerType(this);
		// The START action with player type 3 is used only to bind; the connection callback does
		// the rest.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.ixlevan.jabarradios.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Null checks keep the receivers from being registered twice; onStop clears them so the
		// next start registers again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.Radio175498.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.jabarradios.Radio175498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.jabarradios.Radio175498.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.jabarradios.Radio175498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.jabarradios.Radio175498.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the state at once if the service is already connected; otherwise
		// onServiceConnected does it.
		updateControls();
	}

	/**
	 * Undoes onStart in reverse: saves, cancels the cache pass, unbinds, unregisters the receivers
	 * and forgets cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Radio175498_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both bind flags are cleared, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these cached views makes the next updateControls or progress pass look them up
		// and fetch a new title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A swatch of -1 leaves the controls background alone. The text colour goes to
	 * applyThemeColor, where -1 also means derive the colour from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// Only a real swatch replaces the saved toolbar colour and repaints the controls bar.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// Called after any background change, so the icons and text keep contrast with the bar.
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Turns manager broadcasts into the shown playlist. LOADED and EXPANDED install the manager's
	 * current playlist with repeat off and the stored shuffle mode; NOT_LOADED starts an
	 * expansion; an ERROR with status ERROR_EXPANDING stops the spinner; SAVED needs nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.ixlevan.jabarradios.Radio175498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			// updateService is worked out against the playlist shown before the new one replaces
			// it. It turns false when there is no service, or when the service holds a different
			// non-null playlist.
			boolean updateService = true;
			if (loaded) {
				// This leaves the service alone when it is busy with another screen's playlist.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				// Repeat is reset to OFF on every load, while shuffle keeps the stored preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio175498_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// Only a loaded playlist is saved back; the expansion path skips this because
					// the manager already saves after expanding.
					savePlaylist();
					// updateService can only be true when audioService is non-null, so the call
					// cannot hit a null service.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateControls();
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}

			// A missing or stale saved playlist falls back to expanding from the resource arrays.
			if ("com.ixlevan.jabarradios.Radio175498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// Same steps as LOADED, without the save, and the refresh spinner is stopped even when
			// the manager has no playlist.
			if ("com.ixlevan.jabarradios.Radio175498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio175498_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stopping here also covers an expansion that produced no playlist.
				stopRefreshProgress();
				return;
			}

			// The status extra must name a PlaylistStatus constant, since valueOf throws on any
			// other string.
			if (!"com.ixlevan.jabarradios.Radio175498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlevan.jabarradios.Radio175498.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reflects the service's broadcasts in the controls, but only while this playlist is the
	 * active one; broadcasts about other playlists are dropped before any work.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Without this check another screen's playback would change this screen's title and
			// buttons.
			if (!isPlaylistActive()) {
				return;
			}

			// The state extra must name a PlaybackState constant. Each state sets the buttons and
			// the blinking; afterwards the list is redrawn so row markers follow.
			if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
				intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing already shows pause and resets the time, so the controls react
					// before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped clears the title, unless it already shows no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The no_track text stays so that the screen keeps saying nothing is
						// loaded.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused keeps the position shown and makes it blink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Redrawn after every state change because rows show the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// Without a seek bar only the time text follows the position.
			if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				}

				int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(position));
				return;
			}

			// An empty text shows no_track. A real text is blanked while the service is stopped
			// and the title is not no_track, so a stopped player shows no stale title.
			if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
				return;
			}

			// Only ERROR is handled here; its message replaces the title when present.
			if (!"com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Runs in the background to bring cache records in line with the files on disk and the player.
	 * It returns whether any record changed so onPostExecute can redraw the list. The per-track
	 * checks differ with and without a connected service.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist current = playlist;
			boolean changed = false;
			if (current != null && cacheService != null) {
				// storageReady gates every check on the cached file; connected gates starting
				// queued downloads.
				boolean storageReady = NetworkState.isAvailable();
				boolean connected = NetworkState.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean active = playlist.isSameAs(audioService.getPlaylist());
					// When another playlist is active, the empty item stands in for the playing
					// track, so isPlayingTrack is false for every row.
					AudioItem playing = active ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					// isCancelled is checked on each pass, so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isPlayingTrack = track.isSameAs(playing);
							if (cacheService.isCached(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// A record marked downloaded whose file cannot be confirmed is set
								// to not downloaded, and a DOWNLOADED state without the flag is
								// either confirmed or reset to NONE.
								if (cacheItem.downloaded) {
									if (!(storageReady && isCachedFileAvailable(cacheItem.fileName))) {
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// The flag is set only when the file exists; otherwise the
									// record goes back to NONE.
									if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setDownloaded(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The state is read from the record fetched before the updates
								// above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when connected is true and the track
								// is a downloadable non-live file.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										cacheService.downloadFile(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!active || !isPlayingTrack)) {
									// A record still marked playing or streaming for a track that
									// is not the one playing is set to STOPPED.
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The playing track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused.
							if (active && isPlayingTrack) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// Neither playing nor paused leaves the record as it is and
									// moves to the next track.
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}

								cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run, and no playback state is
					// touched.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (cacheService.isCached(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setDownloaded(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The result is redrawn only if the pass was not cancelled, reported a change and the
		 * recycler still exists.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
