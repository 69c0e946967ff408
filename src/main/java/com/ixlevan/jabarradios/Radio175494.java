/*
 * Runs one radio playlist screen. It gets its playlist in one of two ways: it builds the list
 * straight from resource arrays, or it asks Radio175494_PlaylistManager to load or expand it and
 * waits for that manager's broadcasts. The list is shown in a RecyclerView, and the screen binds
 * to AudioService so its buttons and rows can drive playback. The fields playlist and audioService
 * are read by almost every method, and their state decides the result. The one-shot flags
 * autoPlayTrack and autoPlayOnStart are used up by whichever runs first with both present:
 * onServiceConnected or refreshAdapter. onStart binds the service and registers three local
 * receivers, and onStop undoes all of it. Track info and ringtone setting each run as a chain of
 * dialogs, permission requests and callbacks that hand state along through fields.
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
import android.text.format.DateUtils;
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

public class Radio175494 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentActivityResolver parentChecker = new AndromoActivity.ParentActivityResolver();
	/**
	 * Static, so one value serves every instance; isToolbarEnabled returns it unchanged.
	 */
	private static boolean enabledByDefault = true;

	private int toolbarColor;
	/**
	 * The last text given to setTrackTitle. onSaveInstanceState saves it and onCreate puts it
	 * back, so the title survives a rebuild. The receivers compare it with the no_track string to
	 * decide whether to blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private BroadcastReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private BroadcastReceiver setRingtoneReceiver;
	private BroadcastReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * These fields hold the values that dialog 2 shows. showTrackInfo or the asset-failure path in
	 * onPrepareDialog fills them, and onSaveInstanceState saves them one by one so a rebuilt
	 * screen can show the same dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the item whose track info is being fetched, from the context-menu "track info" action
	 * until showTrackInfo or a cancel clears it. It is saved as "GettingTrackInfo", so onCreate
	 * can tell that a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Holds the running info task so that cancelling the progress dialog, or onDestroy, can stop
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isNewHtml treats a uri equal to this value as not new. In that case a live stream's info is
	 * shown with an empty status and no task is started. The value is saved and restored under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistIsExpandable;
	/**
	 * True only on a fresh create that did not come from a notification. It is then used up once
	 * to start track 0.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set to true when a configuration change retains the activity, and set back to false in
	 * onPause.
	 */
	private boolean isRetaining;
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner made before the menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item from the menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be shown. The dialog's OK and cancel listeners clear it, and
	 * onCreate reads it to pick a maximum playlist age of zero.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader metadataLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not chosen yet; onCreate replaces it with StationNames' default station id. Sharing
	 * falls back to that station's name.
	 */
	int stationIconId = -1;
	/**
	 * The ringtone kind (1, 2 or 3) and the playlist index waiting on a permission. Both are -1
	 * when nothing is pending. They carry the request across the permission dialog and the
	 * write-settings screen.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * A single Toast that is created on first use and then reused, so a new message replaces the
	 * text on screen instead of making another toast.
	 */
	private Toast toast = null;
	/**
	 * Starting values only; applyThemeColors replaces both once the toolbar theme or swatch is
	 * known.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeAccentColor = 0xDFFFFFFF;
	/**
	 * The two flags together keep bindService from being called twice. Binding is set before
	 * bindService is called, Bound is set in onServiceConnected, and onStop clears both after it
	 * unbinds.
	 */
	private boolean isServiceBound = false;
	private boolean isServiceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flips on each blink tick, so the time text shows and hides in turn.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, its main thread, so work posted from
	 * background callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * The track index from the "AutoPlayTrack" extra. It is read only on a fresh create, and -1
	 * means none. It takes priority over autoPlayOnStart.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binds the playback service. On connect it aligns the service's playlist with this screen's
	 * playlist, then uses up any pending auto-play request.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is taken to be a ServiceBinder. Its reference may give back null, and the
			// checks below allow for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			isServiceBound = true;
			syncPlaybackUi();
			// A service that is paused on this playlist starts the time text blinking right away,
			// to match what the receiver does on a Paused broadcast.
			if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds this same list, the screen adopts the service's
				// object so both share one current index. When the service holds nothing or an
				// empty list, it is handed this screen's list instead.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setResumePosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePosition(false);
				}
				// Auto-play never interrupts playback. It fires only when the service is stopped,
				// or paused on some other playlist. Example: the service is paused on this same
				// playlist, so canAutoPlay is false and the pending request is just dropped.
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && (playlist.isSameAs(audioService.getPlaylist()) == false));
				// An explicit track index wins. Both flags are cleared so that refreshAdapter
				// cannot start playback a second time.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			isServiceBound = false;
		}
	};

	/**
	 * The cache service connection. It hands the service the shared "audio_cache.dat" name and
	 * this screen's own "Radio175494_cache.dat" name as soon as it connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.saveCacheKey("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio175494_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Losing the cache service also drops the metadata loader.
			metadataLoader = null;
		}
	};

	/**
	 * Each tick shows or hides the time text, in turn, while playback is paused. Every caller that
	 * stops it sets the view back to VISIBLE, because the last tick may have left the text hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(
		new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Moves the seek bar and time text to the service's position once a second. It schedules
	 * itself again only while the service reports that it is playing, so the loop ends on its own
	 * after pause or stop. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Scheduling through whichever view exists keeps the loop on the UI
						// thread; the seek bar is used when present, otherwise the time text.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Title comes first, then the artist, album and year that
	 * are present, joined by commas in brackets; a URL item then gets its uri appended. With no
	 * title, the uri alone is used. Example: title "Song", artist "A", no album, year "1999" gives
	 * "Song (A, 1999)". The result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			final String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				description = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
							if (hasYear) {
								description += ", " + year;
							}
						} else if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				if (item.isUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				final String displayUri = item.uri;
				if ((displayUri != null) && (displayUri.length() > 0)) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Sets a ringtone, notification sound or alarm (kinds 1, 2 and 3) once storage writing is
	 * allowed. The request is stored first so that onRequestPermissionsResult or the rationale
	 * dialog can finish it later. When permission is already granted, the stored pair is cleared
	 * straight away.
	 */
	private void setRingtoneWithPermission(int setRingtoneType, int index) {
		permissionRequestCode = setRingtoneType;
		permissionRequestType = index;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
						PackageManager.PERMISSION_GRANTED) {
			switch (setRingtoneType) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			permissionRequestType = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The positive button requests the permission using the stored kind as its request
				// code, so that onRequestPermissionsResult's case 1, 2 or 3 matches it. Negative
				// or cancel drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio175494.this,
									new String[] {
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionRequestType = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionRequestType = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					setRingtoneType);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load "Radio175494_playlist.json", passing
	 * maxPlaylistAge in milliseconds. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
		Intent playlistManagerIntent = new Intent("com.ixlevan.jabarradios.Radio175494.PlaylistManager.action.LOAD",
			null, this, Radio175494_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175494_playlist.json");
		playlistManagerIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(playlistManagerIntent);
	}

	/**
	 * Clears the pending fetch at once, on the calling thread. The dialog work is posted to the
	 * handler, so this may be called from a background thread. Example: item title "Jazz" with
	 * status title "Now: X" gives the title "Jazz", a blank line, then "Now: X". Artist, album and
	 * year are blanked, so dialog 2 hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Compares by reference with the shared empty status; a non-empty status gets
					// a block with online or offline, listeners, peak, maximum and bitrate, one
					// per line.
					if ((status != null) && (status != ShoutcastStatus.empty())) {
						final String lineSep = System.getProperty("line.separator");
						trackInfoTitle = ((status.getTitle().length() > 0)
								? (item.title + lineSep + lineSep + status.getTitle()) : item.title);
						String shoutcast = getString((status.status != 0)
								? R.string.metadata_status_online : R.string.metadata_status_offline) +
									lineSep + getString(R.string.metadata_current_listeners,
								Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)) + lineSep +
								getString(R.string.metadata_peak_listeners,
								Integer.valueOf(status.peakListeners)) + lineSep +
								getString(R.string.metadata_max_listeners,
								Integer.valueOf(status.maxListeners)) + lineSep +
								getString(R.string.metadata_bitrate,
								Integer.valueOf(status.bitrate));
						trackInfoShoutcast = shoutcast;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) then runs onPrepareDialog, which copies these fields into the
					// dialog's views.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on both the screen's playlist and the service's playlist, which may be two
	 * different objects. The mode's name is saved under PLAYLIST_MODE so getDefaultPlaylistMode
	 * reads it back. A null or empty message means no toast, which is how the menu items set it
	 * quietly.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPlaybackPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Sends the mode to the service through its setter, sets it on the screen's playlist, and
	 * saves its name under REPEAT_MODE. A null or empty message means no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPlaybackPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the `which` argument.
	 * Cancelling with back or an outside touch goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).
			setMessage(message).
			setPositiveButton(android.R.string.ok, clickListener).
			setNegativeButton(android.R.string.cancel, clickListener).
			setOnCancelListener(cancelListener).
			create().
			show();
	}

	/**
	 * Shows exactly one of Play and Pause. Playing counts only when the service holds this
	 * playlist, so playback started from another screen still shows Play here. Missing buttons are
	 * looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri counts as not new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && (html.equals(lastBadHtml) == false);
	}

	// Brings the current service playlist in line with a freshly loaded or expanded one.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// A service that already matches the screen's current playlist keeps its index.
				// Otherwise the new list is taken up only if it is the same playlist as the
				// service's; if not, the method returns without handing anything to the service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the item being
					// played. Otherwise the played item is searched for in the new list, first as
					// an item and then by uri. Example: after an expand moves the playing item
					// from row 4 to row 2, indexOf finds 2 and that becomes the new list's current
					// index.
					if ((index == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service's state lets rows built from the new list show the right
				// playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Keeps the pending ringtone request and, if the user agrees, opens the system write-settings
	 * screen for this package with request code 50. onActivityResult then picks the request back
	 * up. Declining clears it.
	 */
	private void requestWriteSettingsPermission(int setRingtoneType, int index) {
		permissionRequestCode = setRingtoneType;
		permissionRequestType = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						permissionRequestType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionRequestType = -1;
				}
			});
	}

	/**
	 * The time view is found on first use, and again after onStop clears the cached views.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * -1 means no color was given. A contrasting color is then worked out from the toolbar theme's
	 * primary color; if the theme gives none, themeColor stays as it was. The accent color is
	 * derived from the primary color and themeColor. Play, pause, stop, title and time are then
	 * tinted with themeColor.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, themeResId));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		themeAccentColor = themeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			themeAccentColor = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(this, themeResId), themeColor);
		}
		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(themeColor);
		}
		final TextView timeTextView = (TextView)findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(themeColor);
		}
		final ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order: external storage mounted, a playlist present, the index valid with an
	 * item, the item not a live stream, and either a phone-capable device or a kind other than
	 * ringtone. The first check that fails shows its own toast. When all pass, SetRingtoneService
	 * gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if ((isPhoneCapable()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Also stored in statusText, so the title can be saved and compared later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the screen's current index, then reads the item through the adapter, so the adapter
	 * must already exist. Playback starts only when that item and the service both exist;
	 * otherwise only the local index moves. trackTitleView is cleared so that syncPlaybackUi reads
	 * the now-playing title again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem newItem = null;
		if (adapter != null) {
			newItem = adapter.getItem(index);
		}
		if ((newItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePosition(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// With no binding yet, the play intent is also used for binding, and
			// onServiceConnected refreshes the UI once the service connects.
			if (!isServiceBound) {
				isServiceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that setRingtone is given; any other value
	 * throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw(new IllegalArgumentException("Invalid type: " + ringtoneType));
		}
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts a full rebuild of the playlist from resource arrays. A playlist carrying the tag,
	 * shuffle and repeat modes and owner is stored in the manager through setCurrentPlaylist,
	 * while the track resource ids go in the intent. Asking for a save after expanding means the
	 * next load can find the file. The spinner stays up until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast.
	 */
	private void startPlaylistExpand() {
		Intent playlistManagerIntent = new Intent("com.ixlevan.jabarradios.Radio175494.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio175494_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.tag = "Radio175494/radio_playlist_19";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getDefaultPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio175494_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		playlistManagerIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio175494_track_files);
		playlistManagerIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio175494_track_titles);
		playlistManagerIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio175494_track_descriptions);
		playlistManagerIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio175494_track_types);
		playlistManagerIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME",
			"Radio175494_playlist.json");
		playlistManagerIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time, and after that swaps in the current playlist, then
	 * restores the saved scroll row. It then applies the same one-shot auto-play rules as
	 * onServiceConnected, so whichever of the two first sees both a playlist and the service
	 * starts playback and clears the flags.
	 */
	private void refreshAdapter() {
		if (playlistView == null) {
			return;
		}
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio175494);
			playlistView.setAdapter(adapter);
		} else {
			adapter = playlistView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean mustPlay;
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameServicePlaylist = playlist.isSameAs(servicePlaylist);
				mustPlay = false;
				if (audioService.isStopped() ||
						(audioService.isPaused() && (sameServicePlaylist == false))) {
					mustPlay = true;
				}
				if (mustPlay) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				boolean mustPlay;
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameServicePlaylist = playlist.isSameAs(servicePlaylist);
				mustPlay = false;
				if (audioService.isStopped() ||
						(audioService.isPaused() && (sameServicePlaylist == false))) {
					mustPlay = true;
				}
				if (mustPlay) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * A named preferences file for playback modes, separate from the activity's own getPreferences
	 * file, which holds list position and player state.
	 */
	private SharedPreferences getPlaybackPreferences() {
		return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored PLAYLIST_MODE is read back first; without one, the mode comes from the playlist,
	 * then the service, and is SEQUENTIAL when neither is available.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPlaybackPreferences();
		String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			// A stored name that is not a ShuffleMode constant makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return(shuffleMode);
	}

	/**
	 * Scrolls to the row saved by savePlaylistState, or to row 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (playlistLayoutManager != null) {
				playlistLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible (-1). It also saves
	 * the playlist's player state and current index. It runs in onPause and before a refresh.
	 */
	private void savePlaylistState() {
		if (playlistLayoutManager != null) {
			int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSameAs this screen's, in any playback
	 * state, including paused and stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return ((audioService != null) && (playlist != null)) &&
			(playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before Android M there is no write-settings permission, so this is true there.
	 */
	private boolean canWriteSettings() {
		return((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
			Settings.System.canWrite(Radio175494.this));
	}

	/**
	 * A device with no TelephonyManager counts as phone-capable.
	 */
	private boolean isPhoneCapable() {
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		return(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * If the menu does not exist yet, the request is kept in startProgressWhenReady and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshAction() {
		boolean waiting = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			waiting = false;
		}
		startProgressWhenReady = waiting;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service holds this playlist. The title is reloaded only when
	 * trackTitleView has been cleared (after playTrack or onStop). The time comes from the
	 * service's current position. When the service is playing, the once-a-second progress loop is
	 * started.
	 */
	private void syncPlaybackUi() {
		if ((audioService != null) && (isCurrentPlaylistPlaying())) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes to the manager through setCurrentPlaylist before the SAVE request starts;
	 * the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent playlistManagerIntent = new Intent("com.ixlevan.jabarradios.Radio175494.PlaylistManager.action.SAVE",
			null, this, Radio175494_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175494_playlist.json");
		Radio175494_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index means no row was hit and is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each context-menu entry uses its group id for the action and its item id for the row index;
	 * onContextItemSelected reads both back. The track-info entry appears only when the row has an
	 * item, and the ringtone entry only when ringtones are allowed and the device can take calls.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
			final AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((ringtoneAllowed) && (isPhoneCapable())) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return(getString(R.string.Radio175494_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return(false);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return(parentChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return(enabledByDefault);
	}

	/**
	 * Request code 50 comes back from the write-settings screen. If writing is now allowed, the
	 * stored request is retried; it may still stop at the storage permission. If not, the request
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionRequestType != -1)) {
					setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays the current index, or 0 when there is no
	 * playlist. Pause and stop just send the matching action. Previous and next move the service
	 * when it holds this playlist; otherwise they only move the local selection and redraw the
	 * list, without starting playback.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX",
						((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode. Because setShuffleMode saves the new one, each
				// tap flips between SHUFFLE and SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no
				// playlist it counts as OFF, so the first tap picks ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		// Items with id -1 carry no row index, so they go to the default handling.
		if (index == -1) {
			return(super.onContextItemSelected(item));
		}
		Intent intent = null;
		// Group ids: 1-3 ringtone types, 4 share, 6 track info, 11-19 cache and playback actions.
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4:
			if (shareAllowed) {
				if (playlist != null) {
					// Shares the row's description, or the station name when the description comes
					// out empty. With no item, a toast is shown and nothing is shared.
					AudioItem playlistItem = playlist.getItem(index);
					String message = null;
					if (playlistItem != null) {
						message = describeItem(playlistItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to,
									StationNames.getStationName(this, stationIconId));
						}
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
					if (message != null) {
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Downloads without auto-play. When the cache service is not bound, the request goes
		// through a service intent; when it is bound, the service is called directly.
		case 12:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					if (playlistItem.isDownloadable() && (playlistItem.type.isLiveStream() == false)) {
						if (audioCacheService == null) {
							intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", playlistItem.uri);
							intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(playlistItem.uri);
						}
					}
				}
			}
			break;
		case 13:
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					audioCacheService.cancelDownload(playlistItem.uri);
				}
			}
			break;
		// Downloads the row and then plays it. A PLAY PendingIntent for AudioService carries the
		// track index, playlist id, manager prefix, title and a pending load intent for the
		// playlist file, so the service can play once the download finishes. Each PendingIntent
		// gets a fresh code from RequestCodes.next(), so the two do not replace each other.
		case 11:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					if (playlistItem.isDownloadable() && (playlistItem.type.isLiveStream() == false)) {
						int requestCode = RequestCodes.next();
						// This local variable hides the field within this case only.
						Playlist playlist = this.playlist;
						String title = playlistItem.title;
						Intent serviceIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY", null,
							this, AudioService.class);
						serviceIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", playlist.id);
						}
						serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX",
							Radio175494_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							serviceIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", title);
						}
						Intent loadIntent = Radio175494_PlaylistManager.createLoadIntent(this,
							"Radio175494_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(
							this, RequestCodes.next(), loadIntent, 0);
						serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
							loadPendingIntent);
						PendingIntent pendingServiceIntent = PendingIntent.getService(this,
							requestCode, serviceIntent, 0);
						if (pendingServiceIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(playlistItem.uri, false, true,
									pendingServiceIntent);
							} else {
								intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT",
									pendingServiceIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the service holds this playlist and the chosen row is its
		// current index; other rows are ignored.
		case 16:
			if (audioService != null) {
				boolean sameServicePlaylist = true;
				if ((playlist == null) ||
						(playlist.isSameAs(audioService.getPlaylist()) == false) ||
						(playlist.isCurrentIndex(index) == false)) {
					sameServicePlaylist = false;
				}
				if (sameServicePlaylist) {
					audioService.playerType = 3;
					audioService.setResumePosition(false);
					intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			if (audioService != null) {
				boolean sameServicePlaylist = true;
				if ((playlist == null) ||
						(playlist.isSameAs(audioService.getPlaylist()) == false) ||
						(playlist.isCurrentIndex(index) == false)) {
					sameServicePlaylist = false;
				}
				if (sameServicePlaylist) {
					audioService.playerType = 3;
					audioService.setResumePosition(false);
					intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:
			if ((audioService != null) && (playlist != null)) {
				boolean refreshAdapter = false;
				// The row's saved playback position goes back to 0, and the row re-renders after
				// the notify below. If this row is what is playing, playback is stopped first.
				boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
					(playlist.isCurrentIndex(index));
				if (sameServicePlaylist) {
					audioService.playerType = 3;
					audioService.setResumePosition(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getKey(index), 0);
					}
					refreshAdapter = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPlaybackPosition(playlist.getKey(index), 0);
					refreshAdapter = true;
				}
				if (refreshAdapter) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Removes the row's cached file, going through the service intent when the cache service
		// is not bound.
		case 19:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					if (audioCacheService == null) {
						intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI",
							playlistItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteCachedFile(playlistItem.uri);
					}
				}
			}
			break;
		// Stores the item and opens progress dialog 3; its onPrepareDialog starts the matching
		// info task.
		case 6:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					pendingItem = playlistItem;
					showDialog(3);
				}
			}
			break;
		default:
			return(super.onContextItemSelected(item));
		}
		return(true);
	}

	/**
	 * The controls stub is inflated before the buttons are looked up, since the buttons live in
	 * that layout. Saved state comes back next, then the one-shot auto-play flags from the intent.
	 * Last, the playlist is either requested from the manager or built straight from the resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio175494_activity_title);
		final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			final View inflatedLayout = musicControlsStub.inflate();
			if (inflatedLayout == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);
		if (stationIconId == -1) {
			stationIconId = StationNames.getDefaultStationId(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent argsIntent = getIntent();
		if (argsIntent != null) {
			// The auto-play extra is honored only on a fresh create, so rotating the screen does
			// not restart the track.
			autoPlayTrack = (savedInstanceState == null) ? argsIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = argsIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = ((savedInstanceState == null) && (fromNotification == false));
		// When the manager is idle, an expandable playlist is loaded from file, and a fixed one is
		// built here at once. When the manager is already loading or expanding, this screen waits
		// for its broadcast.
		if (Radio175494_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistIsExpandable = Playlist.isExpandable(this,
				R.array.Radio175494_track_types, R.array.Radio175494_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Zero when track info was showing or being fetched, otherwise one day.
				long maxPlaylistAge = showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxPlaylistAge);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.tag = "Radio175494/radio_playlist_19";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
					R.array.Radio175494_track_files, R.array.Radio175494_track_titles,
					R.array.Radio175494_track_descriptions, R.array.Radio175494_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getDefaultPlaylistMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh create recomputes these; after a rebuild the values saved in the
				// instance state are kept.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Radio175494_track_types, R.array.Radio175494_track_files);
			}
			if (Radio175494_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Applies the theme-derived colors first; onToolbarSwatchReady can repaint them later.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info; its OK and cancel listeners clear showingTrackInfo. Dialog 3 is
	 * the progress spinner shown while info loads; cancelling it cancels the pending task.
	 * removeDialog(3) is called elsewhere so the next showDialog(3) builds it fresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)).
				setCancelable(true).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).
				create();
			break;
		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and any spinner request made
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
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
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A task still running would otherwise deliver its result to a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemUsed = true;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
		case R.id.refresh:
			// Saves the scroll row first, so the rebuilt list can scroll back to it.
			savePlaylistState();
			startPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// Shuffle and repeat items still count as unhandled, so the base class also sees them. The
		// repeat items count as handled only when a playlist exists.
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			itemUsed = false;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			itemUsed = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				itemUsed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				itemUsed = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				itemUsed = false;
			}
			break;
		case R.id.share:
			String trackTitle;
			String message = "";
			// The share text is the service's now-playing text, unless it equals the no_track
			// string, with the uri added for URL items. Without a track it describes the
			// playlist's current item; if the text is still empty, it falls back to the station
			// name.
			if ((audioService != null) && (audioService.hasTrack())) {
				trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0) &&
						(trackTitle.equals(getString(R.string.no_track)) == false)) {
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.isUrl())) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				message = describeItem(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
						StationNames.getStationName(this, stationIconId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			break;
		default:
			itemUsed = false;
		}
		return itemUsed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position and player state each time the screen leaves the foreground.
		savePlaylistState();
		isRetaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each section (artist, album, year, stream status, description) is shown with its
			// heading and line only when its text is non-empty. The description's scroll is put
			// back after layout through a post, because scrolling earlier would have no content to
			// scroll.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
				View artist_line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.GONE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				View album_heading = trackInfoView.findViewById(R.id.album_heading);
				View album_line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (album_heading != null) {
						album_heading.setVisibility(View.VISIBLE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (album_heading != null) {
						album_heading.setVisibility(View.GONE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				View year_heading = trackInfoView.findViewById(R.id.year_heading);
				View year_line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (year_heading != null) {
						year_heading.setVisibility(View.VISIBLE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (year_heading != null) {
						year_heading.setVisibility(View.GONE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.VISIBLE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.GONE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				View description_heading = trackInfoView.findViewById(R.id.description_heading);
				View description_line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (description_heading != null) {
						description_heading.setVisibility(View.VISIBLE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(
								R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (description_heading != null) {
						description_heading.setVisibility(View.GONE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// A live stream starts StreamInfoTask, unless its uri equals lastBadHtml; then an
			// empty status is shown at once. Other items use AssetInfoTask for assets and
			// RemoteInfoTask otherwise. With no pending item, dialog 3 is simply removed.
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (isNewHtml(pendingItem.uri)) {
						final AudioItem item = pendingItem;
						pendingItem = item;
						StreamInfoTask.ResultListener listener = new Radio175494StreamInfoListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						String[] uri = { item.uri };
						task.execute(uri);
					} else {
						showTrackInfo(pendingItem, ShoutcastStatus.empty());
					}
				} else {
					final AudioItem item = pendingItem;
					pendingItem = item;
					TrackInfoTask.Listener listener = new Radio175494TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String uri = item.uri;
							String dataFolder = (playlist != null) ? playlist.folder : null;
							// Asset paths get the playlist folder in front when there is one.
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
							if ((dataFolder == null) || ("".equals(dataFolder))) {
								uri = item.uri;
							} else {
								uri = dataFolder + "/" + item.uri;
							}
							task.execute(getAssets().openFd(uri));
						} catch(IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								final AudioItem notifyItem = item;
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = notifyItem.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = notifyItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						String[] uri = { pendingItem.uri };
						task.execute(uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 match the ringtone kinds used by setRingtoneWithPermission. A denied
	 * request does nothing. The pending request is cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			} else {
				setRingtone(this.permissionRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			} else {
				setRingtone(this.permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			} else {
				setRingtone(this.permissionRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the background, an expanded playlist is expanded again, and a saved one is
		// reloaded with a one-day maximum age.
		if (playlistIsExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio175494_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is saved.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor already binding. The receivers are registered once
		// each; onStop unregisters them and sets their fields to null so the next onStart
		// registers them again.
		if ((isServiceBound == false) && (isServiceBinding == false)) {
			isServiceBinding = true;
			Intent intent = new Intent("com.ixlevan.jabarradios.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter mediaStateFilter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
			mediaStateFilter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			mediaStateFilter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
			mediaStateFilter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
			mediaStateFilter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
			mediaStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, mediaStateFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneStateFilter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
			ringtoneStateFilter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
			ringtoneStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneStateFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
				"com.ixlevan.jabarradios.Radio175494.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.ixlevan.jabarradios.Radio175494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.ixlevan.jabarradios.Radio175494.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.ixlevan.jabarradios.Radio175494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.ixlevan.jabarradios.Radio175494.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		syncPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves an expandable playlist only when the manager is not already saving or expanding.
		if ((playlistIsExpandable) && (Radio175494_PlaylistManager.isSavingOrExpanding(this) == false)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (isServiceBound) {
			unbindService(playbackConnection);
			isServiceBound = false;
			isServiceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped, so the next onStart looks them up again and syncPlaybackUi
		// reloads the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRGB, int contrastRGB) {
		// -1 means no swatch, and the controls keep their background; the contrast color is always
		// passed to applyThemeColors.
		if (swatchRGB != -1) {
			toolbarColor = swatchRGB;
			final LinearLayout musicControls = (LinearLayout)findViewById(
					R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(contrastRGB);
	}

	@Override
	protected void onUserLeaveHint() {
		;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from the service's local broadcasts. Every broadcast is ignored unless
	 * the service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
				intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant. Stopped resets the seek bar,
				// time, buttons and blinking, and blanks the title unless it already shows
				// no_track. Paused starts the blinking.
				switch (AudioService.PlaybackState.valueOf(stateExtra)) {
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if ((progressBlinker != null) && (currentTimeView != null)) {
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if ((statusText != null) &&
							(statusText.equals(getString(R.string.no_track)) == false)) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if ((progressBlinker != null) && (currentTimeView != null)) {
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Playing:
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					if ((progressBlinker != null) && (currentTimeView != null)) {
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null) {
						progressBlinker.start();
					}
					break;
				}
				// After any state change the list is redrawn, so the rows show the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Text that arrives while the service is
				// stopped blanks the title, unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							(statusText.equals(getString(R.string.no_track)) == false)) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Takes loaded or expanded playlists from the manager. wasActivePlaylist is worked out before
	 * the field is replaced, because it compares the service's list with the old one. The new list
	 * gets repeat OFF and the default shuffle mode, is synced with the service and shown. A loaded
	 * list is also saved again. NOT_LOADED starts an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.jabarradios.Radio175494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean wasActivePlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				Playlist resultPlaylist = Radio175494_PlaylistManager.getCurrentPlaylist();
				if (resultPlaylist != null) {
					playlist = resultPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					// A service that held this playlist, or held none, gets the new object, so
					// playback follows the refreshed list.
					if (wasActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if ((audioService != null) && (isCurrentPlaylistPlaying())) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.ixlevan.jabarradios.Radio175494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			} else if ("com.ixlevan.jabarradios.Radio175494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasActivePlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				Playlist resultPlaylist = Radio175494_PlaylistManager.getCurrentPlaylist();
				if (resultPlaylist != null) {
					playlist = resultPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					if (wasActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Hidden whether or not a playlist came back, so the spinner cannot stay up.
				hideRefreshAction();
			} else if ("com.ixlevan.jabarradios.Radio175494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlevan.jabarradios.Radio175494.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusExtra = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Runs on a background thread and checks each playlist entry's cache record against the files
	 * on disk and the service's playback. It returns true when any record changed, and
	 * onPostExecute then redraws the list. owner must be set before execute is called.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio175494 owner;

		@Override
		protected final Object doInBackground(Object[] arg0) {
			boolean result = false;
			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				boolean networkConnected = NetworkState.isAvailable();
				boolean mobileAvailable = NetworkState.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean sameServicePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service holds another playlist, the empty item stands in for its
					// current item, so no row counts as the one being played.
					AudioItem serviceItem = (sameServicePlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int playlistTracks = owner.playlist.size();
					for (int i = 0; (i < playlistTracks) && (isCancelled() == false); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameServiceItem = item.isSameAs(serviceItem);
							if (owner.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A record counts as downloaded only when the network is
									// reported available and the file exists under its recorded
									// name.
									boolean downloaded = ((networkConnected) &&
										(owner.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(owner.audioCacheService.getFilePath(
										cacheItem.fileName))).exists());
									if (downloaded == false) {
										owner.audioCacheService.setDownloaded(uri, false);
										result = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean downloaded = ((networkConnected) &&
											(owner.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(owner.audioCacheService.getFilePath(
											cacheItem.fileName))).exists());
										if (downloaded) {
											owner.audioCacheService.setDownloaded(uri, true);
										} else {
											owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued rows start downloading when auto-download is enabled.
								// Rows marked playing or streaming that are not the service's
								// current item go back to STOPPED.
								if ((mobileAvailable) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((item.isDownloadable()) && (item.type.isLiveStream() == false)) {
										owner.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) {
									if ((sameServicePlaylist == false) ||
											(sameServiceItem == false)) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The service's current row is then marked STREAMING, PLAYING or
							// PAUSED to match the service.
							if ((sameServicePlaylist) && (sameServiceItem)) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the service only the file checks run; `continue` skips the result
					// flag for records that needed no change.
					int playlistTracks = owner.playlist.size();
					for (int i = 0; (i < playlistTracks) && (isCancelled() == false); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean downloaded = ((networkConnected) &&
										(owner.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(owner.audioCacheService.getFilePath(
										cacheItem.fileName))).exists());
									if (downloaded == false) {
										owner.audioCacheService.setDownloaded(uri, false);
									} else {
										continue;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean downloaded = ((networkConnected) &&
											(owner.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(owner.audioCacheService.getFilePath(
											cacheItem.fileName))).exists());
										if (downloaded) {
											owner.audioCacheService.setDownloaded(uri, true);
										} else {
											owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
									} else {
										continue;
									}
								}
								result = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(result);
		}

		@Override
		protected final void onCancelled() {
			;
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean refresh = (Boolean)result;
			// A cancelled task, or a run with no changes, leaves the list as it is.
			if ((isCancelled() == false) && (refresh)) {
				if (owner.playlistView != null) {
					RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
