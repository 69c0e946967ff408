/*
 * Android activity that shows a radio playlist in a RecyclerView, drives playback through a bound
 * AudioService, and reacts to local broadcasts from the audio service, the ringtone service and
 * the playlist manager service. The playlist is built in memory from resource arrays, or, when
 * expandable, loaded or expanded by Radio175489_PlaylistManager. Those results come back through
 * PlaylistManagerReceiver and are merged with the service's list by applyPlaylist. onStart binds
 * the service and registers the receivers, while onStop unbinds, unregisters and saves, so the two
 * stay paired. Most UI updates apply only when the service is playing this activity's own
 * playlist, as judged by isSameAs. Track details use a progress dialog (id 3), whose preparation
 * starts a fetch, and a details dialog (id 2) filled from fields that survive recreation.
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
 * Acts as the click listener for its own transport buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so adapter rows call straight back into playTrack and the
 * context-menu handlers below.
 */
public class Radio175489 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean assertionsDisabled;
  /**
   * Shared resolver that only isParentReachable uses.
   */
  private static AndromoActivity.ParentActivityResolver themeHelper;
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
   * be saved under "StatusText" and reapplied in onCreate. The Stopped and now-playing handlers
   * compare it with the no_track string.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * Set and cleared by cacheConnection's callbacks.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop; its loops check isCancelled, so a cancel ends the run between
   * items.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied by
   * onPrepareDialog once the description is laid out.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are filled by setTrackInfo, read by onPrepareDialog for dialog 2, and
   * carried across recreation by the instance state bundle; a null or empty string hides that
   * section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 is up. It is saved as
   * "GettingTrackInfo", and a restored non-null value marks a request as pending in onCreate.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info fetch; cancelling progress dialog 3 or destroying the activity cancels it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI compared by hasNewBadHtml: a live stream whose URI equals it gets an empty status instead
   * of a new StreamInfoTask. Saved as "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist the manager service must load or expand; it
   * decides whether onStop saves the playlist and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from a notification; whichever of
   * onServiceConnected or refreshList first has both service and playlist consumes it.
   */
  private boolean autoPlayOnStart;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh-progress request made before the options menu existed, so
   * onCreateOptionsMenu can expand the refresh item later.
   */
  private boolean progressWhenReady;
  /**
   * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
   */
  private boolean refreshNeeded;
  /**
   * True from the moment showTrackInfo opens dialog 2 until OK or cancel closes it; saved so a
   * recreated activity knows the details were up.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheStatusHelper cacheInfo;
  private SeekBar seekBar;
  private TextView timeCurrent;
  private TextView trackTitle;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Starts at -1 so onCreate fills it from StationNames.getDefaultStationId; the share actions
   * pass it to StationNames.getStationName for their fallback text.
   */
  int accentColor;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a permission
   * step; -1 in either means nothing is pending. The permission flow resets both once it completes
   * or is declined.
   */
  private int pendingPermissionCode;
  private int pendingTrackIndex;
  private PlayerType playerType;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the one on screen instead
   * of queueing another.
   */
  private Toast toast;
  /**
   * Tint for the transport icons and texts, set by applyThemeColors; secondaryColor starts as the
   * same colour and is adjusted against the toolbar's primary colour.
   */
  private int primaryColor;
  private int secondaryColor;
  /**
   * serviceBound follows the audio connection; bindRequested stops onStart or playTrack from
   * issuing a second bindService while a connection is still pending. onStop resets both after
   * unbinding.
   */
  private boolean serviceBound;
  private boolean bindRequested;
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean showShareAction;
  /**
   * Phase of the pause blink: the next tick shows the time text when true and hides it when false.
   */
  private boolean blinkVisible;
  /**
   * Created with the activity, so runnables posted to it run on that thread's looper.
   */
  private final Handler handler;
  private int displayRotation;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; it wins over
   * autoPlayOnStart and is cleared after one use.
   */
  private int autoPlayTrack;
  private ServiceConnection audioConnection;
  private ServiceConnection cacheConnection;
  private BlinkTimer blinker;
  private Runnable progressUpdater;

  static
  {
    assertionsDisabled = true;
    themeHelper = new AndromoActivity.ParentActivityResolver();
  }

  public Radio175489()
  {
    // -1 marks unset for accentColor, the pending permission fields, displayRotation and
    // autoPlayTrack; the service, preference and view state are filled later by onCreate, onStart
    // and the connection callbacks.
    this.accentColor = -1;
    this.pendingPermissionCode = -1;
    this.pendingTrackIndex = -1;
    this.playerType = PlayerType.STREAM;
    this.toast = null;
    this.primaryColor = -536870913;
    this.secondaryColor = -536870913;
    this.serviceBound = false;
    this.bindRequested = false;
    this.ringtoneEnabled = false;
    this.notificationEnabled = false;
    this.alarmEnabled = false;
    this.shareEnabled = true;
    this.showShareAction = true;
    this.blinkVisible = false;
    this.handler = new Handler();
    this.displayRotation = -1;
    this.autoPlayTrack = -1;
    // Connection to AudioService. On connect it syncs the controls, then reconciles playlists: it
    // adopts the service's instance when both describe the same list, hands over this playlist
    // when the service has none, and leaves a different list alone. Last, it consumes any pending
    // auto-play request.
    this.audioConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        // The binder must be a ServiceBinder whose serviceReference yields the AudioService; any
        // other binder makes this cast throw ClassCastException.
        Radio175489.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        Radio175489.this.serviceBound = true;
        // Runs before reconciliation, so the controls only update here if the service already
        // holds a list isSameAs this one.
        Radio175489.this.syncPlaybackUi();
        if ((Radio175489.this.audioService != null) && (Radio175489.this.isPlayingThisPlaylist()) && (Radio175489.this.audioService.getState() == AudioService.PlaybackState.Paused))
          Radio175489.this.startBlinking();
        if ((Radio175489.this.playlist != null) && (Radio175489.this.audioService != null))
        {
          Playlist servicePlaylist = Radio175489.this.audioService.getPlaylist();
          // A null or empty service playlist falls to the else branch; a non-empty one that is not
          // isSameAs this playlist is left untouched, so another screen's playback keeps its list.
          if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
          {
            if (Radio175489.this.playlist.isSameAs(servicePlaylist))
            {
              // Taking the service's own instance means current index, player state and modes are
              // shared, so the highlighted row follows the service.
              Radio175489.this.playlist = servicePlaylist;
              Radio175489.this.audioService.playerType = 3;
              Radio175489.this.audioService.setResumePosition(false);
              PlaylistAdapter adapter = (PlaylistAdapter) Radio175489.this.recyclerView.getAdapter();
              if (adapter != null)
                adapter.setPlaylist(servicePlaylist);
            }
          }
          else
          {
            Radio175489.this.audioService.setPlaylist(Radio175489.this.playlist);
            Radio175489.this.audioService.playerType = 3;
            Radio175489.this.audioService.setResumePosition(false);
          }
          // Auto-play is allowed when the service is stopped, or paused on a different list.
          // Example: paused on this same list gives false, so a paused track is not restarted from
          // the top. It is computed after the hand-off above, so a list just given to the service
          // counts as the same list.
          boolean canAutoPlay = (Radio175489.this.audioService.isStopped()) || ((Radio175489.this.audioService.isPaused()) && (!Radio175489.this.playlist.isSameAs(Radio175489.this.audioService.getPlaylist())));
          // An explicit track index takes precedence; both requests are cleared whether or not
          // playback started, so each fires at most once.
          if (Radio175489.this.autoPlayTrack >= 0)
          {
            if (canAutoPlay)
              Radio175489.this.playTrack(Radio175489.this.autoPlayTrack);
            Radio175489.this.autoPlayTrack = -1;
            Radio175489.this.autoPlayOnStart = false;
            return;
          }
          if (Radio175489.this.autoPlayOnStart)
          {
            if (canAutoPlay)
              Radio175489.this.playTrack(0);
            Radio175489.this.autoPlayOnStart = false;
          }
        }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        // Only the bound flag changes; the audioService reference stays until onDestroy.
        Radio175489.this.serviceBound = false;
      }
    };
    // Connection to AudioCacheService; on connect it stores the service and passes it two fixed
    // cache file names.
    this.cacheConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        Radio175489.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        Radio175489.this.cacheBound = true;
        Radio175489.this.audioCacheService.saveCacheKey("audio_cache.dat");
        Radio175489.this.audioCacheService.loadIfNotMissing("Radio175489_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        Radio175489.this.cacheBound = false;
        Radio175489.this.cacheInfo = null;
      }
    };
    // Each tick flips the time text between visible and invisible; stopBlinking stops the timer
    // and forces the text visible so it does not stay hidden.
    this.blinker = new BlinkTimer(new Runnable()
    {
      @Override
      public final void run()
      {
        if (Radio175489.this.timeCurrent != null)
        {
          if (Radio175489.this.blinkVisible)
            Radio175489.this.timeCurrent.setVisibility(View.VISIBLE);
          else
            Radio175489.this.timeCurrent.setVisibility(View.INVISIBLE);
          Radio175489.this.blinkVisible = !Radio175489.this.blinkVisible;
        }
      }
    });
    // Refreshes the seek bar and time text from the service once per second. It re-posts itself
    // only while isPlaying is true, so it stops by itself after a pause or stop; a position of -1
    // shows "0:00" as the time.
    this.progressUpdater = new Runnable()
    {
      @Override
      public final void run()
      {
        if (Radio175489.this.audioService != null)
        {
          if (Radio175489.this.seekBar != null)
          {
            int position = Radio175489.this.audioService.getCurrentPosition();
            if (position != -1)
            {
              Radio175489.this.seekBar.setProgress(position);
              Radio175489.this.setTimeText(TimeFormatter.format(position));
            }
            else
            {
              Radio175489.this.seekBar.setProgress(position);
              Radio175489.this.setTimeText("0:00");
            }
            if (Radio175489.this.audioService.isPlaying())
              Radio175489.this.seekBar.postDelayed(Radio175489.this.progressUpdater, 1000L);
            return;
          }
          // Without a seek bar only the time text is updated, and the repost goes through
          // timeCurrent instead.
          int position = Radio175489.this.audioService.getCurrentPosition();
          if (position != -1)
            Radio175489.this.setTimeText(TimeFormatter.format(position));
          else
            Radio175489.this.setTimeText("0:00");
          if (Radio175489.this.audioService.isPlaying())
            Radio175489.this.timeCurrent.postDelayed(Radio175489.this.progressUpdater, 1000L);
        }
      }
    };
  }

  private String formatTrackTitle(AudioItem item)
  {
    // Builds the share text for an item. A null item gives the template filled with an empty
    // string, a titled item gets "title (details)", and an untitled one falls back to its URI
    // alone.
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Details join whichever of artist, album and year are non-empty with ", ". Example: title
        // "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; with none of the three
        // the title stays bare.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        String result = title;
        // For URL items the item's uri is appended after a space, following the title and any
        // details.
        if (item.isUrl())
        {
          if (title.length() > 0)
            result = result + " ";
          result = result + item.uri;
        }
        text = result;
      }
      else
      {
        // An untitled item shows its URI with no artist, album or year details; an untitled item
        // without a URI leaves text empty.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          text = item.uri;
      }
    }
    // The result is always wrapped in the listening_to string, even when text is empty.
    return getString(R.string.listening_to, text);
  }

  /**
   * Entry point for setting a ringtone, notification or alarm sound once WRITE_SETTINGS is
   * allowed. The permission code (1, 2 or 3) doubles as the runtime-permission request code, and
   * its pending values are kept so onRequestPermissionsResult can finish the job. Codes map to
   * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other code only clears the pending state.
   */
  private void handleSoundPermission(int permissionCode, int ringtoneIndex)
  {
    // Stored before any dialog, so the dialog callbacks and onRequestPermissionsResult can finish
    // with the same type and index.
    this.pendingPermissionCode = permissionCode;
    this.pendingTrackIndex = ringtoneIndex;
    // The runtime check here is for WRITE_EXTERNAL_STORAGE; any result other than granted means it
    // must still be requested.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // After an earlier denial the system reports that a rationale is due, so the user first sees
      // the confirm dialog. OK requests the permission with the stored type as request code;
      // Cancel or back clears the pending values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // which is -1 for the positive (OK) button and -2 for the negative (Cancel) button, as
            // DialogInterface defines them.
            switch (which)
            {
            case -2:
              Radio175489.this.pendingPermissionCode = -1;
              Radio175489.this.pendingTrackIndex = -1;
              return;
            case -1:
              ActivityCompat.requestPermissions(Radio175489.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio175489.this.pendingPermissionCode);
              return;
            default:
              Radio175489.this.pendingPermissionCode = -1;
              Radio175489.this.pendingTrackIndex = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio175489.this.pendingPermissionCode = -1;
            Radio175489.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // Using permissionCode as the request code is what lets onRequestPermissionsResult tell
      // ringtone, notification and alarm apart.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionCode);
      return;
    }
    // Permission already held: the sound is set at once and the pending values cleared, since no
    // callback will follow.
    switch (permissionCode)
    {
    case 1:
      setRingtone(ringtoneIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setRingtone(ringtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setRingtone(ringtoneIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingPermissionCode = -1;
    this.pendingTrackIndex = -1;
  }

  private void loadPlaylist(long maxAgeMillis)
  {
    // Asks the playlist manager service to load the saved JSON, passing maxAgeMillis. The answer
    // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
    // and not-loaded leads to expandPlaylist.
    Intent intent = new Intent("com.ixlevan.jabarradios.Radio175489.PlaylistManager.action.LOAD", null, this, Radio175489_PlaylistManager.class);
    intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175489_playlist.json");
    intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
  {
    // Clearing the task and pending item first marks the fetch as finished, so a later save no
    // longer records it as in progress.
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null)
    {
      // The dialog steps are posted to the handler and run in this order: drop progress dialog 3,
      // fill the fields, reset the scroll, then show dialog 2, whose onPrepareDialog reads those
      // fields.
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio175489.this.removeDialog(3);
          Radio175489.this.setTrackInfo(item, status);
          Radio175489.this.trackInfoScrollY = 0;
          Radio175489.this.showingTrackInfo = true;
          Radio175489.this.showDialog(2);
          Radio175489.this.hasNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Package-level static bridge so helper classes holding the activity can reach the private
   * showTrackInfo.
   */
  static void onTrackInfoLoaded(Radio175489 radio, AudioItem item, ShoutcastStatus status)
  {
    radio.showTrackInfo(item, status);
  }

  void clearTrackInfo()
  {
    this.trackInfoTask = null;
  }

  void prepareDialog()
  {
    this.pendingTrackItem = null;
  }

  void refreshTrackViews()
  {
    this.trackInfoScrollY = 0;
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    // The mode is applied to this playlist and to whatever playlist the service holds, even when
    // that list belongs to another screen.
    if (this.playlist != null)
      this.playlist.shuffleMode = mode;
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = mode;
    // Persisted under "PLAYLIST_MODE" in the shared file; getPlaylistMode reads it first, so the
    // choice survives restarts and playlist reloads. commit writes synchronously.
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    // Menu paths pass null, so only the shuffle indicator shows a toast.
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // The service gets the mode through its setter and this playlist through the field; the name
    // is saved under "REPEAT_MODE". PlaylistManagerReceiver sets repeatMode back to OFF on each
    // load or expand.
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  private void setTrackInfo(AudioItem item, ShoutcastStatus status)
  {
    String shoutcastText;
    // Status is compared by reference with ShoutcastStatus.empty(); only null or that value skips
    // the stream block.
    if ((status != null) && (status != ShoutcastStatus.empty()))
    {
      String separator = System.getProperty("line.separator");
      // With a stream title, the dialog title becomes the item title, a blank line, then the
      // stream title; e.g. "Station" and "Song" give "Station", an empty line, "Song".
      this.trackInfoTitle = status.getTitle().length() > 0 ? item.title + separator + separator + status.getTitle() : item.title;
      // Five lines: online or offline (status 0 is offline), current and unique listeners, peak,
      // maximum, and bitrate.
      shoutcastText = new StringBuilder()
        .append(getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
        .toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    // Artist, album and year are always emptied, so onPrepareDialog hides those three sections;
    // the description comes from the item.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // The same click listener serves OK and Cancel, so it must switch on which; the cancel
    // listener covers back and outside taps.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only when playing and the service is playing this activity's playlist.
   * Otherwise play is shown, so another screen's playback never shows a pause button here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingThisPlaylist());
    // Buttons are looked up once and cached; a missing view is skipped.
    if (this.playButton == null)
      this.playButton = ((ImageButton) findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  private boolean isCachedFileAvailable(String fileName)
  {
    // False without a cache service or with a null or empty name; otherwise it tells whether the
    // service's path for that name exists on disk.
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getFilePath(fileName)).exists());
  }

  private boolean hasNewBadHtml(String html)
  {
    // True for any non-null value that differs from lastBadHtml; a null lastBadHtml makes every
    // non-null URI count as new.
    return (html != null) && (!html.equals(this.lastBadHtml));
  }

  private void requestWriteSettingsPermission(int permissionCode, int ringtoneIndex)
  {
    // Stored before the dialog, because the OK path leaves for the system settings screen and
    // onActivityResult resumes from these values.
    this.pendingPermissionCode = permissionCode;
    this.pendingTrackIndex = ringtoneIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2:
          Radio175489.this.pendingPermissionCode = -1;
          Radio175489.this.pendingTrackIndex = -1;
          return;
        case -1:
          // OK opens the system screen for modifying system settings, scoped to this package by
          // the package: URI, with request code 50, which onActivityResult checks.
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
          Radio175489.this.startActivityForResult(intent, 50);
          return;
        default:
          Radio175489.this.pendingPermissionCode = -1;
          Radio175489.this.pendingTrackIndex = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Radio175489.this.pendingPermissionCode = -1;
        Radio175489.this.pendingTrackIndex = -1;
      }
    });
  }

  // Keeps the service's current track when the reloaded playlist is the one it is playing.
  private void applyPlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepareComparison();
        // When the service's list matches the one on screen, it is replaced without moving its
        // index. Otherwise the new list must be isSameAs the service's, or the method returns
        // without touching the service.
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when its item there is the service's current item;
          // otherwise the current item is searched in the new list by equality, then by URI.
          // Example: the service plays the track at 2 of the old list and the reloaded list holds
          // it at 5, so index becomes 5.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          // An index not found (-1) or out of range leaves the new list's current index as built.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // Copies the live player state so the list shows playing or paused correctly after the
        // swap.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Reached when the service had no playlist or one that matches either list, so the service
      // ends holding the new list.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  private boolean canWriteSettings()
  {
    // Before API 23 writing system settings needs no runtime grant, so the answer is true.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // Created once with empty text; after that only setText and show are called.
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void applyThemeColors(int color)
  {
    // -1 asks for a derived colour: the contrasting colour of the toolbar theme's primary. If the
    // theme attribute is missing, primaryColor keeps its previous value.
    if (color == -1)
    {
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        color = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, theme));
        this.primaryColor = color;
      }
    }
    else
    {
      this.primaryColor = color;
    }
    // secondaryColor starts equal to primaryColor and is adjusted against the toolbar background
    // only when the theme attribute resolves.
    this.secondaryColor = this.primaryColor;
    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0)
      this.secondaryColor = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(this, theme), this.primaryColor);
    // Icons are tinted with SRC_IN so only their shapes take the colour; the title and time texts
    // use it directly.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(this.primaryColor);
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setTextColor(this.primaryColor);
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null)
      stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
  }

  private SharedPreferences getPrefs()
  {
    // A fixed file name, unlike saveListState and restoreListScroll, which use getPreferences(0)
    // private to this activity.
    return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    // A saved name wins; valueOf throws IllegalArgumentException if the stored text is not a
    // ShuffleMode constant.
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    // Without a saved name the mode comes from this playlist, then the service, then SEQUENTIAL.
    if (mode == null)
    {
      if (this.playlist != null)
        mode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        mode = this.audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
   * telephony present for TYPE_RINGTONE. Only then is the item handed to SetRingtoneService. Each
   * failure shows a long toast and stops.
   */
  private void setRingtone(int index, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index))
          item = this.playlist.getItem(index);
        else
          item = null;
        if (item != null)
        {
          // Live streams are refused before the telephony check, so a stream always gets the
          // live-stream message.
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only TYPE_RINGTONE needs telephony; hasTelephony is true when no TelephonyManager is
          // returned, so only a device reporting phone type 0 is refused.
          if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The item, the playlist folder and the type go to SetRingtoneService, whose
          // RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private static boolean isExternalStorageMounted()
  {
    // Compares with the literal equal to Environment.MEDIA_MOUNTED; read-only or absent storage
    // fails.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  private static String getEventName()
  {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to labels. Any other
   * value throws, so callers must pass only those types.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int nameId;
    // Alarm is tested first; ringtone and notification go through the switch, and any other value
    // reaches the throw.
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    }
    else
    {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      // First fully visible row; -1 when none is fully visible, which is saved as 0.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
      // Activity-private preferences; restoreListScroll reads "listIndex" back.
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          // Player state name and current index are written only when a playlist exists.
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void stopBlinking()
  {
    // Nothing happens while timeCurrent is null, so the blinker is only stopped once the time view
    // has been found.
    if ((this.blinker != null) && (this.timeCurrent != null))
    {
      this.blinker.stop();
      this.timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress()
  {
    // Resets the seek bar, looked up if needed, and the time text.
    if (this.seekBar == null)
      this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setTimeText("0:00");
  }

  private void startBlinking()
  {
    if (this.blinker != null)
      this.blinker.start();
  }

  private boolean hasTelephony()
  {
    // Looked up by the service name "phone"; phone type 0 (PHONE_TYPE_NONE) means no telephony.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  private void setTrackTitle(String text)
  {
    // statusText is updated before the view check, so the text is remembered even when the view is
    // absent.
    this.statusText = text;
    if (this.trackTitle == null)
      this.trackTitle = ((TextView) findViewById(R.id.track_title));
    if (this.trackTitle != null)
      this.trackTitle.setText(text);
  }

  private void setTimeText(String text)
  {
    if (this.timeCurrent == null)
      this.timeCurrent = ((TextView) findViewById(R.id.time_current));
    if (this.timeCurrent != null)
      this.timeCurrent.setText(text);
  }

  private void syncPlaybackUi()
  {
    // Only touches the controls when the service is playing this activity's list.
    if ((this.audioService != null) && (isPlayingThisPlaylist()))
    {
      if (this.audioService.hasTrack())
      {
        // trackTitle doubles as a flag: playTrack and onStop null it, so the next sync pulls the
        // now-playing text once and setTrackTitle caches the view again.
        if (this.trackTitle == null)
          setTrackTitle(this.audioService.getNowPlayingText());
        int position = this.audioService.getCurrentPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        // Starts the once-a-second progressUpdater while playing; it re-posts itself until
        // playback stops.
        if ((this.audioService.isPlaying()) && (this.timeCurrent != null))
          this.timeCurrent.postDelayed(this.progressUpdater, 1000L);
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  private void savePlaylist()
  {
    // The list travels through the manager's static current playlist, set before the service
    // starts, and is written to the same JSON file that loadPlaylist reads.
    Intent intent = new Intent("com.ixlevan.jabarradios.Radio175489.PlaylistManager.action.SAVE", null, this, Radio175489_PlaylistManager.class);
    intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175489_playlist.json");
    Radio175489_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void playTrack(int index)
  {
    // The index is set even when nothing is played below.
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    // Playback needs an adapter row at the index and a service reference; otherwise only the
    // playlist cursor moved.
    if (((adapter != null ? adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setResumePosition(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next syncPlaybackUi refresh the title.
      this.trackTitle = null;
      // Without a bound service it binds with the same play intent, and onServiceConnected then
      // syncs the controls; otherwise the controls are synced at once.
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        return;
      }
      syncPlaybackUi();
    }
  }

  private void expandPlaylist()
  {
    // Starts EXPAND with an empty tagged playlist as the manager's current list plus the four
    // resource arrays; SAVE_AFTER_EXPANDING asks the manager to write the result to the JSON file.
    // The outcome comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which hides
    // the progress shown here.
    Intent intent = new Intent("com.ixlevan.jabarradios.Radio175489.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio175489_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.tag = "Radio175489/radio_playlist_14";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio175489_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175489_track_files);
    intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175489_track_titles);
    intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175489_track_descriptions);
    intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175489_track_types);
    intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175489_playlist.json");
    intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  private void refreshList()
  {
    // Does nothing until onCreate has set recyclerView.
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      // The first call builds the adapter with this activity as context, context-menu listener and
      // item-click listener; later calls swap the playlist into it.
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio175489));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    // Scroll is restored after the data is in place, so the saved row exists.
    restoreListScroll();
    // Auto-play here mirrors onServiceConnected, for when the list arrives after the service. If
    // the service is not bound yet, the flags wait for onServiceConnected. Example: a fresh launch
    // with AutoPlayTrack 2 and a stopped service plays track 2.
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        // Returns without clearing anything when no auto-play was requested.
        if (!this.autoPlayOnStart)
          return;
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      this.autoPlayOnStart = false;
    }
  }

  private void restoreListScroll()
  {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      // Defaults to row 0 when nothing was saved.
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(position);
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    // False without a service or a playlist; otherwise isSameAs decides.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  private void showRefreshProgress()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.progressWhenReady = pending;
  }

  private void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.progressWhenReady = false;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio175489_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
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

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Asks the shared resolver, with the "material" argument, whether the parent screen can be
    // reached.
    return themeHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Candidate parent activity classes come from a resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // Local broadcast manager that onStart and onStop use to register and unregister the three
    // receivers.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio175489_activity_title);
    // The controls stub is replaced with radio_controls; if inflation returns null the stub is
    // hidden.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(View.GONE);
    }
    // Each transport button that exists gets this activity as its click listener; onClick switches
    // on the view id.
    if (this.playButton == null)
      this.playButton = ((ImageButton) findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    if (this.stopButton == null)
      this.stopButton = ((ImageButton) findViewById(R.id.stop));
    if (this.stopButton != null)
      this.stopButton.setOnClickListener(this);
    // The calls below use recyclerView without a null check.
    this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.accentColor == -1)
      this.accentColor = StationNames.getDefaultStationId(this);
    boolean trackInfoPending;
    // On recreation the dialog and status state come back from the bundle. trackInfoPending is
    // true when the details dialog was showing or a fetch was in flight.
    if (bundle != null)
    {
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem) bundle.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null)
        trackInfoPending = true;
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      // A restored status text is pushed to the title view straight away.
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      // The auto-play extra is honoured only on a fresh launch, so a recreation does not start the
      // track again.
      this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // Launches from a notification never auto-play, and neither does a recreation.
    this.autoPlayOnStart = (bundle == null) && (!fromNotification);
    // If the manager is idle, an expandable playlist is loaded through it; otherwise the list is
    // built in memory from the resource arrays and shown at once.
    if (!Radio175489_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio175489_track_types, R.array.Radio175489_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        // Normal starts pass 86400000 ms, which is 24 hours; with the details dialog showing or
        // pending the age is 0.
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        // Same tag, source, shuffle mode and repeat OFF as expandPlaylist, but the tracks are
        // added here from the resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.tag = "Radio175489/radio_playlist_14";
        Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Radio175489_track_files, R.array.Radio175489_track_titles, R.array.Radio175489_track_descriptions, R.array.Radio175489_track_types);
        filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        filledExpander.shuffleMode = getPlaylistMode();
        filledExpander.repeatMode = Playlist.RepeatMode.OFF;
        filledExpander.ownerClassName = getClass().getName();
        this.playlist = filledExpander.build();
        refreshList();
      }
    }
    else
    {
      // The manager is already busy, so its result will arrive through PlaylistManagerReceiver;
      // only a fresh launch recomputes the expandable flags, a recreation keeps the restored ones.
      if (bundle == null)
      {
        this.refreshNeeded = Playlist.isExpandable(this, R.array.Radio175489_track_types, R.array.Radio175489_track_files);
        this.playlistExpandable = this.refreshNeeded;
      }
      if (Radio175489_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }
    setVolumeControlStream(3);
    // The banner goes into contentAdLayout; onDelayedAdLoad repeats the call.
    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();
    // Colours first come from the theme; onToolbarSwatchReady applies a foreground colour later.
    applyThemeColors(-1);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // With showShareAction the share item is shown as an action with the share icon; otherwise it
    // is removed.
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only for expandable playlists, and a progress request made before the
    // menu existed is applied now.
    if (this.refreshNeeded)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady)
        showRefreshProgress();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      // Dialog 2 keeps its inflated view in trackInfoView, which onPrepareDialog fills and
      // onSaveInstanceState reads the scroll from.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      // OK and cancel both clear showingTrackInfo, so a later save no longer reports the dialog as
      // open.
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Radio175489.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Radio175489.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      // Dialog 3 is an indeterminate progress dialog; the fetch itself starts in onPrepareDialog.
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling stops the running task and removes the dialog, so the next showDialog(3)
          // builds a new one and onPrepareDialog starts a new fetch.
          if (Radio175489.this.trackInfoTask != null)
          {
            Radio175489.this.trackInfoTask.cancel(true);
            Radio175489.this.trackInfoTask = null;
            Radio175489.this.pendingTrackItem = null;
            Radio175489.this.removeDialog(3);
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

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each section is shown only when its text is non-empty. Otherwise its heading, rule and
      // text are set to GONE.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        // An empty or null title shows track_has_no_title instead.
        if (titleText != null)
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text is laid out; it only happens when
            // a description is shown.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio175489.this.trackInfoScrollY);
                }
              });
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Dialog 3 is prepared each time it is shown, and that is what starts the fetch for
      // pendingTrackItem.
      AudioItem trackItem = this.pendingTrackItem;
      if (trackItem != null)
      {
        // Live streams use StreamInfoTask unless their URI equals lastBadHtml, in which case the
        // details open at once with an empty status.
        if (trackItem.type.isLiveStream())
        {
          if (hasNewBadHtml(trackItem.uri))
          {
            this.pendingTrackItem = trackItem;
            Radio175489StreamInfoListener streamListener = new Radio175489StreamInfoListener(this, trackItem);
            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[] { trackItem.uri });
            return;
          }
          showTrackInfo(trackItem, ShoutcastStatus.empty());
          return;
        }
        this.pendingTrackItem = trackItem;
        TrackInfoResultListener resultListener = new TrackInfoResultListener(this, trackItem);
        // Asset items are opened from the APK assets, prefixed by the playlist folder when it is
        // non-empty. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
        // folder opens "a.mp3".
        if (trackItem.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(resultListener);
          this.trackInfoTask = assetTask;
          try
          {
            String uri = trackItem.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException exception)
          {
            // A missing asset clears the fetch state and posts the error runnable instead of
            // leaving the progress dialog waiting.
            exception.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null)
              this.handler.post(new Radio175489TrackInfoErrorRunnable(this, trackItem));
            return;
          }
        }
        // Any other item is fetched remotely by its URI.
        RemoteInfoTask remoteTask = new RemoteInfoTask(resultListener);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { trackItem.uri });
        return;
      }
      // With no pending item the no-info runnable is posted instead.
      if (this.handler != null)
        this.handler.post(new NoTrackInfoRunnable(this));
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 comes back from the system write-settings screen opened by
    // requestWriteSettingsPermission.
    if (requestCode == 50)
    {
      // If the grant went through and a request is pending, the flow continues into the storage
      // permission step; a refusal drops the pending request.
      if (canWriteSettings())
      {
        if ((this.pendingPermissionCode != -1) && (this.pendingTrackIndex != -1))
          handleSoundPermission(this.pendingPermissionCode, this.pendingTrackIndex);
      }
      else
      {
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    // super receives every result, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 come from handleSoundPermission and map to TYPE_RINGTONE,
    // TYPE_NOTIFICATION and TYPE_ALARM. The grant result 0 is PERMISSION_GRANTED. Pending values
    // are cleared in every case.
    switch (requestCode)
    {
    case 1:
      // pendingTrackIndex is read here before the reset below; an empty grantResults array, as on
      // an interrupted request, counts as denied.
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingPermissionCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists reload on restart, and the manager's stored status picks the
    // action.
    if (this.playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus status = Radio175489_PlaylistManager.readStatus(this);
      // EXPANDED runs a fresh expand; SAVED loads the JSON with the same 24-hour max age as
      // onCreate; any other status does nothing.
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // The group id carries the action and the item id carries the row, as onContextItemSelected
    // expects: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Invalid rows get no menu.
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony()))
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions are ignored.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Binds once per start; START with player type 3 and BIND_AUTO_CREATE creates the service if
    // needed, and audioConnection does the rest.
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      Intent intent = new Intent("com.ixlevan.jabarradios.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
      bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when its field is null; onStop unregisters and nulls it, so
    // start and stop stay paired.
    if (this.audioReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.ixlevan.jabarradios.Radio175489.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.ixlevan.jabarradios.Radio175489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.ixlevan.jabarradios.Radio175489.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.ixlevan.jabarradios.Radio175489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.ixlevan.jabarradios.Radio175489.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
    }
    // Uses any existing audioService reference, which onStop keeps, before the new connection
    // arrives.
    syncPlaybackUi();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // -1 means no background colour; otherwise the controls bar takes the toolbar colour. The
    // foreground goes to applyThemeColors, where -1 means derive from the theme.
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(this.toolbarColor);
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // The pending item is saved only while a fetch is running; onCreate treats its presence as a
    // pending request.
    if (this.pendingTrackItem != null)
      bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise no
    // key is written and onCreate falls back to 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track:
      // goto_current_track only shows the no_current_track toast.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // Refresh saves the list scroll, then expands the playlist from the resources again.
      saveListState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      // Repeat items are handled only when a playlist exists; otherwise super gets them.
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String text = "";
      // Share prefers the service's now-playing text, ignoring the no_track placeholder, then
      // appends the URI of a URL item. Without a service track it formats this playlist's current
      // item, and empty text falls back to the station name.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          text = getString(R.string.listening_to, nowPlaying);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isUrl()))
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = formatTrackTitle(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getStationName(this, this.accentColor)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      // Shuffle items report false after changing the mode, so super also receives them.
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      // Stop goes through the service's stop action and counts as handled even without a service.
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(menuItem));
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Saves the list position on every pause, so a recreated list returns to the same row.
    saveListState();
    this.retained = false;
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving.
    if ((this.playlistExpandable) && (!Radio175489_PlaylistManager.isSaving(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinding resets both flags so onStart binds again.
    if (this.serviceBound)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Cached views are dropped so the next sync finds them again and refreshes the title.
    this.trackTitle = null;
    this.seekBar = null;
    // hideRefreshProgress also clears progressWhenReady.
    hideRefreshProgress();
  }

  @Override
  public void onDestroy()
  {
    // Cancels the fetch, then drops the pending item and the service reference before the base
    // teardown.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        // Play always hands this activity's playlist to the service, even if it was playing
        // another list, and starts the current index, or 0 without a playlist.
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.prev)
      {
        // When the service plays this list, prev and next are sent to it; otherwise only this
        // playlist's cursor moves and the list is redrawn. Without a playlist an error toast is
        // shown.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles from the saved mode, not from the playlist field.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it
        // starts from OFF.
        Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode)
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    // Id -1 is not a row and goes to super.
    if (itemId == -1)
      return super.onContextItemSelected(menuItem);
    int groupId = menuItem.getGroupId();
    // Info sets the pending item and shows dialog 3, whose onPrepareDialog starts the fetch.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem trackItem = this.playlist.getItem(itemId);
        if (trackItem != null)
        {
          this.pendingTrackItem = trackItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1:
      // Sound types first make sure system settings can be written, then go through the storage
      // permission step; the group id is passed on as the permission code.
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings())
          handleSoundPermission(1, itemId);
        else
          requestWriteSettingsPermission(1, itemId);
      }
      break;
    case 2:
      if (this.notificationEnabled)
      {
        if (canWriteSettings())
          handleSoundPermission(2, itemId);
        else
          requestWriteSettingsPermission(2, itemId);
      }
      break;
    case 3:
      if (this.alarmEnabled)
      {
        if (canWriteSettings())
          handleSoundPermission(3, itemId);
        else
          requestWriteSettingsPermission(3, itemId);
      }
      break;
    case 4:
      // Share formats the chosen row; errors are shown as toasts and no intent is sent.
      if (this.shareEnabled)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem trackItem = this.playlist.getItem(itemId);
          if (trackItem != null)
          {
            String text = formatTrackTitle(trackItem);
            String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getStationName(this, this.accentColor)) : text;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
        if (shareIntent != null)
          startActivity(shareIntent);
      }
      break;
    case 11:
      // Download-and-play applies only to downloadable, non-stream items; the play intent is
      // wrapped in a PendingIntent and handed over with the download.
      if (this.playlist != null)
      {
        AudioItem trackItem = this.playlist.getItem(itemId);
        if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream()))
        {
          // Each PendingIntent gets its own RequestCodes.next() value, the play one first and the
          // load one second.
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = this.playlist;
          String title = trackItem.title;
          Intent playIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null)
            playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", currentPlaylist.id);
          // The play intent carries what the service needs to rebuild this list: index, type,
          // playlist id, manager prefix, an optional title and a PendingIntent that loads the JSON
          // file.
          playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX", Radio175489_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty()))
            playIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", title);
          Intent loadIntent = Radio175489_PlaylistManager.createLoadIntent(this, "Radio175489_playlist.json");
          playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (playPendingIntent != null)
          {
            // A bound cache service queues the download directly; otherwise a DOWNLOAD intent with
            // the same URI, AUTOPLAY true and the play intent starts it.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.enqueueDownload(trackItem.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", trackItem.uri);
              downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12:
      // Download only: same item checks, with AUTOPLAY false when going through an intent.
      if (this.playlist != null)
      {
        AudioItem trackItem = this.playlist.getItem(itemId);
        if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream()))
        {
          if (this.audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", trackItem.uri);
            downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            this.audioCacheService.downloadFile(trackItem.uri);
          }
        }
      }
      break;
    case 13:
      // Cancelling needs a bound cache service.
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem trackItem = this.playlist.getItem(itemId);
        if (trackItem != null)
          this.audioCacheService.cancelDownload(trackItem.uri);
      }
      break;
    case 14:
    case 15:
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 16:
      // Pause and stop act only when the row is the service's current item on this list.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setResumePosition(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setResumePosition(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        // Clearing a row's cache size stops playback first if that row is playing; without a cache
        // service a non-current row changes nothing. The list is redrawn only after a change.
        boolean changed = false;
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setResumePosition(false);
          this.audioService.stopPlayback();
          if (this.audioCacheService != null)
            this.audioCacheService.setSize(this.playlist.getKey(itemId), 0);
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setSize(this.playlist.getKey(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    case 19:
      // Delete goes to the bound cache service, or as a DELETE intent when it is not bound.
      if (this.playlist != null)
      {
        AudioItem trackItem = this.playlist.getItem(itemId);
        if (trackItem != null)
        {
          if (this.audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", trackItem.uri);
            startService(deleteIntent);
          }
          else
          {
            this.audioCacheService.deleteCachedFile(trackItem.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(menuItem);
    }
    // Each handled group reports true.
    return true;
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Handles playlist manager results: loaded and expanded lists replace this playlist, not-loaded
   * falls back to expanding, and an expand error hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.ixlevan.jabarradios.Radio175489.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean attachToService = true;
      if (loaded)
      {
        // Decided against the old playlist before it is replaced: the service is not re-pointed
        // when absent or holding another list.
        if ((Radio175489.this.audioService == null) || ((Radio175489.this.audioService.getPlaylist() != null) && (!Radio175489.this.audioService.getPlaylist().isSameAs(Radio175489.this.playlist))))
          attachToService = false;
        // Loaded lists always get repeat OFF and the saved shuffle mode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio175489.this.getPlaylistMode();
        Playlist loadedPlaylist = Radio175489_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Radio175489.this.playlist = loadedPlaylist;
          Radio175489.this.playlist.repeatMode = repeatMode;
          Radio175489.this.playlist.shuffleMode = shuffleMode;
          // applyPlaylist keeps the service on its current track when it plays this list,
          // refreshList redraws and may auto-play, and savePlaylist writes the loaded list back to
          // the JSON file.
          Radio175489.this.applyPlaylist(Radio175489.this.playlist);
          Radio175489.this.refreshList();
          Radio175489.this.savePlaylist();
          if (attachToService)
          {
            Radio175489.this.audioService.setPlaylist(Radio175489.this.playlist);
            Radio175489.this.audioService.playerType = 3;
          }
          // With the new list in place the controls sync, and a paused service on this list starts
          // the time blink.
          Radio175489.this.syncPlaybackUi();
          if ((Radio175489.this.audioService != null) && (Radio175489.this.isPlayingThisPlaylist()) && (Radio175489.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Radio175489.this.startBlinking();
        }
        return;
      }
      if ("com.ixlevan.jabarradios.Radio175489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved list, so it is rebuilt from the resource arrays.
        Radio175489.this.expandPlaylist();
        return;
      }
      if ("com.ixlevan.jabarradios.Radio175489.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as a load, without a save here; expandPlaylist already asked the manager
        // to save after expanding.
        if ((Radio175489.this.audioService == null) || ((Radio175489.this.audioService.getPlaylist() != null) && (!Radio175489.this.audioService.getPlaylist().isSameAs(Radio175489.this.playlist))))
          attachToService = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio175489.this.getPlaylistMode();
        Playlist expandedPlaylist = Radio175489_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Radio175489.this.playlist = expandedPlaylist;
          Radio175489.this.playlist.repeatMode = repeatMode;
          Radio175489.this.playlist.shuffleMode = shuffleMode;
          Radio175489.this.applyPlaylist(Radio175489.this.playlist);
          Radio175489.this.refreshList();
          if (attachToService)
          {
            Radio175489.this.audioService.setPlaylist(Radio175489.this.playlist);
            Radio175489.this.audioService.playerType = 3;
          }
        }
        // Progress is hidden even when no expanded list was available.
        Radio175489.this.hideRefreshProgress();
        return;
      }
      if ((!"com.ixlevan.jabarradios.Radio175489.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.ixlevan.jabarradios.Radio175489.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        // The STATUS extra is parsed with valueOf, which throws for an unknown name; only
        // ERROR_EXPANDING hides the progress.
        String statusName = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_EXPANDING:
            Radio175489.this.hideRefreshProgress();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service is playing this activity's list.
      if (!Radio175489.this.isPlayingThisPlaylist())
        return;
      if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
        intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);
        // valueOf needs the STATE extra to be a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        // Preparing shows pause and resets the time; Stopped clears progress and the title unless
        // it shows no_track; Playing resyncs, which restarts the progress updater; Paused shows
        // play and blinks the time.
        case Preparing:
          if (Radio175489.this.audioService != null)
            Radio175489.this.setTrackTitle(Radio175489.this.audioService.getNowPlayingText());
          Radio175489.this.updatePlayPauseButtons(true);
          Radio175489.this.stopBlinking();
          if (Radio175489.this.seekBar != null)
            Radio175489.this.seekBar.setProgress(0);
          Radio175489.this.setTimeText("0:00");
          break;
        case Stopped:
          Radio175489.this.resetProgress();
          Radio175489.this.updatePlayPauseButtons(false);
          Radio175489.this.stopBlinking();
          if ((Radio175489.this.statusText != null) && (!Radio175489.this.statusText.equals(Radio175489.this.getString(R.string.no_track))))
            Radio175489.this.setTrackTitle("");
          break;
        case Playing:
          Radio175489.this.syncPlaybackUi();
          Radio175489.this.updatePlayPauseButtons(true);
          Radio175489.this.stopBlinking();
          break;
        case Paused:
          Radio175489.this.updatePlayPauseButtons(false);
          Radio175489.this.startBlinking();
          break;
        default:
          break;
        }
        // The list is redrawn after every state change so row indicators follow.
        RecyclerView.Adapter adapter = Radio175489.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Radio175489.this.seekBar != null)
        {
          // SEEK_POSITION defaults to 0; the seek bar is updated when present, the time text
          // always.
          int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
          Radio175489.this.seekBar.setProgress(position);
          Radio175489.this.setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
        Radio175489.this.setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track; while stopped, new text is blanked unless the title already
        // shows no_track.
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((Radio175489.this.audioService != null) && (Radio175489.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio175489.this.statusText != null) && (!Radio175489.this.statusText.equals(Radio175489.this.getString(R.string.no_track))))
            nowPlaying = "";
        }
        else
        {
          nowPlaying = Radio175489.this.getString(R.string.no_track);
        }
        Radio175489.this.setTrackTitle(nowPlaying);
        return;
      }
      if ((!"com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)) && ("com.ixlevan.jabarradios.broadcast.ERROR".equals(action)))
      {
        // ERROR shows its message in the title; TRACK_CHANGED and other actions change nothing
        // here.
        String errorMessage = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Radio175489.this.setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Reconciles cache records with files on disk and with the service's playback off the main
   * thread; onPostExecute redraws the list if anything changed. activity must be assigned before
   * execute.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio175489 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (this.activity.audioCacheService != null))
      {
        // Read once per run: storageAvailable comes from NetworkState.isAvailable and canDownload
        // from isAutoDownloadEnabled.
        boolean storageAvailable = NetworkState.isAvailable();
        boolean canDownload = NetworkState.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean isServicePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // Off the service's list the current item is AudioItem.empty, so isCurrentItem is
          // decided against that placeholder.
          AudioItem currentItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem trackItem = this.activity.playlist.getItem(i);
            if (trackItem != null)
            {
              String uri = trackItem.uri;
              boolean isCurrentItem = trackItem.isSameAs(currentItem);
              if (this.activity.audioCacheService.isCached(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                // A downloaded record whose file is gone, or any downloaded record while
                // storageAvailable is false, is marked not downloaded.
                if (cacheItem.downloaded)
                {
                  if (!((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    this.activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A record in DOWNLOADED state without the flag is repaired: flagged downloaded
                  // if the file exists, reset to NONE if not.
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName)))
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  else
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // QUEUED items start downloading only when auto download is on; PLAYING or
                // STREAMING records that are not the service's current item become STOPPED.
                if ((canDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((trackItem.isDownloadable()) && (!trackItem.type.isLiveStream()))
                    this.activity.audioCacheService.downloadFile(trackItem.uri);
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isServicePlaylist) || (!isCurrentItem)))
                {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current item gets STREAMING, PLAYING or PAUSED from the live state;
              // a stopped service leaves it unchanged.
              if ((isServicePlaylist) && (isCurrentItem))
              {
                AudioCacheService cacheService;
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    cacheService = this.activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    cacheService = this.activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused())
                    continue;
                  cacheService = this.activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file checks run.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem trackItem = this.activity.playlist.getItem(i);
            if (trackItem != null)
            {
              String uri = trackItem.uri;
              if (this.activity.audioCacheService.isCached(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName)))
                    continue;
                  this.activity.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName)))
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  else
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService cacheService = this.activity.audioCacheService;
      }
      // Returns the change flag as a Boolean; a missing playlist or cache service gives false.
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // A cancelled task does not redraw, even if it changed records.
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
