/*
 * Presents a list of radio stations and controls their playback through a bound AudioService, to
 * which it sends play, pause, stop, next and previous actions as intents. The playlist is either
 * built here from resource arrays or obtained from Radio175479_PlaylistManager, which loads a
 * saved file or expands the resources and answers through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters. The shared playlist and audioService fields
 * are compared with isSameAs, so service broadcasts and the pause button take effect only while
 * the service holds this list. Autoplay flags set in onCreate are used by whichever of
 * onServiceConnected or refreshList first has both a playlist and a service. A context menu on
 * each row starts ringtone, share, download and track-info actions, and the track info is loaded
 * by background tasks into a managed dialog.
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
import java.util.concurrent.TimeUnit;

public class Radio175479 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	// Constants

	private static final String STORAGE_TAG             = "Radio175479";
	/**
	 * Key handed to AudioCacheService.saveCacheKey as soon as the cache connection comes up, in
	 * the same callback that loads the cache data file.
	 */
	private static final String AUDIO_CACHE_KEY         = "audio_cache.dat";
	private static final String EVENT_NAME              = "Radio";

	/** Filename for saved playlist */
	private static final String PLAYLIST_FILENAME       = "Radio175479_playlist.json";
	/**
	 * One day in milliseconds (86,400,000), passed as the maximum age of a saved playlist file.
	 * onCreate passes 0 instead when the track info dialog was showing or being fetched before the
	 * activity was recreated.
	 */
	private static final long   PLAYLIST_LOAD_MAX_AGE   = TimeUnit.DAYS.toMillis( 1 );

	/**
	 * Codes 1 to 3 have two jobs: they are the runtime permission request codes, and
	 * requestRingtonePermission and onRequestPermissionsResult also use them to choose the
	 * RingtoneManager type for the stored position.
	 */
	private static final int    REQUEST_CODE_RINGTONE           = 1;
	private static final int    REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int    REQUEST_CODE_ALARM              = 3;
	/**
	 * Separate request code for the system write-settings screen; onActivityResult continues the
	 * ringtone chain only for this code.
	 */
	private static final int    REQUEST_CODE_WRITE_SETTINGS     = 50;

	/**
	 * Ids of the managed dialogs that onCreateDialog creates and onPrepareDialog fills; showDialog
	 * and removeDialog use the same numbers.
	 */
	private static final int    TRACK_INFO_DIALOG_ID            = 2;
	private static final int    TRACK_INFO_WAITING_DIALOG_ID    = 3;

	/** Player type passed to AudioService */
	private static final int    AUDIO_PLAYER_TYPE               = 3;

	//----------------------------------------------------------------------------------------------
	// Private class fields

	private static ParentActivityResolver sharedHelper = new ParentActivityResolver();

	//----------------------------------------------------------------------------------------------
	// Instance fields

	private int        swatchColor;
	/**
	 * Last text passed to setTrackTitle. It is kept in the saved state so it survives recreation,
	 * and the Stopped handling uses it to tell whether a real title is on screen.
	 */
	private String     statusText;

	/**
	 * Bound service, set in onServiceConnected and cleared in onDestroy. Code that uses it checks
	 * for null, either directly or through isPlaylistPlaying, because clicks and broadcasts can
	 * arrive before binding completes.
	 */
	private AudioService        audioService;
	private AudioServiceReceiver   audioServiceReceiver;
	private boolean             cacheBound;
	/**
	 * When this is null, the download, delete and cache actions start AudioCacheService with an
	 * intent instead of calling it directly.
	 */
	private AudioCacheService   audioCacheService;
	private SetRingtoneReceiver    setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created in onCreate. All three receivers registered in onStart go through it, so only
	 * broadcasts sent inside this process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Background pass that brings cache states in line with the files; onStop cancels it and drops
	 * the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View          trackInfoView;

	/**
	 * Scroll offset of the info dialog, saved and restored so a recreated dialog reopens at the
	 * same place in a long description.
	 */
	int        trackInfoScrollY;
	/**
	 * Text for the info dialog rows, written by setTrackInfo and carried through the saved
	 * instance state. A null or empty value hides its row.
	 */
	String     trackInfoTitle;
	String     trackInfoAlbum;
	String     trackInfoArtist;
	String     trackInfoYear;
	String     trackInfoShoutcast;
	String     trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value tells the waiting dialog to start a
	 * fetch, and onSaveInstanceState stores it so onCreate knows a fetch was under way.
	 */
	AudioItem  pendingTrackItem;
	/**
	 * Running info task; it is cancelled when the waiting dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Volatile because the stream info error callback writes it and the UI thread reads it.
	 * hasNewHtml compares a stream URL against it, and an equal value lets the waiting dialog skip
	 * the fetch.
	 */
	volatile String lastHtml;

	/**
	 * True when Playlist.isExpandable reports that the resource track lists need expanding. It
	 * selects the load and save path through the playlist manager and is restored across
	 * recreation.
	 */
	private boolean    playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from a notification. It is cleared once
	 * onServiceConnected or refreshList has tried to start track 0.
	 */
	private boolean    autoPlayPending;
	private boolean    configChangeRetained;

	protected RecyclerView        recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item. It stays null until the options menu exists, and also when the refresh
	 * action has been removed from the menu.
	 */
	private MenuItem   refreshMenuItem;
	/**
	 * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
	 * expand the item once it finds it.
	 */
	private boolean    startProgressPending;
	private boolean    needRefreshAction;
	/**
	 * True from the moment the info dialog is shown until OK or cancel. It is saved so a recreated
	 * activity can show the dialog again.
	 */
	boolean            showingTrackInfo;

	/**
	 * The activity's own playlist. onServiceConnected may replace it with the service's instance
	 * when isSameAs holds, after which both sides share one object.
	 */
	private Playlist            playlist;
	private CacheStatusHelper cacheStatusListener;

	private SeekBar       seekBar;
	private TextView      currentTimeView;
	private TextView      trackTitleView;
	private ImageButton   playButton;
	private ImageButton   pauseButton;
	private ImageButton   stopButton;

	/**
	 * Stays -1 until onCreate fills it from StationNames. It names the station in share text when
	 * nothing else describes the track.
	 */
	int defaultArtResId = -1;

	/**
	 * A ringtone request waiting on a permission dialog or the settings screen: the request code,
	 * and in pendingRequestType the list position. A value of -1 in either field means nothing is
	 * pending.
	 */
	private int        pendingRequestCode = -1;
	private int        pendingRequestType = -1;

	private PlayerType preferredPlayerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so each message replaces the text of the same toast instead
	 * of creating a new one.
	 */
	private Toast      toast = null;

	/**
	 * Tint for the control icons and texts; applyThemeColors replaces it with a color from the
	 * toolbar theme or the swatch text color.
	 */
	private int        controlColor          = -536870913;
	private int        controlSecondaryColor = -536870913;

	/**
	 * serviceBound tracks the playlist connection. serviceBinding marks a bindService call already
	 * made, so onStart and playTrack do not bind twice. onStop resets both flags after unbinding.
	 */
	private boolean      serviceBound        = false;
	private boolean      serviceBinding      = false;
	private boolean      ringtoneEnabled     = false;
	private boolean      notificationEnabled = false;
	private boolean      alarmEnabled        = false;
	private boolean      shareEnabled        = true;
	private boolean      showShareAction     = true;
	private boolean      timeHidden          = false;

	/**
	 * Created while the activity is constructed, so runnables posted to it run on the main thread;
	 * task callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();

	private int displayRotation    = -1;
	/**
	 * List position from the AutoPlayTrack extra on a fresh create, or -1 when absent. It takes
	 * priority over autoPlayPending and is used by the same two callers.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection playlistConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			// The binder exposes the service through serviceReference. Later steps still check the
			// result for null before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// Refreshes the title, time and buttons now that the service can be queried; nothing
			// changes unless the service holds this activity's list.
			updatePlaybackState();
			if ( audioService != null && isPlaylistPlaying() 
					&& 
				 audioService.getState() == AudioService.PlaybackState.Paused )
			{
				startTimeBlink();
			}
			if ( playlist != null && audioService != null )
			{
				// Reconciles the two playlists. If the service holds the same list, its copy
				// replaces ours so index and state are shared. If its list is empty or absent,
				// ours is handed over. A different non-empty list is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if ( playlist.isSameAs( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						// Like the other hand-overs in this class, this sets playerType and calls
						// setResumePosition(false) on the service.
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setResumePosition( false );
						// The adapter does not exist until refreshList has run. When it does
						// exist, it must point at the adopted object so the rows read the same
						// list the service uses.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				else
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setResumePosition( false );
				}
				// && binds tighter than ||, so this means "stopped, or paused on another list".
				// Example: paused on this list gives false and the paused track is not restarted;
				// paused on another list gives true.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && ! playlist.isSameAs( audioService.getPlaylist() );
				// An explicit autoplay index takes priority over autoPlayPending. Both flags are
				// cleared even when playback was not allowed, so autoplay is tried at most once
				// per launch.
				if ( autoPlayTrackIndex >= 0 )
				{
					if ( canAutoPlay )
					{
						playTrack( autoPlayTrackIndex );
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				if ( autoPlayPending )
				{
					if ( canAutoPlay )
					{
						playTrack( 0 );
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			// Stores the cache key and then loads the activity's cache data file if it is present.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.saveCacheKey( AUDIO_CACHE_KEY );
			audioCacheService.loadIfNotMissing( "Radio175479_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			cacheStatusListener = null;
		}

	};

	// Toggles visibility of the elapsed time text
	private BlinkTimer blinkController = new BlinkTimer( new Runnable()
	{

		@Override
		public final void run()
		{
			// Runs repeatedly while blinking. timeHidden records the current phase, and each run
			// flips it along with the visibility.
			if ( currentTimeView != null )
			{
				if ( timeHidden )
				{
					currentTimeView.setVisibility( View.VISIBLE );
				}
				else
				{
					currentTimeView.setVisibility( View.INVISIBLE );
				}
				timeHidden = ! timeHidden;
			}
		}

	} );

	// Updates seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{

		@Override
		public final void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					// A position of -1 is shown as 0:00 instead of a formatted time.
					int position = audioService.getCurrentPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setTimeText( "0:00" );
					}
					// Reschedules itself one second later only while playing, so the loop ends by
					// itself after a pause or stop. The return skips the text-only branch below.
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000L );
					}
					return;
				}
				// Without a seek bar only the time text is updated, and the runnable is reposted
				// through the time view instead.
				int position = audioService.getCurrentPosition();
				if ( position != -1 )
				{
					setTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					setTimeText( "0:00" );
				}
				if ( audioService.isPlaying() )
				{
					currentTimeView.postDelayed( progressUpdater, 1000L );
				}
			}
		}

	};

	//----------------------------------------------------------------------------------------------
	// Private instance methods

	private String describeTrack( AudioItem item )
	{
		// Builds share text from the title and a parenthesised list of whichever of album, artist
		// and year are non-empty, then the URI for URL items. Example: title Morning, no album,
		// artist Ann and year 2001 give "Morning (Ann, 2001)". Without a title the URI alone is
		// used.
		String description = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				description = title;
				String album  = item.album;
				String artist = item.artist;
				String year   = item.year;

				boolean albumDefined  = ( album != null && album.length() > 0 );
				boolean artistDefined = ( artist != null && artist.length() > 0 );
				boolean yearDefined   = ( year != null && year.length() > 0 );

				if ( albumDefined || artistDefined || yearDefined )
				{
					description += " (";
					if ( albumDefined )
					{
						description += album;
						if ( artistDefined )
						{
							description += ", " + artist;
						}
						if ( yearDefined )
						{
							description += ", " + year;
						}
					}
					else
					{
						if ( artistDefined )
						{
							description += artist;
							if ( yearDefined )
							{
								description += ", " + year;
							}
						}
						else if ( yearDefined )
						{
							description += year;
						}
					}
					description += ")";
				}
				// The URI is added only for items whose isUrl is true, and only in the titled
				// branch; the untitled branch below uses the URI regardless.
				if ( item.isUrl() )
				{
					if ( description.length() > 0 )
					{
						description += " ";
					}
					description += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if ( url != null && url.length() > 0 )
				{
					description = item.uri;
				}
			}
		}
		// Every path ends in the listening_to format, including an empty description.
		description = getString( R.string.listening_to, description );
		return( description );
	}

	private void requestRingtonePermission( int requestCode, int position )
	{
		// Records the request first so the dialog callbacks and onRequestPermissionsResult can
		// recover the code and position. If WRITE_EXTERNAL_STORAGE is already granted, it sets the
		// sound at once and clears the record. Otherwise it explains and then asks, or asks
		// directly, and the answer arrives in onRequestPermissionsResult.
		pendingRequestCode = requestCode;
		pendingRequestType = position;

		int permissionGranted = ContextCompat.checkSelfPermission( this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if ( permissionGranted != PackageManager.PERMISSION_GRANTED )
		{
			// User hasn't granted WRITE_EXTERNAL_STORAGE permission
			if ( ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				// Explain the WRITE_EXTERNAL_STORAGE permission
				String prompt = getString( R.string.file_save_permission_request );
				showPermissionDialog
				( 
					prompt,
					new DialogInterface.OnClickListener() 
					{

						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							switch ( which )
							{
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingRequestCode = -1;
									pendingRequestType = -1;
									break;
								}

								case DialogInterface.BUTTON_POSITIVE:
								{
									// The stored code becomes the permission request code, so
									// onRequestPermissionsResult can map it back to a ringtone
									// type.
									ActivityCompat.requestPermissions
									( 
										Radio175479.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode 
									);
									break;
								}

								default:
								{
									// Any other button discards the stored request, as the
									// negative button and cancelling do.
									pendingRequestCode = -1;
									pendingRequestType = -1;
									break;
								}
							}
						}

					}, 
					new DialogInterface.OnCancelListener() 
					{

						@Override
						public void onCancel( DialogInterface dialog )
						{
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}

					} 
				); 
				return;
			}
			// User hasn't granted permission yet
			ActivityCompat.requestPermissions
			(
				this, 
				new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
				requestCode
			);
			return;
		}

		// With the permission already granted, the request code maps straight to a RingtoneManager
		// type; unknown codes do nothing.
		switch ( requestCode )
		{
			case REQUEST_CODE_RINGTONE:
			{
				setRingtone( position, RingtoneManager.TYPE_RINGTONE );
				break;
			}

			case REQUEST_CODE_NOTIFICATION_SOUND:
			{
				setRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
				break;
			}

			case REQUEST_CODE_ALARM:
			{
				setRingtone( position, RingtoneManager.TYPE_ALARM );
				break;
			}

			default:
			{
				break;
			}
		}
		// Cleared here because no permission callback will follow on this path.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	private void loadPlaylist( long maxAge )
	{
		// Asks the playlist manager service to load the saved file, passing maxAge as the maximum
		// age in milliseconds. The result comes back as one of the manager broadcasts registered
		// in onStart, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
		Intent intent = new Intent( "com.ixlevan.jabarradios.Radio175479.PlaylistManager.action.LOAD", null, 
				this, Radio175479_PlaylistManager.class );
		intent.putExtra( "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		intent.putExtra( "com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	private void showTrackInfo( final AudioItem item, final ShoutcastStatus status, final TrackInfo info )
	{
		// Clears the loader and the pending item first, so a state save during the post does not
		// record a fetch that has already finished.
		trackInfoLoader = null;
		pendingTrackItem = null;
		if ( handler != null )
		{
			// Posting through the handler moves the dialog work onto the main thread, whatever
			// thread delivered the result.
			handler.post( new Runnable()
			{

				@Override
				public final void run()
				{
					// Replaces the waiting dialog with the info dialog and resets the scroll to
					// the top for the new content.
					removeDialog( TRACK_INFO_WAITING_DIALOG_ID );
					setTrackInfo( item, status, info );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( TRACK_INFO_DIALOG_ID );
					hasNewHtml( item.uri );
				}

			} );
		}
	}

	private void setPlaylistMode( Playlist.ShuffleMode shuffleMode, String message )
	{
		// Applies the mode to the activity's list and, when bound, to the service's list. It then
		// stores the mode under PLAYLIST_MODE, which getPlaylistMode reads before anything else;
		// commit writes synchronously.
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if ( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
		// Follows the same pattern as setPlaylistMode, except the service receives the mode
		// through setRepeatMode and it is stored under REPEAT_MODE.
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	private void setTrackInfo( AudioItem item, ShoutcastStatus status, TrackInfo info )
	{
		// Fills the info dialog fields. A real stream status places its title below the item title
		// after a blank line, and produces five status lines: online or offline, current and
		// unique listeners, peak, maximum, and bitrate. Example: item title Radio One with stream
		// title Song A gives Radio One, a blank line, then Song A.
		String shoutcastText;
		// Null and the empty status object both take the else branch, which keeps only the item
		// title and no status text.
		if ( status != null && status != ShoutcastStatus.empty() )
		{
			String lineSeparator = System.getProperty( "line.separator" );
			if ( status.getTitle().length() > 0 )
			{
				trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// Any status value other than 0 is reported as online.
			int statusResId = status.status != 0 
					? R.string.metadata_status_online : R.string.metadata_status_offline;
			shoutcastText = new StringBuilder()
					.append( getString( statusResId ) ).append( lineSeparator )
					.append( getString( R.string.metadata_current_listeners, 
							Integer.valueOf( status.currentListeners ), 
							Integer.valueOf( status.uniqueListeners ) ) ).append( lineSeparator )
					.append( getString( R.string.metadata_peak_listeners,
							Integer.valueOf( status.peakListeners ) ) ).append( lineSeparator )
					.append( getString( R.string.metadata_max_listeners,
							Integer.valueOf( status.maxListeners ) ) ).append( lineSeparator )
					.append( getString( R.string.metadata_bitrate, Integer.valueOf( status.bitrate ) ) )
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast   = shoutcastText;
		// Artist, album and year come from a file's info; without one they are cleared, so the
		// info dialog hides those rows.
		trackInfoArtist      = info != null ? info.artist : "";
		trackInfoAlbum       = info != null ? info.album  : "";
		trackInfoYear        = info != null ? info.year   : "";
		// The description always comes from the item itself, whatever source supplied the rest.
		trackInfoDescription = item.description;
	}

	private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, 
			DialogInterface.OnCancelListener cancelListener )
	{
		// Both buttons share one click listener, which switches on the button id; cancelling the
		// dialog goes to the separate cancel listener.
		new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener ).create().show();
	}

	private void updatePlayControls( boolean playing )
	{
		// Pause is shown only while playing and while the service holds this list; otherwise play
		// is shown, so exactly one of the two is visible when both views exist.
		boolean showPause = playing && isPlaylistPlaying();
		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( showPause )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( showPause )
			{
				pauseButton.setVisibility( View.VISIBLE );
				return;
			}
			pauseButton.setVisibility( View.GONE );
		}
	}

	private boolean isCachedFileAvailable( String fileName )
	{
		// True only with a bound cache service, a non-empty name, and an existing file at the path
		// the service gives for that name.
		return( audioCacheService != null && fileName != null && fileName.length() > 0 
				&& new File( audioCacheService.getFilePath( fileName ) ).exists() );
	}

	private boolean hasNewHtml( String url )
	{
		// True for a non-null URL that differs from lastHtml; a null URL never counts as new.
		return( url != null && ! url.equals( lastHtml ) );
	}

	private void requestWriteSettings( int requestCode, int position )
	{
		// Used when Settings.System.canWrite is false. After the explanation, OK opens the system
		// screen for this package with REQUEST_CODE_WRITE_SETTINGS, and onActivityResult then
		// continues with the stored code and position. The negative button, any other button and
		// cancelling all discard the stored request.
		pendingRequestCode = requestCode;
		pendingRequestType = position;
		showPermissionDialog
		(
			getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						}

						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.ixlevan.jabarradios" ) );
							startActivityForResult( intent, REQUEST_CODE_WRITE_SETTINGS );
							break;
						}

						default:
						{
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						}
					}
				}

			},
			new DialogInterface.OnCancelListener()
			{

				@Override
				public void onCancel( DialogInterface dialog )
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}

			}
		);
	}

	// Hands the given playlist to AudioService, keeping the service's current track selected
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.prepareComparison();
				// If the service's list does not match the activity's playlist, the new list is
				// adopted only when isSameAs holds against the service's list. Otherwise the
				// method returns and the service keeps the list it has.
				if ( ! servicePlaylist.matches( playlist ) )
				{
					if ( ! servicePlaylist.isSameAs( newPlaylist ) )
					{
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the current item is looked up in the new list, first as an
					// item and then by URI. Example: service index -1 and current item at position
					// 5 of the new list selects 5. If neither lookup finds it, -1 leaves the new
					// list's own selection unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if ( index == -1 
							|| 
						 ! AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							index = newPlaylist.indexOf( currentItem );
							if ( index == -1 )
							{
								index = newPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else
						{
							index = -1;
						}
					}
					if ( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The new list takes the service's playback state before it is handed over, so
				// both report the same state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = AUDIO_PLAYER_TYPE;
		}
	}

	private void showToast( String message )
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	private void applyThemeColors( int color )
	{
		// A value of -1 means no explicit color, so the contrasting color of the toolbar theme's
		// primary color is used; if the theme attribute is missing, controlColor keeps its
		// previous value. SRC_IN tints each icon with the color while keeping its shape from the
		// icon's alpha.
		if ( color == -1 )
		{
			int themeResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			if ( themeResId != 0 )
			{
				color = ThemeUtils.getContrastingColor( ThemeUtils.getPrimaryColor( this, themeResId ) );
				controlColor = color;
			}
		}
		else
		{
			controlColor = color;
		}
		// controlSecondaryColor starts equal to controlColor and is adjusted against the toolbar
		// primary color when the theme provides one.
		controlSecondaryColor = controlColor;
		int themeResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
		if ( themeResId != 0 )
		{
			controlSecondaryColor = ThemeUtils.adjustForBackground( 
					ThemeUtils.getPrimaryColor( this, themeResId ), controlColor );
		}
		ImageView playView = (ImageView)findViewById( R.id.play );
		if ( playView != null )
		{
			playView.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pauseView = (ImageView)findViewById( R.id.pause );
		if ( pauseView != null )
		{
			pauseView.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
		}
		TextView titleView = (TextView)findViewById( R.id.track_title );
		if ( titleView != null )
		{
			titleView.setTextColor( controlColor );
		}
		TextView timeView = (TextView)findViewById( R.id.time_current );
		if ( timeView != null )
		{
			timeView.setTextColor( controlColor );
		}
		ImageView stopView = (ImageView)findViewById( R.id.stop );
		if ( stopView != null )
		{
			stopView.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
		}
	}

	private void setRingtone( int position, int ringtoneType )
	{
		// Checks run in this order: external storage mounted, a playlist present, a valid
		// position, not a live stream, and a phone radio (for the ringtone type only). Each
		// failure shows a long toast and stops. On success it starts SetRingtoneService with the
		// item, the playlist folder and the type; SetRingtoneReceiver listens for its RINGTONE_SET
		// and ERROR actions.
		if ( isExternalStorageMounted() )
		{
			if ( playlist != null )
			{
				AudioItem item;
				if ( playlist.isValidIndex( position ) )
				{
					item = playlist.getItem( position );
				}
				else
				{
					item = null;
				}
				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, 
								getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
						return;
					}
					if ( ! isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG ).show();
						return;
					}
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
					startService( intent );
					return;
				}
				Toast.makeText( this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG ).show();
				return;
			}
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}
		Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, 
				getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
	}

	private void setTimeText( String text )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		if ( currentTimeView != null )
		{
			currentTimeView.setText( text );
		}
	}

	private void playTrack( int position )
	{
		// Selects the position in the activity's list even when nothing else can happen. Playback
		// needs an adapter row at that position and a bound service; the list is then handed over
		// and a play intent carries the index.
		if ( playlist != null )
		{
			playlist.setCurrentIndex( position );
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ( ( adapter != null ? adapter.getItem( position ) : null ) != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = AUDIO_PLAYER_TYPE;
			audioService.setResumePosition( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.ixlevan.jabarradios.extra.TRACK_INDEX", position );
			startService( intent );
			// Clearing the cached title view makes updatePlaybackState fetch the now-playing text
			// again, because it sets the title only while this field is null.
			trackTitleView = null;
			// If the service is not bound yet, binding with the same intent lets
			// onServiceConnected refresh the controls; otherwise they are refreshed right away.
			if ( ! serviceBound )
			{
				serviceBinding = true;
				bindService( intent, playlistConnection, Context.BIND_AUTO_CREATE );
				return;
			}
			updatePlaybackState();
		}
	}

	private void setTrackTitle( String title )
	{
		// statusText records the title so it can be saved with the instance state and compared
		// later.
		statusText = title;
		if ( trackTitleView == null )
		{
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText( title );
		}
	}

	private String getRingtoneTypeName( int ringtoneType )
	{
		int nameResId;
		// Accepts only the three RingtoneManager types that setRingtone passes; any other value
		// throws IllegalArgumentException.
		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_ALARM:
			{
				nameResId = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				nameResId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				nameResId = R.string.notification_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException( "Invalid type: ".concat( String.valueOf( ringtoneType ) ) );
			}
		}
		return( getString( nameResId ) );
	}

	private static String getEventName()
	{
		// Example: "Radio" lowercased gives "radio", so the result is "radio_event".
		String eventName = EVENT_NAME.toLowerCase();
		return( eventName + "_event" );
	}

	private void expandPlaylist()
	{
		// Start PlaylistManager service, which expands playlist from its resources
		Intent intent;
		// Builds an empty playlist with the automatic source, the stored shuffle mode and repeat
		// off, and registers it with the manager before starting the service. The resource array
		// ids name what to expand, and SAVE_AFTER_EXPANDING requests a save to PLAYLIST_FILENAME.
		// The PLAYLIST_EXPANDED broadcast later picks the list up through getCurrentPlaylist.
		intent = new Intent( "com.ixlevan.jabarradios.Radio175479.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Radio175479_PlaylistManager.class );

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		// The tag is Radio175479/radio_playlist_4, the same tag onCreate uses when it builds the
		// list directly.
		expander.tag  = STORAGE_TAG + "/radio_playlist_4";
		expander.source      = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode  = Playlist.RepeatMode.OFF;
		expander.ownerClassName   = getClass().getName();

		Playlist thePlaylist = expander.build();
		Radio175479_PlaylistManager.setCurrentPlaylist( thePlaylist );

		int filesResId        = R.array.Radio175479_track_files;
		int titlesResId       = R.array.Radio175479_track_titles;
		int descriptionsResId = R.array.Radio175479_track_descriptions;
		int trackTypesResId   = R.array.Radio175479_track_types;

		String extraKey;
		extraKey = "com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID";
		intent.putExtra( extraKey, filesResId );

		extraKey = "com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID";
		intent.putExtra( extraKey, titlesResId );

		extraKey = "com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		intent.putExtra( extraKey, descriptionsResId );

		extraKey = "com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		intent.putExtra( extraKey, trackTypesResId );

		String playlistFileName = PLAYLIST_FILENAME;

		extraKey = "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME";
		intent.putExtra( extraKey, playlistFileName );
		extraKey = "com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		intent.putExtra( extraKey, true );

		startService( intent );

		// Shows refresh progress; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
		showRefreshAction();
	}

	private void refreshList()
	{
		// Creates the adapter on first use, with this activity as the click and context-menu
		// listener; after that it only swaps the adapter's playlist. The saved scroll position is
		// restored in both cases.
		if ( recyclerView == null )
		{
			return;
		}
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, 
					R.layout.audio_list_row_radio175479 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}
		restoreListPosition();
		// Autoplay is checked here as well because the playlist may arrive after the service has
		// connected. The rule matches onServiceConnected: start only when the service is stopped,
		// or paused on another list.
		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrackIndex >= 0 )
			{
				boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && ! samePlaylist )
				{
					playTrack( autoPlayTrackIndex );
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
				if ( ! autoPlayPending )
				{
					// With nothing pending, return without touching the flags.
					return;
				}
				boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && ! samePlaylist )
				{
					playTrack( 0 );
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// A single preferences file under a fixed name that holds the shuffle and repeat modes.
		return( getSharedPreferences( "com.ixlevan.jabarradios.AudioActivity", Context.MODE_PRIVATE ) );
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Checks the stored preference first, then the activity's list, then the service, and
		// falls back to SEQUENTIAL. Enum.valueOf throws if the stored name matches no ShuffleMode
		// constant.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		String storedMode = preferences != null ? preferences.getString( "PLAYLIST_MODE", null ) : null;
		if ( storedMode != null )
		{
			shuffleMode = Playlist.ShuffleMode.valueOf( storedMode );
		}
		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return( shuffleMode );
	}

	private void restoreListPosition()
	{
		// Per-activity preferences; listIndex defaults to 0, the top of the list.
		SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
		if ( preferences != null )
		{
			int listIndex = preferences.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}
	}

	private void saveListPosition()
	{
		if ( layoutManager != null )
		{
			// Saves the first fully visible row; -1, meaning no row is fully visible, is stored as
			// 0. When a list exists, its player state and current index are stored too.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisible == -1 )
			{
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
			if ( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", firstVisible );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	private void stopTimeBlink()
	{
		// Makes the time visible again, because the blink may have stopped during its hidden
		// phase.
		if ( blinkController != null && currentTimeView != null )
		{
			blinkController.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private boolean isPlaylistPlaying()
	{
		// True when the service holds this activity's list, whether it is playing, paused or
		// stopped.
		return( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) );
	}

	private boolean canWriteSettings()
	{
		// Before API 23, writing system settings needs no runtime grant, so this returns true.
		return( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true );
	}

	private void resetSeekBar()
	{
		if ( seekBar == null )
		{
			// Looked up lazily because onStop clears the cached seek bar.
			seekBar = (SeekBar)findViewById( R.id.seekbar );
		}
		if ( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}
		setTimeText( "0:00" );
	}

	private boolean isPhoneAvailable()
	{
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as available; a device that reports PHONE_TYPE_NONE
		// does not.
		return( telephonyManager == null 
				|| 
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}

	private static boolean isExternalStorageMounted()
	{
		return( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) );
	}

	private void showRefreshAction()
	{
		boolean pending;
		// Before the menu exists, the request is kept in startProgressPending and replayed by
		// onCreateOptionsMenu.
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.expandActionView( refreshMenuItem );
			pending = false;
		}
		else
		{
			pending = true;
		}
		startProgressPending = pending;
	}

	private void hideRefreshAction()
	{
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		startProgressPending = false;
	}

	private void startTimeBlink()
	{
		if ( blinkController != null )
		{
			blinkController.start();
		}
	}

	private void updatePlaybackState()
	{
		// Acts only while the service holds this list. The title is set only when the cached title
		// view is null, which playTrack and onStop arrange. The time shows the current position or
		// 0:00, and the one-second progress loop starts while playing.
		if ( audioService != null && isPlaylistPlaying() )
		{
			if ( audioService.hasTrack() )
			{
				if ( trackTitleView == null )
				{
					setTrackTitle( audioService.getNowPlayingText() );
				}
				int position = audioService.getCurrentPosition();
				setTimeText( position != -1 ? TimeFormatter.format( position ) : "0:00" );
				if ( audioService.isPlaying() && currentTimeView != null )
				{
					currentTimeView.postDelayed( progressUpdater, 1000L );
				}
			}
			else
			{
				setTimeText( "0:00" );
			}
			updatePlayControls( audioService.isPlaying() );
		}
	}

	private void savePlaylistFile()
	{
		// The playlist is registered with the manager before the SAVE intent is started, so the
		// registration comes before the request.
		Intent intent = new Intent( "com.ixlevan.jabarradios.Radio175479.PlaylistManager.action.SAVE", null, 
				this, Radio175479_PlaylistManager.class );
		intent.putExtra( "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		Radio175479_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	//----------------------------------------------------------------------------------------------
	// Public instance methods

	@Override
	public final void onItemClick( int position )
	{
		// Negative positions, such as a row with no adapter position, are ignored.
		if ( position < 0 )
		{
			return;
		}
		// Pass selected track to AudioService

		playTrack( position );

		String eventAction = getEventName();
		String eventLabel = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		// Each entry uses the list position as its item id and Menu.FIRST plus an offset as its
		// group id, and onContextItemSelected reads both back. Track info appears only for a real
		// item, ringtone only when enabled and a phone radio exists, and notification, alarm and
		// share only when their flags are set.
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem listItem = playlist.getItem( position );
			if ( listItem != null )
			{
				String header = listItem.title; 
				menu.setHeaderTitle( header );
				int trackInfoGroupId = Menu.FIRST + 5;
				menu.add( trackInfoGroupId, position, 
						Menu.NONE, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if ( ringtoneEnabled && isPhoneAvailable() )
			{
				int ringtoneGroupId = Menu.FIRST;
				menu.add( ringtoneGroupId, position, Menu.NONE, 
						R.string.audio_context_menu_ringtone );
			}

			if ( notificationEnabled )
			{
				int notificationSoundGroupId = Menu.FIRST + 1;
				menu.add( notificationSoundGroupId, position, Menu.NONE, 
						R.string.audio_context_menu_notification_sound );
			}

			if ( alarmEnabled )
			{
				int alarmSoundGroupId = Menu.FIRST + 2;
				menu.add( alarmSoundGroupId, position, Menu.NONE, 
						R.string.audio_context_menu_alarm_sound );
			}

			if ( shareEnabled )
			{
				int shareGroupId = Menu.FIRST + 3;
				menu.add( shareGroupId, position, Menu.NONE, 
						R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return( getString( R.string.Radio175479_activity_title ) );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return( "Radio" );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// Skip custom window color offered by AndromoActivity base class
		return( false );
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return( getResources().getStringArray( R.array.activity_000_classes ) );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return( false );
	}

	@Override
	protected boolean isParentReachable()
	{
		return( sharedHelper.isReachable( this, "material" ) );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return( true );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Check the request code
		switch ( requestCode )
		{
			// Back from the write-settings screen: if writing is now allowed and a request is
			// stored, the chain continues with the storage permission step; otherwise the stored
			// request is dropped.
			case REQUEST_CODE_WRITE_SETTINGS:
			{
				if ( canWriteSettings() )
				{
					if ( pendingRequestCode != -1 && pendingRequestType != -1 )
					{
						requestRingtonePermission( pendingRequestCode, pendingRequestType );
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
			}

			default:
			{
				break;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick( View v ) 
	{
		Intent intent;
		if ( v != null )
		{
			int id = v.getId();
			switch ( id )
			{
				case R.id.play:
				{
					String action;
					// Play hands the activity's list to the service and asks for its current
					// index, or 0 without a list, with the player type attached.
					if ( audioService != null )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = AUDIO_PLAYER_TYPE;
						
						action = audioService.getPlayAction();
						intent = new Intent( action, null, this, audioService.getClass() );
						
						int position;
						String extraName;
						
						if ( playlist != null )
						{
							position = playlist.getCurrentIndex();
						}
						else
						{
							position = 0; // default track
						}
						extraName = "com.ixlevan.jabarradios.extra.TRACK_INDEX";
						intent.putExtra( extraName, position );

						extraName = "com.ixlevan.jabarradios.extra.PLAYER_TYPE";
						intent.putExtra( extraName, AUDIO_PLAYER_TYPE );

						startService( intent );

						String eventAction = getEventName();
						String eventLabel = getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause:
				{
					if ( audioService != null )
					{
						intent = new Intent( audioService.getPauseAction(), null, this,
								audioService.getClass() );
						startService( intent );
					}
					break;
				}

				case R.id.stop:
				{
					if ( audioService != null )
					{
						intent = new Intent( audioService.getStopAction(), null, this,
								audioService.getClass() );
						startService( intent );
					}
					break;
				}

				case R.id.prev:
				{
					// Play previous track in list, or just select it when not playing
					if ( isPlaylistPlaying() )
					{
						intent = new Intent( audioService.getPreviousAction(), null, this,
								audioService.getClass() );

						startService( intent );
					}
					else
					{
						if ( playlist != null )
						{
							// When the service does not hold this list, only the selection moves,
							// and the whole list redraws to show it.
							playlist.previous();
							RecyclerView.Adapter adapterSnapshot;
							adapterSnapshot = recyclerView.getAdapter();
							if ( adapterSnapshot != null )
							{
								adapterSnapshot.notifyDataSetChanged();
							}
						}
						else
						{
							String str = getString( R.string.error_no_playlist );
							Toast.makeText( this, str, Toast.LENGTH_LONG ).show();
						}

					}
					break;
				}

				case R.id.next:
				{
					// Play next track in list, or just select it when not playing
					if ( isPlaylistPlaying() )
					{
						intent = new Intent( audioService.getNextAction(), null, this,
								audioService.getClass() );

						startService( intent );
					}
					else
					{
						if ( playlist != null )
						{
							playlist.next( Playlist.AdvanceReason.MANUAL );
							RecyclerView.Adapter adapterSnapshot;
							adapterSnapshot = recyclerView.getAdapter();
							if ( adapterSnapshot != null )
							{
								adapterSnapshot.notifyDataSetChanged();
							}
						}
						else
						{
							String str = getString( R.string.error_no_playlist );
							Toast.makeText( this, str, Toast.LENGTH_LONG ).show();
						}
					}
					break;
				}
					
				// A missing list or mode counts as OFF, so the first tap turns on ONE_TRACK.
				case R.id.indicator_repeat:
				{
					// Cycle OFF --> ONE_TRACK --> ALL_TRACKS --> OFF

					switch ( playlist != null && playlist.repeatMode != null 
							? playlist.repeatMode : Playlist.RepeatMode.OFF )
					{
						case OFF:
						{
							Playlist.RepeatMode repeatMode;
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							String update = getString( R.string.repeating_current_song );
							setRepeatMode( repeatMode, update );
							break;
						}

						case ONE_TRACK:
						{
							Playlist.RepeatMode repeatMode;
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							String update = getString( R.string.repeating_all_songs );
							setRepeatMode( repeatMode, update );
							break;
						}

						case ALL_TRACKS:
						{
							Playlist.RepeatMode repeatMode;
							repeatMode = Playlist.RepeatMode.OFF;
							String update = getString( R.string.repeat_is_off );
							setRepeatMode( repeatMode, update );
							break;
						}

						default:
						{
							break;
						}
					}
					break;
				}
					
				// The current mode comes from getPlaylistMode, so a stored preference decides the
				// toggle even when the list holds a different mode.
				case R.id.indicator_shuffle:
				{
					// Toggle: OFF --> ON --> OFF...

					if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
					{
						Playlist.ShuffleMode shuffleMode;
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						String update = getString( R.string.audio_shuffle_is_on );
						setPlaylistMode( shuffleMode, update );
					}
					else
					{
						Playlist.ShuffleMode shuffleMode;
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						String update = getString( R.string.audio_shuffle_is_off );
						setPlaylistMode( shuffleMode, update );
					}
					break;
				}

				default:
				{
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// The item id carries the list position set in onCreateItemContextMenu, and the group id
		// picks the action. Handled groups return true; an id of -1 and unknown groups go to the
		// base class.
		int position = item.getItemId();
		if ( position != -1 )
		{
			AudioItem listItem;
			String eventAction;
			String eventLabel;

			switch ( item.getGroupId() )
			{
				case Menu.FIRST:
				{
					// set ringtone

					if ( ringtoneEnabled )
					{
						// The ringtone chain runs write-settings access first, then the storage
						// permission, then setRingtone. Example: on API 23 or later without write
						// access, requestWriteSettings opens settings, onActivityResult calls
						// requestRingtonePermission, and a granted permission reaches setRingtone
						// with the stored position.
						if ( canWriteSettings() )
						{
							requestRingtonePermission( REQUEST_CODE_RINGTONE, position );
						}
						else
						{
							requestWriteSettings( REQUEST_CODE_RINGTONE, position );
						}
					}
					break;
				}

				case Menu.FIRST + 1:
				{
					// set notification sound

					if ( notificationEnabled )
					{
						if ( canWriteSettings() )
						{
							requestRingtonePermission
							( 
								REQUEST_CODE_NOTIFICATION_SOUND, 
								position 
							);
						}
						else
						{
							requestWriteSettings
							( 
								REQUEST_CODE_NOTIFICATION_SOUND, 
								position 
							);
						}
					}
					break;
				}

				case Menu.FIRST + 2:
				{
					// set alarm sound

					if ( alarmEnabled )
					{
						if ( canWriteSettings() )
						{
							requestRingtonePermission
							( 
								REQUEST_CODE_ALARM, 
								position 
							);
						}
						else
						{
							requestWriteSettings
							( 
								REQUEST_CODE_ALARM, 
								position 
							);
						}
					}
					break;
				}

				case Menu.FIRST + 3:
				{
					// share playlist item

					Intent playlistShareIntent = null;
					if ( shareEnabled )
					{
						if ( playlist != null )
						{
							listItem = playlist.getItem( position );
							if ( listItem != null )
							{
								// The describeTrack text becomes the share text, with the station
								// name used when it is empty.
								String message = describeTrack( listItem );
								if ( message.length() == 0 )
								{
									message = getString( R.string.listening_to, 
											StationNames.getStationName( this, defaultArtResId ) );
								}
								playlistShareIntent = new Intent( Intent.ACTION_SEND );
								playlistShareIntent.setType( "text/plain" );
								playlistShareIntent.putExtra( Intent.EXTRA_TEXT, message );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, 
									Toast.LENGTH_LONG ).show();
						}
						if ( playlistShareIntent != null )
						{
							startActivity( playlistShareIntent );
						}
					}
					break;
				}

				case Menu.FIRST + 5:
				{
					// show track info
					if ( playlist != null )
					{
						AudioItem trackItem = playlist.getItem( position );
						if ( trackItem != null )
						{
							// Only records the item here; onPrepareDialog for the waiting dialog
							// starts the fetch.
							pendingTrackItem = trackItem;
							showDialog( TRACK_INFO_WAITING_DIALOG_ID );
						}
					}
					break;
				}

				case Menu.FIRST + 10:
				{
					// Download file and autoplay it
					if ( playlist != null )
					{
						listItem = playlist.getItem( position );
						if ( listItem != null 
								&& 
							 listItem.isDownloadable()
							 && 
							 ! listItem.type.isLiveStream() )
						{
							// Fresh request codes keep each PendingIntent separate. With an equal
							// code and an intent differing only in extras, Android returns the
							// existing PendingIntent and, with flags 0, keeps its old extras.
							int requestCode = RequestCodes.next();

							Playlist thePlaylist = playlist;
							String itemTitle = listItem.title;
							Intent playIntent;
							// The play intent targets AudioService directly and carries the index,
							// player type, playlist id, manager prefix and title, so it can be
							// sent after the download without this activity.
							playIntent = new Intent( "com.ixlevan.jabarradios.audio.action.PLAY", null, 
								this, AudioService.class );
							playIntent.putExtra( "com.ixlevan.jabarradios.extra.TRACK_INDEX", 
									position );
							playIntent.putExtra( "com.ixlevan.jabarradios.extra.PLAYER_TYPE", 
									AUDIO_PLAYER_TYPE );
							if ( thePlaylist != null )
							{
								playIntent.putExtra( "com.ixlevan.jabarradios.extra.PLAYLIST_ID", 
										thePlaylist.id );
							}
							String prefix = Radio175479_PlaylistManager.getPrefix();
							playIntent.putExtra( 
									"com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX", 
									prefix );
							if ( itemTitle != null && ! itemTitle.isEmpty() )
							{
								playIntent.putExtra( "com.ixlevan.jabarradios.extra.TITLE", itemTitle );
							}
							Intent loadIntent;
							loadIntent = Radio175479_PlaylistManager.createLoadIntent
										 ( 
											 this, PLAYLIST_FILENAME 
										 );
							// The load request travels inside the play intent as a PendingIntent
							// for PLAYLIST_FILENAME, for the service to use when the play intent
							// fires.
							PendingIntent loadPending = PendingIntent.getService
														(
															this, 
															RequestCodes.next(), 
															loadIntent, 
															0
														);
							playIntent.putExtra
							(
								"com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT", 
								loadPending 
							);

							PendingIntent intent = PendingIntent.getService
												   (
													   this, 
													   requestCode, 
													   playIntent, 
													   0
												   );
							if ( intent != null )
							{
								// A bound cache service receives the download directly. Otherwise
								// an intent to AudioCacheService carries the URI, the autoplay
								// flag and the play PendingIntent.
								if ( audioCacheService != null )
								{
									audioCacheService.enqueueDownload( listItem.uri, 
											false, true, intent );
								}
								else
								{
									Intent enqueueIntent;
									enqueueIntent = new Intent
									(
										"com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", 
										null, 
										getApplicationContext(), 
										AudioCacheService.class 
									);
									enqueueIntent.putExtra
									(
										"com.ixlevan.jabarradios.extra.FROM_URI", 
										listItem.uri 
									);
									enqueueIntent.putExtra
									(
										"com.ixlevan.jabarradios.extra.AUTOPLAY", 
										true 
									);
									enqueueIntent.putExtra
									(
										"com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", 
										intent 
									);

									startService( enqueueIntent );
								}
								eventAction = getEventName();
								eventLabel = getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText( this, 
										R.string.error_unable_to_start_audio_service, 
										Toast.LENGTH_LONG ).show();
							}
						}
					}
					break;
				}

				case Menu.FIRST + 11:
				{
					// Download file for caching (do not autoplay)

					if ( playlist != null )
					{
						listItem = playlist.getItem( position );
						if ( listItem != null 
								&& 
							 listItem.isDownloadable() 
							 &&
							 ! listItem.type.isLiveStream() )
						{
							// Uses the same routing as download-and-play, but without autoplay or
							// a play intent.
							if ( audioCacheService != null )
							{
								audioCacheService.downloadFile( listItem.uri );
							}
							else
							{
								Intent downloadIntent;
								downloadIntent = new Intent
										 (
											 "com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", 
											 null, 
											 getApplicationContext(),
											 AudioCacheService.class 
										 );
								downloadIntent.putExtra
								(
									"com.ixlevan.jabarradios.extra.FROM_URI", 
									listItem.uri 
								);
								downloadIntent.putExtra
								(
									"com.ixlevan.jabarradios.extra.AUTOPLAY", 
									false 
								);

								startService( downloadIntent );
							}
						}
					}
					break;
				}

				// Cancelling needs a bound cache service; without one this does nothing.
				case Menu.FIRST + 12:
				{
					// Cancel download

					if ( playlist != null && audioCacheService != null )
					{
						listItem = playlist.getItem( position );
						if ( listItem != null )
						{
							audioCacheService.cancelDownload( listItem.uri );
						}
					}
					break;
				}

				case Menu.FIRST + 13:
				{
					// Play item

					playTrack( position );

					eventAction = getEventName();
					eventLabel = getActivityTitleForAnalytics();
					break;
				}

				case Menu.FIRST + 14:
				{
					// Restart 

					playTrack( position );

					eventAction = getEventName();
					eventLabel = getActivityTitleForAnalytics();
					break;
				}

				case Menu.FIRST + 15:
				{
					// Pause current track

					if ( audioService != null 
							&& 
						 playlist != null
						 &&
						 playlist.isSameAs( audioService.getPlaylist() )
						 &&
						 playlist.isCurrentIndex( position ) )
					{
						// Pause and stop act only when the service holds this list and the chosen
						// row is its current item.
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setResumePosition( false );

						Intent intent;
						intent = new Intent( audioService.getPauseAction(),
								null, this, audioService.getClass() );

						startService( intent );
					}
					break;
				}

				case Menu.FIRST + 16:
				{
					// Stop current track

					if ( audioService != null 
							&& 
						 playlist != null
						 &&
						 playlist.isSameAs( audioService.getPlaylist() )
						 &&
						 playlist.isCurrentIndex( position ) )
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setResumePosition( false );

						Intent intent;
						intent = new Intent( audioService.getStopAction(),
								null, this, audioService.getClass() );

						startService( intent );
					}
					break;
				}

				case Menu.FIRST + 17:
				{
					// Remove cached file

					if ( audioService != null && playlist != null )
					{
						// For the current track, playback stops first. The cached size is reset to
						// 0 under the key from playlist.getKey, and the list redraws once anything
						// has changed.
						boolean modified = false;
						if ( playlist.isSameAs( audioService.getPlaylist() )
								&&
							 playlist.isCurrentIndex( position ) )
						{
							audioService.playerType = AUDIO_PLAYER_TYPE;
							audioService.setResumePosition( false );

							audioService.stopPlayback();

							if ( audioCacheService != null )
							{
								String url = playlist.getKey( position );
								audioCacheService.setSize( url, 0 );
							}
							modified = true;
						}
						else if ( audioCacheService != null )
						{
							String url = playlist.getKey( position );
							audioCacheService.setSize( url, 0 );
							modified = true;
						}
						if ( modified )
						{
							RecyclerView.Adapter adapterSnapshot;
							adapterSnapshot = recyclerView.getAdapter();
							if ( adapterSnapshot != null )
							{
								adapterSnapshot.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case Menu.FIRST + 18:
				{
					// delete downloaded file

					if ( playlist != null )
					{
						listItem = playlist.getItem( position );
						if ( listItem != null )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.deleteCachedFile( listItem.uri );
							}
							else
							{
								Intent intent;
								intent = new Intent
								( 
									"com.ixlevan.jabarradios.AudioCache.action.DELETE", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class 
								);
								intent.putExtra
								( 
									"com.ixlevan.jabarradios.extra.FROM_URI",
									listItem.uri 
								);
								startService( intent );
							}
						}
					}
					break;
				}

				default:
				{
					return( super.onContextItemSelected( item ) );
				}
			}
			return( true );
		}
		return( super.onContextItemSelected( item ) );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		int titleResId = R.string.Radio175479_activity_title;
		setToolbarTitle( titleResId );

		// Adds media controls

		ViewStub controlStub = (ViewStub)findViewById( R.id.music_controls );
		if ( controlStub != null )
		{
			// The controls layout replaces the stub. NO_ID lets the inflated root keep the id from
			// its own layout, and a failed inflate hides the stub.
			controlStub.setLayoutResource( R.layout.radio_controls );
			controlStub.setInflatedId( View.NO_ID );
			View inflated;
			inflated = controlStub.inflate();
			if ( inflated == null )
			{
				controlStub.setVisibility( View.GONE );
			}
		}

		// Add listeners to nav bar

		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		if ( stopButton == null )
		{
			stopButton = (ImageButton)findViewById( R.id.stop );
		}
		if ( stopButton != null )
		{
			stopButton.setOnClickListener( this );
		}

		recyclerView  = (RecyclerView)findViewById( R.id.recycler );
		// The list's size does not depend on its rows, so item changes need not remeasure the
		// RecyclerView.
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( defaultArtResId == -1 )
		{
			defaultArtResId = StationNames.getDefaultStationId( this );
		}

		boolean gettingTrackInfo     = false;

		// Restores the state written in onSaveInstanceState; the keys must match there, including
		// LastBad7Html and GettingTrackInfo.
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastHtml         = savedInstanceState.getString( "LastBad7Html" );

			pendingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A saved pending item means a fetch was under way, and it forces a maximum age of 0
			// below.
			gettingTrackInfo = pendingTrackItem != null;

			trackInfoTitle       = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum       = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist      = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear        = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast   = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );

			trackInfoScrollY    = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText          = savedInstanceState.getString( "StatusText" );
			// setTrackTitle puts the restored title back on screen.
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}
			startProgressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction    = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable   = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if ( intent != null )
		{
			String extraKey = "AutoPlayTrack";
			// The autoplay index is read only on a fresh create, so recreation after a rotation
			// does not restart a track.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra( extraKey, -1 ) : -1;
			extraKey = "fromNotification";
			fromNotification = intent.getBooleanExtra( extraKey, false );
		}

		// Autoplay of track 0 is wanted only on a fresh launch that did not come from the
		// notification.
		autoPlayPending = ( savedInstanceState == null && ! fromNotification );

		// While the manager is already loading, no second request is sent.
		boolean expansionInProgress = Radio175479_PlaylistManager.isLoading( this );

		if ( ! expansionInProgress )
		{
			// Detect if playlist is cached, so we know whether to enable Refresh option
	
			playlistExpandable = Playlist.isExpandable
								 (
									 this, 
									 R.array.Radio175479_track_types, 
									 R.array.Radio175479_track_files 
								 );
			// Expandable lists go through the manager, with a maximum age of 0 when info dialog
			// state is being restored.
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				long expireInterval;
				if ( showingTrackInfo || gettingTrackInfo )
				{
					expireInterval = 0L;
				}
				else
				{
					expireInterval = PLAYLIST_LOAD_MAX_AGE;
				}
				loadPlaylist( expireInterval );
			}
			else
			{
				// Otherwise the list is built here from the four resource arrays and shown at
				// once, without the manager.
				String key = STORAGE_TAG + "/radio_playlist_4";
				Playlist.PlaylistExpander expander;
				expander = new Playlist.PlaylistExpander( this );
				expander.tag = key;
				
				// Expand playlist from resource files
				
				int filesResId        = R.array.Radio175479_track_files;
				int titlesResId       = R.array.Radio175479_track_titles;
				int descriptionsResId = R.array.Radio175479_track_descriptions;
				int trackTypesResId   = R.array.Radio175479_track_types;
				expander = expander.addTracks( this, filesResId, titlesResId, descriptionsResId, trackTypesResId );
				
				expander.source      = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode  = Playlist.RepeatMode.OFF;
				expander.ownerClassName   = getClass().getName();
	
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, expandability is recomputed only on a fresh create; after
			// recreation the restored value stands.
			if ( savedInstanceState == null )
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable
														 (
															 this, 
															 R.array.Radio175479_track_types, 
															 R.array.Radio175479_track_files 
														 );
			}
			if ( Radio175479_PlaylistManager.isExpanding( this ) )
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdManager.showBanner( this, adLayout );

		WindowManager windowManager;
		windowManager = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
		Display display = windowManager.getDefaultDisplay();
		if ( display != null )
		{
			displayRotation = display.getRotation();
		}

		// -1 derives the control color from the toolbar theme until onToolbarSwatchReady supplies
		// one.
		applyThemeColors( -1 );
	}

	@Override
	protected Dialog onCreateDialog( int dialogId )
	{
		Dialog dialog;
		// Managed dialogs are created once per id and reused until removeDialog, and
		// onPrepareDialog fills them on every showDialog. OK and cancel clear showingTrackInfo so
		// a later state save does not reopen the dialog.
		switch ( dialogId )
		{
			case TRACK_INFO_DIALOG_ID:
			{
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				AlertDialog.Builder builder = new AlertDialog.Builder( this );
				dialog = builder.setCancelable( true )
					     .setView( trackInfoView )
					     .setPositiveButton
					     ( 
							 android.R.string.ok,
							 new DialogInterface.OnClickListener() 
							 {

								@Override
								public void onClick( DialogInterface dialog, int which )
								{
									showingTrackInfo = false;
								}

					     	 }
					     )
						 .setOnCancelListener( new DialogInterface.OnCancelListener()
						 {
							 @Override
							 public void onCancel( DialogInterface dialog )
							 {
								 showingTrackInfo = false;
							 }

						 } )
					     .create();
				break;
			}

			case TRACK_INFO_WAITING_DIALOG_ID:
			{
				ProgressDialog pleaseWaitDialog = new ProgressDialog( this );
				dialog = pleaseWaitDialog;
				pleaseWaitDialog.setMessage( getString( R.string.getting_track_info ) );
				pleaseWaitDialog.setIndeterminate( true );
				// Cancelling the wait stops the running task and forgets the item, so
				// onSaveInstanceState will not restart the fetch.
				pleaseWaitDialog.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{

						@Override
						public void onCancel( DialogInterface dialog )
						{
							if ( trackInfoLoader != null )
							{
								trackInfoLoader.cancel( true );
								trackInfoLoader = null;
								pendingTrackItem = null;
								removeDialog( TRACK_INFO_WAITING_DIALOG_ID );
							}
						}

					}
				);
				break;
			}

			default:
			{
				dialog = super.onCreateDialog( dialogId );
				break;
			}
		}
		return( dialog );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );

		// When showShareAction is set, share is shown as an action with its icon; otherwise it is
		// removed from the menu.
		if ( showShareAction )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				int attrs = MenuItem.SHOW_AS_ACTION_ALWAYS;
				shareItem.setShowAsAction( attrs );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( attrs );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// Refresh stays only when needRefreshAction is set. Its item is kept for
		// showRefreshAction, and a request made before the menu existed is replayed now.
		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressPending )
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return( super.onCreateOptionsMenu( inflater, menu, false ) );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdManager.showBanner( this, adLayout );
	}

	@Override
	public void onDestroy()
	{
		// Cancels any info fetch and drops the pending item and the service reference before the
		// base class tears down.
		if ( trackInfoLoader != null )
		{
			trackInfoLoader.cancel( true );
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean itemSelected = false;
		// Handled items set itemSelected; the shuffle items leave it false, so the base class also
		// receives them.
		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
			{
				String message = getString( R.string.no_current_track );
				Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
				itemSelected = true;
				break;
			}

			case R.id.refresh:
			{
				// Saving the list position first lets refreshList restore it once the expanded
				// list arrives.
				saveListPosition();
				expandPlaylist();
				String eventAction = getEventName();
				String eventLabel = getActivityTitleForAnalytics();
				itemSelected = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					Playlist.RepeatMode repeatMode;
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode( repeatMode, null );
					itemSelected = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					Playlist.RepeatMode repeatMode;
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode( repeatMode, null );
					itemSelected = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					Playlist.RepeatMode repeatMode;
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode( repeatMode, null );
					itemSelected = true;
				}
				break;
			}

			case R.id.share:
			{
				// The share text uses the service's now-playing text unless it is the no_track
				// text, plus the URL for URL items. Without a service track it uses the activity's
				// current item through describeTrack, and failing both, the station name.
				String currentPlaying = "";
				if ( audioService != null && audioService.hasTrack() )
				{
					String trackTitle = audioService.getNowPlayingText();
					if ( trackTitle != null && trackTitle.length() > 0 
							&& 
						 ! trackTitle.equals( getString( R.string.no_track ) ) )
					{
						currentPlaying = getString( R.string.listening_to, trackTitle );
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isUrl() )
					{
						if ( currentPlaying.length() > 0 )
						{
							currentPlaying += " ";
						}
						currentPlaying += currentItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					currentPlaying = describeTrack( playlist.getCurrentItem() );
				}

				if ( currentPlaying.length() == 0 )
				{
					currentPlaying = getString( R.string.listening_to, 
							StationNames.getStationName( this, defaultArtResId ) );
				}
				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, currentPlaying );
				startActivity( shareIntent );
				itemSelected = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode;
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode( shuffleMode, null );
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode;
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode( shuffleMode, null );
				break;
			}

			case R.id.stop:
			{
				if ( audioService != null )
				{
					Intent intent;
					intent = new Intent( audioService.getStopAction(), null, this,
							audioService.getClass() );

					startService( intent );
				}
				itemSelected = true;
				break;
			}

			default: 
			{
				break;
			}
		}

		return( itemSelected || super.onOptionsItemSelected( item ) );
	}

	@Override
	public void onPause()
	{
		// Saves the scroll position each time the activity leaves the foreground.
		super.onPause();
		saveListPosition();
		configChangeRetained = false;
	}

	@Override
	protected void onPrepareDialog( int dialogId, Dialog dialog )
	{
		super.onPrepareDialog( dialogId, dialog );
		switch ( dialogId )
		{
			case TRACK_INFO_DIALOG_ID:
			{
				// If track info available, populate the dialog view
				if ( showingTrackInfo && trackInfoView != null )
				{
					// Each section below (artist, album, year, stream status and description)
					// shows its heading, divider line and text only when its field is non-empty,
					// and hides all three otherwise.
					TextView textView = (TextView)trackInfoView.findViewById
										(
											R.id.title_text
										);
					if ( textView != null )
					{
						String title;
						if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						{
							title = trackInfoTitle;
						}
						else
						{
							// A missing title falls back to the track_has_no_title text.
							title = getString( R.string.track_has_no_title );
						}
						textView.setText( title );
					}

					boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;

					final View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
					final View artistLine    = trackInfoView.findViewById( R.id.artist_line );

					textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
					if ( hasArtist  )
					{
						if ( artistHeading != null )
						{
							artistHeading.setVisibility( View.VISIBLE );
						}
						if ( artistLine != null )
						{
							artistLine.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoArtist );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( artistHeading != null )
						{
							artistHeading.setVisibility( View.GONE );
						}
						if ( artistLine != null )
						{
							artistLine.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
					boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

					final View albumHeading = trackInfoView.findViewById( R.id.album_heading );
					final View albumLine    = trackInfoView.findViewById( R.id.album_line );

					textView = (TextView)trackInfoView.findViewById( R.id.album_text );
					if ( hasAlbum )
					{
						if ( albumHeading != null )
						{
							albumHeading.setVisibility( View.VISIBLE );
						}
						if ( albumLine != null )
						{
							albumLine.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( albumHeading != null )
						{
							albumHeading.setVisibility( View.GONE );
						}
						if ( albumLine != null )
						{
							albumLine.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
					boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;

					final View yearHeading = trackInfoView.findViewById( R.id.year_heading );
					final View yearLine    = trackInfoView.findViewById( R.id.year_line );

					textView = (TextView)trackInfoView.findViewById( R.id.year_text );
					if ( hasYear )
					{
						if ( yearHeading != null )
						{
							yearHeading.setVisibility( View.VISIBLE );
						}
						if ( yearLine != null )
						{
							yearLine.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoYear );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( yearHeading != null )
						{
							yearHeading.setVisibility( View.GONE );
						}
						if ( yearLine != null )
						{
							yearLine.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
					boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

					final View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
					final View shoutcastLine    = trackInfoView.findViewById( R.id.shoutcast_line );

					textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
					if ( hasShoutcast )
					{
						if ( shoutcastHeading != null )
						{
							shoutcastHeading.setVisibility( View.VISIBLE );
						}
						if ( shoutcastLine != null )
						{
							shoutcastLine.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( shoutcastHeading != null )
						{
							shoutcastHeading.setVisibility( View.GONE );
						}
						if ( shoutcastLine != null )
						{
							shoutcastLine.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
					boolean hasDescription = trackInfoDescription != null 
					                         &&
					                         trackInfoDescription.length() > 0;

					final View descriptionHeading = trackInfoView.findViewById( 
							R.id.description_heading );
					final View descriptionLine    = trackInfoView.findViewById( 
							R.id.description_line );

					textView = (TextView)trackInfoView.findViewById( R.id.description_text );
					if ( hasDescription )
					{
						if ( descriptionHeading != null )
						{
							descriptionHeading.setVisibility( View.VISIBLE );
						}
						if ( descriptionLine != null )
						{
							descriptionLine.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoDescription );
							textView.setVisibility( View.VISIBLE );

							// Restore scroll position
							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById
										   ( 
											   R.id.scrollview 
										   );
							if ( scrollView != null )
							{
								// Posted so the scroll happens after the new text is laid out;
								// ScrollView.scrollTo clamps to the current content height, so
								// scrolling right away could land short.
								Runnable runnable = new Runnable()
								{

									@Override
									public void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}

								};
								scrollView.post( runnable );
							}
						}
					}
					else
					{
						if ( descriptionHeading != null )
						{
							descriptionHeading.setVisibility( View.GONE );
						}
						if ( descriptionLine != null )
						{
							descriptionLine.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
				}
				break;
			}

			case TRACK_INFO_WAITING_DIALOG_ID:
			{
				// A pending item starts a fetch: live streams use StreamInfoTask unless hasNewHtml
				// reports nothing new, assets read the file's info from the APK, and other items
				// are fetched remotely. With no pending item, the waiting dialog is removed in a
				// posted step.
				if ( pendingTrackItem != null )
				{
					final AudioItem item = pendingTrackItem;
					if ( item.type.isLiveStream() )
					{
						String url = item.uri;
						if ( hasNewHtml( url ) )
						{
							// Getting title information for live stream
							String streamUrl = item.uri;
							pendingTrackItem = item;
							StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
							{

								@Override
								public void onResult( ShoutcastStatus status )
								{
									showTrackInfo( item, status, null );
								}

								@Override
								public void onError( String html, int code )
								{
									// Only HTTP status and bad page errors record the HTML, and
									// every error posts a failure notice to the main thread.
									if ( code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_BAD_PAGE )
									{
										lastHtml = html;
									}
									handler.post( new TrackInfoFailedRunnable( Radio175479.this ) );
								}

							};
							StreamInfoTask task = new StreamInfoTask( listener );
							trackInfoLoader = task;
							task.execute( new String[]{ streamUrl } );
						}
						else
						{
							// We already have the latest title and url, 
							// so display them forthwith
							showTrackInfo( item, ShoutcastStatus.empty(), null );
						}
					}
					else
					{
						pendingTrackItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{

							@Override
							public void onTrackInfo( TrackInfo info )
							{
								if ( info == null )
								{
									handler.post( new TrackInfoFailedRunnable( Radio175479.this ) );
								}
								showTrackInfo( item, null, info );
							}

						};
						if ( item.isAsset() )
						{
							AssetInfoTask task = new AssetInfoTask( listener );
							trackInfoLoader = task;
							try
							{
								String filename = item.uri;
								// Asset paths are relative to the playlist folder. Example: folder
								// audio and uri a.mp3 open audio/a.mp3; a null or empty folder
								// leaves the uri unchanged.
								String folder = playlist != null ? playlist.folder : null;
								if ( folder != null && ! "".equals( folder ) )
								{
									filename = folder + "/" + filename;
								}
								AssetFileDescriptor assetFd = getAssets().openFd( filename );
								task.execute( new AssetFileDescriptor[]{ assetFd } );
							}
							catch ( IOException ex )
							{
								// When the asset cannot be opened, the dialog still appears,
								// without file metadata.
								ex.printStackTrace();

								trackInfoLoader = null;
								pendingTrackItem = null;
								if ( handler != null )
								{
									handler.post( new Runnable()
									{

										@Override
										public void run()
										{
											showTrackInfo( item, ShoutcastStatus.empty(), null );
										}

									} );
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask( listener );
							String source  = item.uri;
							trackInfoLoader = task;
							task.execute( new String[]{ source } );
						}
					}
				}
				else
				{
					if ( handler != null )
					{
						handler.post( new Runnable()
						{

							@Override
							public void run()
							{
								removeDialog( TRACK_INFO_WAITING_DIALOG_ID );
							}

						} );
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return( super.onPrepareOptionsMenu( menu ) );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// The request code picks the ringtone type and pendingRequestType supplies the position; a
		// denial or an empty result does nothing. The stored request is cleared afterwards in
		// every case.
		switch ( requestCode )
		{
			case REQUEST_CODE_RINGTONE:
			{
				if ( grantResults.length > 0 
						&&
						grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingRequestType, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}

			case REQUEST_CODE_NOTIFICATION_SOUND:
			{
				if ( grantResults.length > 0 
						&&
						grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingRequestType, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}

			case REQUEST_CODE_ALARM:
			{
				if ( grantResults.length > 0 
						&&
						grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingRequestType, RingtoneManager.TYPE_ALARM );
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return from stopped, an EXPANDED status in the manager triggers another expansion,
		// SAVED reloads the file with the one-day limit, and any other status leaves the list as
		// it is.
		if ( playlistExpandable )
		{
			AdManager.reset();
			PlaylistStatus status = Radio175479_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				long maxAge = PLAYLIST_LOAD_MAX_AGE;
				loadPlaylist( maxAge );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		configChangeRetained = true;
		return( super.onRetainCustomNonConfigurationInstance() );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// The pending item is written only when set, so its presence alone tells onCreate that a
		// fetch was running.
		if ( pendingTrackItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}
		outState.putString  ( "LastBad7Html",     lastHtml         );
		outState.putBoolean ( "ShowingTrackInfo", showingTrackInfo );

		if ( showingTrackInfo && trackInfoView != null  )
		{
			// The scroll offset is read from the live dialog view, so the restored dialog returns
			// to the same place.
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString  ( "TrackInfoTitle",       trackInfoTitle       );
		outState.putString  ( "TrackInfoAlbum",       trackInfoAlbum       );
		outState.putString  ( "TrackInfoArtist",      trackInfoArtist      );
		outState.putString  ( "TrackInfoYear",        trackInfoYear        );
		outState.putString  ( "TrackInfoShoutcast",   trackInfoShoutcast   );
		outState.putString  ( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean ( "StartProgressWhenActionReady", startProgressPending );
		outState.putBoolean ( "NeedRefreshAction",            needRefreshAction    );
		outState.putBoolean ( "PlaylistIsExpandable",         playlistExpandable   );

		outState.putString  ( "StatusText",                   statusText           );
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Reads the preferred player type each time the activity starts.
		preferredPlayerType = PodcastPreferences.getPlayerType( this );

		// Bind to the audio service

		if ( ! serviceBound && ! serviceBinding )
		{
			// Binds at most once until onStop, using the START action with the player type;
			// onServiceConnected then reconciles the playlists.
			serviceBinding = true;
			Intent intent;
			String action = "com.ixlevan.jabarradios.audio.action.START";
			intent = new Intent( action, null, this, AudioService.class );
			
			String extra  = "com.ixlevan.jabarradios.extra.PLAYER_TYPE";
			int value = AUDIO_PLAYER_TYPE;
			intent.putExtra(  extra , value );
			bindService( intent, playlistConnection, Context.BIND_AUTO_CREATE );
		}

		// Each receiver is created and registered only when absent. onStop unregisters and nulls
		// them, so each start registers them once.
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter;
			filter  = new IntentFilter( "com.ixlevan.jabarradios.broadcast.STATE_CHANGED"        );
			filter.addAction          ( "com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction          ( "com.ixlevan.jabarradios.broadcast.POSITION_CHANGED"     ); 
			filter.addAction          ( "com.ixlevan.jabarradios.broadcast.TRACK_CHANGED"        );
			filter.addAction          ( "com.ixlevan.jabarradios.broadcast.ERROR"                );
			filter.addCategory        ( Intent.CATEGORY_DEFAULT                              );
			audioServiceReceiver      = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}

		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter;
			filter  = new IntentFilter( "com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET" );
			filter.addAction          ( "com.ixlevan.jabarradios.SetRingtoneService.ERROR"        );
			filter.addCategory        ( Intent.CATEGORY_DEFAULT                               );
			setRingtoneReceiver       = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
			}
		}

		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter;
			filter = new IntentFilter
					 ( 
						 "com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction
			       ( 
				       "com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" 
			       );
			filter.addAction
			       ( 
				       "com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction
			        (
				        "com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.PLAYLIST_EXPANDED" 
			        );
			filter.addAction
			       (
					   "com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.ERROR" 
			       );
			filter.addCategory
			       ( 
					   Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}

		// Update play controls
		updatePlaybackState();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves the list only when it came through the manager and the manager is neither saving
		// nor expanding, so it does not overlap a running job.
		if ( playlistExpandable 
				&& 
			 ! Radio175479_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylistFile();
		}

		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbind from the audio service

		if ( serviceBound )
		{
			// Unbinding resets both flags, so the next onStart binds again.
			unbindService( playlistConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		// Destroy broadcast receivers
		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so the next updatePlaybackState and resetSeekBar look them
		// up again.
		trackTitleView = null;
		seekBar        = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady( int swatch, int toolbarTextColor )
	{
		// Give the controls bar the toolbar swatch color
		if ( swatch != -1 )
		{
			swatchColor = swatch;
			LinearLayout navBar = (LinearLayout)findViewById( R.id.music_controls );
			if ( navBar != null )
			{
				navBar.setBackgroundColor( swatchColor );
			}
		}
		// The toolbar text color then tints the controls; a value of -1 falls back to the
		// theme-derived color.
		applyThemeColors( toolbarTextColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	//----------------------------------------------------------------------------------------------
	// Inner classes

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( ! "com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals( action );
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Hand the new playlist to AudioService only if it holds no other playlist
				boolean audioServiceAvailable;
				// Computed before the playlist is replaced, so the service counts as free when it
				// holds no list or the activity's previous one.
				audioServiceAvailable = audioService != null 
				                        &&
				                        ( audioService.getPlaylist() == null 
				                          ||
				                          audioService.getPlaylist().isSameAs( playlist ) );

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist audioPlaylist = Radio175479_PlaylistManager.getCurrentPlaylist();

				if ( audioPlaylist != null )
				{
					// The loaded list replaces the activity's, with repeat reset to OFF and
					// shuffle taken from getPlaylistMode; it is then synced to the service, shown,
					// and saved back.
					playlist = audioPlaylist;
					playlist.repeatMode  = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshList();
					savePlaylistFile();
					if ( audioServiceAvailable )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
					updatePlaybackState();
					if ( audioService != null && isPlaylistPlaying() 
							&& 
						 audioService.getState() == AudioService.PlaybackState.Paused )
					{
						startTimeBlink();
					}
				}
			}
			else if ( "com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				expandPlaylist();  // from resources
			}
			else if ( "com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean audioServiceAvailable;
				audioServiceAvailable = audioService != null 
				                        &&
				                        ( audioService.getPlaylist() == null 
				                          ||
				                          audioService.getPlaylist().isSameAs( playlist ) );

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio175479_PlaylistManager.getCurrentPlaylist();

				if ( expandedPlaylist != null )
				{
					// Works like a load but without saving, since expandPlaylist already asked the
					// manager to save after expanding; the refresh progress is hidden in either
					// case.
					playlist = expandedPlaylist;
					playlist.repeatMode  = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshList();
					if ( audioServiceAvailable )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
				}
				hideRefreshAction();
			}
			else if ( "com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
				// Activity manages its own copy of Playlist
			}
			else if ( "com.ixlevan.jabarradios.Radio175479.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String status;
				status = intent.getStringExtra( "com.ixlevan.jabarradios.PlaylistManager.extra.STATUS" );
				if ( status != null )
				{
					// Only ERROR_EXPANDING hides the refresh progress; valueOf throws on a status
					// name that matches no PlaylistStatus constant.
					PlaylistStatus theStatus = PlaylistStatus.valueOf( status );
					switch ( theStatus )
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
		}

	}

	// Service event broadcasts

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( ! isPlaylistPlaying() )
			{
				return; // Another playlist is using the AudioService
			}

			// Maps the state name to the controls. Preparing shows the title, the pause button and
			// a zeroed time; Stopped resets the controls and blanks a real title; Playing restarts
			// progress; Paused makes the time blink. The list then redraws for the new state.
			if ( "com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateName = intent.getStringExtra
				(
					"com.ixlevan.jabarradios.extra.STATE"
				);
				
				String playerTypeExtra = "com.ixlevan.jabarradios.extra.PLAYER_TYPE";
				int playerType = intent.getIntExtra( playerTypeExtra, 0 );

				switch ( AudioService.PlaybackState.valueOf( stateName ) )
				{
					case Preparing:
					{
						if ( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayControls( true );
						stopTimeBlink();
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setTimeText( "0:00" );
						break;
					}

					case Stopped:
					{
						resetSeekBar();
						updatePlayControls( false );
						stopTimeBlink();
						if ( statusText != null 
								&&
							 ! statusText.equals( getString( R.string.no_track ) ) )
						{
							// Clear status text, lest displayed text
							// could mislead the user
							setTrackTitle( "" );
						}
						break;
					}

					case Playing:
					{
						updatePlaybackState();
						updatePlayControls( true );
						stopTimeBlink();
						break;
					}

					case Paused:
					{
						updatePlayControls( false );
						startTimeBlink();
						break;
					}

					default:
					{
						break;
					}
				}
				RecyclerView.Adapter adapterSnapshot;
				adapterSnapshot = recyclerView.getAdapter();
				if ( adapterSnapshot != null )
				{
					adapterSnapshot.notifyDataSetChanged();
				}
			}
			else if ( "com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Update seek bar and elapsed time
				if ( seekBar != null )
				{
					// The position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra
					               (
						               "com.ixlevan.jabarradios.extra.SEEK_POSITION", 
						               0 
					               );
					seekBar.setProgress( position );
					setTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					String keyName = "com.ixlevan.jabarradios.extra.SEEK_POSITION";
					int position = intent.getIntExtra( keyName, 0 );

					setTimeText( TimeFormatter.format( position ) );
				}
			}
			else if ( "com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// Update now playing text in accord with streaming track information
				String key = "com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT";
				String nowPlaying = intent.getStringExtra( key );
				// An empty now-playing text shows no_track; when the service is stopped, a real
				// title is blanked instead.
				if ( nowPlaying == null || nowPlaying.length() == 0 )
				{
					nowPlaying = getString( R.string.no_track );
				}
				else if ( audioService != null
							 &&
							 audioService.getState() == AudioService.PlaybackState.Stopped
							 &&
							 statusText != null
							 &&
							 ! statusText.equals( getString( R.string.no_track ) ) )
				{
					// Clear status text, lest displayed text
					// could mislead the user
					nowPlaying = "";
				}
				setTrackTitle( nowPlaying );
			}
			else if ( "com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals( action ) )
			{
				// Nothing to update
			}
			else if ( "com.ixlevan.jabarradios.broadcast.ERROR".equals( action ) )
			{
				String errorMessage = intent.getStringExtra( 
						"com.ixlevan.jabarradios.extra.ERROR_MESSAGE" );
				// Error text from the service replaces the title; a missing message leaves the
				// title as it is.
				if ( errorMessage != null )
				{
					setTrackTitle( errorMessage );
				}
			}
		}

	}

	// Brings the cache state of each playlist item in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, because every step reads the activity's playlist,
		 * services and list through it.
		 */
		Radio175479 owner;

		@Override
		protected final Object doInBackground( Object... state )
		{
			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// false result skips the redraw.
			if ( owner.playlist == null || owner.audioCacheService == null )
			{
				if ( owner.playlist != null )
				{
					AudioCacheService audioCache = owner.audioCacheService;
				}
				return( false );
			}

			// A file counts as cached only when NetworkState.isAvailable is true and the file
			// exists. Queued items are downloaded only when isAutoDownloadEnabled is true.
			boolean wifiConnected = NetworkState.isAvailable();
			boolean metered = NetworkState.isAutoDownloadEnabled();

			boolean modified = false;
			if ( owner.audioService != null )
			{
				// The service's current item matters only when the service holds this list;
				// otherwise rows are compared against AudioItem.empty().
				boolean isActivePlaylist = owner.playlist.isSameAs( owner.audioService.getPlaylist() );
				AudioItem activeItem = isActivePlaylist 
						? owner.audioService.getCurrentItem() : AudioItem.empty();
				int size = owner.playlist.size();
				for ( int position = 0; position < size; position++ )
				{
					// Cancellation is checked for each item, so onStop ends the pass between
					// items.
					if ( isCancelled() )
					{
						break;
					}

					AudioItem item = owner.playlist.getItem( position );
					if ( item != null )
					{
						String     url    = item.uri;
						boolean    active = item.isSameAs( activeItem );
						CacheItem  entry  = null;
						boolean    cached = owner.audioCacheService.isCached( url );
						if ( cached )
						{
							entry = owner.audioCacheService.getItem( url );
							// A downloaded flag with no file behind it is cleared. A DOWNLOADED
							// state without the flag gets the flag when the file exists, or drops
							// to NONE otherwise.
							if ( entry.downloaded )
							{
								cached = wifiConnected && owner.isCachedFileAvailable( entry.fileName );
								if ( ! cached )
								{
									owner.audioCacheService.setDownloaded( url, false );
									modified = true;
								}
							}
							else if ( entry.state == CacheItem.CacheState.DOWNLOADED )
							{
								cached = wifiConnected && owner.isCachedFileAvailable( entry.fileName );
								if ( cached )
								{
									owner.audioCacheService.setDownloaded( url, true );
								}
								else
								{
									owner.audioCacheService.setStatus( url, CacheItem.CacheState.NONE );
								}
								modified = true;
							}
							CacheItem.CacheState cacheState = entry.state;
							// Queued items start downloading when auto-download is on. A PLAYING
							// or STREAMING mark on any row other than the active one becomes
							// STOPPED.
							if ( metered && cacheState == CacheItem.CacheState.QUEUED )
							{
								if ( item.isDownloadable() && ! item.type.isLiveStream() )
								{
									owner.audioCacheService.downloadFile( item.uri );
								}
							}
							else if ( ( cacheState == CacheItem.CacheState.PLAYING 
									||
									cacheState == CacheItem.CacheState.STREAMING )
									&&
									! ( isActivePlaylist && active ) )
							{
								owner.audioCacheService.setStatus( url, CacheItem.CacheState.STOPPED );
								modified = true;
							}
						}
						// The active item of the active list takes the live state: STREAMING or
						// PLAYING while playing, and PAUSED while paused.
						if ( isActivePlaylist && active )
						{
							if ( owner.audioService.isPlaying() )
							{
								if ( owner.audioService.isStreaming() )
								{
									owner.audioCacheService.setStatus( url, CacheItem.CacheState.STREAMING );
								}
								else
								{
									owner.audioCacheService.setStatus( url, CacheItem.CacheState.PLAYING );
								}
							}
							else if ( owner.audioService.isPaused() )
							{
								owner.audioCacheService.setStatus( url, CacheItem.CacheState.PAUSED );
							}
							else
							{
								continue; // neither playing nor paused
							}
							modified = true;
						}
					}
				}
			}
			else // no audio service
			{
				// Without a service, only the downloaded state is reconciled, and playback marks
				// are left unchanged.
				int size = owner.playlist.size();
				for ( int position = 0; position < size; position++ )
				{
					if ( isCancelled() )
					{
						break;
					}

					AudioItem item = owner.playlist.getItem( position );
					if ( item != null )
					{
						String     url	  = item.uri;
						CacheItem  entry  = null;
						boolean    cached = owner.audioCacheService.isCached( url );
						if ( cached )
						{
							entry = owner.audioCacheService.getItem( url );
							if ( entry.downloaded )
							{
								cached = wifiConnected && owner.isCachedFileAvailable( entry.fileName );
								if ( cached )
								{
									// A confirmed file needs no change, so the item is skipped
									// without setting modified.
									continue;
								}
								owner.audioCacheService.setDownloaded( url, false );
							}
							else if ( entry.state != CacheItem.CacheState.DOWNLOADED )
							{
								continue;
							}
							else
							{
								cached = wifiConnected && owner.isCachedFileAvailable( entry.fileName );
								if ( cached )
								{
									owner.audioCacheService.setDownloaded( url, true );
								}
								else
								{
									owner.audioCacheService.setStatus( url, CacheItem.CacheState.NONE );
								}
							}
							modified = true;
						}
					}
				}
			}
			return( modified );
		}

		@Override
		protected final void onCancelled()
		{
			// Nothing to dismiss
		}

		@Override
		protected final void onPostExecute( Object booleanResult )
		{
			// The list redraws only when the pass changed something, was not cancelled, and the
			// list view exists.
			Boolean changed = (Boolean)booleanResult;
			if ( ! isCancelled() && changed && owner.recyclerView != null )
			{
				RecyclerView.Adapter adapterSnapshot;
				adapterSnapshot = owner.recyclerView.getAdapter();
				if ( adapterSnapshot != null )
				{
					adapterSnapshot.notifyDataSetChanged();
				}
			}
		}

	}

}
