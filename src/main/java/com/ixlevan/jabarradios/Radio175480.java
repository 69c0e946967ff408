/*
 * Lists a set of radio tracks and streams in a RecyclerView and drives their playback through a
 * bound AudioService, mirroring the service's state in a lower bar of play, pause and stop
 * buttons, a title and a time text. The playlist is built straight from resource arrays, or, when
 * those arrays mark it expandable, it is loaded or expanded by Radio175480_PlaylistManager and
 * arrives later as a local broadcast that PlaylistManagerReceiver installs through
 * syncServicePlaylist and setupList. Context-menu groups dispatch to a track-info fetch (progress
 * dialog, then info dialog), ringtone setting behind two permission steps, sharing, and cache
 * actions on AudioCacheService. onStart binds the service and registers the receivers and onStop
 * undoes both, while the Bundle keys carry dialog and refresh state across recreation. The fields
 * playlist, audioService, autoPlayTrack and autoPlayPending are shared by the lifecycle methods,
 * the service connection and the receivers.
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

//
// Radio175480
//
// Context menu groups:
// Group 1		- Ringtone
// Group 2		- Notification Sound
// Group 3		- Alarm Sound
// Group 4		- Share
// Group 6		- Track Info
// Group 11		- Play Cached
// Group 12		- Cache
// Group 13		- Cancel Caching
// Group 14		- Play
// Group 15		- Play
// Group 16		- Play / Pause		(current only)
// Group 17		- Stop				(current only)
// Group 18		- Uncache
// Group 19		- Remove From Cache
//
/**
 * Activity that lists the radio streams and controls their playback.
 */
public class Radio175480 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{

	/**
	 * Static, so every instance of this activity shares one resolver; isParentReachable asks it
	 * with the "material" key.
	 */
	private static ParentActivityResolver parentResolver =
		new ParentActivityResolver();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Analytics title comes from the same string resource that onCreate uses for the toolbar
		// title.
		return getString(R.string.Radio175480_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names are read from a string-array resource rather than
		// hard-coded.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * -1 marks "not yet set"; onCreate fills it from StationNames.getDefaultStationId, and the
	 * share actions pass it to StationNames.getStationName when no track text is available.
	 */
	int accentColor						= -1;
	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	/**
	 * ARGB fallback for the control tint, used until applyToolbarColors derives one from the
	 * toolbar theme or from a palette swatch.
	 */
	private int defaultColor			= 0xdfffffff;
	private int toolbarSwatchColor		= 0xdfffffff;

	/**
	 * These flags gate both which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; with ringtone, notification and alarm false, groups 1 to
	 * 3 are neither shown nor handled.
	 */
	private static boolean defaultEnabled				= true;
	private boolean ringtoneEnabled						= false;
	private boolean notificationEnabled					= false;
	private boolean alarmEnabled						= false;
	private boolean shareEnabled						= true;

	/**
	 * When false, onCreateOptionsMenu removes the toolbar share item altogether.
	 */
	private boolean shareMenuEnabled					= true;
	/**
	 * Whether the options menu keeps the refresh item; set only for expandable playlists and saved
	 * in the Bundle.
	 */
	private boolean refreshNeeded;

	/**
	 * Last text passed to setTrackTitle; saved under KEY_STATUS_TEXT so the title line survives
	 * recreation, and compared against the no_track string by the receivers.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * True from the moment the info dialog is shown until its OK button or a cancel clears it;
	 * onSaveInstanceState reads the dialog's scroll offset only while this is set.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Volatile because the metadata callback writes it and other threads may read it; isNewHtml
	 * compares against it so a live stream whose uri equals it gets an empty status instead of
	 * another fetch.
	 */
	volatile String lastBadHtml;

	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStatusHelper audioCacheBinder;

	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;

	/**
	 * Display rotation read once in onCreate; -1 stays if no display is returned.
	 */
	private int displayRotation = -1;


	/**
	 * Overwritten in onStart from PodcastPreferences; the initial STREAM value only holds before
	 * the first onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * pendingPermissionRequest and pendingPermissionMode remember which sound type (1 to 3) and
	 * which playlist position a permission flow is for, so the result callbacks can resume it; -1
	 * in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; kept apart from the runtime permission
	 * codes 1 to 3 so onActivityResult can tell it apart.
	 */
	private static final int PERMISSION_REQUEST_SETTINGS = 50;
	private int pendingPermissionMode = -1;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * One file name shared by the load, expand and save requests sent to the playlist manager.
	 */
	private static final String PLAYLIST_FILENAME = "Radio175480_playlist.json";
	/**
	 * Set when the framework asks for a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;

	private boolean playlistExpandable;
	private static final String PLAYLIST_ASSET_FOLDER = "Radio175480";
	/**
	 * Tag given to every expander here, giving "Radio175480/radio_playlist_5".
	 */
	private static final String PLAYLIST_NAME = PLAYLIST_ASSET_FOLDER + "/" + "radio_playlist_5";
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress was requested before the menu item existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean refreshPending;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming one breaks
	 * restoring that value.
	 */
	private static final String KEY_GETTING_TRACK_INFO			= "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO			= "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE 			= "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM 			= "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST 			= "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR	 			= "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST 		= "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION 		= "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y			= "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_READY	= "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION			= "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE	= "PlaylistIsExpandable";
	private static final String KEY_LAST_BAD_HTML				= "LastBad7Html";
	private static final String KEY_STATUS_TEXT					= "StatusText";

	/**
	 * Track index asked for by the launching intent, -1 for none; consumed once by setupList or
	 * the service connection, whichever finds both playlist and service first.
	 */
	private int autoPlayTrack						= -1;
	private static final String KEY_AUTOPLAY_TRACK				= "AutoPlayTrack";
	/**
	 * Requests playing track 0 when the activity starts fresh and no specific track or
	 * notification launch is involved; cleared once acted upon.
	 */
	private boolean autoPlayPending;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcasts from AudioService, SetRingtoneService and the playlist manager all come
		// through this manager; onStart registers and onStop unregisters.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio175480_activity_title);

		//
		// Inflate lower bar controls
		//

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub may be absent from the layout; when present it is swapped for the
		// radio_controls layout, and View.NO_ID lets the inflated root keep its own id.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up once and this activity becomes its listener; onClick then
		// dispatches on the view id. Missing buttons are tolerated.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}


		// Set up the RecyclerView. This will be assigned with a PlaylistAdapter
		// instance later.
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView.
		// To do this, we need to attach a LayoutManager; do that here too.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The row count and row height do not resize the RecyclerView itself, so it can skip
		// relayout when the adapter content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		//
		// Get the accent color
		//

		if (accentColor == -1)
		{
			// Only assigned while still at the -1 sentinel.
			accentColor = StationNames.getDefaultStationId(this);
		}

		// Becomes true when a track-info fetch was in flight at save time; that, like a showing
		// info dialog, makes the playlist load below pass a maximum age of 0.
		boolean restoredShowingTrackInfo = false;

		final boolean restoring = savedInstanceState != null;
	 	if (restoring)
	 	{
	 		showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

	 		lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

	 		// The item whose info was being fetched is restored so the fetch is not lost across
	 		// rotation.
	 		pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
	 		if (pendingTrackItem != null)
	 		{
	 			restoredShowingTrackInfo = true;
	 		}

	 		trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
	 		trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
	 		trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
	 		trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
	 		trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
	 		trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
	 		trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			// Restored title text is pushed to the title view straight away.
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

	 		refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);

	 		refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

	 		playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
	 	}

