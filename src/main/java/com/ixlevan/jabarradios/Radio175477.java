/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives a bound AudioService by
 * sending it play, pause, stop, previous and next intents. The playlist is built directly from
 * resource arrays when it has nothing to expand. Otherwise the Radio175477_PlaylistManager service
 * loads, expands or saves it, and reports back through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the audio service and registers three receivers,
 * and onStop undoes both. AudioServiceReceiver and a one-second progress runnable keep the
 * controls, title and elapsed time in step with playback. Per-track context menu actions lead to
 * track-info dialogs filled by background tasks, sharing, cache downloads, and a two-step
 * permission flow for setting a ringtone.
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
import java.util.Map;

/**
 * The activity is its own click listener for the playback buttons, and its own item-click and
 * context-menu listener for PlaylistAdapter rows. Its playlist, audioService and cacheService
 * fields are read by the inner receivers, the sync task and the service connections, so they are
 * shared across all of them.
 */
public class Radio175477 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    //
    // Dialog ids
    //
    private static final int DIALOG_TRACK_INFO                = 2;
    /**
     * Managed dialog ids, used by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is the indeterminate progress dialog shown while a task fetches
     * metadata. When the fetch ends it is removed and DIALOG_TRACK_INFO is shown with the results.
     */
    private static final int DIALOG_GETTING_TRACK_INFO        = 3;

    //
    // Context menu group ids
    //
    private static final int CONTEXT_MENU_RINGTONE            = 1;
    /**
     * Context menu group ids; the item id of each entry carries the track index. The ringtone,
     * notification and alarm values are also passed to requestPermissions as request codes, and
     * onRequestPermissionsResult switches on them. They must therefore stay distinct from one
     * another.
     */
    private static final int CONTEXT_MENU_NOTIFICATION        = 2;
    private static final int CONTEXT_MENU_ALARM               = 3;
    private static final int CONTEXT_MENU_SHARE               = 4;
    private static final int CONTEXT_MENU_TRACK_INFO          = 6;
    /**
     * These groups are handled in onContextItemSelected, which reads the track index back from the
     * menu item id.
     */
    private static final int CONTEXT_MENU_AUTO_PLAY_TRACK     = 11;
    private static final int CONTEXT_MENU_CACHE_TRACK         = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD     = 13;
    private static final int CONTEXT_MENU_PLAY_MEDIA          = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK_SEL      = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK         = 16;
    private static final int CONTEXT_MENU_STOP_TRACK          = 17;
    private static final int CONTEXT_MENU_DELETE_TRACK_CACHE  = 18;
    private static final int CONTEXT_MENU_DELETE_TRACK        = 19;

    //
    // Private Static Fields
    //
    private static boolean firstLaunch = true;
    /**
     * Static, so one resolver is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static ParentActivityResolver parentResolver = new ParentActivityResolver();

    //
    // Fields
    //
    private int     toolbarColor;
    /**
     * Last text passed to setTitleText. It is kept even when the title view is missing, saved
     * across recreation, and compared against the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String  statusText;
    /**
     * Set from the binder in audioConnection and cleared only in onDestroy. After onStop unbinds,
     * it can still hold the previous reference until the next connection replaces it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Non-null only after cacheConnection connects. While it is null, the context menu actions
     * fall back to starting AudioCacheService with DOWNLOAD or DELETE intents instead of calling
     * it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;

    /**
     * Content view of DIALOG_TRACK_INFO, inflated once in onCreateDialog and refilled in
     * onPrepareDialog each time the dialog is shown. It is also read in onSaveInstanceState to
     * capture the scroll offset.
     */
    private View    trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view. It is saved on recreation, restored by
     * a posted scrollTo, and reset to 0 whenever fresh info arrives.
     */
    int             trackInfoScrollY;
    /**
     * The six trackInfo text fields hold what the info dialog shows. For artist, album, year,
     * shoutcast and description, an empty or null value hides that section's heading, divider and
     * text. An empty title shows track_has_no_title instead.
     */
    String          trackInfoTitle;
    String          trackInfoAlbum;
    String          trackInfoArtist;
    String          trackInfoYear;
    String          trackInfoShoutcast;
    String          trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null from the menu choice until the task reports
     * back or is cancelled. It is saved as a Parcelable so a pending fetch survives recreation,
     * and onCreate uses its presence to pick the load age.
     */
    AudioItem       trackInfoItem;
    /**
     * Task currently fetching track info. The progress dialog's cancel listener and onDestroy
     * cancel it, and each result path sets it back to null.
     */
    TrackInfoTask   trackInfoTask;
    /**
     * Stream URL whose last info request failed with an HTTP status or bad-page error; isNewBadUrl
     * uses it to skip requerying that URL. It is volatile so a write made from a task callback is
     * visible to the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays must be expanded by the playlist manager service. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. It is consumed once,
     * by setupList or onServiceConnected, so at most one automatic start of track 0 happens.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a non-configuration instance is retained for a configuration change, and cleared
     * again in onPause.
     */
    private boolean configChanging;

    /**
     * The refresh action of the options menu. It is null until onCreateOptionsMenu runs, or when
     * that method removes the item because no refresh is needed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed. onCreateOptionsMenu starts
     * it once refreshItem is available, and the flag is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, so a dismissed dialog is not recorded as showing when state is saved.
     */
    boolean         trackInfoShowing;
    /**
     * Playlist the list shows. It is replaced by the manager's loaded or expanded playlist, or by
     * the service's own instance when that is the same playlist, so the UI reflects the service's
     * current index.
     */
    private Playlist playlist;
    private CacheStatusHelper cacheTask;

    /**
     * Station whose name is used in share text; -1 until onCreate asks StationNames for the
     * default.
     */
    int             stationId                                   = -1;
    /**
     * Context menu group awaiting a permission step, with pendingTrackIndex as its track. Both are
     * -1 when nothing is pending, and they persist across the confirmation dialog, the system
     * settings screen and the permission callback.
     */
    private int     pendingPermissionRequest                    = -1;
    private int     pendingTrackIndex                           = -1;
    /**
     * Player type preference, refreshed in each onStart.
     */
    private PlayerType playbackMode                           = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a quick series of shuffle or repeat messages replaces
     * the text instead of queuing separate toasts.
     */
    private Toast   toast                                       = null;
    /**
     * Tint for the playback icons and text; applyColors replaces this starting value from the
     * theme or the toolbar swatch.
     */
    private int     controlColor                                = -536870913;
    private int     controlAltColor                             = -536870913;
    /**
     * audioBound is true while connected. audioBinding is true from bindService until onStop, so
     * onStart does not issue a second bind while the first is still pending.
     */
    private boolean audioBound                                  = false;
    private boolean audioBinding                                = false;
    /**
     * Feature switches for the context menu: ringtone, notification and alarm entries are added
     * only when their flag is true, and share only when shareEnabled is true.
     */
    private boolean ringtoneEnabled                             = false;
    private boolean notificationEnabled                         = false;
    private boolean alarmEnabled                                = false;
    private boolean shareEnabled                                = true;
    private boolean shareVisible                                = true;
    /**
     * Phase of the paused-state blink; progressBlinker flips it on each tick.
     */
    private boolean blinkVisible                                = false;
    /**
     * Created with the activity, so runnables posted to it from task callbacks run on the
     * activity's thread, where the dialogs and views are touched.
     */
    private final Handler uiHandler                             = new Handler();
    private int     lastRotation                                = -1;
    /**
     * Track index requested by the launch intent's AutoPlayTrack extra, or -1 for none. It is read
     * only on a fresh creation and reset after one use.
     */
    private int     autoPlayTrack                               = -1;

    /**
     * Builds the controls and list, restores the saved dialog and status state, then decides how
     * the playlist is obtained. It is built at once from resources, loaded or expanded through the
     * manager service, or left to an operation the manager already has in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio175477_activity_title);

        // Swaps the placeholder stub for the radio controls layout. NO_ID as the inflated id lets
        // the inflated root keep whatever id its own layout gives it; if inflation returns
        // nothing, the stub is hidden.
        ViewStub audioControlsStub = findViewById(R.id.music_controls);
        if (audioControlsStub != null)
        {
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            View audioControlsView = audioControlsStub.inflate();
            if (audioControlsView == null)
                audioControlsStub.setVisibility(View.GONE);
        }

        // Get the play button
        if (playButton == null)
            playButton = findViewById(R.id.play);
        // The buttons are looked up only when not yet set. Each click listener is attached only
        // when its view exists in the inflated layout.
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Get the pause button
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Get the stop button
        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Get the recycler view
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change,
        // which happens on every playback state broadcast.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so this runs on every creation of a new instance.
        if (stationId == -1)
            stationId = StationNames.getDefaultStationId(this);

        boolean haveTrackInfo = false;
        // Restores the fields written by onSaveInstanceState; each key here must match the one
        // used there, for example "LastBad7Html" for lastBadUrl.
        if (savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means an info fetch was pending at recreation; it later
            // selects a load age of 0 instead of one day.
            if (trackInfoItem != null)
                haveTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the last status text back in the title view straight away, before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            // These three flags steer the options menu: whether refresh is shown and whether its
            // animation must start once the menu exists.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null)
        {
            // The AutoPlayTrack extra is honoured only on first creation; after a rotation the
            // intent is unchanged, and reading it again would restart the track.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true, a first launch from the
        // notification gives false, and any recreation gives false.
        autoPlayOnStart = (savedInstanceState == null && !launchedFromNotification);

        // A fresh decision is made only when the manager service is idle; otherwise its pending
        // result will arrive later as a broadcast.
        if (!Radio175477_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                    R.array.Radio175477_track_types,
                                    R.array.Radio175477_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;
                // Passes DateUtils.DAY_IN_MILLIS, that is 86,400,000 ms, as the maximum
                // saved-playlist age. It passes 0 when the track-info dialog is showing or a fetch
                // is pending.
                loadPlaylist(!trackInfoShowing && !haveTrackInfo
                             ? DateUtils.DAY_IN_MILLIS
                             : 0);
            }
            else // nothing to expand, so the playlist can be built directly
            {
                // Nothing needs expanding, so the playlist is built synchronously from the four
                // parallel resource arrays. Shuffle is taken from getPlaylistMode and repeat
                // starts OFF, then setupList attaches it to the list.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.tag = "Radio175477/" + "radio_playlist_2";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
                                                                R.array.Radio175477_track_files,
                                                                R.array.Radio175477_track_titles,
                                                                R.array.Radio175477_track_descriptions,
                                                                R.array.Radio175477_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupList();
            }
        }
        else
        {
            // The manager is busy. A new instance recomputes whether the playlist is expandable,
            // while a recreated one keeps the values restored from the bundle.
            if (savedInstanceState == null)
            {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                                                        R.array.Radio175477_track_types,
                                                        R.array.Radio175477_track_files);
            }
            // If the manager is expanding, the refresh animation is requested; before the menu
            // exists this only sets startProgressWhenActionReady.
            if (Radio175477_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current screen rotation in lastRotation when a default display is available.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passing -1 tells applyColors to derive the control color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Receives toolbar colors once they are known. -1 as the background means none; otherwise the
     * controls bar is painted with it. alt then goes to applyColors, where -1 again means to fall
     * back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryBackground, int alt)
    {
        if (primaryBackground != -1)
        {
            toolbarColor = primaryBackground;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyColors(alt);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio175477_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Binds the audio service, registers the three local receivers, and refreshes the controls.
     * Each step is guarded by its field, so a repeated onStart without an onStop in between
     * neither binds nor registers twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Read on every start so a preference change made elsewhere takes effect when the screen
        // returns.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!audioBound && !audioBinding)
        {
            // Set before bindService so a second onStart during the asynchronous bind does not
            // bind again; onServiceConnected later sets audioBound.
            audioBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type extra go with the binding intent.
            Intent intent = new Intent("com.ixlevan.jabarradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The service state, now-playing text, position, track change and error broadcasts all go
        // to AudioServiceReceiver through LocalBroadcastManager, so only this process can deliver
        // them.
        if (audioServiceReceiver == null)
        {
            // Register to receive state changes from the audio service
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
            // TRACK_CHANGED is part of the filter, although AudioServiceReceiver has no branch for
            // it and ignores it.
            filter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Ringtone service results; SetRingtoneReceiver takes no UI action on them.
        if (ringtoneReceiver == null)
        {
            // Register to receive messages from the ringtone service
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Load, not-loaded, saved, expanded and error results from the playlist manager service;
        // PlaylistManagerReceiver handles them.
        if (playlistReceiver == null)
        {
            // Register to receive messages from the playlist manager service
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Updates the UI when a service reference from an earlier connection is present and plays
        // this playlist; otherwise onServiceConnected does it once binding completes.
        syncPlaybackState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Persists the list scroll position, player state and current track each time the screen loses
     * focus.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Returns true when url is non-null and differs from the last failed one. With lastBadUrl
     * null, any non-null url counts as new; with lastBadUrl "u", only "u" returns false.
     */
    private boolean isNewBadUrl(String url)
    {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when one exists, so onCreate reads null and
        // haveTrackInfo stays false otherwise.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is written.
        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Null strings are written as null and restored as null, which the dialog treats as an
        // empty section.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Inflates the options menu, pins share as an always-visible action, and keeps refresh only
     * when a refresh is needed. That is also the point where a deferred refresh animation can
     * start.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is hidden, the inflated share item is removed from the menu.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshItem must be stored before startRefreshAnimation is called, or the animation
        // would only be deferred again.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The third argument is passed to the base class as false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, stop, go-to-current-track, refresh, shuffle and repeat choices. Any choice
     * not handled here goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId == R.id.share)
        {
            String nowPlaying = "";

            // Prefers the service's view of what is playing: its now-playing text, unless that
            // text is the no_track string, followed by the current item's URI when the item is a
            // URL. Example: text "Song A" with a URL item gives listening_to("Song A"), a space,
            // then the URI.
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                // A null, empty or no_track title adds nothing, so the text can end up being just
                // the URI.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    nowPlaying = getString(R.string.listening_to, title);
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isUrl())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item1.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            // Last resort: the share text names the station.
            if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to,
                                       StationNames.getStationName(this, stationId));

            // Plain-text ACTION_SEND lets the user pick any app that accepts shared text.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
        }
        else if (itemId == R.id.stop)
        {
            // Stop is sent as an intent to the service class; nothing happens before the service
            // is connected.
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
        }
        else if (itemId == R.id.goto_current_track)
        {
            // Handled without changing the list; it only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.refresh)
        {
            // The scroll position is saved first so setupList can restore it once the expanded
            // playlist arrives.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            // The shuffle branches leave handled false, so after changing the mode the method
            // returns the superclass's result for the item.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            // Each repeat branch changes the mode and reports the item as handled only when a
            // playlist exists.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }

        // Returns true as soon as a branch handled the item, without consulting the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Routes the playback buttons. Play, pause and stop always go through the service. Previous
     * and next go through it only while it is playing this playlist; otherwise they move the local
     * playlist cursor and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands the activity's playlist to the service before sending the play
                // intent, so the service plays what the list shows.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Uses the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, previous is its job. Otherwise only the
                // local cursor moves, and notifyDataSetChanged redraws the highlighted row.
                if (isPlaybackActive())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                // Mirrors the previous branch, advancing with AdvanceReason.MANUAL when the cursor
                // is moved locally.
                if (isPlaybackActive())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles shuffle based on the mode getPlaylistMode reports, which prefers the
                // saved preference over the playlist's own field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles repeat OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a toast for each step. No playlist counts as OFF, so the first tap
                // sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's stored status. EXPANDED triggers a new expansion, SAVED a load limited to one day
     * of age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists go through the manager, so resource-built ones skip this.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio175477_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Tears down in the reverse order of onStart: saves the expandable playlist, cancels the sync
     * task, unbinds, and unregisters the receivers. It then drops the cached title and seek bar
     * views and stops the refresh animation.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, since an expansion
        // started by this class saves its own result.
        if (playlistExpandable)
        {
            if (!Radio175477_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Disconnect from background audio service
        if (audioBound)
        {
            // Unbinding does not clear audioService; only onDestroy sets it to null.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // Unregister the Broadcast Receivers
        if (audioServiceReceiver != null)
        {
            // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing titleText makes syncPlaybackState set the title again from the service after
        // the next start, because it only does so when titleText is null.
        titleText = null;
        seekBar = null;

        // Collapses the refresh action and clears any deferred start.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info task so its callback cannot post dialog changes after the activity is
     * gone, then drops the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs the action picked from a track's context menu. The group id selects the action and the
     * item id is the track index. Actions that need the cache or ringtone service leave an intent
     * in the local variable, which is started once after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id is the track index
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info is handled before the switch; it stores the item and shows the progress
        // dialog, whose onPrepareDialog starts the fetch.
        if (groupId == CONTEXT_MENU_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem infoItem = playlist.getItem(trackIndex);
                if (infoItem != null)
                {
                    trackInfoItem = infoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // intent collects a service intent to start after the switch; logEvent marks actions that
        // trigger the analytics calls at the end.
        Intent intent = null;
        boolean logEvent = false;
        switch (groupId)
        {
            case CONTEXT_MENU_RINGTONE:
                // Ringtone, notification and alarm share a two-step flow. The system
                // write-settings permission comes first, on API 23 and later; only when it is
                // granted does requestRingtonePermission check storage access and set the sound.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(CONTEXT_MENU_RINGTONE, trackIndex);
                    else
                        requestWriteSettings(CONTEXT_MENU_RINGTONE, trackIndex);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(CONTEXT_MENU_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettings(CONTEXT_MENU_NOTIFICATION, trackIndex);
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(CONTEXT_MENU_ALARM, trackIndex);
                    else
                        requestWriteSettings(CONTEXT_MENU_ALARM, trackIndex);
                }
                break;

            // Sharing a single row builds the text from that item, falling back to the station
            // name when the built text is empty.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null)
                        {
                            String share = buildNowPlayingText(shareItem);
                            if (share.length() == 0)
                                share = getString(R.string.listening_to,
                                                  StationNames.getStationName(this, stationId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Downloads a non-live track and plays it once the download completes. The play intent
            // is wrapped in a PendingIntent and handed to the cache service, directly when bound
            // or through a DOWNLOAD intent otherwise.
            case CONTEXT_MENU_AUTO_PLAY_TRACK:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // RequestCodes.next() gives each PendingIntent its own request code.
                        // PendingIntents with equal intents and the same code would otherwise
                        // resolve to one shared instance and carry the wrong extras.
                        int code = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String itemTitle = audioItem.title;

                        // Intent to start playback once the download has completed
                        Intent playIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        // The track index, playlist id and manager key prefix tell the service
                        // what to play when the PendingIntent fires after the download.
                        playIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio175477_PlaylistManager.getKeyPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", itemTitle);

                        // Pending intent to load the playlist if necessary
                        Intent playlistLoadIntent = Radio175477_PlaylistManager.newLoadIntent(this, "Radio175477_playlist.json");
                        // A second PendingIntent, for loading the saved playlist file through the
                        // manager, travels inside the play intent.
                        playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        // A flag value of 0 creates a PendingIntent or reuses one already
                        // matching; the unique code above keeps each download's intent separate.
                        PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service queues the download with the play intent
                            // directly. The two boolean arguments are passed as false and true.
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // Let the cache service download the file and start playback afterwards
                                intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                // When the cache service is not bound, the URI, the AUTOPLAY flag
                                // and the PendingIntent go in extras, and the service is started
                                // after the switch.
                                intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", pendingIntent);
                            }
                            logEvent = true;
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Caches a non-live downloadable track without playing it, through the bound service
            // or a DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_MENU_CACHE_TRACK:
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
                    {
                        // cacheService is null until cacheConnection connects, so this path starts
                        // the service instead of calling it.
                        if (cacheService == null)
                        {
                            // The service is not bound, so start it and let it download
                            intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
                        }
                        else
                            cacheService.downloadFile(cacheItem.uri);
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it this choice does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if (downloadItem != null)
                        cacheService.cancelDownload(downloadItem.uri);
                }
                break;

            // Both play groups start the chosen track at its index through playTrack.
            case CONTEXT_MENU_PLAY_MEDIA:
            case CONTEXT_MENU_PLAY_TRACK_SEL:
                playTrack(trackIndex);
                logEvent = true;
                break;

            // Pause and stop act only when the service plays this same playlist and the chosen row
            // is its current track; for any other row they do nothing.
            case CONTEXT_MENU_PAUSE_TRACK:
                if (audioService != null && playlist != null)
                {
                    // isSameAs compares playlists, not just references, so a service copy of this
                    // playlist still counts.
                    boolean canSelect = playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(trackIndex);
                    if (canSelect)
                    {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        intent = new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    }
                }
                break;

            case CONTEXT_MENU_STOP_TRACK:
                if (audioService != null && playlist != null)
                {
                    boolean canSelect = playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(trackIndex);
                    if (canSelect)
                    {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        intent = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    }
                }
                break;

            // Clears a track's cached size. When the row is the one playing, playback is stopped
            // first; the list is redrawn only if a size was actually reset or playback stopped.
            case CONTEXT_MENU_DELETE_TRACK_CACHE:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // The flag marks the row currently playing from this playlist; only then is
                    // playback stopped.
                    boolean canSelect = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (canSelect)
                    {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setSize(playlist.getKey(trackIndex), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setSize(playlist.getKey(trackIndex), 0);
                        changed = true;
                    }
                    // Redraws the rows so the cleared cache state shows.
                    if (changed)
                    {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                            recyclerAdapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file, through the bound service or a DELETE intent started after
            // the switch.
            case CONTEXT_MENU_DELETE_TRACK:
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(trackIndex);
                    if (deleteItem != null)
                    {
                        // Without a bound cache service, the file URI travels in an extra to the
                        // DELETE action.
                        if (cacheService == null)
                        {
                            // The service is not bound, so start it and let it delete the file
                            intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", deleteItem.uri);
                        }
                        else
                            cacheService.deleteCachedFile(deleteItem.uri);
                    }
                }
                break;

            // An unknown group goes to the superclass, and its result is returned before any
            // intent is started.
            default:
                return super.onContextItemSelected(item);
        }

        // The intent chosen by a case is started once here, outside the switch.
        if (intent != null)
            startService(intent);
        // Only play and auto-play set logEvent; the two calls produce the event name and the
        // activity title.
        if (logEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Always returns "radio_event": "Radio" is lower-cased and joined to "event" with an
     * underscore.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Builds a row's context menu. Each entry uses the action as group id and the row position as
     * item id, which lets onContextItemSelected recover both. Invalid positions or a missing
     * playlist give an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to the generic title.
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, so devices reporting PHONE_TYPE_NONE do not
            // get it.
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Creates the two managed dialogs and leaves other ids to the superclass. Managed dialogs are
     * created once and reused, so contents that change per track are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dlg;

        switch (dialogId)
        {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
            // both read it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dlg = new AlertDialog.Builder(this)
                      .setCancelable(true)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                      {
                          @Override
                          public void onClick(DialogInterface dialog, int which)
                          {
                              // Dismissing by OK or by cancelling clears the showing flag.
                              trackInfoShowing = false;
                          }
                      }
                      )
                      .setOnCancelListener(new DialogInterface.OnCancelListener()
                      {
                          @Override
                          public void onCancel(DialogInterface dialog)
                          {
                              trackInfoShowing = false;
                          }
                      }
                      )
                      .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate progress shown while a task fetches info; the fetch itself starts
                // in onPrepareDialog.
                final ProgressDialog progDlg = new ProgressDialog(this);
                dlg = progDlg;
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                                            {
                                                @Override
                                                public void onCancel(DialogInterface dialog)
                                                {
                                                    // Cancelling stops the running task and clears the
                                                    // pending item. removeDialog discards the managed
                                                    // dialog so the next request builds and prepares a
                                                    // fresh one.
                                                    if (trackInfoTask != null)
                                                    {
                                                        trackInfoTask.cancel(true);
                                                        trackInfoTask = null;
                                                        trackInfoItem = null;
                                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    }
                                                }
                                            });
                break;
            }

        default:
            dlg = super.onCreateDialog(dialogId);
            break;
        }

        return dlg;
    }

    /**
     * Fills the info dialog from the trackInfo fields, and for the progress dialog starts the
     * matching fetch task. This runs every time showDialog is called for either id.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while trackInfoShowing is set and its view exists.
        if (id == DIALOG_TRACK_INFO)
        {
            if (trackInfoShowing && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows track_has_no_title.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        titleText.setText(getString(R.string.track_has_no_title));
                    else
                        titleText.setText(trackInfoTitle);
                }

                // Artist, album, year, shoutcast and description follow one pattern: heading,
                // divider and text are shown together when the value is non-empty and hidden with
                // GONE otherwise. GONE takes no layout space, so missing sections close up.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position of the description
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted instead of applied directly, so it runs after this
                        // prepare pass, once the description has been laid out and has a height to
                        // scroll within.
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                                            {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }

        // Picks a fetch for the pending item. Live streams query stream status with
        // StreamInfoTask, assets read tags from an asset descriptor, and other items read them
        // remotely. Every path ends by removing the progress dialog and, except on an asset open
        // failure, showing the info dialog.
        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null)
            {
                // Live streams have no file tags, so their info comes from the stream's status
                // page.
                if (trackItem.type.isLiveStream())
                {
                    // A URL that failed before is not queried again; its dialog is shown at once
                    // with an empty status.
                    if (isNewBadUrl(trackItem.uri))
                    {
                        trackInfoItem = trackItem;
                        StreamInfoTask.ResultListener resultListener = new StreamInfoTask.ResultListener(){
                            @Override
                            public void onResult(ShoutcastStatus status)
                            {
                                showTrackInfo(trackItem, status);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only HTTP status and bad-page errors remember the URL; other
                                // error codes leave it eligible for another attempt.
                                if ((code == StreamInfoTask.ERROR_HTTP_STATUS) || (code == StreamInfoTask.ERROR_BAD_PAGE))
                                    lastBadUrl = url;
                                // Posted to uiHandler so the failure handling runs on the
                                // activity's thread.
                                uiHandler.post(new Radio175477TrackInfoFailedRunnable(Radio175477.this));
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(resultListener);
                        trackInfoTask = streamInfoTask;
                        String[] params = { trackItem.uri };
                        streamInfoTask.execute(params);
                    }
                    else
                        showTrackInfo(trackItem, ShoutcastStatus.empty());
                }
                else
                {
                    // Non-live items use one listener for both asset and remote tasks; it fills
                    // the dialog fields from the TrackInfo result.
                    trackInfoItem = trackItem;
                    TrackInfoTask.Listener resultListener = new TrackInfoTask.Listener(){
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // Clearing the task and item first means a later rotation does not
                            // treat this finished fetch as still pending.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null)
                                uiHandler.post(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        // The progress dialog is removed before the info
                                                        // dialog is shown, on the UI thread through the
                                                        // handler.
                                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                                        if (info != null)
                                                        {
                                                            String value = info.title;
                                                            // A missing tag title falls back to the playlist
                                                            // item's title; missing artist, album and year
                                                            // become empty strings, which hide those sections.
                                                            trackInfoTitle = (value == null || value.length() == 0) ? trackItem.title : value;
                                                            value = info.artist;
                                                            trackInfoArtist = (value == null || value.length() == 0) ? "" : value;
                                                            value = info.album;
                                                            trackInfoAlbum = (value == null || value.length() == 0) ? "" : value;
                                                            value = info.year;
                                                            trackInfoYear = (value == null || value.length() == 0) ? "" : value;
                                                            trackInfoShoutcast = "";
                                                            trackInfoDescription = trackItem.description;
                                                        }
                                                        else
                                                        {
                                                            // A null result still opens the dialog with the
                                                            // item's own title and description, after posting
                                                            // the failure runnable.
                                                            uiHandler.post(new Radio175477TrackInfoFailedRunnable(Radio175477.this));
                                                            trackInfoTitle = trackItem.title;
                                                            trackInfoArtist = "";
                                                            trackInfoAlbum = "";
                                                            trackInfoYear = "";
                                                            trackInfoShoutcast = "";
                                                            trackInfoDescription = trackItem.description;
                                                        }

                                                        // New info always starts scrolled to the top.
                                                        trackInfoScrollY = 0;
                                                        trackInfoShowing = true;
                                                        showDialog(DIALOG_TRACK_INFO);
                                                    }
                                                });
                        }
                    };

                    // Assets are opened with an AssetFileDescriptor, which the AssetInfoTask reads
                    // in the background.
                    if (trackItem.isAsset())
                    {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String fileName = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset name. Example: folder
                            // "tracks" and uri "a.mp3" give "tracks/a.mp3".
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            assetInfoTask.execute(assetFileDescriptor);
                        }
                        catch (IOException e)
                        {
                            // Couldn't open the asset, so no track info can be read
                            e.printStackTrace();
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog removed, with no info dialog shown.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable()
                                               {
                                                   @Override
                                                   public void run()
                                                   {
                                                       removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                   }
                                               });
                        }
                    }
                    else
                    {
                        // Remote items pass their URI to RemoteInfoTask.
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(resultListener);
                        trackInfoTask = remoteInfoTask;
                        String[] params = { trackItem.uri };
                        remoteInfoTask.execute(params);
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed. The removal is posted so it happens after the current showDialog call
                // has finished preparing it.
                if (uiHandler != null)
                    uiHandler.post(new Runnable()
                                   {
                                       @Override
                                       public void run()
                                       {
                                           removeDialog(DIALOG_GETTING_TRACK_INFO);
                                       }
                                   });
            }
        }
    }

    /**
     * Turns a stream status result into the info dialog. It can be called from a task callback, so
     * the fetch state is cleared at once and all view work is posted to the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null)
            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    String shoutcast;
                                    // Compares by reference against ShoutcastStatus.empty(), which
                                    // is the value passed when a stream URL is skipped.
                                    if (status != null && status != ShoutcastStatus.empty())
                                    {
                                        String eol = System.getProperty("line.separator");
                                        // A non-empty stream title is appended after two line
                                        // breaks. Example: item "Station X" with stream title
                                        // "Song B" gives "Station X", a blank line, then "Song B".
                                        trackInfoTitle = status.getTitle().length() > 0 ? (item.title + eol + eol + status.getTitle()) : item.title;
                                        // Builds five lines joined by the platform line separator:
                                        // online or offline status (online when status is
                                        // non-zero), then current and unique listeners, peak
                                        // listeners, maximum listeners and bitrate.
                                        shoutcast = getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                                    getString(R.string.metadata_current_listeners,
                                                              status.currentListeners,
                                                              status.uniqueListeners) + eol +
                                                    getString(R.string.metadata_peak_listeners,
                                                              status.peakListeners) + eol +
                                                    getString(R.string.metadata_max_listeners,
                                                              status.maxListeners) + eol +
                                                    getString(R.string.metadata_bitrate,
                                                              status.bitrate);
                                    }
                                    else
                                    {
                                        trackInfoTitle = item.title;
                                        shoutcast = "";
                                    }
                                    // Stream info has no artist, album or year, so those sections
                                    // are hidden; the description comes from the playlist item.
                                    trackInfoShoutcast = shoutcast;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                    isNewBadUrl(item.uri);
                                }
                            });
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share one listener, which tells them apart by the
     * which argument; the cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * Ignores null or empty text. The single Toast is created lazily and its text replaced on each
     * call.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Private preferences shared by the shuffle and repeat settings under the keys "PLAYLIST_MODE"
     * and "REPEAT_MODE".
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
     * can be different objects, then persists it so getPlaylistMode returns it next time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the saved mode is in place before any later
                // getPlaylistMode call.
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Sets repeat on the service and on the local playlist, persists it under "REPEAT_MODE", and
     * shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Resolves the shuffle mode in order: saved preference, then the local playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
        // constant.
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Picks the control tint and applies it to the play, pause and stop icons and to the title and
     * elapsed-time text. -1 means the tint is derived as a color contrasting with the toolbar
     * theme's primary color; any other value is used as given.
     */
    private void applyColors(int primaryAccent)
    {
        if (primaryAccent == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A missing toolbar_theme attribute leaves controlColor at its previous value.
            if (toolbarTheme != 0)
            {
                int toolbarThemeContext = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                controlColor = ThemeUtils.getContrastingColor(toolbarThemeContext);
            }
        }
        else
            controlColor = primaryAccent;

        // controlAltColor starts as a copy of controlColor and is then adjusted against the
        // toolbar theme's primary color when that theme is present.
        controlAltColor = controlColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            int toolbarThemeContext = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            controlAltColor = ThemeUtils.adjustForBackground(toolbarThemeContext, controlColor);
        }

        ImageView icon;
        TextView textView;

        // SRC_IN keeps each icon's shape and replaces its color with the tint.
        icon = findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        icon = findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(controlColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(controlColor);

        icon = findViewById(R.id.stop);
        if (icon != null)
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Starts the refresh action animation, or remembers to start it once the action is ready.
     */
    private void startRefreshAnimation()
    {
        // Once the menu exists, the action view is expanded and the deferred flag cleared. Before
        // that, the flag is left for onCreateOptionsMenu to act on.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Stops the refresh action animation.
     */
    private void stopRefreshAnimation()
    {
        // Clears the deferred flag even when there is no menu item, so a later menu creation does
        // not start the animation.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenActionReady = false;
    }

    /**
     * Brings the service playlist in line with a newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Hands a newly loaded playlist to the service. When the service holds a different
        // playlist that isSameAs the loaded one, the service's current track is carried over so
        // playback position in the list is kept. The loaded playlist also takes the service's
        // player state.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Prepares for the matches and isSameAs comparisons that follow.
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(playlist))
                {
                    // If the service's playlist is unrelated to the loaded one, the method returns
                    // and the service keeps its own playlist.
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                        return;

                    // Carry the service's current track over to the loaded playlist
                    int curIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item there equals the service's
                    // current item. Otherwise the current item is found in the loaded playlist,
                    // first by item and then by URI. Example: service index 4 holds another item,
                    // and the current item sits at 7 in the loaded list, so 7 is used.
                    if (curIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(curIndex), audioService.getCurrentItem()))
                    {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null)
                        {
                            curIndex = loadedPlaylist.indexOf(curItem);
                            if (curIndex == -1)
                                curIndex = loadedPlaylist.indexOfUri(curItem.uri);
                        }
                        else
                            curIndex = -1;
                    }

                    // An index of -1, or one out of range, leaves the loaded playlist's current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(curIndex))
                        loadedPlaylist.setCurrentIndex(curIndex);
                }
                // Copying the state lets the list highlight show playing or paused correctly.
                loadedPlaylist.playerState = audioService.getState();
            }
            // This runs even when the service had no playlist, so a bound service always ends up
            // with the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file existing at the path the
     * cache service maps it to.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return cacheService != null && path != null && path.length() > 0
               && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Broadcast receiver for playlist manager results
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        /**
         * Reacts to playlist manager results. A loaded playlist replaces the current one, is
         * handed to the service and saved back. A not-loaded result starts an expansion. An
         * expanded playlist replaces the current one and stops the refresh animation. An ERROR
         * result stops the animation only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: the service is free, or it is playing
                // the playlist being replaced, so it should follow the new one.
                boolean wasActive = audioService != null && (audioService.getPlaylist() == null
                                                             || audioService.getPlaylist().isSameAs(playlist));

                // A newly loaded playlist always starts with repeat OFF, and with shuffle taken
                // from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio175477_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Assigning the field before syncServicePlaylist matters, because that method
                    // compares the service's playlist against this field.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before setupList, so setupList's autoplay check sees
                    // the service's updated playlist.
                    syncServicePlaylist(playlist);
                    setupList();
                    // The loaded playlist is saved back through the manager with a SAVE request.
                    savePlaylist();

                    // When the service was free or on the old playlist, it is pointed at the new
                    // one, even if syncServicePlaylist returned early.
                    if (wasActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackState();

                    // A service paused on this playlist starts the elapsed-time blink.
                    if (audioService != null && isPlaybackActive()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            }
            else if ("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // load is not successful, need to expand the playlist
                expandPlaylist();
            }
            else if ("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as the load branch, but with no save: expandPlaylist already
                // asked the manager to save after expanding.
                boolean wasActive = audioService != null && (audioService.getPlaylist() == null
                                                             || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio175477_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist                = loadedPlaylist;
                    playlist.repeatMode     = repeatMode;
                    playlist.shuffleMode    = shuffleMode;
                    // syncServicePlaylist runs before setupList here too, for the same autoplay
                    // reason.
                    syncServicePlaylist(playlist);
                    setupList();

                    if (wasActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not the manager had a playlist, so the spinner never stays on
                // after an expansion result.
                stopRefreshAnimation();
            }
            else if ("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // no need to update UI after save
            }
            else if ("com.ixlevan.jabarradios.Radio175477.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; valueOf throws if it names
                // none.
                String status = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only ERROR_EXPANDING has handling, which stops the spinner; other statuses
                    // are ignored.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result)
                    {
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
     * Broadcast receiver for ringtone service results
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        /**
         * Handles RINGTONE_SET with no UI change; the ERROR action is registered but has no branch
         * here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to update
            }
        }
    }

    /**
     * Broadcast receiver for audio cache service events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Broadcast receiver to update the UI on playback changes
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        /**
         * Updates the controls from service broadcasts, but only while the service plays this
         * activity's playlist. Otherwise playback of another playlist would change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // After this read comes the isPlaybackActive guard; broadcasts for other playlists are
            // dropped there.
            String action = intent.getAction();
            // Ignore calls if the service isn't playing this activity's playlist
            if (!isPlaybackActive())
                return;

            // The state extra names a PlaybackState constant, converted with valueOf.
            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action))
            {
                String stateValue = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state)
                {
                    // Preparing shows the new title and the pause button, stops the blink with the
                    // time visible, and resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updateControls(true);
                        if (progressBlinker != null && elapsedText != null)
                        {
                            progressBlinker.stop();
                            elapsedText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedText("0:00");
                        break;

                    // Stopped resets the time and controls; the seek bar is looked up again
                    // because onStop cleared it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedText("0:00");
                        updateControls(false);
                        if (progressBlinker != null && elapsedText != null)
                        {
                            progressBlinker.stop();
                            elapsedText.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    // Playing re-syncs from the service, which also restarts the one-second
                    // progress updater.
                    case Playing:
                        syncPlaybackState();
                        updateControls(true);
                        if (progressBlinker != null && elapsedText != null)
                        {
                            progressBlinker.stop();
                            elapsedText.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updateControls(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;

                    default:
                        break;
                }

                // Highlight the currently playing track
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                // Every state change redraws the list so the playing row's highlight follows the
                // service.
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
            else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is in the unit TimeFormatter formats. The seek bar, when present,
                // moves as well; the radio layout may have only the elapsed text.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setElapsedText(TimeFormatter.format(pos));
                }
                else // Radio has no seek bar
                {
                    int pos = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(pos));
                }
            }
            else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track. A non-empty title while stopped is blanked unless
                // the status already shows no_track, matching the Stopped branch.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }

                setTitleText(title);
            }
            else if ("com.ixlevan.jabarradios.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title with the error message.
                String message = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                if (message != null)
                    setTitleText(message);
            }
        }
    }

    /**
     * Asks the manager to save to "Radio175477_playlist.json". The playlist goes through the
     * manager's static current-playlist slot, not the intent; only the file name is an extra.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175477.PlaylistManager.action.SAVE", null, this, Radio175477_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175477_playlist.json");
        Radio175477_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAgeMillisecs; the answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175477.PlaylistManager.action.LOAD", null, this, Radio175477_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175477_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Asks the manager to expand the resource tracks into a playlist and save it afterwards, and
     * starts the refresh animation. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175477.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio175477_PlaylistManager.class);
        // The expander carries only settings: tag, source, shuffle, repeat OFF and owner class.
        // The manager receives the track arrays by resource id in the extras.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.tag = "Radio175477/" + "radio_playlist_2";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        // The settings-only playlist is placed in the manager's static slot before the EXPAND
        // request is sent.
        Radio175477_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175477_track_files);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175477_track_titles);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175477_track_descriptions);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175477_track_types);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175477_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Either expands the refresh action now or defers that until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list and restores the scroll position. It then runs a
     * pending autoplay if the service is free, meaning stopped or paused on a different playlist.
     * With no service yet, the autoplay is left for onServiceConnected.
     */
    private void setupList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once; later playlists are swapped into it so scroll state and the
        // layout manager are kept.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_radio175477));
        }
        else
        {
            // The adapter set here is always a PlaylistAdapter, which makes the cast hold.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // With the adapter set, the list can be scrolled to the last saved position
        restoreListPosition();

        // See if this is an autoplay request
        if (playlist != null && audioService != null)
        {
            // An explicit track from the launch intent comes first and is consumed even when the
            // service is busy, so it never fires later by surprise.
            if (autoPlayTrack >= 0)
            {
                boolean isServicePlayingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on this same playlist is not restarted, while one
                // paused on another playlist is taken over.
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlayingOurPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending autoplay request there is nothing more to do.
                if (!autoPlayOnStart)
                    return;
                boolean isServicePlayingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlayingOurPlaylist))
                    playTrack(0);
            }
            // Cleared after either branch so autoplay happens at most once per launch.
            autoPlayOnStart = false;
        }
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so this returns true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
               ? Settings.System.canWrite(this)
               : true;
    }

    /**
     * Remembers the pending action and track, then asks the user to open the system write-settings
     * screen; onActivityResult resumes the flow. Declining or cancelling clears the pending
     * values.
     */
    private void requestWriteSettings(int contextMenuItemId, int trackIndex)
    {
        pendingPermissionRequest = contextMenuItemId;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens
                                          // the toggle for this app alone.
                                          Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          permissionIntent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
                                          // Request code 50 is what onActivityResult checks to
                                          // resume the ringtone flow.
                                          startActivityForResult(permissionIntent, 50);
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingPermissionRequest = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  // A dialog dismissed without a button clears the pending request
                                  // the same way as Cancel.
                                  pendingPermissionRequest = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Second step of the ringtone flow: makes sure storage write access is granted, then sets the
     * sound. A missing grant is requested with the context menu id as request code, and
     * onRequestPermissionsResult finishes the action.
     */
    private void requestRingtonePermission(int contextMenuItemId, int trackIndex)
    {
        pendingPermissionRequest = contextMenuItemId;
        pendingTrackIndex = trackIndex;
        // With the permission already granted, the else branch sets the sound at once and clears
        // the pending values.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the user first sees an explanation; only OK
            // goes on to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before requesting it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending field as request code; it still holds
                                        // contextMenuItemId, set at the top of this method.
                                        ActivityCompat.requestPermissions(Radio175477.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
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
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale is needed, so the system permission prompt is shown directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        contextMenuItemId);
            }
        }
        else
        {
            // Maps the context menu id to the RingtoneManager type; any other id does nothing.
            switch (contextMenuItemId)
            {
                case CONTEXT_MENU_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Completes a storage permission request made for a ringtone, notification or alarm sound. The
     * track comes from pendingTrackIndex, and the pending values are cleared afterwards whatever
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // An empty grantResults array means the request was cancelled, so the length check
            // comes before reading element 0.
            case CONTEXT_MENU_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Also cleared for request codes passed to the superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Resumes the ringtone flow after the write-settings screen. The result code is not used; the
     * permission is checked again instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code requestWriteSettings used.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Continues only when both an action and a track are still pending.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
            }
            else
            {
                // Permission still missing: the pending action is dropped.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands a track to SetRingtoneService to become the ringtone, notification or alarm sound. It
     * refuses with a toast when external storage is not mounted, there is no playlist, the index
     * is invalid, the track is a live stream, or a ringtone is asked for without telephony.
     */
    @SuppressWarnings("deprecation")
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // External storage must be mounted before the sound can be set.
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // A live stream has no file to use as a sound.
                        if (item.type.isLiveStream())
                        {
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream,
                                            getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        }
                        else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The item, its folder and the ringtone type travel to the service as
                            // extras; the result arrives later as a RINGTONE_SET broadcast.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                        else
                        {
                            // Reached only for the ringtone type on a device without telephony.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                // item stays null for an invalid index or a missing item, and both show the same
                // error.
                if (item == null)
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String label;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:           label = getString(R.string.alarm_sound);        break;
            case RingtoneManager.TYPE_NOTIFICATION:    label = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_RINGTONE:        label = getString(R.string.ringtone);           break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return label;
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Otherwise any phone type other
     * than PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMan = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the text in statusText first, so it survives recreation even when the title view
     * cannot be found. The view is looked up lazily because onStop and playTrack clear it.
     */
    private void setTitleText(String text)
    {
        statusText = text;

        if (titleText == null)
            titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setText(text);
    }

    /**
     * Looks up the elapsed-time view lazily, as setTitleText does for the title.
     */
    private void setElapsedText(String text)
    {
        if (elapsedText == null)
            elapsedText = (TextView)findViewById(R.id.time_current);
        if (elapsedText != null)
            elapsedText.setText(text);
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, along with the
     * playlist's player state and current index, for restoreListPosition to read.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Returns -1 when no row is completely visible, for example an empty list, and that is
            // stored as 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1)
                firstItem = 0;

            // Save the list position (first completely visible item)
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // The preferences come from getPreferences, so they are private to this activity
            // class.
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null)
                    {
                        // Player state and current track are stored only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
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
    protected boolean isParentReachable()
    {
        // The "material" argument is passed through to the shared resolver.
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Makes playIndex current and tells the service to play it with this playlist. Nothing is sent
     * when the adapter has no item at that index or the service is not connected.
     */
    private void playTrack(int playIndex)
    {
        // The local cursor moves even when nothing is sent, so the list can still show the choice.
        if (playlist != null)
            playlist.setCurrentIndex(playIndex);

        // The item is checked through the adapter, which holds the playlist the list shows.
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = recyclerAdapter != null ? recyclerAdapter.getItem(playIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePosition(false);
            // Unlike the play button, this intent carries no player type extra; the field is set
            // on the service instead.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", playIndex);
            startService(intent);
            // Clearing titleText makes syncPlaybackState pick up the new now-playing text.
            titleText = null;
            // If not bound, the same play intent is used to bind; onServiceConnected then syncs
            // the UI. Otherwise the UI is synced now.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                syncPlaybackState();
        }
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        // Restore the list scroll index if it was found
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int startIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(startIndex);
        }
    }

    /**
     * Builds share text for one item. A titled item gives its title plus, in parentheses,
     * whichever of artist, album and year exist, comma-separated, then its URI for URL items. An
     * untitled item gives just the URI. The result is always formatted through listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            // Without a title the URI stands alone, and nothing more is added.
            if (title == null || title.length() <= 0)
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    nowPlaying = item.uri;
            }
            else
            {
                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;
                boolean hasArtist = artist != null && artist.length() > 0,
                        hasAlbum  = album  != null && album.length()  > 0,
                        hasYear   = year   != null && year.length()   > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // album only gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                            if (hasYear)
                                title += ", " + year;
                        }
                        else if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                // URL items get the URI after a space. Example: "Song (A)" becomes "Song (A)", a
                // space, then the URI.
                if (item.isUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                nowPlaying = title;
            }
        }
        // The built text is the argument of the listening_to format string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Pulls title, elapsed time and button state from the service, but only while it plays this
     * activity's playlist. While it is playing, the one-second progress updater is also scheduled.
     */
    private void syncPlaybackState()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasTrack())
            {
                // The title is set only when the view reference was cleared, so text from a recent
                // broadcast is not overwritten.
                if (titleText == null)
                    setTitleText(audioService.getNowPlayingText());

                // -1 from the service means no position, shown as "0:00".
                int position = audioService.getCurrentPosition();
                setElapsedText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Keep the elapsed time updated while playing
                if (audioService.isPlaying() && elapsedText != null)
                    elapsedText.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                setElapsedText("0:00");
            }

            // Shows the pause button while playing, the play button otherwise.
            updateControls(audioService.isPlaying());
        }
    }

    //
    // runnable to update progress
    //
    private Runnable progressUpdater = new Runnable()
    {
        // Updates the elapsed time, and the seek bar when present, from the service. It reposts
        // itself after 1000 ms only while the service is playing, so the loop ends by itself on
        // pause or stop.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // A -1 position goes to the seek bar as is, while the text falls back to "0:00".
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }

                    // The next tick is posted on the same view that shows the progress.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else // Radio has no seek bar
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                        setElapsedText(TimeFormatter.format(position));
                    else
                        setElapsedText("0:00");
                    // In the no-seek-bar branch the next tick is posted on elapsedText.
                    if (audioService.isPlaying())
                        elapsedText.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //
    // handler for background audio service connection
    //
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Receives the service once bound, syncs the UI and blink state, then reconciles
        // playlists. When the service already holds this same playlist with items, the activity
        // adopts the service's instance. Otherwise the service gets the activity's playlist.
        // Finally any pending autoplay runs.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service instance comes from the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            // Now that audioService is set, the controls can reflect the current playback.
            syncPlaybackState();

            // A service already paused on this playlist starts the elapsed-time blink.
            if (audioService != null && isPlaybackActive()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, and the activity's playlist replaces
                // it.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the audio service's version of the playlist (e.g. the service is still playing)
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's instance keeps the current index and player state
                        // the service has advanced while this screen was away.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no playlist yet
                    audioService.setPlaylist(playlist);
                    // The service had no usable playlist; it now holds this one, with player type
                    // set to 3 and resume position off.
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                }

                // Same rule as setupList: autoplay only when the service is stopped, or paused on
                // a different playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track takes priority and both autoplay requests are consumed,
                // whether or not playback starts.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only audioBound is cleared; audioService keeps its last reference until the next
        // connection or onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: stores the service reference and marks it bound. On
     * disconnect it clears the bound flag and cacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // From here on, the context menu actions call the cache service directly instead of
            // sending intents.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Passes "audio_cache.dat" to saveCacheKey and "Radio175477_cache.dat" to
            // loadIfNotMissing.
            cacheService.saveCacheKey("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio175477_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Blinks the elapsed time while playback is paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
                                                        {
                                                            // Each tick flips the elapsed time between visible
                                                            // and invisible. INVISIBLE keeps the view's space,
                                                            // so the layout does not jump while blinking.
                                                            @Override
                                                            public void run()
                                                            {
                                                                if (elapsedText != null)
                                                                {
                                                                    // Every branch that stops the blinker also sets the
                                                                    // text VISIBLE, so it never stays hidden.
                                                                    if (blinkVisible)
                                                                        elapsedText.setVisibility(View.VISIBLE);
                                                                    else
                                                                        elapsedText.setVisibility(View.INVISIBLE);
                                                                    blinkVisible = !blinkVisible;
                                                                }
                                                            }
                                                        });

    /**
     * Swaps the play and pause buttons: pause shows only while playing this playlist, play in
     * every other case.
     */
    private void updateControls(boolean playing)
    {
        // Playback of another playlist shows the play button here.
        boolean showPlayControls = playing && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPlayControls)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPlayControls)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when both are present and the service's playlist isSameAs this activity's. Most UI
     * updates from the service are gated on this.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null && playlist != null
               && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Called when one of the playlist items is clicked in the recycler view.
     * @param position The position of the clicked item in the list
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0)
            return;

        // A row tap plays that row, then the event name and activity title are produced.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //
    // Playback buttons
    //
    private ImageButton playButton;
    /**
     * Buttons may be set in onCreate or found lazily in updateControls, and each use checks for
     * null.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    //
    // UI widgets
    //
    private TextView titleText;
    /**
     * The title and seek bar references are cleared in onStop, and the title also in playTrack, so
     * they are looked up again before use.
     */
    private TextView elapsedText;
    private SeekBar  seekBar;

    /**
     * Set up in onCreate; the layout manager also serves to save and restore the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Brings the cache state of the playlist's tracks in line with the cached files and playback.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Walks every track and makes its cache entry match reality. Downloaded flags are checked
         * against files, DOWNLOADED entries are confirmed or reset, and queued tracks download
         * when auto-download allows it. Stale playing or streaming states become STOPPED, and the
         * service's current track gets its live state. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The loop runs only when a playlist and a bound cache service both exist.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null)
            {
                // Both values are read once per run. NetworkState.isAvailable() gates whether
                // cached files count as available.
                boolean storageAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isAutoDownloadEnabled();
                // With a connected service, live playback states are reconciled as well; without
                // one, only download flags are.
                if (audioService != null)
                {
                    boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Checks isCancelled on each iteration, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            // Only tracks with a cache entry are reconciled; the rest are skipped.
                            if (cacheService.isCached(url))
                            {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A downloaded flag whose file is missing, or not available, is
                                // cleared.
                                if (cacheItem.downloaded)
                                {
                                    // isCachedFileAvailable maps the stored name to a path through
                                    // the cache service before checking the file.
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag is resolved either way:
                                    // the flag is set when the file exists, otherwise the state
                                    // returns to NONE.
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                                        cacheService.setDownloaded(url, true);
                                    else
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // Reads the state from the entry fetched before the setters above
                                // ran.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only when auto-download is enabled, and
                                // never for live streams or non-downloadable items.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        cacheService.downloadFile(track.uri);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                         && (!isActive || !isCurrent))
                                {
                                    // Any track marked playing or streaming that is not the
                                    // service's current one on this playlist is set to STOPPED.
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isActive && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    // A stopped current track keeps whatever state the checks
                                    // above left.
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flags and DOWNLOADED states are
                    // reconciled.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            if (cacheService.isCached(url))
                            {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                                        cacheService.setDownloaded(url, true);
                                    else
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread and redraws the list only when the walk changed something and the
         * task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;
            // The null check on recyclerView avoids touching the list if it has no view.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
