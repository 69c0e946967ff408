/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, while Radio175495_PlaylistManager loads, expands and saves the playlist in the
 * background. onCreate either builds the playlist from resource arrays or asks the manager for it.
 * The manager's answer comes back as a local broadcast, is handed to the service by
 * syncServicePlaylist and is shown by updateRecyclerView, which also starts any pending auto-play.
 * onStart binds the service and registers three receivers, and onStop unregisters them. The
 * playlist, audioService, auto-play flags and pending-permission fields are shared by all these
 * paths.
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
import android.content.res.Resources;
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

import com.ixlevan.jabarradios.AudioService.PlaybackState;
import com.ixlevan.jabarradios.Playlist.AdvanceReason;
import com.ixlevan.jabarradios.Playlist.PlaylistSource;
import com.ixlevan.jabarradios.Playlist.RepeatMode;
import com.ixlevan.jabarradios.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the play, pause and stop buttons, and as the row-click and
 * context-menu listener that PlaylistAdapter calls back into.
 */
public class Radio175495 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    private static boolean enableTrace = true;
    /**
     * One resolver is shared by every instance; isParentReachable asks it whether a parent screen
     * can be reached under the "material" theme key.
     */
    private static AndromoActivity.ParentActivityResolver themeHelper = new AndromoActivity.ParentActivityResolver();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        final Resources res = getResources();
        // The candidate parent activity class names come from the activity_000_classes string
        // array resource, so the list of parents is changed in that resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String getEventName() {
        // Lowercases the fixed label and appends a suffix, so the result is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * The list this screen shows. It is replaced by the service's own instance when both describe
     * the same playlist, and by the manager's current playlist whenever a load or expand broadcast
     * arrives, so a reference kept across those events can go stale.
     */
    private Playlist playlist;

    private PlaylistLoader pendingTask;

    /**
     * Set only on a fresh launch that did not come from the notification. It is consumed the first
     * time a connection or list update checks it, whether or not playback actually started.
     */
    private boolean autoPlayFirstTrack;     // play the first track once the service is connected
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); onSaveInstanceState reads
     * its scroll view to remember how far the description was scrolled.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open, and cleared by its OK button or by cancelling it.
     * Together with the trackInfo strings below it goes into the saved state, so the dialog
     * content can be rebuilt after a configuration change.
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
     * Non-null while track information is being fetched for a row. It is saved under
     * "GettingTrackInfo", and onCreate treats a restored value as a fetch that was still running.
     */
    AudioItem trackInfoItem;
    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists yet, so it can
     * be saved and restored, and it is compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * The running info fetch. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and showTrackInfo clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI equal to this value makes onPrepareDialog skip the network status fetch and
     * show an empty status instead. The value is kept across recreation under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays describe a playlist needing
     * expansion. It decides whether the list comes through the manager, whether onStop saves it
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Looked up in onCreateOptionsMenu only when the refresh action is kept. It is null until the
     * menu exists, which is why refresh animation requests can be deferred.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * the animation once the item is available. It is also saved and restored with the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Background color taken from the toolbar swatch and applied to the music controls.
     */
    private int toolbarColor;
    /**
     * Holds whatever StationNames.getDefaultStationId returns; the share actions pass it to
     * StationNames.getStationName for their fallback text. -1 means it has not been looked up yet.
     */
    int defaultColor = -1;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
     * marks a bind request already made, so onStart does not issue a second one. onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which
     * onContextItemSelected acts on; with these values only track info and share are offered per
     * row. shareVisible separately controls the share item in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true, shareVisible = true;

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starting tint for the controls; applyThemeColor replaces it when a theme or swatch color is
     * found.
     */
    private int themeColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * Created on first use by showToast and reused, so a new message replaces the one on screen.
     */
    private Toast toast = null;

    /**
     * Describes a pending sound-setting request: permissionRequestCode holds the menu type 1, 2 or
     * 3, and permissionTrackType holds the playlist row index despite its name. Both are -1 when
     * nothing is pending and are reset at each end of the permission chain.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackType = -1;
    /**
     * Flipped on every blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkState = false;

    /**
     * Runs when bindService completes. It syncs the controls, reconciles the activity's playlist
     * with the one the service holds, and then starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance; get() can yield null, which
            // the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are synced first, so time and buttons are right even before any
            // playlist has been built here.
            updateNowPlayingUi();
            // A service paused on this playlist makes the time text blink.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist, so the play controls work on it. If the
                // service already plays an equal playlist, the activity adopts the service's
                // instance, so both share one current index and state, and the adapter is pointed
                // at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // canAutoPlay is false when the service is neither stopped nor paused, for example
                // while it plays, so opening this screen does not interrupt running audio.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index takes priority over playing the first row. Both
                // requests are consumed here even when canAutoPlay is false, so a later reconnect
                // does not replay them.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAtIndex(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack) {
                    if (canAutoPlay) {
                        playTrackAtIndex(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound = false;
    private AudioCacheService cacheService;

    /**
     * Handles the cache service connection. While it is connected, the context-menu download,
     * cancel, start-over and delete actions call the service directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The shared cache file name is registered first, then the file specific to this
            // screen is passed to loadIfNotMissing.
            cacheService.saveCacheKey("audio_cache.dat");

            cacheService.loadIfNotMissing("Radio175495_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the time view's visibility, making it blink while playback is paused. The
     * Preparing, Playing and Stopped states stop the blinker and force the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    private final Handler handler = new Handler();
    /**
     * Refreshes the time text, and the seek bar when one exists, from the service's position, then
     * reschedules itself one second later only while the service is playing. A position of -1
     * shows "0:00". Once playback stops the chain ends, and updateNowPlayingUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Without a seek bar the next tick is posted on the time view, which
                        // setCurrentTimeText has just looked up if it was not cached.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getCurrentPosition();
                    seekBar.setProgress(position);

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean fromNotification = false;

        setToolbarTitle(R.string.Radio175495_activity_title);

        // The controls come from radio_controls inflated into the stub; NO_ID lets the inflated
        // root keep its own id. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already cached and gets this activity as its
        // listener; onClick tells the buttons apart by view id.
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

        // This local shadows the field of the same name; the field itself is set only when state
        // is restored.
        boolean showingTrackInfo = false;

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance and used by the share fallbacks.
        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultStationId(this);
        }

        boolean gettingTrackInfo = false;

        // The keys read here mirror the ones written in onSaveInstanceState; renaming one side
        // breaks restoring after rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored item means a track-info fetch was running, which makes the playlist load
            // below use a zero age limit.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            // Puts the last title text back into the controls.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh launch honours the AutoPlayTrack extra. After a rotation
            // savedInstanceState is non-null, so autoPlayTrack becomes -1 and the track already
            // playing is not restarted.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: opened from the launcher with no saved state gives true; opened from the
        // notification, or recreated after rotation, gives false.
        autoPlayFirstTrack = savedInstanceState == null && !fromNotification;

        // When the manager is idle the playlist is set up now. Otherwise a load or expand is
        // already running and its broadcast will deliver the result.
        if (!Radio175495_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio175495_track_types, R.array.Radio175495_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                long maxAgeMillis = 24 * 60 * 60 * 1000;        // refresh after a day
                // The limit drops to 0 when the info dialog was showing or being filled before
                // recreation, so any saved copy counts as older than the limit.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylistFromStorage(maxAgeMillis);
            }
            else {
                // A playlist that needs no expansion is built synchronously from the file, title,
                // description and type arrays, with the saved shuffle mode and repeat off, and
                // shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.tag = "Radio175495/radio_playlist_20";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio175495_track_files,
                        R.array.Radio175495_track_titles,
                        R.array.Radio175495_track_descriptions,
                        R.array.Radio175495_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                updateRecyclerView();
            }
        }
        else {
            // On recreation the restored flags are kept; only a fresh launch recomputes them while
            // the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio175495_track_types, R.array.Radio175495_track_files);

                needRefreshAction = playlistExpandable;
            }
            // The spinner is wanted only while an expand runs, not for a plain load or save.
            if (Radio175495_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // playTrackAtIndex can also start a bind, so both flags are checked to avoid binding
        // twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.ixlevan.jabarradios.audio.action.START", null, this, AudioService.class);
            // The extra carries the same player type value 3 that this class writes into
            // audioService.playerType everywhere else.
            intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when absent. onStop unregisters and nulls them, so every
        // start registers a fresh set and none is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.jabarradios.Radio175495.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175495.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175495.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Catches up on playback changes missed while stopped; it does nothing until the service
        // is connected.
        updateNowPlayingUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, storing the first fully visible row, the player state and the
        // current index in the activity's preferences.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Code 3
        // itself is never passed on as a type, because getRingtoneTypeName accepts only those three.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtone(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtone(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtone(permissionTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset after every result, including codes passed to the superclass, so a later settings
        // result finds no pending request.
        permissionRequestCode = -1;
        permissionTrackType = -1;
    }


    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are written back through the manager, except while the manager
        // reports a save or expand in progress.
        if (playlistExpandable && !Radio175495_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task checks isCancelled between items, so cancelling ends its loop early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // From here on no service or manager broadcasts are received; on return, onRestart reloads
        // an expandable playlist and onStart resyncs the controls.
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

        // Dropping the cached views makes setTrackTitle and the Stopped handler look them up
        // again; updateNowPlayingUi also treats the null title view as its cue to rewrite the
        // title.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred animation request.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // An unfinished track-info fetch is cancelled and its markers cleared before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager's stored status. EXPANDED runs the
        // expansion again, SAVED reloads the file with the one-day limit, and any other status
        // leaves the current list as it is.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio175495_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromStorage(24 * 60 * 60 * 1000);           // refresh after a day
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);
    }


    /**
     * Asks the playlist manager to load the saved playlist; the result arrives as a broadcast.
     * The playlist is reloaded if it is older than maxAgeMillis.
     */

    private void loadPlaylistFromStorage(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, handled by PlaylistManagerReceiver, or with
        // PLAYLIST_NOT_LOADED, which makes the receiver start expandPlaylist.
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175495.PlaylistManager.action.LOAD", null,
                this, Radio175495_PlaylistManager.class);

        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME",
                "Radio175495_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Shows the current playlist in the list and starts any pending auto-play.
     */

    private void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        // The first call creates the adapter with this activity as its three listeners. Later
        // calls only swap the playlist, which assumes the existing adapter is a PlaylistAdapter.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio175495);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListState on every update, so a reloaded list keeps its
        // place.
        restoreListPosition();

        // Pending auto-play starts only if the service is stopped, or is paused on a different
        // playlist. A paused service playing this same playlist is left alone, so its position is
        // kept.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAtIndex(autoPlayTrack);
                }
                // Both requests are consumed here, so a later reload of the list does not start
                // playback again.
                autoPlayTrack = -1;
                autoPlayFirstTrack = false;
            }
            else if (autoPlayFirstTrack) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAtIndex(0);
                }
                autoPlayFirstTrack = false;
            }
        }
    }

    /**
     * Passing -1 derives the tint as the contrasting color of the toolbar theme's primary color;
     * if that theme attribute is missing, the previous tint stays. Any other value is used as is.
     * The tint colors the play, pause and stop icons through SRC_IN and the title and time text.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
                this.themeColor = themeColor;
            }
        }
        else {
            this.themeColor = themeColor;
        }

        toolbarTextColor = this.themeColor;

        // toolbarTextColor starts equal to the tint and is adjusted against the toolbar background
        // when a toolbar theme exists.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(this, toolbarTheme),
                    this.themeColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.themeColor);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.themeColor);
        }

        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // A swatch color of -1 means no background color was found. The title color is still
        // applied, and if it is also -1 applyThemeColor falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchTitleColor);
    }

    /**
     * Builds an empty playlist with the same tag, source, shuffle, repeat and owner settings that
     * onCreate uses, and registers it with the manager. The intent then sends the four resource
     * array ids for the manager to fill it. SAVE_AFTER_EXPANDING asks the manager to write the
     * result, and the PLAYLIST_EXPANDED handler does not save on its own.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175495.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio175495_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.tag = "Radio175495/radio_playlist_20";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expandablePlaylist = expander.build();

        // The playlist is handed over through a static setter; the intent carries only resource
        // ids and the file name.
        Radio175495_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio175495_track_files);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio175495_track_titles);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio175495_track_descriptions);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio175495_track_types);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME",
                "Radio175495_playlist.json");

        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop.
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress view. If the menu has not
        // been built yet, the request is deferred through startProgressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private int lastRotation = -1;

    /**
     * updateNowPlayingUi() syncs the user interface with whatever is happening in the service
     * playlist when the activity starts up
     */

    private void updateNowPlayingUi() {
        // Runs only while the service holds this playlist, so a different station playing
        // elsewhere leaves these controls untouched.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the cached title view is null, which happens
                // after onStop or playTrackAtIndex cleared it; otherwise the broadcast handlers
                // keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                // Starts the once-a-second progress chain.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean retainingConfig;

    private void restoreListPosition() {
        // The row position is kept in the activity's own preferences under "listIndex", with 0
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastVisiblePosition);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Example: with rows 3 to 7 fully visible, 3 is stored. If no row is fully visible,
            // NO_POSITION is replaced by 0.
            int lastVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisiblePosition == RecyclerView.NO_POSITION) {
                lastVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or playlist is missing; otherwise the result comes from
     * Playlist.isSameAs rather than from object identity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and sends a play intent
     * carrying the row index. The item is read through the adapter, so nothing plays before
     * updateRecyclerView has created one.
     */
    private void playTrackAtIndex(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", index);

            startService(intent);

            // Nulling the title view makes updateNowPlayingUi rewrite the title for the new track.
            trackTitleView = null;

            // When the service is unbound, binding with the same intent lets onServiceConnected
            // refresh the controls once the service is up.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        // Playlist.prepareComparison is called before matches. If the service's playlist matches
        // the activity's, only the player state is copied. Otherwise a service playing an
        // unrelated playlist is left untouched, and for a related one the current position is
        // carried over to the new list.
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(updatedPlaylist)) {
                        return;
                    }

                    // Example: the service's list is at index 4, but item 4 is no longer the
                    // service's current item Y. Y is then searched in the updated list, first by
                    // item and then by URI; if it is found at 2, index 2 becomes current. If item
                    // 4 is still Y, index 4 is reused.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = updatedPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = updatedPlaylist.indexOfUri(currentItem.uri);    // try the string
                            }
                        }
                        else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    // A -1 or out-of-range index leaves the updated playlist's own current index.
                    if (updatedPlaylist.isValidIndex(servicePlaylistIndex)) {
                        updatedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // The service's playback state is copied into the new list before the service
                // receives it.
                updatedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED replace the playlist, pass it to the
     * service and redraw. NOT_LOADED falls back to expanding, and ERROR stops the spinner after a
     * failed expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlevan.jabarradios.Radio175495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it describes the previous list: true
                // when the service has no playlist or plays one equal to the old list.
                boolean isSameAsService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // Repeat is reset to OFF on every new list, while shuffle follows the saved
                // preference.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through this static getter; a null result
                // leaves the current list in place.
                Playlist currentPlaylist = Radio175495_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecyclerView();

                    // The freshly loaded list is written back through the manager.
                    savePlaylist();

                    // The playlist is sent again, so a service that was on the old list, or on
                    // none, ends up holding the new instance.
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.ixlevan.jabarradios.Radio175495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing falls back to a full expansion, which saves its own
                // result.
                expandPlaylist();
            }
            else if ("com.ixlevan.jabarradios.Radio175495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAsService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Radio175495_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecyclerView();

                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.ixlevan.jabarradios.Radio175495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlevan.jabarradios.Radio175495.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other string. Only ERROR_EXPANDING changes
                    // the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service events into the controls and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // ignore any messages we receive, because the ui isn't in sync with what's
                // in the service playlist anyway
                return;
            }

            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // string and for a missing extra.
                PlaybackState playbackState = PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    // Preparing shows the pause button, stops any blinking and resets the time and
                    // seek bar to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Example: if the title shows "Song A" it is cleared to ""; if it already
                    // shows the no_track text, that text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);       // show play
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");                                // clear
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);       // show play
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // updateNowPlayingUi restarts the progress chain, which stopped posting itself
                    // once playback was no longer running.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);        // show pause
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }

                // Redraws every row so each row's play state follows the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra defaults to 0 and shows "0:00".
                    int seekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Example: a non-empty "Song B" arriving while the
                // service is Stopped and the title is not no_track is replaced by "", which clears
                // the old text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";           // clear
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
                // The error text replaces the title, and statusText with it.
                String errorMessage = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Example: showPause true while the service plays another playlist gives showPlay true, so the
     * play button stays visible. When both buttons exist, exactly one is made visible.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean showPlay = (!showPause || !isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when no title view exists yet, so the text survives into the
     * saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAtIndex(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses its group id for the action and the row index as its item id;
        // onContextItemSelected decodes both. Track info (group 6) is added only when the row has
        // an item.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone-capable device as judged by isPhoneDevice.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The row to start once the service is connected or the list is shown; -1 means none. It is
     * set from the AutoPlayTrack extra in onCreate.
     */
    private int autoPlayTrack = -1;

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        // An item id of -1 is not a row index here, so the superclass handles the item.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int order = item.getGroupId();

        switch (order) {
            // Stores the row for onPrepareDialog(3), which starts the fetch while the progress
            // dialog is shown.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Each of the three sound types first needs the system write-settings permission;
                // without it the user is sent to the settings screen, and onActivityResult
                // continues with the same type and row. Group ids 1, 2 and 3 are passed on as the
                // request type.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    String nowPlayingText, text = "";

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // buildNowPlayingText wraps the row's title and URL in the
                            // listening_to text; the station name is used only if that gives an
                            // empty string.
                            nowPlayingText = buildNowPlayingText(audioItem);
                            text = nowPlayingText;

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getStationName(this, defaultColor));
                            }

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            sendIntent.setType("text/plain");
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                        else {
                            Toast.makeText(Radio175495.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                    else {
                        Toast.makeText(Radio175495.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 11:    // download and stream
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only downloadable items that are not live streams are fetched.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two PendingIntents get separate codes from RequestCodes.next(): one
                            // reloads the saved playlist file and travels inside the other, which
                            // sends the PLAY intent with row, player type, playlist id, manager
                            // prefix and title. The cache service receives the play intent
                            // directly when bound, or inside a DOWNLOAD intent with AUTOPLAY set.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;

                            Intent downloadIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY", null,
                                    this, AudioService.class);
                            downloadIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", index);
                            downloadIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                downloadIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            downloadIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio175495_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                downloadIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", title);
                            }

                            Intent intent = Radio175495_PlaylistManager.createLoadIntent(this,
                                    "Radio175495_playlist.json");

                            PendingIntent notificationReceiver = PendingIntent.getService(
                                    this, RequestCodes.next(), intent, 0);

                            downloadIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
                                    notificationReceiver);

                            PendingIntent successPendingIntent = PendingIntent.getService(this,
                                    requestCode, downloadIntent, 0);
                            if (successPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false,
                                            true, successPendingIntent);
                                }
                                else {
                                    intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY",
                                            /* autoplay */ true);
                                    intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT",
                                            successPendingIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:    // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service the download is requested by intent
                            // with AUTOPLAY false; with one, downloadFile is called directly.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY",
                                        /* autoplay */ false);

                                startService(intent);
                            }
                            else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;

            case 13:    // cancel
                if (playlist != null) {
                    // Cancelling works only through a bound cache service; otherwise nothing
                    // happens.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14:    // play downloaded
            case 15:    // stream
                playTrackAtIndex(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:    // pause
                if (audioService != null && playlist != null) {
                    // Pause, stop and start-over act on the service only when it plays this
                    // playlist and the row is its current track.
                    boolean isMatched = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    if (isMatched) {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:    // stop
                if (audioService != null && playlist != null) {
                    boolean isMatched = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    if (isMatched) {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:    // start over
                if (audioService != null && playlist != null) {
                    boolean isMatched = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    boolean needsUpdateUi = false;

                    if (isMatched) {
                        needsUpdateUi = true;

                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        // Playback is stopped before the row's saved playback position goes
                        // back to 0.
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getKey(index), 0);
                        }
                    }
                    else {
                        // For any other row only the saved position is reset, and the list is
                        // redrawn only when the cache service was there to do it.
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getKey(index), 0);
                            needsUpdateUi = true;
                        }
                    }

                    if (needsUpdateUi) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:    // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                        else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when a guard skipped the action.
        return true;
    }

    /**
     * The type is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, as used by
     * getRingtoneTypeName. Other values make that method throw once a toast needs the name.
     */
    private void setItemAsRingtone(int index, int type) {
        // Requires mounted external storage. Live streams are refused, as is a ringtone on a
        // device without telephony. An accepted request goes to SetRingtoneService with the item,
        // the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeText = getRingtoneTypeName(type);
                        Toast.makeText(Radio175495.this,
                                getString(R.string.unable_to_set_live_stream, typeText),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio175495.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Radio175495.this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(Radio175495.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio175495.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, separate from the per-activity file that holds the list
        // position; PLAYLIST_MODE and REPEAT_MODE are stored here.
        return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: the saved PLAYLIST_MODE, then the playlist's mode, then the service's, then
     * SEQUENTIAL. A saved string that is not a ShuffleMode name makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private String getRingtoneTypeName(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio175495_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands this playlist to the service and plays its current index, or 0 without a
            // playlist, so pressing play switches the service to this station.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service plays this playlist it moves tracks itself. Otherwise only the
                // local cursor moves and the list redraws, without starting playback; next works
                // the same way.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio175495.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio175495.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode;
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;

                    final String shuffleText = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(shuffleMode, shuffleText);
                }
                else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;

                    final String shuffleText = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(shuffleMode, shuffleText);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist counts
                // as OFF.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;

                        final String repeatAllText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatAllText);
                        return;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;

                        final String repeatOffText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatOffText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Id 2 is the track-info dialog and id 3 the progress dialog shown while info is fetched;
        // onPrepareDialog fills the first and starts the fetch for the second.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so the saved state no longer marks
                // the dialog as open.
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled here. removeDialog discards the
                        // dialog, so the next showDialog(3) creates it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs each time the progress dialog is shown and starts the fetch for trackInfoItem.
            case 3:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // live stream: fetch the station status
                    if (item.type.isLiveStream()) {
                        // A URI equal to lastBadHtml skips the network fetch and shows the item
                        // with an empty status.
                        if (isNewTrackUrl(item.uri)) {
                            trackInfoItem = item;

                            StreamInfoTask.ResultListener callback = new Radio175495StreamInfoListener(this, item);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, ShoutcastStatus.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;

                        TrackInfoTask.Listener callback = new Radio175495TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                AssetFileDescriptor fileDescriptor;
                                String fileUrl = item.uri;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3" from
                                // the assets; a null or empty folder opens the uri as is.
                                String folderPath = playlist != null ? playlist.folder : null;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    fileUrl = folderPath + "/" + fileUrl;
                                }
                                fileDescriptor = getAssets().openFd(fileUrl);

                                assetInfoTask.execute(new AssetFileDescriptor[] { fileDescriptor });
                            }
                            catch (IOException e) {
                                // On failure the fetch markers are cleared and the dialog removal
                                // is posted to the handler, so it runs after onPrepareDialog
                                // returns.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Items that are neither live streams nor assets are fetched remotely
                            // from their URI.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // Without an item there is nothing to fetch, so the dialog is closed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);                // no info
                            }
                        });
                    }
                }
                break;
            case 2:
                // Fills the dialog from the trackInfo fields. Each section's heading, divider and
                // text are hidden together when the value is null or empty, and shown with the
                // text otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title text.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View view;
                    TextView textView;
                    View heading;

                    heading = (View)trackInfoView.findViewById(R.id.artist_heading);
                    view = (View)trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = (View)trackInfoView.findViewById(R.id.album_heading);
                    view = (View)trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = (View)trackInfoView.findViewById(R.id.year_heading);
                    view = (View)trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = (View)trackInfoView.findViewById(R.id.description_heading);
                    view = (View)trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after layout by posting to the
                            // scroll view, and only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml.
     */
    private boolean isNewTrackUrl(String url) {
        return (url != null &&
                !url.equals(lastBadHtml));
    }

    /**
     * Clears the fetch markers at once, then on the UI handler closes the progress dialog, fills
     * the trackInfo fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText;

                    // The status is compared by identity with ShoutcastStatus.empty().
                    if (status != null && status != ShoutcastStatus.empty()) {
                        String systemEol = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        // Example: item title "Jazz" and status title "Blue" give "Jazz", two line
                        // separators, then "Blue".
                        if (status.getTitle().length() > 0) {
                            trackInfoTitle += systemEol + systemEol + status.getTitle();
                        }

                        // A non-zero status field selects the online label. The five status lines
                        // are joined with the system line separator.
                        int labelId = (status.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        String statusText = getString(labelId);

                        labelId = R.string.metadata_current_listeners;
                        String currentListenersText = getString(labelId,
                                status.currentListeners, status.uniqueListeners);

                        labelId = R.string.metadata_peak_listeners;
                        String peakListenersText = getString(labelId,
                                status.peakListeners);

                        labelId = R.string.metadata_max_listeners;
                        String maxListenersText = getString(labelId,
                                status.maxListeners);

                        labelId = R.string.metadata_bitrate;
                        String bitrateText = getString(labelId,
                                status.bitrate);

                        shoutcastText = statusText + systemEol +
                                currentListenersText + systemEol +
                                peakListenersText + systemEol +
                                maxListenersText + systemEol +
                                bitrateText;
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared; the description comes from the item and
                    // the scroll resets to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        // Reset so an item from an earlier menu is not reused.
        refreshMenuItem = null;

        MenuItem item;
        inflater = getMenuInflater();
        int menuResource = R.menu.radio_list_options_menu;
        inflater.inflate(menuResource, menu);

        // With shareVisible the share item always shows in the toolbar with its icon; otherwise it
        // is removed.
        if (shareVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists, and a deferred spinner request is
        // replayed now that the item exists.
        if (!needRefreshAction) {
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Keys must match those read in onCreate. The scroll offset is saved only while the info
        // dialog is showing, so otherwise onCreate restores 0.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;
        RepeatMode repeatMode = RepeatMode.OFF;

        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio175495.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;

            case R.id.share:
                String nowPlayingText = "", text = "";

                // Example: a service playing "Song" from a URL item gives listening_to("Song"), a
                // space and the URI. Without a service track the playlist's current item is used;
                // an empty result falls back to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                wasHandled = true;
                break;

            case R.id.refresh:
                // The position is saved before expansion replaces the list, so restoreListPosition
                // can return to it.
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                wasHandled = true;
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item goes to the superclass. A
                // null message means no toast.
                if (playlist != null) {
                    switch(item.getItemId()) {
                        case R.id.repeat_mode_off:
                            repeatMode = RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = RepeatMode.ALL_TRACKS;
                            break;
                    }

                    String repeatText = null;           // no toast
                    setRepeatMode(repeatMode, repeatText);
                    wasHandled = true;
                }
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                switch(item.getItemId()) {
                    case R.id.shuffle_mode_off:
                        shuffleMode = ShuffleMode.SEQUENTIAL;
                        break;
                    case R.id.shuffle_mode_on:
                        shuffleMode = ShuffleMode.SHUFFLE;
                        break;
                }

                // wasHandled stays false here, so the superclass also receives the shuffle item.
                String shuffleText = null;          // no toast
                setPlaylistMode(shuffleMode, shuffleText);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                wasHandled = true;
                break;
        }

        if (!wasHandled) {
            wasHandled = super.onOptionsItemSelected(item);
        }

        return wasHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M there is no runtime write-settings check, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE means no telephony.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Records the pending type and row, then needs WRITE_EXTERNAL_STORAGE. Without it, a rationale
     * dialog or a direct request follows, using type 1 to 3 as the request code so
     * onRequestPermissionsResult can continue; with it, the sound is set at once and the pending
     * values are cleared.
     */
    private void checkRingtonePermission(int type, int index) {
        permissionRequestCode = type;
        permissionTrackType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio175495.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                            }
                        });
            }
            else {
                // The type doubles as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // Maps menu types 1, 2 and 3 to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
            switch (type) {
                case 1:
                    setItemAsRingtone(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtone(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtone(permissionTrackType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackType = -1;
        }
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles; the negative
     * button or a cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackType) {
        permissionRequestCode = requestCode;
        permissionTrackType = trackType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: Ringtone tapped on row 5 without write-settings access stores 1 and 5 and opens
        // the settings screen. On return with access, checkRingtonePermission(1, 5) continues;
        // without access, both values reset to -1.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode == -1 || permissionTrackType == -1) {
                        break;
                    }

                    checkRingtonePermission(permissionRequestCode, permissionTrackType);
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener handles both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener mclickListener,
                                   DialogInterface.OnCancelListener mcancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, mclickListener)
                .setNegativeButton(android.R.string.cancel, mclickListener)
                .setOnCancelListener(mcancelListener)
                .create()
                .show();
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores it under REPEAT_MODE; a
     * toast appears only for non-empty text.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle is set on both the activity's and the service's playlist, which can be different
     * instances, and saved under PLAYLIST_MODE for getShuffleMode.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Reuses a single toast so repeated messages replace each other.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * The playlist is registered with the manager before the SAVE intent starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175495.PlaylistManager.action.SAVE", null,
                this, Radio175495_PlaylistManager.class);

        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME",
                "Radio175495_playlist.json");

        Radio175495_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds the title followed by the non-empty album, artist and year in parentheses, then
     * appends the URI for URL items; without a title the URI alone is used. Example: title "Song",
     * artist "Ann", year "1999" and no album give "Song (Ann, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlayingText = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The text is wrapped in listening_to even when it stayed empty.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Background pass that reconciles each playlist row's cache record with the files on disk and
     * the service's playback, returning whether the list needs a redraw. radio must be assigned
     * before execute, because doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio175495 radio;

        @Override
        protected Boolean doInBackground(Object... params) {
            AudioItem item;

            boolean updateNeeded = false;

            // Without a playlist or a cache service there is nothing to reconcile.
            if (radio.playlist == null || radio.cacheService == null) {
                if (radio.playlist != null) {
                    final AudioCacheService service = radio.cacheService;
                }
                return false;
            }

            updateNeeded = false;

            // Downloaded marks are kept only when allowCaching, which follows network
            // availability, is true; allowDownload controls whether queued rows start downloading.
            boolean allowCaching = NetworkState.isAvailable();
            boolean allowDownload = NetworkState.isAutoDownloadEnabled();

            if (radio.audioService != null) {
                boolean isSameAsService = radio.playlist.isSameAs(radio.audioService.getPlaylist());

                // selectedItem is the service's current item only when the service plays this
                // playlist; otherwise AudioItem.empty() is used.
                AudioItem selectedItem = (isSameAsService)
                        ? radio.audioService.getCurrentItem()
                        : AudioItem.empty();

                int count = radio.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Cancellation is checked before each row, so cancelling in onStop ends the
                    // loop early.
                    if (isCancelled()) {
                        break;
                    }

                    item = radio.playlist.getItem(i);
                    if (item != null)
                    {
                        String url = item.uri;

                        boolean isItemSameAsSelected = item.isSameAs(selectedItem);

                        // sync the cached state of the item
                        if (radio.cacheService.isCached(url)) {
                            CacheItem cacheItem = radio.cacheService.getItem(url);
                            // A downloaded mark survives only when caching is allowed and the
                            // named file exists at the cache service's path; otherwise the mark is
                            // cleared and a redraw requested.
                            if (cacheItem.downloaded) {
                                if (allowCaching &&
                                        radio.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    // leave it marked
                                }
                                else {
                                    radio.cacheService.setDownloaded(url, false);
                                    updateNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCaching &&
                                        radio.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    radio.cacheService.setDownloaded(url, true);
                                }
                                else {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                updateNeeded = true;
                            }

                            // Uses the state read at the top of this row. QUEUED rows start
                            // downloading when auto-download is enabled and the item is
                            // downloadable and not live; PLAYING or STREAMING on any row other
                            // than the service's current one becomes STOPPED.
                            CacheItem.CacheState playStatus = cacheItem.state;
                            switch (playStatus) {
                                case QUEUED:
                                    if (allowDownload) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            radio.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                    break;
                                case PLAYING:
                                case STREAMING:
                                    if (!isSameAsService || !isItemSameAsSelected) {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The service's current row gets STREAMING, PLAYING or PAUSED from the
                        // service's own state.
                        if (isSameAsService && isItemSameAsSelected) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updateNeeded = true;
                            }
                            else if (radio.audioService.isPaused()) {
                                radio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                updateNeeded = true;
                            }
                        }
                    }
                }
            }
            else {
                // With no audio service only the downloaded marks are reconciled; continue skips
                // rows whose mark was confirmed.
                int count = radio.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    item = radio.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;

                        if (radio.cacheService.isCached(url)) {
                            CacheItem cacheItem = radio.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (allowCaching &&
                                        radio.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    continue;
                                }
                                radio.cacheService.setDownloaded(url, false);
                                updateNeeded = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCaching &&
                                        radio.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    radio.cacheService.setDownloaded(url, true);
                                }
                                else {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            }

            return updateNeeded;
        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
