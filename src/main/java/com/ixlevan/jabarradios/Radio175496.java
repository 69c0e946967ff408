/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * keeping the player bar, the list rows and the service's playlist in step. The playlist is either
 * built at once from resource arrays or requested from the Radio175496_PlaylistManager service.
 * That service's load, expand and error results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers; onStop
 * saves, cancels the cache sync task, unbinds and unregisters them, so every callback that touches
 * audioService must cope with it still being null. Playback state reaches the UI through
 * AudioServiceReceiver broadcasts, the once-a-second progressUpdater and a blink timer used while
 * paused, while row context menus and the options menu dispatch share, track-info, caching and
 * set-as-sound actions.
 */
package com.ixlevan.jabarradios;

import android.Manifest;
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

public class Radio175496 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio175496_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static boolean sEnabled = true;
	/**
	 * One resolver is shared by every instance of this activity; isParentReachable asks it whether
	 * the parent screen in the "material" group can be reached.
	 */
	private static AndromoActivity.ParentActivityResolver parentChecker = new AndromoActivity.ParentActivityResolver();
	private int toolbarColor;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * under STATE_STATUS_TEXT and restored in onCreate, and the service receiver compares it with
	 * the no_track string to decide whether a title is showing.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the track info dialog. showTrackInfo fills them,
	 * onPrepareDialog copies them into the views, and onSaveInstanceState/onCreate carry them
	 * across recreation so the dialog can be rebuilt after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched while the progress dialog is up. It is set before
	 * showDialog(DIALOG_PROGRESS), read in onPrepareDialog to start the fetch, cleared when
	 * showTrackInfo runs or the fetch is cancelled, and parcelled as "GettingTrackInfo" so a fetch
	 * in progress survives recreation.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by isDifferentFromLastHtml: when they are equal the stream
	 * query is skipped and the dialog opens with an empty status.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected android.support.v7.widget.RecyclerView recyclerView;
	protected android.support.v7.widget.LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshButton runs before the options menu exists; onCreateOptionsMenu reads it
	 * and expands the refresh item once that item has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
	 * for expandable playlists and it is saved with the instance state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheStatusHelper cacheObserver;
	private PlayerType playerSource = PlayerType.STREAM;
	/**
	 * bindPending is raised as soon as bindService is issued, and serviceBound only in
	 * onServiceConnected. onStart checks both so that a second start before the connection arrives
	 * does not bind again; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
	 * saved state. -1 means none; the first of updatePlaylistView or onServiceConnected that can
	 * act plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
	 * playlist, NOT_LOADED falls back to expanding from resources, and ERROR collapses the refresh
	 * progress for expand failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.jabarradios.Radio175496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: it is true when the service has
				// no playlist or holds one that isSameAs the old playlist. In either case the
				// service is switched to the new object below, so it never keeps playing a stale
				// copy.
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// A loaded playlist always starts with repeat OFF, while shuffle comes from
				// getShuffleMode, so the user's saved shuffle choice survives a reload.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pendingPlaylist = Radio175496_PlaylistManager.getCurrentPlaylist();

				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the sync copies the service's current index and player state
					// into the new playlist before the adapter redraws it, and only then is it
					// written back to the playlist file.
					syncPlaylistAndServicePlaylist(playlist);
					updatePlaylistView();
					savePlaylistToFile();

					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// After a load the player bar is refreshed, and if this playlist is paused in
					// the service the time text starts blinking just as onServiceConnected does.
					syncPlaybackUi();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if ("com.ixlevan.jabarradios.Radio175496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays;
				// startPlaylistExpand also shows the refresh progress until EXPANDED or ERROR
				// arrives.
				startPlaylistExpand();
			} else if ("com.ixlevan.jabarradios.Radio175496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same install steps as LOADED, without the save, because the expand request
				// already asks the manager to save after expanding. The refresh progress is
				// collapsed in every case, even when the manager has no current playlist.
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pendingPlaylist = Radio175496_PlaylistManager.getCurrentPlaylist();

				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistAndServicePlaylist(playlist);
					updatePlaylistView();

					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshButton();
			} else if ("com.ixlevan.jabarradios.Radio175496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ixlevan.jabarradios.Radio175496.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other string. Only ERROR_EXPANDING changes the
				// UI here, by collapsing the refresh progress; other errors are ignored.
				String statusName = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Refreshes the time text, and the seek bar when one exists, from the service position. It
	 * reposts itself after 1000 ms only while the service reports isPlaying, so the loop ends on
	 * its own after pause or stop. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Lower-cases the literal, so the result is "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for an item. A non-empty title gets the non-empty album, artist and
	 * year joined by ", " in brackets, then " " and the uri for URL items. Example: title "Song",
	 * album "A", no artist, year "1999" gives "Song (A, 1999)". Without a title only the uri is
	 * used, and with neither an empty string is used. The result is always wrapped in the
	 * listening_to format string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			if (title != null && title.length() > 0) {
				final String SPACE = " ";
				final String COMMA_SPACE = ", ";
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += COMMA_SPACE + artist;
							if (hasYear) {
								title += COMMA_SPACE + year;
							}
						} else if (hasYear) {
							title += COMMA_SPACE + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += COMMA_SPACE + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isUrl()) {
					if (title.length() > 0) {
						title += SPACE;
					}
					title += item.uri;
				}
				nowPlayingText = title;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * These ids serve as context-menu group ids, and onContextItemSelected switches on the group
	 * id. RINGTONE, NOTIFICATION and ALARM (1 to 3) are also used as permission request codes, so
	 * onRequestPermissionsResult maps them back to RingtoneManager types.
	 */
	private static final int ACTION_RINGTONE = 1;
	private static final int ACTION_NOTIFICATION = 2;
	private static final int ACTION_ALARM = 3;
	private static final int ACTION_SHARE = 4;
	private static final int ACTION_TRACK_INFO = 6;
	private static final int ACTION_PLAY_AND_CACHE = 11;
	private static final int ACTION_CACHE = 12;
	private static final int ACTION_CANCEL_CACHING = 13;
	private static final int ACTION_TAG_START = 14;
	private static final int ACTION_TAG_PLAY_IN_NOTIFICATION = 15;
	private static final int ACTION_TAG_PAUSE = 16;
	private static final int ACTION_TAG_STOP = 17;
	private static final int ACTION_CLEAR_ITEM = 18;
	private static final int ACTION_DELETE_CACHE = 19;

	/**
	 * Stays -1 until onCreate asks StationNames for the default; share actions use it to name the
	 * station when no track text exists.
	 */
	int defaultStationId = -1;
	/**
	 * Carry the requested action and row across asynchronous permission prompts; -1 means nothing
	 * is pending. Every exit path (grant, denial, cancel, negative button) resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Second step of set-as-sound: the pending pair is stored first because the rationale dialog
	 * and onRequestPermissionsResult need it later. Without storage permission it either shows the
	 * rationale dialog, whose positive button requests with pendingPermissionType as the code, or
	 * requests directly with type as the code, and returns. onRequestPermissionsResult then
	 * finishes the job. With permission it maps the action to a RingtoneManager type at once.
	 */
	private void setSoundWithPermission(int type, int which) {
		pendingPermissionType = type;
		pendingPermissionTrack = which;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean allowed = permission == PackageManager.PERMISSION_GRANTED;
		String permissionRequest = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (!allowed) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionRequest)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio175496.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
									break;
								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
			return;
		}

		switch (type) {
		case ACTION_RINGTONE:
			setAsSound(which, RingtoneManager.TYPE_RINGTONE);
			break;
		case ACTION_NOTIFICATION:
			setAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ACTION_ALARM:
			setAsSound(which, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * The request code is the ACTION_ constant used to ask, so the ringtone type is recovered from
	 * it and the row from pendingPermissionTrack. A cancelled prompt delivers an empty
	 * grantResults array, which the length check treats as a denial. The pending pair is cleared
	 * for every code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case ACTION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case ACTION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ACTION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private static final int REQUEST_SET_WRITE_SETTINGS = 50;

	/**
	 * Return from the system write-settings screen. The result code is ignored and
	 * canWriteSettings is queried again. When allowed and a request is pending, the flow continues
	 * into the storage permission step. super still receives every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SET_WRITE_SETTINGS:
			boolean permitted = canWriteSettings();
			if (permitted) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the manager service to read PLAYLIST_FILE_NAME, passing the caller's maximum age. The
	 * outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast rather than as a
	 * return value.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadPlaylist = new Intent("com.ixlevan.jabarradios.Radio175496.PlaylistManager.action.LOAD", null, this,
				Radio175496_PlaylistManager.class);
		loadPlaylist.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		loadPlaylist.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadPlaylist);
	}

	/**
	 * Clears the fetch state, then does the UI work through handler on the thread that created the
	 * activity. It closes the progress dialog and fills the dialog fields. With a status whose
	 * title is non-empty, the dialog title becomes the item title, two line breaks and the stream
	 * title. The Shoutcast block has five lines: online or offline (status != 0), current and
	 * unique listeners, peak, maximum and bitrate. Artist, album and year are blanked so
	 * onPrepareDialog hides those rows.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					String shoutcastInfo = "";
					if (status == null || status == ShoutcastStatus.empty()) {

						trackInfoTitle = item.title;
					} else {
						String lineBreak = System.getProperty("line.separator");

						if (status.getTitle().length() > 0)
							trackInfoTitle = item.title + lineBreak + lineBreak + status.getTitle();
						else
							trackInfoTitle = item.title;

						shoutcastInfo = getString(status.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineBreak
								+ getString(R.string.metadata_current_listeners, status.currentListeners,
										status.uniqueListeners)
								+ lineBreak + getString(R.string.metadata_peak_listeners, status.peakListeners)
								+ lineBreak + getString(R.string.metadata_max_listeners, status.maxListeners)
								+ lineBreak + getString(R.string.metadata_bitrate, status.bitrate);
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * These helpers each reset a single piece of track info state and do nothing else.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
	}

	void prepareTrackInfo() {
		pendingTrack = null;
	}

	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * A null uri counts as not different, so a live stream without a uri opens the dialog with an
	 * empty status and no query.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Needs the cache service to be bound, because the cache file name is turned into a path
	 * through getFilePath before File.exists is checked. Null or empty names give false.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * The view is looked up lazily because onStop and playTrack null the cached reference;
	 * statusText is updated even when no view is found.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * First step of set-as-sound when the app may not write system settings. The positive button
	 * opens the system MANAGE_WRITE_SETTINGS screen for this package with
	 * REQUEST_SET_WRITE_SETTINGS, and onActivityResult resumes from there.
	 */
	private void requestWriteSettingsPermission(int type, int which) {
		pendingPermissionType = type;
		pendingPermissionTrack = which;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent permission = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							permission.setData(Uri.parse("package:com.ixlevan.jabarradios"));
							startActivityForResult(permission, REQUEST_SET_WRITE_SETTINGS);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * The same click listener is given to both buttons, so listeners must tell them apart by
	 * checking which against BUTTON_POSITIVE. The negative button lands in their default branch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private Toast toast = null;

	/**
	 * One Toast instance is reused, so repeated mode toggles update a single toast instead of
	 * stacking new ones; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Checks, in order: external storage mounted, playlist present, valid row, not a live stream,
	 * and telephony present for ringtones. Each failure shows a long toast naming the sound type.
	 * On success the item, the playlist folder and the type go to SetRingtoneService, which
	 * reports back by broadcast.
	 */
	private void setAsSound(int which, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(which))
					item = playlist.getItem(which);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtone = new Intent(this, SetRingtoneService.class);
					setRingtone.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", item);
					setRingtone.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtone.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtone);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Applies audio service broadcasts to the player bar. Every broadcast is ignored unless the
	 * service is playing this activity's playlist, so another screen's playback never changes this
	 * one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist())
				return;

			if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
				intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws for any other
				// value.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing resets time and seek bar to zero and stops blinking, making the time
				// visible again because the blink may have left it hidden.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused keeps the time text blinking until the next Preparing, Playing or Stopped
				// state stops the timer.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Stopped blanks the title only when a real title is showing, that is when
					// statusText is neither null nor the no_track text.
					if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rows show per-track playback state, so the whole list is redrawn after any state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A non-empty text is replaced by "" only when the service is stopped and a real
				// title is shown; otherwise it is used as is. Example: stopped with statusText
				// "Station X" gives a blank title, while playing gives the new text. Null or empty
				// text becomes the no_track string.
				String nowPlayingText = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (!(audioService == null
							|| audioService.getState() != AudioService.PlaybackState.Stopped
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))))
						nowPlayingText = "";
				} else
					nowPlayingText = getString(R.string.no_track);

				setTrackTitle(nowPlayingText);
			} else if ("com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Play and pause are shown one at a time; pause appears only when the caller reports playing
	 * or preparing and the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlayingOrPreparing) {
		boolean isPlayingPlaylist = isPlayingOrPreparing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background, then redraws the
	 * list on the main thread only if something changed. It reads the activity's playlist,
	 * cacheService and audioService fields from the worker thread and checks isCancelled before
	 * each item, so onStop's cancel ends the loop early.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio175496 activity;

		@Override
		protected void onCancelled() {
		}

		/**
		 * For each cached item: a record flagged downloaded is unflagged when the network check
		 * fails or its file is gone. A record in the DOWNLOADED state but not flagged is flagged
		 * when both hold, and reset to NONE otherwise. With a bound audio service, queued items
		 * also start downloading and play states are corrected.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				AudioCacheService cacheService = activity.cacheService;
				boolean wifi = NetworkState.isAvailable();
				boolean mobile = NetworkState.isAutoDownloadEnabled();
				AudioService service = activity.audioService;
				if (service != null) {
					// nowPlaying is the service's current item only when the service plays this
					// playlist; otherwise a placeholder item from AudioItem.empty() is used.
					boolean playlistIsPlaying = activity.playlist.isSameAs(service.getPlaylist());
					AudioItem nowPlaying = null;
					if (playlistIsPlaying) {
						nowPlaying = service.getCurrentItem();
					} else {
						nowPlaying = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String key = item.uri;
						boolean isNowPlaying = item.isSameAs(nowPlaying);
						if (cacheService.isCached(key)) {
							CacheItem existingItem = cacheService.getItem(key);
							if (existingItem.downloaded) {
								if (!wifi || !activity.isCachedFileAvailable(existingItem.fileName)) {
									cacheService.setDownloaded(key, false);
									changed = true;
								}
							} else if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifi && activity.isCachedFileAvailable(existingItem.fileName)) {
									cacheService.setDownloaded(key, true);
								} else {
									cacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = existingItem.state;
							// Queued downloads start only when auto-download is enabled, and never
							// for live streams or items that are not downloadable.
							if (mobile && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.downloadFile(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
								if (!playlistIsPlaying || !isNowPlaying) {
									cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The item now playing gets STREAMING or PLAYING from the service's
						// streaming flag, or PAUSED; a stopped service leaves its record
						// unchanged.
						if (playlistIsPlaying && isNowPlaying) {
							if (service.isPlaying()) {
								cacheService.setStatus(key, service.isStreaming() ? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (service.isPaused()) {
								cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the downloaded-file checks run; play states
					// are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String key = item.uri;
						if (cacheService.isCached(key)) {
							CacheItem existingItem = cacheService.getItem(key);
							if (existingItem.downloaded) {
								if (!wifi || !activity.isCachedFileAvailable(existingItem.fileName)) {
									cacheService.setDownloaded(key, false);
									changed = true;
								}
							} else if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifi && activity.isCachedFileAvailable(existingItem.fileName)) {
									cacheService.setDownloaded(key, true);
								} else {
									cacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return changed;
		}

		/**
		 * Runs on the main thread. Cancelled tasks skip the redraw, and an unchanged result avoids
		 * a full notifyDataSetChanged.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			if (isCancelled())
				return;
			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Shared test used by the receivers, buttons and UI sync: true only when the service is bound
	 * and its playlist isSameAs this activity's.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Before API 23 writing settings needs no runtime grant, so this is always true there; from 23
	 * on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean permitted = true;
		if (Build.VERSION.SDK_INT >= 23) {
			permitted = Settings.System.canWrite(this);
		}
		return permitted;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only a device reporting
	 * PHONE_TYPE_NONE hides the ringtone menu entry and refuses ringtone requests.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * -1 means no background colour was found, so the controls keep their colour; the text colour
	 * is still applied, and -1 there makes applyToolbarColor derive one from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(bodyTextColor);
	}

	/**
	 * Starting colours, kept until applyToolbarColor replaces them.
	 */
	private int playerColor = -536870913;
	private int controlColor = -536870913;

	/**
	 * With -1 the player colour is made to contrast with the toolbar theme's primary colour. If
	 * the theme attribute resolves to 0, the previous playerColor is kept. That colour tints the
	 * play, pause and stop icons and the title and time text; controlColor is derived from the
	 * theme as well.
	 */
	private void applyToolbarColor(int bodyTextColor) {
		if (bodyTextColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				bodyTextColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, themeId));
				playerColor = bodyTextColor;
			}
		} else {
			playerColor = bodyTextColor;
		}
		controlColor = playerColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			controlColor = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(this, themeId), playerColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(playerColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(playerColor);
		}

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Play always hands this playlist to the service first and starts from its current index, or 0
	 * without a playlist, with player type 3. Prev and next go through the service only when it is
	 * playing this playlist; otherwise they move the local cursor and redraw. Shuffle toggles
	 * between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playPlaylist = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playPlaylist.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playPlaylist.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
				startService(playPlaylist);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pausePlaylist = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pausePlaylist);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopPlayer = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopPlayer);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent playPrevious = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(playPrevious);

			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent playNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playNext);

			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			String text = null;
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				text = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				text = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(shuffleMode, text);
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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

	/**
	 * Each menu item carries its row position as the item id and its action as the group id; an id
	 * of -1 goes to super. Set-as-sound actions work only when their allowed flag is true and take
	 * two steps: write-settings access first, then storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean manuallyAdvanced = false;
		int which = item.getItemId();
		if (which != -1) {
			int ordinal = item.getGroupId();
			int track = which;
			switch (ordinal) {
			case ACTION_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(ACTION_RINGTONE, track);
					} else {
						requestWriteSettingsPermission(ACTION_RINGTONE, track);
					}
				}
				break;
			case ACTION_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(ACTION_NOTIFICATION, track);
					} else {
						requestWriteSettingsPermission(ACTION_NOTIFICATION, track);
					}
				}
				break;
			case ACTION_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(ACTION_ALARM, track);
					} else {
						requestWriteSettingsPermission(ACTION_ALARM, track);
					}
				}
				break;
			case ACTION_SHARE:
				if (shareAllowed) {
					Intent sendMessageIntent = null;
					String text = "";
					if (playlist != null) {
						AudioItem audio = playlist.getItem(which);
						if (audio != null) {
							text = getNowPlayingText(audio);
							if (text.length() == 0) {

								// When the now-playing text is empty the default station's name is
								// shared instead.
								text = getString(R.string.listening_to, StationNames.getStationName(this, defaultStationId));
							}
							sendMessageIntent = new Intent(Intent.ACTION_SEND);
							sendMessageIntent.setType("text/plain");
							sendMessageIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendMessageIntent != null) {
						startActivity(sendMessageIntent);
					}
				}
				break;
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch for pendingTrack.
			case ACTION_TRACK_INFO:
				if (playlist != null) {
					AudioItem audio = playlist.getItem(which);
					if (audio != null) {
						pendingTrack = audio;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			// Builds a play request for this row and wraps it in a PendingIntent for the cache
			// service to fire after downloading. The request carries the playlist id, the
			// manager's action prefix, the title when present, and a PendingIntent that reloads
			// the playlist file. Each PendingIntent gets its own code from RequestCodes.next.
			// Without a bound cache service the download is started by intent with AUTOPLAY set.
			case ACTION_PLAY_AND_CACHE:
				if (playlist != null) {
					AudioItem audio = playlist.getItem(which);
					if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist list = playlist;
						String title = audio.title;
						Intent play = new Intent("com.ixlevan.jabarradios.audio.action.PLAY", null, this,
								AudioService.class);
						play.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", which);
						play.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
						if (list != null) {
							play.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", list.id);
						}
						play.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX",
								Radio175496_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							play.putExtra("com.ixlevan.jabarradios.extra.TITLE", title);
						}
						Intent loadIntent = Radio175496_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
						play.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent intent = PendingIntent.getService(this, requestCode, play, 0);
						if (intent != null) {
							if (cacheService != null) {
								cacheService.enqueueDownload(audio.uri, false, true, intent);
							} else {
								Intent download = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audio.uri);
								download.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
								download.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", intent);
								startService(download);
							}
							manuallyAdvanced = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download without playback: the bound cache service is used directly, otherwise a
			// DOWNLOAD intent with AUTOPLAY false starts it.
			case ACTION_CACHE:
				if (playlist != null) {
					AudioItem audio = playlist.getItem(which);
					if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audio.uri);
						} else {
							Intent download = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audio.uri);
							download.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; when it is not bound the action does
			// nothing.
			case ACTION_CANCEL_CACHING:
				if (playlist != null && cacheService != null) {
					AudioItem audio = playlist.getItem(which);
					if (audio != null) {
						cacheService.cancelDownload(audio.uri);
					}
				}
				break;
			// Both tags play the chosen row through playTrack, which also binds the service when
			// needed.
			case ACTION_TAG_START:
			case ACTION_TAG_PLAY_IN_NOTIFICATION:
				playTrack(which);
				manuallyAdvanced = true;
				break;
			case ACTION_TAG_PAUSE:
				// Pause, stop and clear act on the service only when it is playing this playlist
				// and the row is its current one. setResumePosition(false) is set first in each case.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
					audioService.playerType = 3;
					audioService.setResumePosition(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case ACTION_TAG_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
					audioService.playerType = 3;
					audioService.setResumePosition(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// The row's progress is cleared only with a bound service: the current row is stopped
			// and reset, and any other row is reset through the cache service only.
			case ACTION_CLEAR_ITEM:
				if (audioService != null && playlist != null) {
					boolean notify = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
						audioService.playerType = 3;
						audioService.setResumePosition(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							// Setting the cached position to 0 resets the row's progress. This happens
							// even when the service plays another playlist, as long as the cache
							// service is bound.
							cacheService.setPlaybackPosition(playlist.getKey(which), 0);
						}
						notify = true;
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getKey(which), 0);
						notify = true;
					}
					if (notify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case ACTION_DELETE_CACHE:
				if (playlist != null) {
					AudioItem audio = playlist.getItem(which);
					if (audio != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audio.uri);
						} else {
							Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audio.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			if (manuallyAdvanced) {
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The header uses the row's title, and Track info is added only when the row has an item. The
	 * set-as-sound entries follow their allowed flags, and ringtone also needs telephony. A row
	 * whose index is not valid gets no entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(ACTION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(ACTION_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ACTION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The saved PLAYLIST_MODE preference wins, and valueOf throws if it holds a name that is not a
	 * ShuffleMode constant. Without it the playlist's mode is used, then the service's, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPrefs();
		String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads "listIndex" from this activity's own preferences, which savePlaylistState writes on
	 * pause; 0 scrolls to the top.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * A separate preferences file holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The keys must match those read in onCreate. The dialog's scroll offset is read live from its
	 * ScrollView only while the dialog is showing; otherwise no offset is saved and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Updates the local playlist and the service's playlist, which may be the same object, then
	 * commits the mode synchronously to preferences. A toast is shown only for non-empty text, so
	 * menu choices pass null and stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String flashText) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (flashText != null && flashText.length() > 0) {
			showToast(flashText);
		}
	}

	/**
	 * Applies the mode through the service and to the local playlist, then commits the mode's name
	 * to preferences. The toast follows the same rule as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String flashText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (flashText != null && flashText.length() > 0) {
			showToast(flashText);
		}
	}

	/**
	 * If the service's playlist does not match the current one and is not the same as the new one,
	 * the method returns without handing anything over. Otherwise the index is the service's
	 * current index when it points at the service's current item; if not, the new playlist is
	 * searched for that item, then by its uri. Example: the index is 4 but the playing item sits
	 * at 2 in the new list, so 2 is chosen. A valid index becomes current, and the service state
	 * is copied before the handover.
	 */
	private void syncPlaylistAndServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Moves the cursor even when the adapter has no item for the index. trackTitleView is nulled
	 * so syncPlaybackUi rewrites the title, since it only does so when that reference is null.
	 * When the service is not yet bound, the play intent is also used to bind and the UI sync
	 * waits for onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePosition(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackUi();
		}
	}

	/**
	 * Creates the adapter the first time and swaps the playlist into it afterwards, then restores
	 * the saved scroll. An AutoPlayTrack index takes precedence over the first-launch auto-play.
	 * Without a bound service both flags are left for onServiceConnected to consume.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio175496));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// Both auto-play paths start a track only while the service is stopped, or while it
			// is paused on a different playlist. This avoids restarting audio the user is already
			// hearing.
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The index is cleared whether or not it played, so a later refresh never replays
				// it.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_FILE_NAME = "Radio175496_playlist.json";
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Publishes a playlist built from an empty expander as the manager's current playlist before
	 * starting the EXPAND request. The request names the four resource arrays to read and asks for
	 * a save afterwards. The refresh progress stays up until EXPANDED or an ERROR_EXPANDING
	 * broadcast collapses it.
	 */
	private void startPlaylistExpand() {
		Intent expandPlaylist = new Intent("com.ixlevan.jabarradios.Radio175496.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio175496_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.tag = "Radio175496/radio_playlist_21";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio175496_PlaylistManager.setCurrentPlaylist(expander.build());
		expandPlaylist.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio175496_track_files);
		expandPlaylist.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio175496_track_titles);
		expandPlaylist.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio175496_track_descriptions);
		expandPlaylist.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio175496_track_types);
		expandPlaylist.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		expandPlaylist.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylist);

		showRefreshButton();
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// When no row is fully visible the position is NO_POSITION, which is stored as 0 so
			// restoreScrollPosition gets a valid index.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			firstVisible = firstVisible == RecyclerView.NO_POSITION ? 0 : firstVisible;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int currentIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The save intent carries only the file name, so the playlist to save is handed to the manager
	 * through setCurrentPlaylist before the service starts.
	 */
	private void savePlaylistToFile() {
		Intent savePlaylist = new Intent("com.ixlevan.jabarradios.Radio175496.PlaylistManager.action.SAVE", null, this,
				Radio175496_PlaylistManager.class);
		savePlaylist.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Radio175496_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}

	/**
	 * Before the options menu exists there is no item to expand, so the request is deferred
	 * through startProgressWhenReady.
	 */
	private void showRefreshButton() {
		boolean startLater;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Negative indexes are ignored; any other index plays through playTrack.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0)
			return;
		playTrack(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Binds with the START action and player type 3 unless a bind is done or pending. The
	 * receivers are registered with the local broadcast manager, so only this app's in-process
	 * broadcasts reach them. Null checks stop double registration, and onStop nulls them again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerSource = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent startServiceIntent = new Intent("com.ixlevan.jabarradios.audio.action.START", null, this,
					AudioService.class);
			startServiceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
			bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlevan.jabarradios.Radio175496.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.jabarradios.Radio175496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.jabarradios.Radio175496.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.jabarradios.Radio175496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.jabarradios.Radio175496.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		syncPlaybackUi();
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is written only when the
	 * title view reference is null, which playTrack and onStop arrange. The time is shown or reset
	 * to "0:00", and the progress loop starts after 1000 ms while playing.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			boolean hasTrack = audioService.hasTrack();
			if (hasTrack) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio175496_activity_title);
		// The player controls are inflated into the ViewStub before any button lookup, because the
		// play, pause and stop views live in that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultStationId == -1) {
			defaultStationId = StationNames.getDefaultStationId(this);
		}
		boolean savedStateDirty = false;
		// Restores the dialog and title state. A pending fetch or an open info dialog marks the
		// state dirty, which later forces a fresh playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			savedStateDirty = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				savedStateDirty = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);

			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		boolean isFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play applies only on first creation, and a launch from the notification
			// suppresses the play-first-track default.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null) && (!isFromNotification);
		// When the manager is idle, an expandable playlist is loaded from file with a maximum age
		// of 0 after a dirty restore, otherwise 86400000 ms (24 hours). Other playlists are built
		// at once from the resource arrays. While the manager is still loading, the broadcasts
		// finish the job, and the refresh progress is shown if it is expanding.
		if (!Radio175496_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio175496_track_types,
					R.array.Radio175496_track_files);
			if (playlistExpandable) {

				needRefreshAction = true;
				loadPlaylist((showingTrackInfo || savedStateDirty) ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.tag = "Radio175496/radio_playlist_21";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Radio175496_track_files, R.array.Radio175496_track_titles,
						R.array.Radio175496_track_descriptions, R.array.Radio175496_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio175496_track_types,
						R.array.Radio175496_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio175496_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the player colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	/**
	 * Managed dialogs: dismissing or confirming the track info dialog clears showingTrackInfo so
	 * it is not restored. Cancelling the progress dialog cancels a running fetch and discards the
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			d = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			d = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	/**
	 * View references are looked up lazily and cleared in onStop, so code reads them through the
	 * null-checking helpers.
	 */
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;

	/**
	 * The share item is forced into the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction holds, and a deferred progress request is applied once that item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareValue = menu.findItem(R.id.share);
			if (shareValue != null) {

				shareValue.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareValue != null) {
					shareValue.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareValue.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ringtone, notification and alarm entries are off, so they are never added to the context
	 * menu and their actions do nothing; sharing is on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll position and current track on every pause, so restoreScrollPosition can use
	 * them after the playlist reloads.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Fills the track info dialog: each field's heading, line and text are shown only when its
	 * value is non-empty. The saved scroll is applied through post, after layout, and only when
	 * there is a description.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			TextView labelTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (labelTextView != null) {
				labelTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistField = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistField != null) {
					artistField.setText(trackInfoArtist);
					artistField.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistField != null)
					artistField.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumField = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumField != null) {
					albumField.setText(trackInfoAlbum);
					albumField.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumField != null)
					albumField.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearField = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearField != null) {
					yearField.setText(trackInfoYear);
					yearField.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearField != null)
					yearField.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastField != null) {
					shoutcastField.setText(trackInfoShoutcast);
					shoutcastField.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastField != null)
					shoutcastField.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionField = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionField != null) {
					descriptionField.setText(trackInfoDescription);
					descriptionField.setVisibility(View.VISIBLE);

					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionField != null)
					descriptionField.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_PROGRESS && pendingTrack != null) {
			// Live streams are queried with StreamInfoTask unless the uri equals lastBadHtml,
			// which opens the dialog with an empty status. Assets go to AssetInfoTask and
			// everything else to RemoteInfoTask, each tracked in trackInfoTask so cancel and
			// onDestroy can stop it.
			final AudioItem item = pendingTrack;
			if (item.type.isLiveStream()) {
				if (isDifferentFromLastHtml(item.uri)) {

					pendingTrack = item;
					StreamInfoTask.ResultListener notifier = new Radio175496TrackInfoUrlListener(this, item);

					StreamInfoTask task = new StreamInfoTask(notifier);
					trackInfoTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(item, ShoutcastStatus.empty());
				}
			} else {

				pendingTrack = item;
				TrackInfoTask.Listener notifier = new Radio175496TrackInfoLoadedCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(notifier);
					trackInfoTask = task;
					try {
						// The playlist folder is prefixed to the asset path: folder "audio" and
						// uri "a.mp3" open "audio/a.mp3".
						String assetUri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							assetUri = folder + "/" + assetUri;
						}
						task.execute(getAssets().openFd(assetUri));
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_PROGRESS);
									showTrackInfo(item, ShoutcastStatus.empty());
								}
							});
						}
					}
				} else {
					RemoteInfoTask task = new RemoteInfoTask(notifier);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			}
		} else if (id == DIALOG_PROGRESS && pendingTrack == null) {

			// Nothing to fetch, so the dialog is removed through a post, which runs after the
			// current showDialog call has returned.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_PROGRESS);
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
	 * Returns true for items this method handles. The shuffle items do not set manuallyAdvanced,
	 * so super.onOptionsItemSelected also runs for them; the repeat items count only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean manuallyAdvanced = false;
		switch (item.getItemId()) {

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				manuallyAdvanced = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				manuallyAdvanced = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				manuallyAdvanced = true;
			}
			break;
		case R.id.refresh:
			savePlaylistState();
			startPlaylistExpand();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			manuallyAdvanced = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			manuallyAdvanced = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
			}
			manuallyAdvanced = true;
			break;
		case R.id.share:
			// Share text comes from the service's now-playing text plus the item's uri for URL
			// items, otherwise from the playlist's current item. If both give nothing, the default
			// station name is used.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0
						&& !trackName.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackName);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.isUrl()) {
					if (text.length() > 0)
						text += " ";
					text += trackItem.uri;
				}
			} else if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationNames.getStationName(this, defaultStationId));
			}
			Intent sendMessageIntent = new Intent(Intent.ACTION_SEND);
			sendMessageIntent.setType("text/plain");
			sendMessageIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendMessageIntent);
			manuallyAdvanced = true;
			break;
		default:
			break;
		}

		return manuallyAdvanced || super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist file is saved only for expandable playlists and only while the manager is
		// not busy.
		if (playlistExpandable) {
			boolean loading = Radio175496_PlaylistManager.isBusy(this);
			if (!loading) {
				savePlaylistToFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next sync looks them up again and rewrites the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshButton();
	}

	/**
	 * On connection the UI is synced, and the time blinks if this playlist is paused. An empty
	 * service receives this playlist; a service holding the same playlist gives its object to the
	 * activity and the adapter, so both share one instance. Auto-play then uses the same rule as
	 * updatePlaylistView and clears both flags, so it happens only once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			syncPlaybackUi();
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePosition(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setResumePosition(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects it records "audio_cache.dat" as its key file and loads this
	 * screen's "Radio175496_cache.dat"; a disconnect drops the bound flag and the observer.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.saveCacheKey("audio_cache.dat");
			cacheService.loadIfNotMissing("Radio175496_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Expandable playlists are refreshed on return: a manager status of EXPANDED expands again,
	 * SAVED reloads the file with a 86400000 ms maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio175496_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A running info fetch is cancelled and the service reference dropped before super, so late
	 * callbacks find no service.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	private boolean blinkVisible = false;

	/**
	 * Each tick flips the time view between visible and invisible. Paused states start the timer;
	 * Preparing, Playing and Stopped stop it and force the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
