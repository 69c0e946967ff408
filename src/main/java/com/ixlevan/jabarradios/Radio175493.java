/*
 * Shows one radio station's playlist in a RecyclerView and drives a bound AudioService from the
 * play, pause, stop, previous and next controls, the row clicks and the row context menu. When the
 * track arrays are expandable, the playlist comes from the Radio175493_PlaylistManager service.
 * Load, expand and save requests go out as intents, results come back as local broadcasts, and the
 * finished playlist is handed over through the manager's static last-playlist slot. Otherwise the
 * playlist is built in place from the resource arrays. The service is bound and the three
 * receivers are registered in onStart, and all are released again in onStop. AudioServiceReceiver
 * updates the title, the elapsed time, the seek bar and the buttons only while the service is
 * playing this screen's playlist.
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

/**
 * Acts as the click listener for the control buttons and as both the row-click and the
 * context-menu listener that refreshPlaylistView passes to PlaylistAdapter. The row position
 * therefore reaches onItemClick and onCreateItemContextMenu directly.
 */
public class Radio175493 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" theme name.
     */
    private static AndromoActivity.ParentActivityResolver themeHelper = new AndromoActivity.ParentActivityResolver();
    private static boolean defaultEnabled = true;

    /**
     * Actions sent to Radio175493_PlaylistManager by requestPlaylistLoad, expandPlaylist and
     * savePlaylist; each is started with startService rather than bound.
     */
    private static final String MANAGER_EXPAND = "com.ixlevan.jabarradios.Radio175493.PlaylistManager.action.EXPAND";
    private static final String MANAGER_LOAD = "com.ixlevan.jabarradios.Radio175493.PlaylistManager.action.LOAD";
    private static final String MANAGER_SAVE = "com.ixlevan.jabarradios.Radio175493.PlaylistManager.action.SAVE";

    /**
     * Replies from the playlist manager. onStart registers PlaylistManagerReceiver for all five
     * through the LocalBroadcastManager, so they arrive only while the activity is started.
     */
    private static final String PLAYLIST_LOADED = "com.ixlevan.jabarradios.Radio175493.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.ixlevan.jabarradios.Radio175493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.ixlevan.jabarradios.Radio175493.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.ixlevan.jabarradios.Radio175493.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = "com.ixlevan.jabarradios.Radio175493.PlaylistManager.broadcast.ERROR";

    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultStationId,
     * and the share actions use its station name when no better text is found.
     */
    int stationId = -1;

    /**
     * Always yields "radio_event", because the literal is lower-cased before the suffix is
     * appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Holds the sound kind (1 ringtone, 2 notification, 3 alarm) and is also used as the
     * permission request code. pendingPermissionType beside it holds the list position. Both are
     * -1 when nothing waits for a permission answer, and both are reset once the answer has been
     * handled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * ACTION_PLAY goes inside the PendingIntent that the cache service fires after a download;
     * ACTION_START_PLAYER is the intent used only for binding in onStart.
     */
    private final static String ACTION_PLAY = "com.ixlevan.jabarradios.audio.action.PLAY";
    private final static String ACTION_START_PLAYER = "com.ixlevan.jabarradios.audio.action.START";

    private final static String ACTION_DOWNLOAD_AUDIO = "com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD";
    private final static String ACTION_DELETE_AUDIO = "com.ixlevan.jabarradios.AudioCache.action.DELETE";

    /**
     * Broadcasts from the audio service that AudioServiceReceiver handles; it ignores all of them
     * unless the service is playing this screen's playlist.
     */
    private final static String ACTION_STATE_CHANGED = "com.ixlevan.jabarradios.broadcast.STATE_CHANGED";
    private final static String ACTION_TRACK_CHANGED = "com.ixlevan.jabarradios.broadcast.TRACK_CHANGED";
    private final static String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String ACTION_POSITION_CHANGED = "com.ixlevan.jabarradios.broadcast.POSITION_CHANGED";
    private final static String ACTION_ERROR = "com.ixlevan.jabarradios.broadcast.ERROR";

    /**
     * Extra keys shared with AudioService, AudioCacheService and the playlist manager; both sides
     * must use the same strings for the values to be found.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ixlevan.jabarradios.extra.TRACK_INDEX";
    private final static String EXTRA_SEEK_POSITION = "com.ixlevan.jabarradios.extra.SEEK_POSITION";
    private final static String EXTRA_NOW_PLAYING_TEXT = "com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT";
    private final static String EXTRA_STATE = "com.ixlevan.jabarradios.extra.STATE";
    private final static String EXTRA_ERROR_MESSAGE = "com.ixlevan.jabarradios.extra.ERROR_MESSAGE";
    private final static String EXTRA_PLAYER_TYPE = "com.ixlevan.jabarradios.extra.PLAYER_TYPE";
    private final static String EXTRA_PLAYLIST_ID = "com.ixlevan.jabarradios.extra.PLAYLIST_ID";
    private final static String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX";
    private final static String EXTRA_TITLE = "com.ixlevan.jabarradios.extra.TITLE";
    private final static String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT";
    private final static String EXTRA_AUTOPLAY = "com.ixlevan.jabarradios.extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = "com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT";
    private final static String EXTRA_FROM_URI = "com.ixlevan.jabarradios.extra.FROM_URI";

    /**
     * Extras for the playlist manager. The *_RES_ID keys carry array resource ids rather than the
     * arrays themselves, so the manager reads the track lists from resources.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Request code for the system write-settings screen; onActivityResult compares against it to
     * replay a pending sound setting.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These three values are both the context-menu group ids added in onCreateItemContextMenu and
     * the request codes passed to requestPermissions. onRequestPermissionsResult can therefore
     * tell from the request code alone which sound type was asked for.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Group ids compared in onContextItemSelected. For every context entry, the item id is the row
     * position and the group id is the action.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_START_PLAYING = 14;
    private static final int MENU_RESUME_PLAYING = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP_PLAYING = 17;
    private static final int MENU_REMOVE_FROM_PLAYLIST = 18;
    private static final int MENU_REMOVE_FROM_DEVICE = 19;

    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already
     * showing instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Defaults until applyToolbarColors runs in onCreate; the icon color tints the control buttons
     * and the title and time text.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarSwatchColor;
    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared only in onDestroy.
     * serviceBound and bindRequested keep onStart from asking for a second binding while one is
     * pending or active.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set by cacheConnection. Null means every cache action falls back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * The list shown on screen. It is replaced by the manager's result, or by the service's own
     * instance when both describe the same list, so index and state changes are shared.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Gate which context-menu entries onCreateItemContextMenu adds and which ones
     * onContextItemSelected will act on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Flipped by blinkRunner on each tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean timeTextVisible = false;

    /**
     * Non-null exactly while registered: created and registered in onStart, and unregistered and
     * nulled in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True only for a fresh instance that was not opened from the notification; the first track
     * then starts automatically once both the service and the playlist exist.
     */
    private boolean autoPlayOnStart;

    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread;
     * track-info results use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Cached lazily by findViewById. trackTitleView is nulled in onStop and playTrack so that the
     * next syncPlaybackState writes the title again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    /**
     * The last text passed to setTrackTitle; saved in instance state and reapplied in onCreate
     * after recreation.
     */
    private String statusText;

    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * True from the moment showTrackInfo fills the fields until the info dialog's OK button or
     * cancel; onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The stream URL that isNewTrackHtml compares against; a live stream whose URL equals it skips
     * the StreamInfoTask lookup.
     */
    volatile String lastBadHtml;
    /**
     * The row whose info lookup is in progress. It is saved in instance state, and a non-null
     * value after recreation makes onCreate request the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;

    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Text for the five sections of the track-info dialog. showTrackInfo fills them, instance
     * state preserves them, and onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The running info lookup (stream, asset or remote). It is cancelled in onDestroy and when the
     * progress dialog is cancelled.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * The toolbar refresh item whose action view is expanded to show progress; it is null until
     * the menu is created or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    private static final String STATE_REFRESH_SPINNING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * refreshSpinning remembers a spinner request made before the menu existed. needRefreshAction
     * decides whether the refresh item stays in the menu. playlistExpandable decides whether the
     * manager round trips happen at all. All three survive recreation through instance state.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once by refreshPlaylistView or by onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is
     * recreated for a configuration change, and reset in onPause.
     */
    private boolean configChanging;

    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the broadcast manager, the controls and the list must exist before
        // the playlist branch below, because refreshPlaylistView needs the RecyclerView and the
        // layout manager.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio175493_activity_title);

        // The controls layout is swapped into the stub at run time. setInflatedId(-1) leaves the
        // inflated root without a new id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and it gets this activity as its
        // click listener when present in the layout.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which lets it skip a full relayout on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {

            stationId = StationNames.getDefaultStationId(this);
        }

        boolean isFreshInstance;

        boolean loading;
        // A null bundle means a new instance; otherwise the track-info, refresh and status fields
        // come back from onSaveInstanceState. loading becomes true when an info lookup was in
        // progress at save time.
        if (savedInstanceState == null) {

            isFreshInstance = true;
            loading = false;
        } else {

            isFreshInstance = false;

            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            loading = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restoring the title through setTrackTitle writes both the field and the view, so the
            // control bar shows the last status text immediately.
            if (statusText != null) {

                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(STATE_REFRESH_SPINNING);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null) {

            // Read only for a new instance, so a rotation does not start the same track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = isFreshInstance && !fromNotification;

        // When the manager is not busy loading, this instance decides how to get the playlist.
        // When it is busy, a broadcast will deliver the playlist later.
        if (!Radio175493_PlaylistManager.isLoading(this)) {

            // Expandable track lists go through the manager; the rest are built here from the four
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio175493_track_types, R.array.Radio175493_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist file older than 86400000 ms (24 × 60 × 60 × 1000, one day) is
                // not reused; onRestart uses the same one-day window.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || loading) {

                    // force a fresh load while track info is shown or being fetched
                    maxAgeMillis = 0L;
                }

                requestPlaylistLoad(maxAgeMillis);
            } else {

                // A playlist that does not expand is built synchronously from the files, titles,
                // descriptions and types arrays, with shuffle taken from preferences and repeat
                // off, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.tag = "Radio175493/radio_playlist_18";

                expander = expander.addTracks(this,
                        R.array.Radio175493_track_files,
                        R.array.Radio175493_track_titles,
                        R.array.Radio175493_track_descriptions,
                        R.array.Radio175493_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {

            // While the manager is still working, only a new instance recomputes the expandable
            // flags; a restored one keeps the values read from the bundle.
            if (isFreshInstance) {

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio175493_track_types, R.array.Radio175493_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is in the middle of an expansion, the spinner is requested so that
            // the refresh item shows progress until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            if (Radio175493_PlaylistManager.isExpanding(this)) {

                startRefreshing();
            }
        }

        // Makes the hardware volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the current display rotation is recorded here.
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {

            lastRotation = display.getRotation();
        }

        // -1 means no accent color is known yet, so applyToolbarColors derives one from the
        // toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio175493_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means none was found, in which case only the accent is applied; otherwise the
     * controls bar is painted in the swatch color first.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {

        if (swatch != -1) {
            toolbarSwatchColor = swatch;

            LinearLayout targetView = findViewById(R.id.music_controls);
            if (targetView != null) {
                targetView.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(accent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Picks the icon color and tints the play, pause and stop icons with SRC_IN, which keeps each
     * icon's shape (its alpha) and replaces its color. It also colors the title and time text.
     * With color -1 and no toolbar theme attribute (id 0), toolbarIconColor keeps its previous
     * value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // no color given: take it from the toolbar theme
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, themeResId));
                toolbarIconColor = color;
            }
        } else {
            toolbarIconColor = color;
        }

        // The text color starts as the icon color and is then adjusted against the toolbar's
        // primary color when a toolbar theme exists.
        toolbarTextColor = toolbarIconColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarTextColor = ThemeUtils.adjustForBackground(
                    ThemeUtils.getPrimaryColor(this, toolbarThemeResId), toolbarIconColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarIconColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarIconColor);
        }
        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored PLAYLIST_MODE wins; otherwise the mode comes from the screen's list, then from
     * the service, and is SEQUENTIAL when neither is available.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // ShuffleMode name, so preferences must only ever hold values written by
            // setPlaylistMode.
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
     * Applies the mode to the screen's playlist and to the service's playlist (they may be
     * different objects), then persists the enum name under PLAYLIST_MODE so getPlaylistMode
     * prefers it from then on. The toast is shown only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {

            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call already sees the
                // new value.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Pushes the mode to the service, the local playlist and preferences under REPEAT_MODE.
     * Without a bound service only the local copy and the stored value change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * A fixed preferences file shared across audio screens, separate from
     * getPreferences(MODE_PRIVATE), which holds this activity's list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager to read the saved playlist file if it is younger than maxAgeMillis. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                MANAGER_LOAD, null, this, Radio175493_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, "Radio175493_playlist.json");
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLIS, maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager. A playlist built without
     * addTracks but with the tag, modes and owner goes into the manager's static slot first, so
     * the manager starts from these settings. The manager is told to save after expanding, and the
     * spinner starts until a reply arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(MANAGER_EXPAND, null,
                getApplicationContext(), Radio175493_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.tag = "Radio175493/radio_playlist_18";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio175493_PlaylistManager.setLastPlaylist(expander.build());

        expandIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio175493_track_files);
        expandIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio175493_track_titles);
        expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio175493_track_descriptions);
        expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio175493_track_types);
        expandIntent.putExtra(EXTRA_FILENAME, "Radio175493_playlist.json");
        expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expandIntent);

        startRefreshing();
    }

    /**
     * The current playlist is placed in the manager's static slot before the save intent is sent,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(MANAGER_SAVE, null, this, Radio175493_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_FILENAME, "Radio175493_playlist.json");
        Radio175493_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it later, then restores the
     * scroll position and applies any pending auto-play. In the play test, && binds before ||, so
     * playback starts when the service is stopped, or when it is paused on a different list. With
     * autoPlayTrack 2 and a stopped service, playTrack(2) runs and autoPlayTrack goes back to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio175493));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play needs both a playlist and a bound service; if either is missing, the flags
        // stay set and onServiceConnected applies them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * With the menu item present, its action view is expanded right away and nothing is left
     * pending; otherwise refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        boolean spinning;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            spinning = false;
        } else {
            // the menu item isn't there yet; start once the menu is created
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    /**
     * Collapsing does nothing if the menu was never created, but the pending flag is always
     * cleared, so a late menu does not start spinning.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so returning to the screen or recreating it
        // lands on the same rows.
        saveListState();

        configChanging = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state name and current index, in this activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = 0;
        }

        SharedPreferences preferences;

        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putInt("listIndex", firstVisiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int savedListPosition = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedListPosition);
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that Playlist.isSameAs treats as
     * this screen's list; most playback UI updates are gated on it.
     */
    private boolean isPlayingOwnPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending info item, the info dialog texts and its scroll offset, plus the
        // refresh flags and status text, so onCreate can rebuild the dialogs and menu state after
        // recreation.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored trackInfoScrollY is not written to the bundle.
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_REFRESH_SPINNING, refreshSpinning);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle restoredState) {
        super.onRestoreInstanceState(restoredState);
    }

    /**
     * On return from the stopped state, an expandable list is refreshed according to the manager's
     * stored status: EXPANDED triggers a new expansion, and SAVED reloads the file if it is under
     * a day old. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Radio175493_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {

                requestPlaylistLoad(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference can change while the screen is stopped, so it is read again
        // each time the screen starts.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding is requested only once per start. serviceBound and bindRequested are both reset
        // in onStop after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The binding intent carries ACTION_START_PLAYER and player type 3; the service is
            // created if needed because of BIND_AUTO_CREATE.
            Intent audioIntent = new Intent(
                    ACTION_START_PLAYER, null, this, AudioService.class);
            audioIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
            ServiceConnection connection = playerConnection;
            bindService(audioIntent, connection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if absent, so calling onStart twice without
        // onStop cannot register it twice.
        if (audioReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date immediately in case the service is already connected from
        // an earlier bind.
        syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving, so a later
        // onRestart or onCreate can load it from the file.
        if (playlistExpandable) {
            if (!Radio175493_PlaylistManager.isSaving(this)) {

                savePlaylist();
            }
        }

        // The cache check task is cancelled before unbinding, so it stops its per-row loop at the
        // next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            ServiceConnection connection = this.playerConnection;
            unbindService(connection);
            serviceBound = false;
            bindRequested = false;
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

        // The cached title and seek bar references are dropped so the next start looks them up
        // again; syncPlaybackState rewrites the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {

        // Cancelling the running lookup here prevents its listener from calling back into a
        // destroyed activity's dialogs.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo* fields each time it is shown. Every section
        // follows the same rule: heading, divider line and text are visible for non-empty text and
        // GONE otherwise. A missing title falls back to the track_has_no_title string.
        if (id == DIALOG_TRACK_INFO) {

            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;
            View titleLine;
            View headingView;

            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {

                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

                    textView.setText(trackInfoTitle);
                } else {

                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            headingView = trackInfoView.findViewById(R.id.artist_heading);

            titleLine = trackInfoView.findViewById(R.id.artist_line);

            textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);

            titleLine = trackInfoView.findViewById(R.id.album_line);

            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);

            titleLine = trackInfoView.findViewById(R.id.year_line);

            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);

            titleLine = trackInfoView.findViewById(R.id.shoutcast_line);

            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);

            titleLine = trackInfoView.findViewById(R.id.description_line);

            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The restore scroll is posted so it runs after the text has been laid out;
                    // scrolling before layout would be clamped to the old content height.
                    ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {

                        final ScrollView fScrollView = scrollView;
                        fScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                fScrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Preparing the progress dialog is what starts the lookup. With no pending item, the
            // dialog removal is posted rather than done inline, because the dialog is still in the
            // middle of being shown.
            final AudioItem item = pendingTrackInfoItem;
            if (item == null) {

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // For live streams, a lookup runs only if the URL differs from lastBadHtml; otherwise
            // the info dialog opens at once with the empty status, which showTrackInfo treats as
            // having no station data.
            if (item.type.isLiveStream()) {

                if (isNewTrackHtml(item.uri)) {
                    pendingTrackInfoItem = item;

                    StreamInfoTask.ResultListener listener = new Radio175493StreamInfoListener(this, item);

                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoLoader = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                showTrackInfo(item, ShoutcastStatus.empty());
                return;
            }

            pendingTrackInfoItem = item;

            TrackInfoTask.Listener listener = new Radio175493TrackInfoListener(this, item);

            // Bundled assets are opened by file descriptor, prefixed with the playlist folder when
            // there is one: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
            if (item.isAsset()) {

                AssetInfoTask task = new AssetInfoTask(listener);
                trackInfoLoader = task;
                try {
                    String fileName = item.uri;
                    String sourceFolder = playlist != null ? playlist.folder : null;

                    if (sourceFolder != null && !"".equals(sourceFolder)) {
                        fileName = sourceFolder + "/" + fileName;
                    }
                    AssetFileDescriptor fd = getAssets().openFd(fileName);

                    task.execute(new AssetFileDescriptor[]{fd});
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoLoader = null;
                    pendingTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(item, null);
                            }
                        });
                    }
                }
                return;
            }

            // Any other item is treated as remote and looked up by its URI on a background task.
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoLoader = task;
            task.execute(new String[]{item.uri});
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:

                // The info layout is inflated once per dialog creation and kept in trackInfoView,
                // so onPrepareDialog and onSaveInstanceState can reach its views.
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)

                        .setCancelable(true)
                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel both clear showingTrackInfo; that
                                // clearing stops onPrepareDialog from refilling and instance state
                                // from reopening the dialog.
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

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels only a running lookup,
                                // forgets the pending item and removes the dialog so it is created
                                // fresh next time.
                                if (trackInfoLoader != null) {

                                    trackInfoLoader.cancel(true);
                                    trackInfoLoader = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon when visible, or removed from the menu
        // entirely.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner request made before the
        // menu existed (refreshSpinning) is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the parent's three-argument overload with the inflater and the menu.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int id = item.getItemId();
        boolean handled;
        handled = false;

        switch (id) {
            // Refresh saves the scroll position and then re-expands the playlist from the resource
            // arrays; the spinner runs until the manager replies.
            case R.id.refresh:
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            // The shuffle cases leave handled false, so super.onOptionsItemSelected is still
            // called after the mode has changed.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            // The repeat choices take effect only when a playlist exists; without one, the item
            // falls through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            // Share text is built in order of preference: the service's now-playing title (unless
            // it is the no_track text) plus the current item's URI when it is a URL; then a
            // description of the screen's current row; then the station name. A now-playing title
            // "Morning Show" gives the listening_to text for it, followed by a space and the URI.
            case R.id.share:

                String text = "";
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {

                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sharingIntent);
                handled = true;
                break;
            // The toolbar stop item sends the service's own stop action to the service class it
            // was bound as.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts inside the brackets and
     * no brackets when all three are empty. Title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)". URL items get a space and the URI appended. An item with no title uses its URI
     * alone, and the result is always passed through the listening_to format.
     */
    private String describeTrack(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {

            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {

                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }

                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }

                    } else if (haveYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (audioItem.isUrl()) {

                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + audioItem.uri;
                }

                s = title;
            } else {

                String data = audioItem.uri;
                if (data != null && data.length() > 0) {

                    title = audioItem.uri;
                    s = title;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen replays the pending sound setting if the
        // permission is now granted; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {

            if (canWriteSettings()) {

                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {

                    prepareSoundSetting(pendingPermissionRequest, pendingPermissionType);
                }
            } else {

                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // The service is given this playlist before the play intent, so the track index in the
            // intent refers to this list. The current index is sent, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            if (isPlayingOwnPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {

            if (isPlayingOwnPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when no playlist
            // exists.
            Playlist.RepeatMode repeatMode = playlist != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions (for example RecyclerView.NO_POSITION) are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for valid rows, each with the row position as its item id. The
        // ringtone entry also requires a phone radio, because hasTelephony is checked as well as
        // ringtoneAllowed.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 cannot be a row position, so the item is left to the parent.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int action = item.getGroupId();
        switch (action) {
            // Sound actions first need permission to write system settings. With it,
            // prepareSoundSetting continues to the storage check; without it, the user is sent to
            // the settings screen and the request is kept pending.
            case 1:

                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        this.prepareSoundSetting(1, position);
                    } else {

                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {

                    if (canWriteSettings()) {

                        prepareSoundSetting(2, position);
                    } else {

                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        prepareSoundSetting(3, position);
                    } else {

                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares the description of the chosen row. A missing item or missing playlist shows
            // an error toast instead, and nothing is started.
            case 4:
                Intent sharingIntent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        StationNames.getStationName(this, stationId));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();

                        }
                    } else {

                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }

                break;
            // Only records the row and shows the progress dialog; onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO then starts the matching lookup.
            case MENU_TRACK_INFO:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {

                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            // Only downloadable, non-live items qualify. The play intent is wrapped as a
            // PendingIntent that the cache service fires once the file is in place. It carries the
            // row index, player type, playlist id, manager prefix, title and a second
            // PendingIntent that reloads the saved playlist file.
            case MENU_DOWNLOAD:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {

                        // Each PendingIntent takes its own code from RequestCodes.next(), so the
                        // play and reload intents do not overwrite each other in the system's
                        // pending-intent table.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // play the track once the download has finished
                        Intent intent = new Intent(ACTION_PLAY,
                                null, this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (currentPlaylist != null) {
                            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

                        }
                        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Radio175493_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra(EXTRA_TITLE, title);
                        }

                        String filename = "Radio175493_playlist.json";
                        final Intent fLoadIntent
                                = Radio175493_PlaylistManager.createLoadIntent(this, filename);
                        final PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, RequestCodes.next(), fLoadIntent, 0);

                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadPendingIntent);

                        PendingIntent operation = PendingIntent.getService(this, requestCode, intent, 0);

                        if (operation != null) {
                            // With the cache service bound, the download is queued directly;
                            // otherwise the service is started with the download action and the
                            // same PendingIntent as its autoplay extra.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, operation);
                            } else {

                                Intent serviceIntent = new Intent(ACTION_DOWNLOAD_AUDIO,
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, operation);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();

                        }
                    }
                }

                break;

            // Downloads without autoplay, either by direct call when bound or by starting the
            // cache service with EXTRA_AUTOPLAY false.
            case MENU_DOWNLOAD_ONLY:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent(ACTION_DOWNLOAD_AUDIO,
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it this entry does nothing.
            case MENU_CANCEL_DOWNLOAD:

                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            // Deletes the cached file for the row, directly when bound or via a DELETE intent
            // otherwise.
            case MENU_REMOVE_FROM_DEVICE:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {

                            Intent serviceIntent = new Intent(ACTION_DELETE_AUDIO,
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }

                break;

            case MENU_REMOVE_FROM_PLAYLIST:
                // For a row that is not the service's current track, the position reset and the
                // redraw happen only when the cache service is bound.
                boolean refreshAdapter = false;

                if (audioService != null && playlist != null) {
                    // For the track that is playing from this same list, playback is stopped
                    // first, with auto-resume turned off.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setResumePosition(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {

                            // The row's saved playback position in the cache goes back to 0, so
                            // the track starts over. This needs the cache service to be bound.
                            audioCacheService.setPlaybackPosition(playlist.getKey(position), 0);
                        }

                        refreshAdapter = true;
                    } else {

                        if (audioCacheService != null) {

                            audioCacheService.setPlaybackPosition(playlist.getKey(position), 0);

                            refreshAdapter = true;
                        }
                    }

                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Start and resume share one path: playTrack restarts from the row with resume
            // position turned off.
            case MENU_START_PLAYING:
            case MENU_RESUME_PLAYING:

                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            // Pause and stop act only on the row that is the current track of the service's
            // playlist, when that playlist is the same as this screen's; other rows are ignored.
            case MENU_PAUSE:

                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;

                    audioService.setResumePosition(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case MENU_STOP_PLAYING:

                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;

                    audioService.setResumePosition(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Moves the cursor, takes the item from the adapter and, if the service exists, makes this
     * playlist the service's and sends play for that row. If the service is not bound yet, the
     * same intent is used to bind; otherwise the controls are synced at once. Without a bound
     * service object nothing plays.
     */
    private void playTrack(int position) {

        if (playlist != null) {

            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                audioService.setResumePosition(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(intent);

                // Clearing the cached title view makes the following syncPlaybackState write the
                // new now-playing title.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackState();
                }
            }
        }
    }

    /**
     * Records the request, then checks storage write permission. With it granted, type 1, 2 or 3
     * maps to the RingtoneManager ringtone, notification or alarm type and the pending state is
     * cleared. Without it, a rationale dialog or a direct request follows, using the type as the
     * request code.
     */
    private void prepareSoundSetting(int type, int position) {

        pendingPermissionRequest = type;
        pendingPermissionType = position;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so which separates OK
                                // from cancel; any answer other than OK drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio175493.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:

                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            switch (type) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Records the request and asks, through a dialog, to open the system screen that grants
     * write-settings access for this package; the answer arrives in onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int position) {

        pendingPermissionRequest = type;
        pendingPermissionType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));

                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:

                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type chosen earlier, and the position comes from
        // pendingPermissionType. grantResults can be empty when the request is interrupted, hence
        // the length check.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Whatever the outcome, the pending request ends here.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Rejects the request with a toast when external storage is not mounted, when there is no
     * playlist or no item at that position, when the item is a live stream, or when a ringtone is
     * asked for on a device without telephony. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {

                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {

                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }
        } else {

            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android 6.0 (M) no runtime grant exists for writing settings, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A device reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, and dismissing by back or by touching outside
        // goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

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
     * Always updates statusText, even when the view is not found, so the text can still be saved
     * and restored.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Pause shows only while playing this screen's list; in every other case play is shown, so
     * playback of another list looks idle here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean playingOwnPlaylist = playing && isPlayingOwnPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingOwnPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingOwnPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only while the service plays this list. The title is written only when the cached view
     * reference is null. The time shows "0:00" when there is no track or the position is -1. While
     * playing, progressUpdater is scheduled to run after one second.
     */
    private void syncPlaybackState() {
        if (audioService != null && isPlayingOwnPlaylist()) {

            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands the loaded playlist to the service, keeping its current track if it is the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service's list does not match the current playlist, the loaded list
                // must be the same list as the service's, or the handover stops here. Its current
                // index is repaired first: the service's own index is used if its item is the one
                // playing; otherwise the playing item is searched for by identity, then by URI.
                Playlist.prepareComparison();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    int position = serviceList.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            position = loadedPlaylist.indexOf(serviceItem);
                            // Example: the service plays an item whose object is not in the loaded
                            // list but whose URI is at index 4, so index 4 becomes current. If no
                            // match is found, the index stays -1 and the cursor is left unchanged.
                            if (position == -1) {
                                position = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(position)) {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }

                // The loaded list takes the service's playback state so the rows show the right
                // playing or paused marker.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException instead of showing an empty name.
     */
    private String getSoundTypeName(int type) {
        int resourceId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resourceId);
    }

    /**
     * Called when a lookup finishes. The lookup state is cleared at once, and the dialog work is
     * posted to the UI thread. Station data, when present and not the empty sentinel, adds its
     * title after two line separators and a status block with listener counts and bitrate. Artist,
     * album and year are always blanked.
     */
    void showTrackInfo(AudioItem item, ShoutcastStatus result) {
        trackInfoLoader = null;

        pendingTrackInfoItem = null;

        if (handler != null) {

            final AudioItem fItem = item;
            final ShoutcastStatus fResult = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ShoutcastStatus.empty() is compared by reference, so only that exact
                    // instance counts as "no station data".
                    if (fResult != null
                            && fResult != ShoutcastStatus.empty()) {
                        String delim = System.getProperty("line.separator");

                        String t = fResult.getTitle();
                        if (t.length() > 0) {
                            t = fItem.title + delim + delim + t;
                        } else {
                            t = fItem.title;
                        }

                        trackInfoTitle = t;

                        t = getString(fResult.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + delim
                                + getString(R.string.metadata_current_listeners, fResult.currentListeners,
                                fResult.uniqueListeners) + delim
                                + getString(R.string.metadata_peak_listeners,
                                fResult.peakListeners) + delim
                                + getString(R.string.metadata_max_listeners,
                                fResult.maxListeners) + delim
                                + getString(R.string.metadata_bitrate, fResult.bitrate);

                        trackInfoShoutcast = t;
                    } else {

                        trackInfoTitle = fItem.title;

                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = fItem.description;

                    trackInfoScrollY = 0;

                    // Setting showingTrackInfo before showDialog makes onPrepareDialog fill the
                    // views for this call.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(fItem.uri);
                }
            });
        }
    }

    private boolean isNewTrackHtml(String url) {
        // A null URL never counts as new, so no stream lookup starts for it.
        return url != null && !url.equals(lastBadHtml);
    }

    // called by the track info listener when its lookup is done
    void dismissProgress() {
        trackInfoLoader = null;
    }

    /**
     * Resets the saved scroll offset so the next info dialog opens at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Forgets the pending info item, so recreation no longer treats a lookup as running.
     */
    void updatePlaybackControls() {
        pendingTrackInfoItem = null;
    }

    /**
     * Turns service broadcasts into control updates: Playing and Preparing stop the blink and show
     * the time, Paused starts the blink, and Stopped resets the seek bar, time and title. Every
     * state change also redraws the rows so their markers match the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingOwnPlaylist()) {

                return;
            }

            if (ACTION_STATE_CHANGED.equals(intentAction)) {
                String stateString = intent.getStringExtra(EXTRA_STATE);

                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Enum.valueOf throws for a missing or unknown state string, so the service must
                // always send EXTRA_STATE with a PlaybackState name.
                AudioService.PlaybackState newPlaybackState
                        = AudioService.PlaybackState.valueOf(stateString);

                switch (newPlaybackState) {
                    case Playing:

                        syncPlaybackState();

                        updatePlayPauseButtons(true);

                        if (blinkRunner != null) {
                            if (currentTimeView != null) {

                                blinkRunner.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinkRunner != null) {

                            blinkRunner.start();
                        }

                        break;

                    case Stopped:

                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkRunner != null) {

                            if (currentTimeView != null) {

                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked on stop unless it already holds the no_track text.
                        if (statusText != null) {

                            if (!statusText.equals(getString(R.string.no_track))) {

                                setTrackTitle("");
                            }
                        }

                        break;

                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkRunner != null) {
                            if (currentTimeView != null) {

                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(intentAction)) {

                if (seekBar != null) {

                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {

                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(intentAction)) {

                // An empty now-playing text shows no_track. A real text that arrives while the
                // service is stopped is replaced by an empty title, unless the title already says
                // no_track.
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {

                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {

                            if (statusText != null) {

                                if (!statusText.equals(getString(R.string.no_track))) {

                                    text = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if (ACTION_TRACK_CHANGED.equals(intentAction)) {

            } else if (ACTION_ERROR.equals(intentAction)) {

                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts from
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        private static final String ACTION_RINGTONE_SET
                = "com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET";
        private static final String ACTION_RINGTONE_ERROR
                = "com.ixlevan.jabarradios.SetRingtoneService.ERROR";

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!ACTION_RINGTONE_SET.equals(intentAction)) {
                ACTION_RINGTONE_ERROR.equals(intentAction);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's last playlist
     * with repeat OFF and the stored shuffle mode, sync it with the service and redraw. LOADED
     * also saves it and refreshes the controls. NOT_LOADED falls back to expansion. EXPANDED and
     * ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean isPlaying = false;

            if (PLAYLIST_LOADED.equals(intentAction)) {
                // isPlaying is decided before the playlist is replaced: true when the service has
                // no list or holds the same list as the old one.
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio175493_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {

                    Radio175493.this.playlist = loadedPlaylist;
                    Radio175493.this.playlist.repeatMode = repeatMode;
                    Radio175493.this.playlist.shuffleMode = shuffleMode;

                    Radio175493.this.syncServicePlaylist(Radio175493.this.playlist);

                    Radio175493.this.refreshPlaylistView();

                    // The loaded list is written back at once, which refreshes the file's age for
                    // the next maxAge check.
                    Radio175493.this.savePlaylist();

                    if (isPlaying) {
                        // audioService is non-null here, because isPlaying can only be true when
                        // it was non-null above.
                        Radio175493.this.audioService.setPlaylist(Radio175493.this.playlist);
                        Radio175493.this.audioService.playerType = 3;
                    }

                    Radio175493.this.syncPlaybackState();

                    if (Radio175493.this.audioService != null && Radio175493.this.isPlayingOwnPlaylist()) {

                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {

                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else if (Radio175493.PLAYLIST_NOT_LOADED.equals(intentAction)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (Radio175493.PLAYLIST_EXPANDED.equals(intentAction)) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio175493_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {

                    Radio175493.this.playlist = loadedPlaylist;
                    Radio175493.this.playlist.repeatMode = repeatMode;
                    Radio175493.this.playlist.shuffleMode = shuffleMode;

                    Radio175493.this.syncServicePlaylist(Radio175493.this.playlist);

                    Radio175493.this.refreshPlaylistView();

                    if (isPlaying) {
                        Radio175493.this.audioService.setPlaylist(Radio175493.this.playlist);
                        Radio175493.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even if the manager left no playlist in its slot.
                stopRefreshing();
            } else if (Radio175493.PLAYLIST_SAVED.equals(intentAction)) {

            } else if (Radio175493.PLAYLIST_ERROR.equals(intentAction)) {

                // The status travels as an enum name; only ERROR_EXPANDING changes anything here.
                String stringStatus = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");

                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

                    switch (status) {
                        case ERROR_EXPANDING:

                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and service references the task reads.
         */
        Radio175493 radio;

        @Override
        protected void onCancelled() {
        }

        /**
         * Walks every row and repairs its cache record against the files on disk and the player. A
         * row marked downloaded whose file is missing, or any such row when scanForCachedFiles is
         * false, loses the downloaded mark. A DOWNLOADED state with a file present regains the
         * mark; without a file it goes to NONE. Returns whether any row changed.
         */
        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean updateList = false;

            if (radio.playlist != null && radio.audioCacheService != null) {

                boolean scanForCachedFiles = NetworkState.isAvailable();
                boolean processQueued = NetworkState.isAutoDownloadEnabled();

                if (radio.audioService != null) {

                    boolean isPlayingOwnPlaylist = radio.playlist
                            .isSameAs(radio.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands in as the current
                    // item, so testingCurrent is false for every row.
                    AudioItem currentAudioItem = isPlayingOwnPlaylist
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();

                    String currentURI;
                    boolean testingCurrent;
                    AudioItem item;
                    CacheItem cacheItem;

                    int listSize = radio.playlist.size();
                    for (int i = 0; i < listSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        item = radio.playlist.getItem(i);
                        if (item != null) {
                            currentURI = item.uri;

                            testingCurrent = item.isSameAs(currentAudioItem);

                            if (radio.audioCacheService.isCached(currentURI)) {
                                cacheItem = radio.audioCacheService.getItem(currentURI);
                                if (cacheItem.downloaded) {

                                    boolean checkFile
                                            = scanForCachedFiles
                                            && radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(radio.audioCacheService.getFilePath(
                                            cacheItem.fileName))).exists();

                                    if (!checkFile) {

                                        radio.audioCacheService.setDownloaded(currentURI, false);

                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean checkFile
                                            = scanForCachedFiles
                                            && radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(radio.audioCacheService.getFilePath(
                                            cacheItem.fileName))).exists();

                                    if (checkFile) {

                                        radio.audioCacheService.setDownloaded(currentURI, true);
                                    } else {

                                        radio.audioCacheService.setStatus(currentURI,
                                                CacheItem.CacheState.NONE);
                                    }

                                    updateList = true;
                                }

                                // Queued downloads start only when auto-download is enabled and
                                // the item is downloadable and not live. PLAYING or STREAMING
                                // marks on rows other than the one playing here become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (processQueued && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {

                                    if (!isPlayingOwnPlaylist || !testingCurrent) {

                                        radio.audioCacheService.setStatus(currentURI,
                                                CacheItem.CacheState.STOPPED);

                                        updateList = true;
                                    }
                                }
                            }

                            // The playing row is marked STREAMING or PLAYING depending on the
                            // service, or PAUSED; a stopped current row keeps whatever it had.
                            if (isPlayingOwnPlaylist && testingCurrent) {

                                if (radio.audioService.isPlaying()) {

                                    if (radio.audioService.isStreaming()) {

                                        radio.audioCacheService.setStatus(currentURI,
                                                CacheItem.CacheState.STREAMING);
                                    } else {

                                        radio.audioCacheService.setStatus(currentURI,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    updateList = true;
                                } else if (radio.audioService.isPaused()) {

                                    radio.audioCacheService.setStatus(currentURI,
                                            CacheItem.CacheState.PAUSED);

                                    updateList = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a bound player only the file checks run; continue skips rows that
                    // need no change, so updateList is set only when a record was rewritten.
                    String currentURI;
                    AudioItem item;
                    CacheItem cacheItem;

                    int listSize = radio.playlist.size();
                    for (int i = 0; i < listSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        item = radio.playlist.getItem(i);
                        if (item != null) {
                            currentURI = item.uri;
                            if (radio.audioCacheService.isCached(currentURI)) {
                                cacheItem = radio.audioCacheService.getItem(currentURI);
                                if (cacheItem.downloaded) {

                                    boolean checkFile
                                            = scanForCachedFiles
                                            && radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(radio.audioCacheService.getFilePath(
                                            cacheItem.fileName))).exists();

                                    if (!checkFile) {

                                        radio.audioCacheService.setDownloaded(currentURI, false);
                                    } else {

                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean checkFile
                                            = scanForCachedFiles
                                            && radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(radio.audioCacheService.getFilePath(
                                            cacheItem.fileName))).exists();

                                    if (checkFile) {

                                        radio.audioCacheService.setDownloaded(currentURI, true);
                                    } else {

                                        radio.audioCacheService.setStatus(currentURI,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {

                                    continue;
                                }

                                updateList = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {

                AudioCacheService cacheService = radio.audioCacheService;

            }

            return updateList;
        }

        /**
         * Rows are redrawn only if something changed and the task was not cancelled in the
         * meantime.
         */
        @Override
        protected void onPostExecute(Boolean updateList) {
            if (!isCancelled()) {
                if (updateList) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * On connection, takes the service from the binder and syncs the controls, blinking if paused
     * on this list. An empty service gets this playlist. A service holding the same list replaces
     * the screen's copy, so both share one instance. Pending auto-play then runs with the same
     * stopped-or-paused-elsewhere test as refreshPlaylistView.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;

            audioService = (AudioService) serviceBinder.serviceReference.get();

            serviceBound = true;

            syncPlaybackState();

            if (audioService != null && isPlayingOwnPlaylist()) {

                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {

                        blinkRunner.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {

                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                } else {

                    if (playlist.isSameAs(serviceList)) {

                        // From here on, index and state changes made by the service appear
                        // directly in this screen's list and adapter.
                        playlist = serviceList;

                        audioService.playerType = 3;
                        audioService.setResumePosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // && binds before ||: auto-play is allowed when the service is stopped, or when it
                // is paused on a different list.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {

                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else {

                    if (autoPlayOnStart) {

                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops on disconnection; audioService keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it records the cache key file name and then loads this
     * screen's cache file, unless that file is missing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            cacheBound = true;

            Radio175493.this.audioCacheService.saveCacheKey("audio_cache.dat");

            Radio175493.this.audioCacheService.loadIfNotMissing("Radio175493_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            pendingCallback = null;
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCallback;

    // Flashes the elapsed time while playback is paused.
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;

                if (timeTextVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);

                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Reads the service position once per second while playing, updates the seek bar when cached
     * and the time text, and reposts itself on whichever view is available. A position of -1 shows
     * "0:00", and the seek bar is set to -1 in that case.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {

                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