		boolean playRequested = false;

    	final Intent intent = getIntent();
    	if (intent != null)
    	{
    		// The auto-play extra is ignored on restore, so rotating the screen does not restart
    		// the requested track.
    		autoPlayTrack =
    			restoring ? -1 : intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);

    		// A launch from the playback notification suppresses auto-play, leaving the running
    		// playback as it is.
    		playRequested =
    			intent.getBooleanExtra("fromNotification", false);
    	}
    	// We should play on auto start
    	autoPlayPending = !restoring && !playRequested;

		// While the manager is already loading, a PLAYLIST_LOADED broadcast will deliver the
		// playlist later, so only the flags are set in the else branch.
		if (!Radio175480_PlaylistManager.isLoading(this))
		{
			// Whether the playlist must be expanded is decided from the track type and file
			// resource arrays.
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Radio175480_track_types,
				R.array.Radio175480_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// A showing or pending info dialog passes 0; otherwise the age limit is 86,400,000
				// ms (24 × 60 × 60 × 1000, one day). The manager replies with PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED.
				loadPlaylist(
					showingTrackInfo || restoredShowingTrackInfo ? 0 : 86400000L);
			}
			else
			{
			    // Non-expandable case: the playlist is built synchronously from the title,
			    // description, file and type arrays, with the saved shuffle mode and repeat off,
			    // and the list is set up at once.
			    final Playlist.PlaylistExpander expander =
			    	new Playlist.PlaylistExpander(this);
			    expander.tag = PLAYLIST_NAME;
			    final Playlist.PlaylistExpander trackExpander = expander.addTracks(
			    	this,
			    	R.array.Radio175480_track_files,
			    	R.array.Radio175480_track_titles,
			    	R.array.Radio175480_track_descriptions,
			    	R.array.Radio175480_track_types);
			    trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
			    trackExpander.shuffleMode = getPlaylistMode();
			    trackExpander.repeatMode = Playlist.RepeatMode.OFF;
			    trackExpander.ownerClassName = getClass().getName();
			    playlist = trackExpander.build();
				setupList();
			}
		}
		else
		{
			// On restore, refreshNeeded and playlistExpandable already came from the Bundle, so
			// they are only recomputed on a fresh start.
			if (!restoring)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio175480_track_types,
					R.array.Radio175480_track_files);
			}

			// An expansion already running gets its progress indicator shown; if the menu does not
			// exist yet, showRefreshAction defers it through refreshPending.
			if (Radio175480_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

    	// Hardware volume keys adjust the music stream while this activity is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display disp =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null)
		{
			displayRotation = disp.getRotation();
		}

		// -1 tells applyToolbarColors to take the tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	private static String getEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}


	//--------------------------------------------------------------------------
	// Colors
	//--------------------------------------------------------------------------

	// Colors the lower bar controls; -1 takes the color from the toolbar theme
	private void applyToolbarColors(int color)
	{
		// -1 asks for a color that contrasts with the toolbar theme's primary color; if the theme
		// attribute is missing, defaultColor keeps its previous value.
		if (color == -1)
		{
			final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				defaultColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, themeId));
			}
		}
		else
		{
			defaultColor = color;
		}

		// The swatch color starts equal to defaultColor and is adjusted against the toolbar
		// primary color when the theme attribute resolves.
		toolbarSwatchColor = defaultColor;
		final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			toolbarSwatchColor = ThemeUtils.adjustForBackground(
				ThemeUtils.getPrimaryColor(this, toolbarThemeId),
				defaultColor);
		}

		// SRC_IN keeps each icon's shape but replaces its pixels with defaultColor; the two text
		// views get the same color as text.
		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(defaultColor);
		}
		final TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(defaultColor);
		}
		final ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 leaves the control bar background unchanged, but the icons and texts are
		// still re-tinted with textColor, and a textColor of -1 falls back to the theme.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	
	//--------------------------------------------------------------------------
	// Playlist
	//--------------------------------------------------------------------------
	
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Resolution order: the mode saved under "PLAYLIST_MODE", then the activity playlist's
		// mode, then the bound service's, then SEQUENTIAL. A saved name that is not a ShuffleMode
		// constant makes valueOf throw IllegalArgumentException.
		Playlist.ShuffleMode mode = null;
		final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Repeat mode is read from the activity playlist only, falling back to OFF when no
		// playlist exists.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * The new mode goes to the activity playlist, to the service's playlist object when one is
	 * bound, and to preferences with a synchronous commit; a null or empty message skips the
	 * toast, which is what the options-menu items use.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		final Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode: the service, the activity playlist and the "REPEAT_MODE"
	 * preference are updated, then an optional toast is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Expanding the refresh item's action view shows the progress indicator; without the menu item
	 * yet, the request is parked in refreshPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	/**
	 * Clears refreshPending even when no menu item exists, so a later menu creation does not show
	 * a stale indicator.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Sends a LOAD request to the playlist manager service with the file name and age limit; the
	 * answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		final Intent intent = new Intent(
			"com.ixlevan.jabarradios.Radio175480.PlaylistManager.action.LOAD",
			null,
			this,
			Radio175480_PlaylistManager.class);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The expander carries the tag and modes and is handed over through the manager's static slot,
	 * while the track arrays go by resource id in the extras; SAVE_AFTER_EXPANDING asks the
	 * manager to write the file itself. The progress indicator stays until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		final Intent intent =
			new Intent(
				"com.ixlevan.jabarradios.Radio175480.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio175480_PlaylistManager.class);
		final Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.tag = PLAYLIST_NAME;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio175480_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175480_track_files);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175480_track_titles);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175480_track_descriptions);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175480_track_types);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * The playlist to save is passed through the manager's static slot before the SAVE request is
	 * started.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent(
			"com.ixlevan.jabarradios.Radio175480.PlaylistManager.action.SAVE",
			null,
			this,
			Radio175480_PlaylistManager.class);

		intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio175480_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The first call creates the adapter with this activity as item-click and context-menu
	 * listener; later calls swap the playlist into the existing adapter and restore the saved
	 * scroll position.
	 */
	private void setupList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// Create an adapter to supply the items to the views.
		// Set this as the adapter that the RecyclerView will use.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio175480));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Without both a playlist and a bound service, the auto-play state is left untouched so
		// the service connection can act on it later.
		if (playlist == null || audioService == null)
		{
			return;
		}
		// Example: autoPlayTrack 2 with the service stopped plays track 2; with the service paused
		// on another playlist it also plays; paused on this same playlist it leaves the paused
		// track alone. In each case the request is dropped afterwards.
		if (autoPlayTrack >= 0)
		{
			final boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped()
				|| (audioService.isPaused() && !sameQueue))
			{
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
		}
		else if (autoPlayPending)
		{
			final boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped()
				|| (audioService.isPaused() && !sameQueue))
			{
				playTrack(0);
			}
		}
		else
		{
			// Nothing was requested, so there is no pending flag to clear.
			return;
		}

		autoPlayPending = false;
	}

	private SharedPreferences getPrefs()
	{
		// Named preference file for playback modes, separate from the activity-private preferences
		// that hold the list position.
		return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) together with the
	 * playlist's player state and current index in the activity-private preferences.
	 */
	private void saveListPosition()
    {
    	final LinearLayoutManager lm = layoutManager;
    	if (lm != null)
    	{
    		int position =
    			lm.findFirstCompletelyVisibleItemPosition();
    		if (position == RecyclerView.NO_POSITION)
    		{
    			position = 0;
    		}

    		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		if (prefs != null)
    		{
	    		final SharedPreferences.Editor ed = prefs.edit();
	    		if (ed != null)
	    		{
	    			ed.putInt("listIndex", position);

	    			if (playlist != null)
	    			{
	    				ed.putString("playerState", playlist.playerState.name());
	    				ed.putInt("currentTrack", playlist.getCurrentIndex());
	    			}

	    			ed.commit();
	    		}
    		}
    	}
    }

    /**
     * Scrolls to the stored row; 0 when nothing was stored.
     */
    private void restoreListPosition()
    {
    	final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
	    	final int position = prefs.getInt("listIndex", 0);
	    	final LinearLayoutManager lm = layoutManager;
	    	if (lm != null)
	    	{
    			lm.scrollToPosition(position);
	    	}
    	}
    }

	private boolean isPlayingThisPlaylist()
	{
		// True only when a service is bound and its playlist is the same as this activity's by
		// Playlist.isSameAs.
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The play button is shown unless playback is running on this playlist; the pause button is
	 * shown exactly in that case, so one of the two is visible at a time.
	 */
	private void updatePlayPauseButtons(boolean shouldPlay)
	{
		final boolean playing = shouldPlay && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only when the service is playing this playlist; the title is written only while the
	 * cached title view is null, which playTrack forces so a new track's title is shown.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null
			&& isPlayingThisPlaylist())
		{
			final boolean playing = audioService.hasTrack();
			if (playing)
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// A position of -1 from the service is displayed as "0:00".
				final int position = audioService.getCurrentPosition();
				setCurrentTimeText(
					position != -1 ? TimeFormatter.format(position) : "0:00");

				// Keep updating progress periodically
				if (audioService.isPlaying())
				{
					// Starts the one-second progress loop; progressUpdater reposts itself while
					// playback continues.
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private boolean isNewHtml(String html)
	{
		// Null counts as not new, so callers get false and take the empty-status path.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean cacheFileExists(String fileName)
	{
		// Requires a bound cache service and a non-empty name; the path comes from the cache
		// service and existence is checked on disk.
		return audioCacheService != null
			&& fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Callers pass the playlist they just stored in this.playlist. When the service holds a
	 * different, unrelated playlist the method returns and leaves the service untouched.
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Playlist.prepareComparison runs ahead of the matches and isSameAs calls below.
				Playlist.prepareComparison();

				if (!servicePlaylist.matches(this.playlist))
				{
					if (!servicePlaylist.isSameAs(playlist))
					{
						return;
					}

					// The service's current index is trusted only if its item still equals the
					// service's current item; otherwise the service item is searched in the new
					// playlist by identity, then by uri. Example: service item at index 4, new
					// list holding it at index 3 gives setCurrentIndex(3).
					int newTrack = servicePlaylist.getCurrentIndex();
					if (newTrack == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(newTrack), audioService.getCurrentItem()))
					{
						final AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							newTrack = playlist.indexOf(serviceItem);
							if (newTrack == -1)
							{
								newTrack = playlist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							newTrack = -1;
						}
					}

					// An index of -1 or out of range leaves the playlist's current index as it
					// was.
					if (playlist.isValidIndex(newTrack))
					{
						playlist.setCurrentIndex(newTrack);
					}
				}

				// The service's playback state is copied even when the two playlists already
				// matched.
				playlist.playerState = audioService.getState();
			}

			// The service then holds this playlist instance, and the player type is fixed to 3.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast instance is reused, so a new message replaces the text of the previous one instead
	 * of stacking another toast.
	 */
	private Toast toast	= null;
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Receives the service object through the binder's serviceReference, refreshes the controls,
	 * and restarts the blinking time text if playback is paused.
	 */
	private ServiceConnection playerConnection	= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
		    audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
		    serviceBound = true;

		    updateNowPlaying();

		    if (audioService != null && isPlayingThisPlaylist())
			{
				// Start blinking the time text if paused
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (progressBlinker != null) {progressBlinker.start();}
				}
			}

			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist; a service already holding the same
				// playlist is kept and its instance is adopted here instead.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePosition(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Adopting the service's instance means index changes made by the service
						// appear directly in the list adapter.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setResumePosition(false);
						final PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Same auto-play rule as setupList, checked after the playlist exchange above;
				// both pending requests are cleared afterwards.
				final boolean canAutoPlay = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * serviceBinding stops onStart from binding twice while a bind request is in progress.
	 */
	private boolean serviceBound		= false;
	private boolean serviceBinding		= false;	// We're currently binding to the service.
	private boolean cacheBound;

	private ServiceConnection cacheConnection	= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
		    // Stores the cache service from the binder's reference and passes it the two cache
		    // file names.
		    audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
		    cacheBound = true;

		    audioCacheService.saveCacheKey("audio_cache.dat");
		    audioCacheService.loadIfNotMissing("Radio175480_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;

			// Disconnection clears the bound flag and the binder helper field, but
			// audioCacheService keeps its reference.
			audioCacheBinder = null;
		}
	};

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// tap-outside goes to the cancel listener instead.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void setTrackTitle(String title)
	{
		// Stored before the view lookup so the text is saved even when no title view exists.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private TextView timeCurrentView;
	private void setCurrentTimeText(String text)
	{
		// The time view is looked up once and cached; the blinker and progress loop use the cached
		// field.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Sets the playlist index first, then gets the row's item from the adapter; with no item or no
	 * bound service nothing is sent.
	 */
	private void playTrack(int index)
	{
		// Set the playlist's current index as the current track
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item =
			adapter != null ? adapter.getItem(index) : null;

		if (item != null)
		{
			if (audioService != null)
			{
				// The service is given this playlist and told to start from the given index, not
				// to resume a saved position.
				audioService.setPlaylist(playlist);	// Replace the service playlist with the current one

				audioService.playerType = 3;
				audioService.setResumePosition(false);

				// Play the track.
				final Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", index);
				startService(intent);

				// Forces the next updateNowPlaying to rewrite the title for the new track.
				trackTitleView = null;
		    	// When not bound yet, the same play intent is used to bind, and onServiceConnected
		    	// refreshes the controls; otherwise the controls update at once.
		    	if (!serviceBound)
		    	{
					serviceBinding = true;
					bindService(
						intent,
						playerConnection,
						Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateNowPlaying();
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	// Permissions
	//--------------------------------------------------------------------------

	private boolean canWriteSettings()
	{
		// Before API 23 (Build.VERSION_CODES.M) there is no per-app check, so writing settings
		// counts as allowed.
		return
			android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M
			|| Settings.System.canWrite(this);
	}

	/**
	 * Records the sound type and position, then asks the user; OK opens the system write-settings
	 * screen for this package with request code 50, and any other button or a cancel clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(
		final int permissionRequest,
		final int mode)
	{
		pendingPermissionRequest = permissionRequest;
		pendingPermissionMode = mode;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
		 	new DialogInterface.OnClickListener()
	 	{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
		                	case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
								startActivityForResult(intent, PERMISSION_REQUEST_SETTINGS);

								break;
	
		                	case DialogInterface.BUTTON_NEGATIVE:
		                	default:
		    	    			pendingPermissionRequest = -1;
		    	    			pendingPermissionMode = -1;
					        	break;
						}
					}
				},
			new DialogInterface.OnCancelListener()
			{
					@Override
					public void onCancel(DialogInterface dialog)
					{
    	    			pendingPermissionRequest = -1;
    	    			pendingPermissionMode = -1;
					}
			});
	}

	/**
	 * Second step of the sound flow: storage write permission. Without it the method shows a
	 * rationale dialog or requests directly and returns; onRequestPermissionsResult then
	 * continues. With it, codes 1, 2 and 3 map to ringtone, notification and alarm types.
	 */
	private void setAsSound(final int permissionRequest, final int mode)
	{
		pendingPermissionRequest = permissionRequest;
		pendingPermissionMode = mode;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
	 		{
		 		showConfirmDialog(
		 				getString(R.string.file_save_permission_request),
					 	new DialogInterface.OnClickListener()
			 			{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
				                	case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
			        						Radio175480.this,
			        						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			        						pendingPermissionRequest);

										break;

				                	case DialogInterface.BUTTON_NEGATIVE:
				                	default:
				    	    			pendingPermissionRequest = -1;
				    	    			pendingPermissionMode = -1;
							        	break;
								}
							}
						},
					new DialogInterface.OnCancelListener()
					{

							@Override
							public void onCancel(DialogInterface dialog)
							{
			    	        	// Cancelled.
								pendingPermissionRequest = -1;
								pendingPermissionMode = -1;
							}
			  			});
	 		}
	 		else
	 		{
	     		// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
					Radio175480.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionRequest);
	 		}

	 		return;
		}

		switch (permissionRequest)
		{
			case PERMISSION_REQUEST_RINGTONE:
				startRingtoneService(mode, RingtoneManager.TYPE_RINGTONE);

				break;

			case PERMISSION_REQUEST_NOTIFICATION:
				startRingtoneService(mode, RingtoneManager.TYPE_NOTIFICATION);

				break;

			case PERMISSION_REQUEST_ALARM:
				startRingtoneService(mode, RingtoneManager.TYPE_ALARM);

				break;
		}
	
		// Permission already granted
		pendingPermissionRequest = -1;
		pendingPermissionMode = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the settings screen the permission is checked again; if granted, setAsSound
		// resumes with the stored pair and may still ask for storage access.
		if (requestCode == PERMISSION_REQUEST_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionMode != -1)
				{
					setAsSound(pendingPermissionRequest, pendingPermissionMode);
				}
			}
			else
			{
				// Cancel request
				pendingPermissionRequest = -1;
				pendingPermissionMode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
	    // Each sound code continues with the stored position; an empty or denied result simply
	    // drops the request.
	    switch (requestCode)
	    {
	        case PERMISSION_REQUEST_RINGTONE:
	        	if (grantResults.length > 0
	        		&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		{
	        		startRingtoneService(pendingPermissionMode, RingtoneManager.TYPE_RINGTONE);
        		}

	        	break;

	        case PERMISSION_REQUEST_NOTIFICATION:
	        	if (grantResults.length > 0
	        		&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		{
	        		startRingtoneService(pendingPermissionMode, RingtoneManager.TYPE_NOTIFICATION);
        		}

	        	break;

	        case PERMISSION_REQUEST_ALARM:
	        	if (grantResults.length > 0
	        		&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		{
	        		startRingtoneService(pendingPermissionMode, RingtoneManager.TYPE_ALARM);
        		}

	        	break;

	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }

		// The pending pair is cleared for every request code, including ones passed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingPermissionMode = -1;
	}

	//--------------------------------------------------------------------------
	// Checks
	//--------------------------------------------------------------------------

	private boolean hasTelephony()
	{
		final TelephonyManager tm =
			(TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager is treated as a phone; PHONE_TYPE_NONE means no telephony,
		// which hides the ringtone entry and refuses the ringtone type.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;	// Couldn't get property; assume this device has telephony turned on
	}

	private static boolean isExternalStorageMounted()
	{
		// Only the MEDIA_MOUNTED state counts; read-only and other states return false.
		return Environment.MEDIA_MOUNTED
			.equals(Environment.getExternalStorageState());
	}

	
	//--------------------------------------------------------------------------
	// Playback
	//--------------------------------------------------------------------------

	private boolean timeTextVisible		= false;

	/**
	 * Each tick toggles the time text between visible and invisible, making it blink while
	 * playback is paused.
	 */
	private BlinkTimer progressBlinker	= new BlinkTimer(

	  new Runnable()
	  {

			@Override
			public void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
					timeTextVisible = !timeTextVisible;
				}
			}

	  });

	// Stops blinking the time text and leaves it visible
	private void stopBlinking()
	{
		// After stopping, the text is forced visible because the last tick may have left it
		// invisible.
		if (progressBlinker != null && timeCurrentView != null)
		{
			progressBlinker.stop();

			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Reads the service position every second, moving the seek bar when one is cached and updating
	 * the time text; it reposts itself only while the service reports playing, so pausing or
	 * stopping ends the loop.
	 */
	private Runnable progressUpdater	= new Runnable()
	{

		@Override
		public void run()
		{
			if (audioService != null)
			{
		    	if (seekBar != null)
		    	{
			    	int position = audioService.getCurrentPosition();
			    	if (position != -1)
			    	{
			    		seekBar.setProgress(position);
			    		setCurrentTimeText(TimeFormatter.format(position));
			    	}
			    	else
			    	{
			    		seekBar.setProgress(position);
			    		setCurrentTimeText("0:00");
			    	}

			    	if (audioService.isPlaying())
			    	{
		    			seekBar.postDelayed(progressUpdater, 1000);
			    	}
		    	}
		    	else	// No seek bar
		    	{
			    	final int position = audioService.getCurrentPosition();
			    	if (position != -1)
			    	{
			    		setCurrentTimeText(TimeFormatter.format(position));
			    	}
			    	else
			    	{
			    		setCurrentTimeText("0:00");
			    	}

		    		if (audioService.isPlaying())
			    	{
		    			timeCurrentView.postDelayed(progressUpdater, 1000);
			    	}
		    	}
			}
		}

	};

	/**
	 * Created on the thread that builds the activity, so posted runnables run there; the metadata
	 * callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();


	//--------------------------------------------------------------------------------------------------
	// Track info
	//--------------------------------------------------------------------------------------------------

	private String buildListeningText(AudioItem item)
	{
    		// Example: title "Morning", ensemble "A", no composer, artist "C" gives "Morning (A,
    		// C)"; a URL item then appends a space and its uri. Without a title the uri alone is
    		// used, and the result is inserted into the listening_to string.
    		String trackTitle = "";
		if (item != null)
		{
			final String title = item.title;
			if (title != null && title.length() > 0)
			{
				String actName = item.ensemble;
				String composerName = item.composer;
				String conductorName = item.artist;

				boolean hasAct = actName != null && actName.length() > 0;
				boolean hasComposer = composerName != null && composerName.length() > 0;
				boolean hasConductor = conductorName != null && conductorName.length() > 0;

				trackTitle = title;

				if (hasAct || hasComposer || hasConductor)
				{
					trackTitle += " (";

					if (hasAct)
					{
						trackTitle += actName;

						if (hasComposer)
						{
							trackTitle += ", " + composerName;

							if (hasConductor)
							{
								trackTitle += ", " + conductorName;
							}
						}
						else if (hasConductor)
						{
							trackTitle += ", " + conductorName;
						}
					}
					else if (hasComposer)
					{
						trackTitle += composerName;

						if (hasConductor)
						{
							trackTitle += ", " + conductorName;
						}
					}
					else if (hasConductor)
					{
						trackTitle += conductorName;
					}

					trackTitle += ")";
				}

				if (item.isUrl())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			}
			else
			{
				final String url = item.uri;
				if (url != null && url.length() > 0)
				{
					trackTitle = item.uri;
				}
			}
		}
		final String text = getString(R.string.listening_to, trackTitle);

		return text;
	}

	/**
	 * pendingTrackItem is the item whose info is being fetched and is saved across recreation;
	 * currentTask is the running fetch, kept so the progress dialog or onDestroy can cancel it.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask currentTask;

	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler because callers
	 * may run off the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastStatus status, final TrackInfo info)
	{
		currentTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);

					String shoutcast = "";
					// No status, or the shared empty status, means only the playlist title is
					// shown and the stream section stays empty.
					if (status == null || status == ShoutcastStatus.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						final String newline = System.getProperty("line.separator");

						// Example: item title "News" and stream title "Live" produce "News", a
						// blank line, then "Live"; an empty stream title leaves just "News".
						trackInfoTitle =
							status.getTitle().length() > 0 ?
								item.title + newline + newline + status.getTitle() :
								item.title;

						// One line each for online or offline (status non-zero means online),
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						shoutcast =
							getString(status.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, status.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, status.maxListeners) + newline +
							getString(R.string.metadata_bitrate, status.bitrate);
					}

					// Artist, album and year come from a file's info only; without one they are
					// cleared, and onPrepareDialog then hides the empty sections.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = item.description;
					// A new info dialog starts scrolled to the top.
					trackInfoScrollY = 0;

					// Show an modeless dialog with track info
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewHtml(item.uri);
				}

			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int which)
	{
		// Managed dialogs are created once per id and cached; removeDialog discards the cached
		// one, so the next showDialog builds a fresh dialog.
		final Dialog dlg;

		switch (which)
		{
			case DIALOG_TRACK_INFO:
				//
				// Show an modeless dialog with track info
				//

				final Context context = this;
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);

				dlg = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
			            @Override
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			        	    // no need to dismiss dialog
			        	    showingTrackInfo = false;
			            }
			        })
			        .setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							showingTrackInfo = false;
						}
			        })
					.create();

				break;

			// Indeterminate progress dialog shown while a fetch runs; cancelling it cancels the
			// task and removes the dialog so a later fetch gets a new one.
			case DIALOG_GET_TRACK_INFO:
				
				final ProgressDialog progressDlg =
					(ProgressDialog)(dlg = new ProgressDialog(this));

				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);

				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface arg0)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dlg = super.onCreateDialog(which);
		}

		return dlg;
	}

	@Override
	protected void onPrepareDialog(int which, final Dialog dlg)
	{
		// Runs before each display of a managed dialog, so the info sections are refilled and, for
		// the progress dialog, a new fetch starts every time it is shown.
		super.onPrepareDialog(which, dlg);

		switch (which)
		{
			case DIALOG_TRACK_INFO:
				// Filled only while showingTrackInfo is set; an empty title falls back to the
				// track_has_no_title string.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;

					if ((textView = (TextView)trackInfoView.findViewById(R.id.title_text)) != null)
					{
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
					}

					View headerView;
					View lineView;

					// The single | operator evaluates all three lookups, so headerView, lineView
					// and textView are all fresh for this section; with || a found heading would
					// skip the other lookups and leave values from the previous section.
					if ((headerView = trackInfoView.findViewById(R.id.artist_heading)) != null
						| (lineView = trackInfoView.findViewById(R.id.artist_line)) != null
						| (textView = (TextView)trackInfoView.findViewById(R.id.artist_text)) != null)
					{
						// An empty or null value hides the heading, the divider line and the text
						// together.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (headerView != null) {headerView.setVisibility(View.VISIBLE);}
							if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headerView != null) {headerView.setVisibility(View.GONE);}
							if (lineView != null) {lineView.setVisibility(View.GONE);}
							if (textView != null) {textView.setVisibility(View.GONE);}
						}
					}

					if ((headerView = trackInfoView.findViewById(R.id.album_heading)) != null
						| (lineView = trackInfoView.findViewById(R.id.album_line)) != null
						| (textView = (TextView)trackInfoView.findViewById(R.id.album_text)) != null)
					{
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (headerView != null) {headerView.setVisibility(View.VISIBLE);}
							if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headerView != null) {headerView.setVisibility(View.GONE);}
							if (lineView != null) {lineView.setVisibility(View.GONE);}
							if (textView != null) {textView.setVisibility(View.GONE);}
						}
					}

					if ((headerView = trackInfoView.findViewById(R.id.year_heading)) != null
						| (lineView = trackInfoView.findViewById(R.id.year_line)) != null
						| (textView = (TextView)trackInfoView.findViewById(R.id.year_text)) != null)
					{
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (headerView != null) {headerView.setVisibility(View.VISIBLE);}
							if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headerView != null) {headerView.setVisibility(View.GONE);}
							if (lineView != null) {lineView.setVisibility(View.GONE);}
							if (textView != null) {textView.setVisibility(View.GONE);}
						}
					}

					if ((headerView = trackInfoView.findViewById(R.id.shoutcast_heading)) != null
						| (lineView = trackInfoView.findViewById(R.id.shoutcast_line)) != null
						| (textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text)) != null)
					{
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (headerView != null) {headerView.setVisibility(View.VISIBLE);}
							if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headerView != null) {headerView.setVisibility(View.GONE);}
							if (lineView != null) {lineView.setVisibility(View.GONE);}
							if (textView != null) {textView.setVisibility(View.GONE);}
						}
					}

					if ((headerView = trackInfoView.findViewById(R.id.description_heading)) != null
						| (lineView = trackInfoView.findViewById(R.id.description_line)) != null
						| (textView = (TextView)trackInfoView.findViewById(R.id.description_text)) != null)
					{
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (headerView != null) {headerView.setVisibility(View.VISIBLE);}
							if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								// Scrolling is posted so it runs after the description has been
								// laid out, restoring the offset saved across rotation.
								final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (headerView != null) {headerView.setVisibility(View.GONE);}
							if (lineView != null) {lineView.setVisibility(View.GONE);}
							if (textView != null) {textView.setVisibility(View.GONE);}
						}
					}
				}

				break;

			case DIALOG_GET_TRACK_INFO:
					// With no pending item, for example after the fetch was cancelled, the
					// progress dialog is just removed.
					final AudioItem item0;
					if ((item0 = pendingTrackItem) != null)
					{
						// Live streams fetch stream status by uri with StreamInfoTask; a
						// non-status result posts the failure runnable, remembers a string result,
						// and still shows the dialog with no stream section.
						if (item0.type.isLiveStream())
						{
							// It's a stream; get track info from the stream
			
							if (isNewHtml(item0.uri))
							{
								pendingTrackItem = item0;
								final MetadataFetchResult callback0 = new MetadataFetchResult()
								{
									@Override
									public void onResult(Object metadata)
									{
										ShoutcastStatus status = null;

										if (metadata instanceof ShoutcastStatus)
										{
											status = (ShoutcastStatus)metadata;
										}
										else
										{
											status = null;
											handler.post(new Radio175480TrackInfoFailedRunnable(Radio175480.this));

											if (metadata instanceof String)
											{
												lastBadHtml = (String)metadata;	// cache it so we don't do it again
											}
										}
							
										showTrackInfo(item0, status, null);
									}
								};

								final StreamInfoTask task = new StreamInfoTask(callback0);
								currentTask = task;
								task.execute(new String[] {item0.uri});
							}
							else
							{
								// A uri that isNewHtml rejects skips the network and shows the
								// dialog with the empty status.
								showTrackInfo(item0, ShoutcastStatus.empty(), null);	// Empty status
							}
						}
						else
						{
							pendingTrackItem = item0;
	
							final MetadataFetchResult callback = new MetadataFetchResult()
							{
								@Override
								public void onResult(Object metadata)
								{
									// A null result posts the failure runnable but still opens the
									// info dialog with the title and description.
									if (metadata == null)
									{
										handler.post(new Radio175480TrackInfoFailedRunnable(Radio175480.this));
									}
									showTrackInfo(item0, null, (TrackInfo)metadata);
								}
							};

							if (item0.isAsset())
							{
								final AssetInfoTask task = new AssetInfoTask(callback);
								currentTask = task;
								try
								{
									String name = item0.uri;
									// A non-empty playlist folder prefixes the asset path;
									// example: folder "Radio175480" and uri "a.mp3" open
									// "Radio175480/a.mp3".
									if (playlist != null && playlist.folder != null
										&& !"".equals(playlist.folder))
									{
										name = playlist.folder + "/" + name;
									}
									final AssetFileDescriptor afd = getAssets().openFd(name);
									task.execute(new AssetFileDescriptor[] {afd});
								}
								catch (IOException e)
								{
									// A missing asset clears the fetch state, removes the progress
									// dialog and shows title-only info, all posted to the handler.
									e.printStackTrace();

									currentTask = null;
									pendingTrackItem = null;

										// Remove progress dialog
										if (handler != null)
										{
											handler.post(new Runnable()
											{
													@Override
													public void run()
													{
														removeDialog(DIALOG_GET_TRACK_INFO);

														showTrackInfo(item0, null, null);	// No remote metadata
													}
											});
										}
								}
							}
							else	// It's a file
							{
								// Items that are neither streams nor assets go to RemoteInfoTask
								// by uri.
								final RemoteInfoTask task = new RemoteInfoTask(callback);
								currentTask = task;
								task.execute(new String[] {item0.uri});
							}
						}
					}
					else
					{
						// Remove progress dialog
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GET_TRACK_INFO);
								}
							});
						}
					}

			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu item id carries the playlist position and the group id picks the action; an id
		// of -1 is left to the superclass.
		final int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		final int group = item.getGroupId();
		switch (group)
		{
			//----------------------------------------------------------
			// Ringtone
			//----------------------------------------------------------

			case 1:
				if (ringtoneEnabled)
				{
					// Writing settings comes first: without it the user is sent to the settings
					// screen, and setAsSound runs later from onActivityResult.
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
					}
					else
					{
						setAsSound(PERMISSION_REQUEST_RINGTONE, position);
					}
				}

				break;

			//----------------------------------------------------------
			// Notification Sound
			//----------------------------------------------------------

			case 2:
				if (notificationEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
					}
					else
					{
						setAsSound(PERMISSION_REQUEST_NOTIFICATION, position);
					}
				}

				break;

			//----------------------------------------------------------
			// Alarm Sound
			//----------------------------------------------------------

			case 3:
				if (alarmEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
					}
					else
					{
						setAsSound(PERMISSION_REQUEST_ALARM, position);
					}
				}

				break;

			//----------------------------------------------------------
			// Share
			//----------------------------------------------------------

			case 4:
				if (shareEnabled)
				{
					if (playlist != null)
					{
						final AudioItem item0 = playlist.getItem(position);
						if (item0 != null)
						{
							// An empty text falls back to the listening_to string built around the
							// station name.
							String text = buildListeningText(item0);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;

			//----------------------------------------------------------
			// Track Info
			//----------------------------------------------------------

			case 6:	// Track Info
				if (playlist != null)
				{
					final AudioItem item0 = playlist.getItem(position);
					if (item0 != null)
					{
						// The item is stored before showDialog because onPrepareDialog reads it to
						// start the fetch.
						pendingTrackItem = item0;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}

				break;

			//----------------------------------------------------------
			// Play Cached
			//----------------------------------------------------------

			case 11:
				if (playlist != null)
				{
					final AudioItem item0 = playlist.getItem(position);
					// Caching applies only to downloadable items that are not live streams.
					if (item0 != null && item0.isDownloadable() && !item0.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the play intent and the load intent do not replace each other or earlier
						// ones.
						final int requestCode = RequestCodes.next();
						final Playlist playlist0 = playlist;
						final String title = item0.title;
						final Intent playIntent =
							new Intent(
								"com.ixlevan.jabarradios.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
						if (playlist0 != null)
						{
							playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", playlist0.id);
						}
						playIntent.putExtra(
							"com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX",
							Radio175480_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", title);
						}
						// The load intent lets the player reload this playlist from its file when
						// playback starts after the download.
						final Intent loadIntent =
							Radio175480_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

						playIntent.putExtra(
							"com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
								this,
								RequestCodes.next(),
								loadIntent,
								0));

						final PendingIntent pIntent =
							PendingIntent.getService(
								this,
								requestCode,
								playIntent,
								0);

						if (pIntent != null)
						{
							// A bound cache service takes the download directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(item0.uri, false, true, pIntent);
							}
							else
							{
								intent = new Intent(
									"com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", item0.uri);
								intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", pIntent);
								startService(intent);
							}

							// Analytics

							getEventName();

							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
						}
					}
				}

				break;

			//----------------------------------------------------------
			// Cache
			//----------------------------------------------------------

			case 12:
				if (playlist != null)
				{
					final AudioItem item0 = playlist.getItem(position);
					if (item0 != null && item0.isDownloadable() && !item0.type.isLiveStream())
					{
						// Same bound-or-intent choice as above, but with AUTOPLAY false, so the
						// file is only downloaded.
						if (audioCacheService == null)
						{
							intent = new Intent(
								"com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", item0.uri);
							intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.downloadFile(item0.uri);
						}
					}
				}

				break;

			//----------------------------------------------------------
			// Cancel Caching
			//----------------------------------------------------------

			case 13:
				// Cancelling needs the bound cache service; without one the action does nothing.
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem item0 = playlist.getItem(position);
					if (item0 != null)
					{
						audioCacheService.cancelDownload(item0.uri);
					}
				}

				break;

			case 14:	// Play
			case 15:	// Play
				playTrack(position);

				// Analytics

				getEventName();

				getActivityTitleForAnalytics();

				break;

			//----------------------------------------------------------
			// Play / Pause (current)
			//----------------------------------------------------------

			case 16:
				// Acts only on the row that is the current track of the service's playlist; the
				// same pause action toggles playback in the service.
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setResumePosition(false);

					startService(new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
				}

				break;

			//----------------------------------------------------------
			// Stop (current)
			//----------------------------------------------------------

			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setResumePosition(false);

					startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
				}

				break;

			//----------------------------------------------------------
			// Uncache
			//----------------------------------------------------------

			case 18:
				if (audioService != null && playlist != null)
				{
					// For the track now playing, playback is stopped before its saved position is
					// reset to 0; other tracks only get the reset, which needs the bound cache
					// service.
					boolean changed = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

					if (changed)
					{
						audioService.playerType = 3;
						audioService.setResumePosition(false);

						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setPlaybackPosition(playlist.getKey(position), 0);
						}
					}
					else	// Not currently playing
					{
						if (audioCacheService != null)
						{
							audioCacheService.setPlaybackPosition(playlist.getKey(position), 0);

							changed = true;
						}
					}

					// The whole list is redrawn so row indicators reflect the reset.
					if (changed)	// Update adapter to show changed state
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			//----------------------------------------------------------
			// Remove from Cache
			//----------------------------------------------------------

			case 19:
				if (playlist != null)
				{
					final AudioItem item0 = playlist.getItem(position);
					if (item0 != null)
					{
						// Deletes through the bound cache service when available, otherwise
						// through a DELETE intent.
						if (audioCacheService == null)
						{
							intent = new Intent(
								"com.ixlevan.jabarradios.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", item0.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteCachedFile(item0.uri);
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
	 * Set when the cache service connects; each cache action above falls back to service intents
	 * while it is null.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Background pass that reconciles cache entries with files on disk and with the player's
	 * state; the activity field must be set before execute, since it is dereferenced without a
	 * check.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		Radio175480 activity;

		@Override
		protected final void onCancelled() {}	// To prevent AsyncTask exception

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// Needs both a playlist and a bound cache service; otherwise it reports no change.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				final boolean wifiAvailable = NetworkState.isAvailable();
				final boolean downloadEnabled = NetworkState.isAutoDownloadEnabled();

				String uri;
				CacheItem cacheItem;

				AudioItem currentItem;

				if (activity.audioService != null)
				{
					final boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service is not playing this playlist, the comparisons below use the
					// AudioItem.empty placeholder.
					currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// The loop checks isCancelled on every item, so cancelling in onStop stops the
					// pass early.
					for (int ii = 0, total = activity.playlist.size(); ii < total && !isCancelled(); ii++)
					{
						final AudioItem item = activity.playlist.getItem(ii);
						if (item == null)
						{
							continue;
						}

						uri = item.uri;
						final boolean isCurrentTrack = item.isSameAs(currentItem);

						if (activity.audioCacheService.isCached(uri))
						{
							cacheItem = activity.audioCacheService.getItem(uri);

							// A reserved entry whose file cannot be confirmed loses its
							// reservation; fileFound also needs wifiAvailable, so without it the
							// file counts as missing.
							if (cacheItem.downloaded)	// Reserved
							{
								final boolean fileFound =
									wifiAvailable && activity.cacheFileExists(cacheItem.fileName);

								if (!fileFound)	// Saved file doesn't exist
								{
									activity.audioCacheService.setDownloaded(uri, false);	// Un-reserve it

									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								final boolean fileFound =
									wifiAvailable && activity.cacheFileExists(cacheItem.fileName);

								if (fileFound)
								{
									activity.audioCacheService.setDownloaded(uri, true);	// Get a reservation on it
								}
								else	// Saved file doesn't exist
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							final CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only when auto-download is enabled;
							// entries still marked PLAYING or STREAMING that are not the current
							// track become STOPPED.
							if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
								&& (!isCurrent || !isCurrentTrack))
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

								changed = true;
							}
						}

						// The current track's status follows the service: STREAMING or PLAYING
						// while it plays, PAUSED when paused.
						if (isCurrent && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}

								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound player service only the file checks run; playback statuses
					// are left as they are.
					for (int ii = 0, total = activity.playlist.size(); ii < total && !isCancelled(); ii++)
					{
						final AudioItem item = activity.playlist.getItem(ii);
						if (item == null)
						{
							continue;
						}

						uri = item.uri;

						if (activity.audioCacheService.isCached(uri))
						{
							cacheItem = activity.audioCacheService.getItem(uri);

							if (cacheItem.downloaded)	// Reserved
							{
								final boolean fileFound =
									wifiAvailable && activity.cacheFileExists(cacheItem.fileName);

								if (!fileFound)	// Saved file doesn't exist
								{
									activity.audioCacheService.setDownloaded(uri, false);	// Un-reserve it

									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								final boolean fileFound =
									wifiAvailable && activity.cacheFileExists(cacheItem.fileName);

								if (fileFound)
								{
									activity.audioCacheService.setDownloaded(uri, true);	// Get a reservation on it
								}
								else	// Saved file doesn't exist
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				final AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread; the whole list is redrawn only for a changed, uncancelled
			// pass.
			final Boolean changed = (Boolean)result;

			// Tell adapter to refresh its views
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	};

	private CacheSyncTask cacheTask;

	/**
	 * Refuses without mounted external storage, for live streams, and for the ringtone type on a
	 * device without telephony; otherwise it sends the item, the playlist folder and the type to
	 * SetRingtoneService.
	 */
	private void startRingtoneService(final int position, final int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist != null)
		{
			// An invalid position gives a null item and the could-not-get-item toast.
			final AudioItem item = playlist.isValidIndex(position)
				? playlist.getItem(position)
				: null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
						Toast.LENGTH_LONG).show();

					return;
				}

				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();

					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);

				return;
			}

			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
				.show();
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		final int id;
		// Callers pass only the three RingtoneManager types handled here; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	@Override
	public void onItemClick(final int position)
	{
		// Negative positions come from the header row and are ignored.
		if (position < 0)	// Ignore header
		{
			return;
		}

		playTrack(position);

		// Analytics

		getEventName();

		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		// Group numbers here match the cases in onContextItemSelected, and the item id is the row
		// position that method reads back.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		final AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			// Track Info is offered only when the row has an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);	// Track Info
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony, matching the check in startRingtoneService.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);		// Ringtone
		}
		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);	// Notification
		}
		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);	// Alarm
		}

		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		// Dispatches on view id; ids absent from the layout never arrive here.
		int id = view.getId();
		if (id == R.id.play)
		{
			// Start or resume playback

			if (audioService != null)
			{
				// Play hands this playlist to the service and plays its current index, or index 0
				// without a playlist.
				audioService.setPlaylist(playlist);

				audioService.playerType = 3;

				final Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				intent.putExtra(
					"com.ixlevan.jabarradios.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
				startService(intent);

				// Analytics

				getEventName();

				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			// Pause playback

			if (audioService != null)
			{
				startService(new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			// Stop playback

			if (audioService != null)
			{
				startService(new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// Previous track

			if (isPlayingThisPlaylist())
			{
				startService(new Intent(
					audioService.getPreviousAction(),
					null,
					this,
					audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
		}
		else if (id == R.id.next)
		{
			// Next track

			if (isPlayingThisPlaylist())
			{
				startService(new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
						
					break;
					
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));

					break;
	
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));

					break;

				default:
					break;
			}
		}
	}

	//--------------------------------------------------------------------------------------------------
	// Menu and dialog
	//--------------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		// The share item, when enabled, is forced into the toolbar with its icon; otherwise it is
		// removed.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept and remembered only when refreshNeeded; a progress request made
		// before the menu existed is replayed here.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		// Hands over to the base class overload that takes the inflater and a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true; unknown items and both shuffle items end with result false,
		// so the superclass also sees them.
		boolean result = true;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt by expansion.
				saveListPosition();

				expandPlaylist();

				// Analytics

				getEventName();

				getActivityTitleForAnalytics();

				break;

			case R.id.goto_current_track:
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG)
					.show();

				break;

			case R.id.stop:

				if (audioService != null)
				{
					startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
				}

				break;

			case R.id.share:
			{
				// Prefers the service's now-playing text unless it equals the no_track string,
				// appending the URL for URL items; otherwise it uses the playlist's current item,
				// and finally the station name.
				String text = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					final AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isUrl())
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						final String url = ai.uri;
						text += url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildListeningText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(
						R.string.listening_to,
						StationNames.getStationName(this, accentColor));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				break;
			}

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
				
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						null);
				}
				else
				{
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
				}
				else
				{
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null);
				}
				else
				{
					result = false;
				}
				break;

			default:
				result = false;
				break;
		}

		if (result)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	//--------------------------------------------------------------------------------------------------
	// Lifecycle handlers
	//--------------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Called after onCreate (or onRestart) when the activity is coming
	// to the foreground
	@Override
	public void onStart()
	{
		super.onStart();

		// Re-read on every start, so a changed preference applies after returning to this
		// activity.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is skipped while bound or while a bind is in progress; onStop unbinds and resets
		// both flags.
		if (!serviceBound && !serviceBinding)
		{
			// Bind to AudioService's interface

			serviceBinding = true;
			// The bind intent asks for player type 3, the same type set on the service by the
			// other calls here.
			final Intent intent = new Intent("com.ixlevan.jabarradios.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for AudioService messages.

		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only while its field is null, and onStop unregisters it
			// and nulls the field, which prevents double registration.
			IntentFilter filter = new IntentFilter(
				"com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.ixlevan.jabarradios.Radio175480.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.jabarradios.Radio175480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.jabarradios.Radio175480.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.jabarradios.Radio175480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.jabarradios.Radio175480.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls in case the service was already bound.
		updateNowPlaying();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position is saved whenever the activity leaves the foreground.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the framework is keeping a non-configuration instance across a configuration
		// change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)	// Auto-rotate, or Home button pressed
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved only while a fetch is running; onCreate uses its presence to
		// set restoredShowingTrackInfo.
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}

		savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing.
		if (showingTrackInfo && trackInfoView != null)
		{
		 	final View scrollView =
		 		trackInfoView.findViewById(R.id.scrollview);
		 	if (scrollView != null)
		 	{
		 		trackInfoScrollY = scrollView.getScrollY();
	 			savedInstanceState.putInt(
	 				KEY_TRACK_INFO_SCROLL_Y,
	 				trackInfoScrollY);
		 	}
		}

 		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);

 		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);

 		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);

 		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);

 		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

 		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

 		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, refreshPending);

 		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);

 		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

 		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
		
	// Called when the activity is no longer visible
	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Radio175480_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// Cancels any running cache pass so it does not touch the activity after it stops.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	// Called when the activity restarts after being stopped
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart, according to the status the manager
		// recorded.
		if (playlistExpandable)
		{
			AdManager.reset();

			final PlaylistStatus status =
				Radio175480_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 24 × 60 × 60000 = 86,400,000 ms, the same one-day limit onCreate uses.
				final long maxAgeMillis = 24 * 60 * 60000;	// 24 hours

				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
   	public void onDestroy()
   	{
   		// Cancels a running metadata fetch so its callback does not post dialog work after
   		// destruction.
   		if (currentTask != null)
   		{
   			currentTask.cancel(true);
   			currentTask = null;
   		}
   		pendingTrackItem = null;

   		audioService = null;

   		super.onDestroy();
	}

	//------------------------------------------------------------------------------------------------------------------
	// Receivers
	//------------------------------------------------------------------------------------------------------------------

	// For receiving results from Audio service
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
	
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			else if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateNameText =
					intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
				intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateNameText);
				switch (state)
				{
					// Preparing shows the new title and the pause button, stops blinking and
					// clears the seek bar and time.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Hide the play button and show the pause button

						updatePlayPauseButtons(true);

						stopBlinking();

						// Clear the seek bar
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;

					case Playing:
						updateNowPlaying();

						// Hide the play button and show the pause button

						updatePlayPauseButtons(true);

						stopBlinking();

						break;

					// Paused shows the play button and starts the blinking time text.
					case Paused:
						// Show the play button and hide the pause button

						updatePlayPauseButtons(false);

						// Start blinking the time text
						if (progressBlinker != null) {progressBlinker.start();}

						break;

					// Stopped resets the seek bar and time, shows play and blanks the title unless
					// it already shows the no_track string.
					case Stopped:
						// Clear the seek bar
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						// Show the play button and hide the pause button

						updatePlayPauseButtons(false);

						stopBlinking();

						// Clear the now-playing text view

						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					default:

						break;
				}

				// The list is redrawn after every state change so row indicators follow playback.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek bar, when cached, and the time text both follow the broadcast
					// position, which defaults to 0.
					int position =
						intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position =
						intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText =
					intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while the service is stopped, new text
				// blanks the title unless it already shows no_track.
				if (nowPlayingText == null
					|| nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if (!"com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)
				&& "com.ixlevan.jabarradios.broadcast.ERROR".equals(action))
			{
				final String errorMessage =
					intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	// Receives messages from SetRingtoneService
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!"com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// playlistMatches is worked out against the previous playlist before the loaded one
			// replaces it, and is true only with a bound service whose playlist is null or the
			// same.
			if ("com.ixlevan.jabarradios.Radio175480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playlistMatches = false;
				if (audioService != null)
				{
					final Playlist servicePlaylist = audioService.getPlaylist();
					playlistMatches =
						(servicePlaylist == null || servicePlaylist.isSameAs(playlist));
				}

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist loadedPlaylist =
					Radio175480_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					// The loaded playlist gets repeat OFF and the saved shuffle mode, is synced
					// with the service and shown, then written back to the file.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupList();

					savePlaylist();

					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if (audioService != null && isPlayingThisPlaylist())
					{
					 	// If paused, start blinking the time text
						if (audioService.getState() == AudioService.PlaybackState.Paused)
					 	{
							if (progressBlinker != null) {progressBlinker.start();}
						}
					}
				}
			}
			else if ("com.ixlevan.jabarradios.Radio175480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))	// Expand it
			{
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.ixlevan.jabarradios.Radio175480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same installation as PLAYLIST_LOADED without a save, because the expand request
				// already asked the manager to save; the progress indicator is then hidden.
				boolean playlistMatches = false;
				if (audioService != null)
				{
					final Playlist servicePlaylist = audioService.getPlaylist();
					playlistMatches =
						(servicePlaylist == null || servicePlaylist.isSameAs(playlist));
				}

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist loadedPlaylist = Radio175480_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupList();

					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if (!"com.ixlevan.jabarradios.Radio175480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.ixlevan.jabarradios.Radio175480.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR broadcasts whose STATUS extra names ERROR_EXPANDING hide the progress
				// indicator; other statuses are ignored, and an unknown name makes valueOf throw.
				final String statusName = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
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

}
