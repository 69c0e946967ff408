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
 * A class representing the main activity of the Radio app.
 */
public class Radio175491
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Constants
    private static final String EVENT_PREFIX = "Radio";
    /**
     * Named preferences file read and written by getAudioPrefs, holding PLAYLIST_MODE and
     * REPEAT_MODE; the list scroll position lives in the activity's own getPreferences store
     * instead.
     */
    private static final String PREFS_FILENAME = "com.ixlevan.jabarradios.AudioActivity";
    /**
     * Request code for the system write-settings screen; onActivityResult compares against it, and
     * its value differs from the ringtone request codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int; passed to
     * loadPlaylistWithMaxAge when a saved playlist file may be reused.
     */
    private static final long MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000); // One day (in milliseconds)
    /**
     * Written to audioService.playerType and to every PLAYER_TYPE extra whenever this activity
     * hands its playlist to the service.
     */
    private static final int RADIO_PLAYER_TYPE = 3;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog each
     * time showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog is removed with removeDialog after each use, so the next showDialog
     * builds it again and onPrepareDialog starts a fresh fetch.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Request codes (also used as context menu group ids)
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes serve three roles: context menu group ids, runtime permission request codes and
     * values of pendingRequestCode; onRequestPermissionsResult and saveWithStoragePermission map
     * each one back to a RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    // Static data
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentActivityResolver parentResolver =
        new AndromoActivity.ParentActivityResolver();

    // Color theme
    private int toolbarColor;
    /**
     * Starts at -1, which onCreate treats as unset and replaces with
     * StationNames.getDefaultStationId; it is later passed to StationNames.getStationName when
     * share text has no track details.
     */
    int defaultColor = -1;

    // Ringtone request state
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, carries a ringtone request across the settings screen and
     * the permission dialogs; -1 in either means nothing is pending, and every success, refusal or
     * cancel path sets both back to -1.
     */
    private int pendingItemIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences, so the initial STREAM value holds only until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused for every status message, so quick toggles of shuffle or repeat replace the visible
     * text instead of queueing new toasts.
     */
    private Toast statusToast = null;
    private String statusText; // maintains the most recent title text

    // Color filters for the control icons
    private int iconColor = 0xdfffffff;
    /**
     * Tint for the control icons and labels; applyToolbarColor replaces both values once theme or
     * swatch colors are known.
     */
    private int iconColorShade = 0xdfffffff;

    // Services
    private AudioService audioService;
    /**
     * True only between onServiceConnected and unbinding; serviceBinding is set as soon as
     * bindService is requested, so onStart does not bind a second time while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when cacheConnection connects; while it is null, cache actions are sent as startService
     * intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheStatusHelper cacheObserver;
    private CacheSyncTask cacheTask;

    /**
     * Each receiver is non-null exactly while it is registered: onStart registers only null ones,
     * and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags gate both the context menu entries offered in onCreateItemContextMenu and the
     * handling of those entries in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every BlinkTimer tick, so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it; used
     * to change dialogs after the current call has returned.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Obtained in onCreate; all receivers here use this local manager, so they only see broadcasts
     * sent inside the app.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced by the service's copy when the service already plays the same list, or by the
     * manager's playlist after a load or expansion.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog from the info
     * fields; onSaveInstanceState reads its scroll position.
     */
    private View infoView;

    // Track state UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;

    /**
     * Null until onCreateOptionsMenu keeps the refresh entry; showRefreshItem sets progressPending
     * instead when it is still null.
     */
    private MenuItem refreshItem;

    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh create, otherwise -1; consumed once by
     * whichever runs first with both the service and the playlist ready, the connection callback
     * or updateList.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh start that did not come from a notification; cleared after the first chance
     * to start track 0.
     */
    private boolean autoPlayOnStart;

    // Progress
    private boolean progressPending;
    /**
     * Whether the refresh menu entry is kept; like progressPending and playlistExpandable, it is
     * saved in onSaveInstanceState and restored in onCreate.
     */
    private boolean refreshNeeded;

    // Playlist
    private boolean playlistExpandable;
    /**
     * Set while a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Track info
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Non-null while a track info fetch is pending; onSaveInstanceState stores it so onCreate can
     * tell a fetch was in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream URI in isNewHtml; saved under the key "LastBad7Html" and
     * restored in onCreate.
     */
    volatile String lastHtml;

    /**
     * True while the info dialog is on screen; both its OK button and its cancel handler set it
     * back to false.
     */
    boolean showingTrackInfo;

    /**
     * Connection to AudioService; the connect callback decides whose playlist wins and performs
     * any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the service object; the
            // code below checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the title, time and buttons as soon as the service is known, before the
            // playlist is reconciled.
            updatePlayerUi();
            // Restarts the blinking time label when the service is paused on this activity's
            // playlist.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only if it is the same list as ours; a
                // different list is left alone so its playback is not disturbed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of this playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here the activity and the service share one Playlist object, so
                        // index changes made by either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setResumePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setResumePosition(false);
                }
                // && binds tighter than ||, so auto-play is allowed when the service is stopped,
                // or when it is paused on a different playlist; paused on this same playlist never
                // auto-plays.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit AutoPlayTrack index wins over the fresh-start rule; both requests
                // are cleared whether or not playback started, so they fire at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // On a fresh start with no explicit index, the first track is played.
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
            // Only the bound flag is cleared; audioService keeps the old reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Once connected, the cache service is given the key file name and asked to load this
            // screen's cache data file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.saveCacheKey("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio175491_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache observer is dropped with the connection.
            cacheObserver = null;
        }
    };

    // Toggles the time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on every BlinkTimer tick; it does nothing until timeView has been looked up by
            // setTimeText.
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Re-posts itself every 1000 ms only while the service reports playing, so the loop
            // stops by itself after a pause or stop; updatePlayerUi and the Playing broadcast
            // start it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position, and the label then
                    // shows "0:00"; the seek bar receives the raw value either way.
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
                    return;
                }
                // Without a seek bar the loop runs on timeView instead and only updates the time
                // text.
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
    };

    @Override
    public final void onItemClick(int index) {
        // A negative index means there is no valid row, so nothing is played.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The item id of each entry is the track index and the group id selects the action;
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; notification and alarm sounds do not.
            if (canSetRingtone && isPhoneSupported()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared resolver whether the "material" parent activity can be reached from this
        // one.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user has come back from the system write-settings screen; if the grant is now
        // present the saved request moves on to the storage permission step, otherwise it is
        // dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveWithStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Each control is told apart by its view id; any other view id falls through without
            // action.
            int viewId = v.getId();
            Intent intent;

            // Play hands this activity's playlist to the service first, then sends the play action
            // with the playlist's current index, or 0 when there is no playlist.
            if (viewId == R.id.play) {
                // Start playing
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;

                    // Start audio playback service
                    intent =
                        new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE",
                        RADIO_PLAYER_TYPE);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause playing
                if (audioService != null) {
                    // Pause and stop only send the service's own action strings; the service then
                    // reports the new state back through a STATE_CHANGED broadcast.
                    intent =
                        new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Stop playing
                if (audioService != null) {
                    intent =
                        new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, the skip is sent to the service; otherwise
                // only the local selection moves and the list is redrawn without starting
                // playback.
                if (isPlaylistPlaying()) {
                    // Skip backward
                    intent =
                        new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                } else {
                    // Go to the previous track (without playing it)
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same rule as the previous button: skip inside the service when it holds this
                // playlist, otherwise advance the local selection with reason MANUAL.
                if (isPlaylistPlaying()) {
                    // Skip forward
                    intent =
                        new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                } else {
                    // Go to the next track (without playing it)
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Only SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Toggle the repeat mode
                Playlist.RepeatMode repeatMode =
                    (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                // playlist or no mode set, the cycle starts from OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An item id of -1 carries no track index, so it goes straight to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        boolean doItem = false;
        AudioItem audioItem;

        // Groups 1 to 4 and 6 are the entries added in onCreateItemContextMenu; groups 11 to 19
        // are handled in the nested switch of the default branch.
        switch (groupId) {
            case 6:
                // Show the track info (after it has been retrieved)
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // showDialog leads to onPrepareDialog, which reads trackInfoItem and
                        // starts the background fetch.
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case 1:
                // Without the write-settings grant, the user is first sent to the system screen;
                // onActivityResult then continues with the same request code and index.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(REQUEST_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, id);
                    }
                }
                break;

            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(REQUEST_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, id);
                    }
                }
                break;

            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(REQUEST_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, id);
                    }
                }
                break;

            case 4:
                if (canShare) {
                    // Share an audio clip by sending a text message
                    intent = null;
                    // The share message uses the item's title, album, artist, year and URI; if it
                    // comes out empty, the station name from StationNames is used instead.
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String messageText = buildNowPlayingText(audioItem);
                            if (messageText.length() == 0) {
                                String stationName;
                                stationName = StationNames.getStationName(this, defaultColor);
                                messageText = this.getString(R.string.listening_to, stationName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            default:
                // Handle caching and playback actions
                switch (groupId) {
                    // Group 11 downloads a non-live, downloadable track into the cache and plays
                    // it when the download is done.
                    case 11:
                        // Download the track to the cache and play it afterwards
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next, so the play intent and the nested
                                // playlist-load intent are kept as separate PendingIntents.
                                int playTrackRequestCode = RequestCodes.next();
                                Playlist playlistCopy = playlist;
                                String trackTitle = audioItem.title;

                                // Create a pending intent to start playing the track after downloading
                                intent =
                                    new Intent("com.ixlevan.jabarradios.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                // The play intent names the track index, the player type, the
                                // playlist id and the manager's action prefix, so the service can
                                // start the right track later without this activity.
                                intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", id);
                                intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                                if (playlistCopy != null) {
                                    intent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID",
                                        playlistCopy.id);
                                }
                                intent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio175491_PlaylistManager.getActionPrefix());

                                // The title extra is added only when the track has a non-empty
                                // title.
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    intent.putExtra("com.ixlevan.jabarradios.extra.TITLE", trackTitle);
                                }

                                // Create an intent to load the updated playlist (after caching)
                                Intent playlistLoadIntent =
                                    Radio175491_PlaylistManager.createLoadIntent(this,
                                        "Radio175491_playlist.json");
                                // The play intent also carries a PendingIntent that reloads the
                                // playlist file through the manager.
                                intent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                        playlistLoadIntent, 0));
                                PendingIntent pendingIntent =
                                    PendingIntent.getService(this, playTrackRequestCode, intent, 0);

                                if (pendingIntent != null) {
                                    // A bound cache service queues the download directly;
                                    // otherwise the cache service is started with the DOWNLOAD
                                    // action, the source URI, autoplay set and the play
                                    // PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(audioItem.uri, false, true,
                                            pendingIntent);
                                    } else {
                                        // Create intent to start the cache service
                                        intent =
                                            new Intent(
                                                "com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                            "com.ixlevan.jabarradios.extra.FROM_URI",
                                            audioItem.uri);
                                        intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                                        intent.putExtra(
                                            "com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                        this.startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Group 12 only downloads; the autoplay extra is false when the service has to
                    // be started.
                    case 12:
                        // Download the track to the cache
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    // Create intent to start the cache service
                                    intent =
                                        new Intent(
                                            "com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI",
                                        audioItem.uri);
                                    intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                } else {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; without one, nothing happens.
                    case 13:
                        // Cancel the download
                        if (playlist != null && cacheService != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Groups 14 and 15 start the track even when the service is paused on it.
                    case 14:
                    case 15:
                        // This is an explicit action to start playing a track
                        // even if audio is currently paused.
                        playTrack(id);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause and stop from a row act only when that row is the current track of the
                    // playlist the service holds.
                    case 16:
                        // Pause the current track
                        if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setResumePosition(false);

                            intent =
                                new Intent(audioService.getPauseAction(),
                                    null, this,
                                    audioService.getClass());
                            this.startService(intent);
                        }
                        break;

                    case 17:
                        // Stop the current track
                        if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setResumePosition(false);

                            intent =
                                new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            this.startService(intent);
                        }
                        break;

                    // Group 18 resets the stored size of the track's cache key to 0; for the
                    // current track, playback is stopped first.
                    case 18:
                        // Stop playback and reset the cached position of the track
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                                audioService.playerType = RADIO_PLAYER_TYPE;
                                audioService.setResumePosition(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setSize(playlist.getKey(id), 0);
                                }
                                doItem = true;
                            } else if (cacheService != null) {
                                cacheService.setSize(playlist.getKey(id), 0);
                                doItem = true;
                            }
                            // The list is redrawn only when a reset actually happened.
                            if (doItem) {
                                RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Group 19 deletes the cached file, directly through the bound cache service
                    // or through a DELETE intent when none is bound.
                    case 19:
                        // Delete the track from the cache
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (cacheService == null) {
                                    intent =
                                        new Intent(
                                            "com.ixlevan.jabarradios.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI",
                                        audioItem.uri);
                                    this.startService(intent);
                                } else {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }
                        break;

                    // Groups not handled above go to the superclass; every handled group returns
                    // true below.
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio175491_activity_title);

        // The control bar is a ViewStub filled with the radio controls layout; it is hidden if
        // inflation returns no view.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // With -1 (View.NO_ID), the inflated root keeps the id from its own layout rather than
            // taking a new one.
            controls.setInflatedId(-1);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Set up the control bar buttons
        if (playButton == null) {
            // Buttons are looked up only when not yet known and all route clicks to onClick.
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

        // Later code calls recyclerView.getAdapter() without null checks, so the layout must
        // contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The same layoutManager is used by saveListState and restoreScrollPosition to read and
        // set the top row.
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value other than -1 is kept.
        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultStationId(this);
        }

        // Retrieve instance state (if it was stored)
        boolean trackInfoPending;
        // A fetch counts as pending if the info dialog was showing or a saved trackInfoItem
        // exists; this later selects a max age of 0 for the playlist load.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is shown again right away, before the service is connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honored only on a fresh create, so recreation after rotation does
            // not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // On a fresh start, play the first track
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // Unless the manager is already loading the playlist
        if (!Radio175491_PlaylistManager.isLoading(this)) {
            // When the resource arrays can be expanded, the playlist comes from the manager; a
            // saved file up to a day old is accepted, but 0 is passed while track info is pending
            // or showing.
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio175491_track_types, R.array.Radio175491_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the playlist data (if it is available)...
                loadPlaylistWithMaxAge((!showingTrackInfo && !trackInfoPending ? MAX_AGE_MILLISECS : 0L));
            } else {
                // Expand the resource arrays and update the list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Otherwise the playlist is built here from the four resource arrays and shown at
                // once.
                expander.tag = "Radio175491/radio_playlist_16";
                expander =
                    expander.addTracks(this,
                                      R.array.Radio175491_track_files,
                                      R.array.Radio175491_track_titles,
                                      R.array.Radio175491_track_descriptions,
                                      R.array.Radio175491_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point playlist and audioService are still null, so getPlaylistMode
                // returns the saved preference or falls back to SEQUENTIAL.
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();

                playlist =
                    expander.build();

                updateList();
            }
        } else {
            // The manager is already loading; on a fresh start check whether the
            //  resources allow it to be refreshed.
            if (savedInstanceState == null) {
                // On a fresh start the refresh flag is computed from the resources; after
                // recreation the saved flags stand.
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio175491_track_types,
                        R.array.Radio175491_track_files);
                refreshNeeded = playlistExpandable;
            }

            // refreshItem is still null here, so showRefreshItem only sets progressPending and
            // onCreateOptionsMenu applies it once the menu exists.
            if (Radio175491_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor derive the icon color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info dialog is built once and filled again in onPrepareDialog on every show;
            // both OK and cancel clear showingTrackInfo so it is not reopened after recreation.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                infoView = factory.inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this)
                               .setCancelable(true)
                               .setView(infoView)
                               .setPositiveButton(android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int whichButton) {
                              showingTrackInfo = false;
                          }
                      })
                               .setOnCancelListener(
                      new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                          }
                      })
                               .create();
                break;

            // An indeterminate progress dialog shown while track info is fetched.
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancel stops the fetch, clears trackInfoItem so saved state will not
                            // restart it, and removes the dialog so the next show creates a new
                            // one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Add the Share action only if enabled
        if (showShareAction) {
            // The share entry is forced into the toolbar as an icon.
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

        // The refresh entry is kept only when refreshNeeded; if progress was requested before the
        // menu existed, it is applied now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshItem();
            }
        } else {
            // With refresh removed, refreshItem is null, so later progress requests only set
            // progressPending.
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The pending fetch is cancelled and its references cleared when the activity is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Set internal references to null
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            // This entry only shows a toast and never moves the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The current scroll position is saved so restoreScrollPosition can return to it when
            // the rebuilt list arrives.
            case R.id.refresh:
                // Save the current list position to restore when the list is rebuilt
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat entries count as handled only with a loaded playlist; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Use the Android sharing API to share a message
                String messageText = "";
                // The service's now-playing text is used unless it is empty or equal to the
                // no_track string; for a URL item the URI is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    // Send current track title and URL (if available)
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        messageText =
                            this.getString(R.string.listening_to,
                                                  nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a track in the service, the playlist's current item is described by
                    // buildNowPlayingText.
                    messageText =
                        buildNowPlayingText(
                            playlist.getCurrentItem());
                }

                // The station name from StationNames fills in when nothing else produced text.
                if (messageText.length() == 0) {
                    String stationName;
                    stationName = StationNames.getStationName(this, defaultColor);
                    messageText = this.getString(R.string.listening_to, stationName);
                }

                // The text is sent with the plain ACTION_SEND share intent.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                handled = true;
                break;

            // handled stays false for both shuffle entries, so after the mode change the item is
            // also passed to the superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop counts as handled even when no service is bound.
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    intent =
                        new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the top row, player state and current track each time the activity leaves the
        // foreground.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The progress dialog picks a fetcher by item kind: a live stream gets a server status
        // read, an asset is read from the APK, and anything else is read remotely.
        switch (id) {
            case DIALOG_PROGRESS:
                // The item is copied into a final local so the posted runnables below still see it
                // after trackInfoItem is cleared.
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live stream: read the server status unless this URL failed before
                        if (isNewHtml(item.uri)) {
                            // A live stream URI that differs from lastHtml gets a StreamInfoTask;
                            // one equal to lastHtml, or a null URI, shows the dialog with an empty
                            // status and no fetch.
                            this.trackInfoItem = item;
                            StreamInfoTask.ResultListener statusListener = new Radio175491StreamInfoListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(statusListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                            break;
                        }
                        // showTrackInfo removes the progress dialog and shows the info dialog on
                        // the next handler turn.
                        showTrackInfo(item, ShoutcastStatus.empty());
                        break;
                    }

                    this.trackInfoItem = item;
                    TrackInfoTask.Listener tagListener = new Radio175491TrackInfoListener(this, item);
                    // Assets are opened as a file descriptor from the APK, with the playlist
                    // folder in front of the name when the folder is set.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "radio" and uri "a.mp3" give "radio/a.mp3"; a
                            // null or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (uiHandler != null) {
                                // The dialog is removed on a later handler turn because
                                // onPrepareDialog runs inside showDialog, before the dialog is
                                // shown.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Any other item is fetched remotely from its URI.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                    break;
                }
                // With no item to fetch, the progress dialog is removed on the next handler turn.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;

            case DIALOG_TRACK_INFO:
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists.
                if (showingTrackInfo && infoView != null) {
                    TextView tv = (TextView) infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title string.
                        String text = (infoTitle == null || infoTitle.length() <= 0 ?
                                        this.getString(R.string.track_has_no_title) : infoTitle);
                        tv.setText(text);
                    }

                    // Each optional section, artist, album, year, server status and description,
                    // has a heading, a divider line and a text view that are shown together or
                    // hidden together with GONE.
                    int visibility = View.GONE;
                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    tv = (TextView) infoView.findViewById(R.id.artist_text);
                    visibility = (infoArtist == null || infoArtist.length() <= 0 ? View.GONE : View.VISIBLE);
                    if (visibility != View.GONE) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    tv = (TextView) infoView.findViewById(R.id.album_text);
                    visibility = (infoAlbum == null || infoAlbum.length() <= 0 ? View.GONE : View.VISIBLE);
                    if (visibility != View.GONE) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    tv = (TextView) infoView.findViewById(R.id.year_text);
                    visibility = (infoYear == null || infoYear.length() <= 0 ? View.GONE : View.VISIBLE);
                    if (visibility != View.GONE) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    visibility = (infoShoutcast == null || infoShoutcast.length() <= 0 ? View.GONE : View.VISIBLE);
                    if (visibility != View.GONE) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    tv = (TextView) infoView.findViewById(R.id.description_text);
                    visibility = (infoDescription == null || infoDescription.length() <= 0 ? View.GONE : View.VISIBLE);
                    if (visibility != View.GONE) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the scroll position after layout has completed
                            final ScrollView view =
                                (ScrollView) infoView.findViewById(R.id.scrollview);
                            // The saved scroll offset is applied in a posted runnable, after
                            // layout has sized the description text.
                            if (view != null) {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the pending ringtone code passed to requestPermissions; a granted result
        // resumes the request for the saved item index.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the result, even for codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: status EXPANDED rebuilds from
        // resources, and status SAVED reloads a file up to a day old.
        if (playlistExpandable) {
            // AdManager.reset runs before the playlist status is read.
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio175491_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // trackInfoItem is stored only while a fetch is pending; its presence tells onCreate to
        // treat track info as pending.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's live scroll offset is read only while it is showing; otherwise the last
        // stored infoScrollY is kept.
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        // Text fields are saved even when null; onCreate reads them back with the same keys.
        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);
        state.putString("TrackInfoShoutcast", infoShoutcast);
        state.putString("TrackInfoDescription", infoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from PodcastPreferences on every start.
        playerType =
            PodcastPreferences.getPlayerType(this);

        // Start and bind to the audio player service
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart before the connection arrives does not
            // bind twice; BIND_AUTO_CREATE also creates the service if it is not running.
            serviceBinding = true;

            Intent serviceIntent =
                new Intent("com.ixlevan.jabarradios.audio.action.START",
                                  null,
                                  this,
                                  AudioService.class);
            serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);

            // Connect to the player service; this will start it if it is not already running
            bindService(serviceIntent,
                audioConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcasts from the AudioService
        if (audioReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track changes and errors
            // go to AudioServiceReceiver, which ignores them unless this playlist is in the
            // service.
            IntentFilter intentFilter =
                new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register to receive broadcasts from the SetRingtoneService
        if (ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService are received here.
            IntentFilter intentFilter =
                new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register to receive broadcasts from the PlaylistManager
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from the manager are received
            // here; this is how results of LOAD and EXPAND requests come back.
            IntentFilter intentFilter =
                new IntentFilter("com.ixlevan.jabarradios.Radio175491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175491.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the UI
        this.updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist, so it can be restored when the activity is recreated
        if (playlistExpandable && !Radio175491_PlaylistManager.isSaving(this)) {
            // An expandable playlist is saved on every stop unless the manager is already saving.
            savePlaylist();
        }

        // Cancel the cache sync task (if it is running)
        if (cacheTask != null) {
            // A running cache sync is cancelled; its loops check isCancelled between tracks.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the audio player service
        if (serviceBound) {
            // Unbinds only after a connection completed; both flags are reset so the next onStart
            // binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
        if (audioReceiver != null) {
            // Receivers are removed in the reverse of onStart, so no broadcast reaches a stopped
            // activity.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset UI component fields
        titleView = null;
        // Together with titleView, the seek bar is looked up again after restart; a null titleView
        // also makes updatePlayerUi rewrite the title.
        seekBar = null;

        // Any refresh progress is collapsed; progressPending is cleared as well.
        hideRefreshItem();
    }

    /**
     * Called when toolbar swatch generation is completed.
     *
     * @param color the toolbar color, or -1 if none
     * @param accentColor the color for the control icons
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int accentColor) {
        // -1 keeps the theme colors; otherwise the control bar background takes the swatch color.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout backdrop = (LinearLayout) findViewById(R.id.music_controls);
            if (backdrop != null) {
                backdrop.setBackgroundColor(toolbarColor);
            }
        }
        // accentColor may be -1 too, in which case applyToolbarColor falls back to the theme's
        // contrasting color.
        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity uses the audio_main layout, which holds the recycler, the music_controls
        // stub and the ad layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "listening to" text such as "T (A, B, <year>)" from title T, album A and artist B;
     * with no album it is "T (B, <year>)", with only a year "T (<year>)", and with none of them
     * just "T".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String playingText = "";

        // Sample message: Listening to <track title> (<album title>, <artist>[, <year>]) [<url>]
        if (audioItem != null) {
            // With no title, the text falls back to the URI alone, or to an empty string when the
            // URI is empty too.
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;

                boolean showingAlbum =
                    (albumTitle != null && albumTitle.length() > 0);
                boolean showingArtist =
                    (trackArtist != null && trackArtist.length() > 0);
                boolean showingYear =
                    (trackYear != null && trackYear.length() > 0);

                String titleText = trackTitle;
                if (showingAlbum || showingArtist || showingYear) {
                    titleText += " (";
                    if (showingAlbum) {
                        titleText += albumTitle;
                        if (showingArtist) {
                            titleText += ", " + trackArtist;
                        }
                        if (showingYear) {
                            titleText += ", " + trackYear;
                        }
                    } else if (showingArtist) {
                        titleText += trackArtist;
                        if (showingYear) {
                            titleText += ", " + trackYear;
                        }
                    } else if (showingYear) {
                        titleText += trackYear;
                    }
                    titleText += ")";
                }
                // URL items append the URI after a space; other items use the title text alone.
                playingText = audioItem.isUrl()
                    ? (titleText.length() > 0 ? titleText + " " : titleText) + audioItem.uri
                    : titleText;
            } else {
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    playingText = audioItem.uri;
                }
            }
        }

        // Every result goes through the listening_to format string.
        return this.getString(R.string.listening_to, playingText);
    }

    private void applyToolbarColor(final int swatchColor) {
        int color = swatchColor;

        // A color of -1 means no swatch, so the icons take a color contrasting with the theme's
        // primary color; if the theme attribute is missing, iconColor keeps its earlier value.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, themeResId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        iconColorShade = iconColor;

        // The shade is adjusted against the theme's primary color when the theme attribute is
        // present.
        int shadeThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (shadeThemeResId != 0) {
            iconColorShade = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(this, shadeThemeResId), iconColor);
        }

        // SRC_IN paints each icon in the tint while keeping the icon's own alpha shape; the labels
        // take the same color as text color.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(iconColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(iconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True for a non-null URI different from lastHtml; a null URI always counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Means the service holds this activity's playlist, not that audio is sounding; the receivers
     * and button logic use it to ignore other playlists.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void expandPlaylist() {
        // Start the PlaylistManager service to build an updated playlist from the resource arrays
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175491.PlaylistManager.action.EXPAND", null,
                                          getApplicationContext(), Radio175491_PlaylistManager.class);
        // Unlike onCreate, no tracks are added here; the resource array ids travel as extras, and
        // the expander supplies only tag, source, modes and owner.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.tag = "Radio175491/radio_playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The manager runs in the same process and picks up the playlist from a static field
        Radio175491_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager gets the resource array ids for files, titles, descriptions and types, the
        // JSON file name and a request to save after expanding.
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175491_track_files);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175491_track_titles);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio175491_track_descriptions);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio175491_track_types);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175491_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The result comes back as PLAYLIST_EXPANDED or ERROR, and both paths hide the refresh
        // progress.
        startService(intent);

        // Make the Refresh menu item an indeterminate progress indicator...
        showRefreshItem();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll
     * position and applies any pending auto-play.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        // The activity passes itself as context and as both listeners, so row clicks and context
        // menus come back to onItemClick and onCreateItemContextMenu.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio175491));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Auto-play follows the same rules as the connection callback and needs both the service
        // and the playlist; otherwise the requests wait for the connection.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request, nothing else is done.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            // Cleared once the service and playlist were both present, whether or not a track
            // started.
            autoPlayOnStart = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio175491_activity_title);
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
     * Maps the three RingtoneManager types to display names for error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(typeNameId);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * "Radio" lower-cased plus "_event" gives "radio_event".
     */
    private static String getEventName() {
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Priority is the saved PLAYLIST_MODE preference, then the activity's playlist, then the
     * service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf accepts the names written by setPlaylistMode through shuffleMode.name(); a
            // name outside the enum would throw IllegalArgumentException.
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
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * service resolves.
     */
    private boolean hasCachedFile(String cachePath) {
        return (cacheService != null && cachePath != null && cachePath.length() > 0 &&
            new File(cacheService.getFilePath(cachePath)).exists());
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS needs an explicit grant only on Android 6.0 and above
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The manager reads the named JSON file and answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the latter makes the receiver expand from resources.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175491.PlaylistManager.action.LOAD", null,
                                          this, Radio175491_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175491_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as supported; only a device reporting PHONE_TYPE_NONE is
     * refused.
     */
    private boolean isPhoneSupported() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request so onActivityResult can resume it, then asks the user to open the system
     * write-settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Let the user grant the permission in the system settings
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings entry for this app directly.
                            intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
                            // The outcome arrives in onActivityResult under
                            // REQUEST_CODE_WRITE_SETTINGS.
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Handle Cancel
                            pendingRequestCode = -1;
                            // Cancel or any other button drops the pending request.
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog with back has the same effect as Cancel.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist; with no service playlist, the
        // new one is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                // If the service's list already matches this activity's playlist, only the player
                // state is copied before the handover.
                if (!currentPlaylist.matches(playlist)) {
                    // A service playing a different playlist is left alone and the new playlist is
                    // not handed over.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item is the item actually
                    // playing; otherwise the new list is searched for that item, first by object,
                    // then by URI.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // For example, if the playing item sits at index 5 of the new
                                // list, index becomes 5; if neither search finds it, index stays
                                // -1 and the current index is not set.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before replacing the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * The seek bar is looked up lazily; its progress goes to 0 and the label to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void restoreScrollPosition() {
        // Restore the scroll position, if possible
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the top row saved by saveListState, defaulting to the first row.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175491.PlaylistManager.action.SAVE", null,
                                          this, Radio175491_PlaylistManager.class);

        // The manager runs in the same process and picks up the playlist from a static field
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175491_playlist.json");
        // The manager picks up the playlist from this static field, so it must be set before the
        // SAVE intent is started.
        Radio175491_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the request, then either asks for storage permission, with a rationale dialog when
     * the system says one is due, or starts the ringtone work at once.
     */
    private void saveWithStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // With a rationale, the request is made only after OK and uses pendingRequestCode, so
            // onRequestPermissionsResult sees the same code 1 to 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio175491.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Handle Cancel
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
                return;
            }
            // Without a rationale, permission is requested directly; the answer comes back in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            return;
        }

        // With the permission already granted, the request code maps to its RingtoneManager type.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The pending request is cleared only on the granted path; the other paths leave it to the
        // dialog and result handlers.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void saveListState() {
        // Save the index of the topmost visible item to restore when the list is rebuilt
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's player state name and current index are saved with the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then stores its name in the audio preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // If a playlist is loaded, save the new shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        // If a service is bound to, save the new shuffle mode as well.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        // Save state in preferences
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // No toast is shown for a null or empty text, which the menu paths pass.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode through the service, then to the local playlist, and stores its name under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // If a service is bound to, save the new repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // If a playlist is loaded, save the new repeat mode as well.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save state in preferences
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The label is looked up on first use; nothing is shown if the layout lacks it.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    private void setTitleText(String titleText) {
        // statusText is updated even when no title view exists, so it can be saved and shown
        // later.
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * audioItem must be non-null; the status object is compared by reference with
     * ShoutcastStatus.empty(), and either empty or null takes the plain branch.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastStatus radioStatus) {
        String statusInfo;
        if (radioStatus != null && radioStatus != ShoutcastStatus.empty()) {
            String eol = System.getProperty("line.separator");
            // A non-empty stream title is placed under the track title after two line separators;
            // otherwise the track title is used alone.
            infoTitle = (radioStatus.getTitle().length() > 0
                             ? audioItem.title + eol + eol + radioStatus.getTitle() :
                             audioItem.title);

            // The status text lists online or offline, current and unique listeners, peak, maximum
            // and bitrate, one per line.
            statusInfo =
                getString(radioStatus.status != 0 ? R.string.metadata_status_online :
                              R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners,
                                     Integer.valueOf(radioStatus.currentListeners),
                                     Integer.valueOf(radioStatus.uniqueListeners)) + eol +
                    getString(R.string.metadata_peak_listeners,
                                     Integer.valueOf(radioStatus.peakListeners)) + eol +
                    getString(R.string.metadata_max_listeners,
                                     Integer.valueOf(radioStatus.maxListeners)) + eol +
                    getString(R.string.metadata_bitrate,
                                     Integer.valueOf(radioStatus.bitrate));
        } else {
            infoTitle = audioItem.title;
            statusInfo = "";
        }
        infoShoutcast = statusInfo;
        // Artist, album and year are blanked, so those sections stay hidden in the info dialog.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = audioItem.description;
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the which argument; the
        // cancel listener covers back-button dismissal.
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showRefreshItem() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows progress; before the menu exists,
            // progressPending makes onCreateOptionsMenu do it later.
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in both cases so a later menu creation does not show progress again.
        progressPending = false;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One toast is created lazily and reused with new text.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Called by the info listeners; fetch state is cleared at once, while the dialog swap is
     * posted to uiHandler so it runs on that handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus radioStatus) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(audioItem, radioStatus);
                    // A new info dialog starts scrolled to the top.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * These package-level hooks let the listener classes clear the task, clear the pending item or
     * reset the scroll offset.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
    }

    void saveTrackInfoState() {
        trackInfoItem = null;
    }

    void refreshTrackInfoViews() {
        infoScrollY = 0;
    }

    // Stops the blinking and leaves the time display visible
    private void stopBlinking() {
        // Nothing happens until timeView is known; the label is left visible after stopping.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void startSetRingtone(int index, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, item present, not a
        // live stream, then phone support for the ringtone type only.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (isPhoneSupported() ||
                            ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent =
                                new Intent(this,
                                                  SetRingtoneService.class);
                            // SetRingtoneService receives the item, the playlist folder and the
                            // type; its result comes back as a RINGTONE_SET or ERROR broadcast.
                            intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            // Only TYPE_RINGTONE on a device without a phone radio reaches this
                            // toast.
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            this.getString(R.string.unable_to_set_live_stream,
                                                  getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                this.getString(R.string.unable_to_set_no_external_storage,
                                      getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist before the adapter is asked for the item, so both
            // refer to the same selection.
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so the adapter must show this same playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // Start audio playback service with the specified track index
            audioService.setPlaylist(playlist);
            // The service gets the playlist, the radio player type and no resume position before
            // the play action is sent.
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setResumePosition(false);
            // TRACK_INDEX makes the service start the given track; titleView is then reset so
            // updatePlayerUi rewrites the title.
            Intent intent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", index);
            startService(intent);

            // Force an update of the current track
            titleView = null;

            // Bind to the audio service if it isn't already bound to
            if (!serviceBound) {
                // If not bound, the same play intent is used to bind; updatePlayerUi then runs
                // from the connection callback instead.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Does nothing unless the service holds this playlist; the progress loop is started only while
     * playing.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is written only when titleView is null, which playTrack and onStop
                // arrange.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                // -1 from the service shows "0:00"; any other value goes through TimeFormatter.
                int msec = audioService.getCurrentPosition();
                setTimeText(msec != -1 ? TimeFormatter.format(msec) : "0:00");

                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when play is requested and this
     * playlist is in the service.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean playing = (play && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both ringtone result actions are received without any action taken.
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // replacePlaylist is true when a service exists and either has no playlist or holds
            // the same list; it is false with no service or with a different list.
            if ("com.ixlevan.jabarradios.Radio175491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the service's playlist only if it has none or is playing this one
                boolean replacePlaylist = !(audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the loaded playlist over through a static field.
                Playlist newPlaylist = Radio175491_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Loaded playlists get repeat OFF and the shuffle mode from getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the list is redrawn; the list is then saved
                    // back through the manager.
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    // When replacing, the service gets this playlist again with the radio player
                    // type.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    // Update the player UI
                    updatePlayerUi();

                    // Blink the time while paused
                    if (audioService != null && isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        // The paused state is shown by blinking the time label.
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.jabarradios.Radio175491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the playlist from the resources, and save it to a file
                expandPlaylist();
            } else if ("com.ixlevan.jabarradios.Radio175491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the list is not saved again; expandPlaylist
                // already asked the manager to save after expanding.
                boolean replacePlaylist = !(audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio175491_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }

                // The refresh progress ends even if no playlist came back.
                hideRefreshItem();
            } else if ("com.ixlevan.jabarradios.Radio175491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.ixlevan.jabarradios.Radio175491.PlaylistManager.broadcast.ERROR".equals(action)) {
                String actionStatus = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
                if (actionStatus != null) {
                    // Only ERROR_EXPANDING has a handler, which stops the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(actionStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the bound service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(intentAction)) {
                // The state extra is a PlaybackState name converted back with valueOf.
                String playbackState = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the progress to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play; a title other than no_track is
                    // cleared.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(Radio175491.this.getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing goes through updatePlayerUi, which also restarts the once-per-second
                    // progress loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they can show the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The broadcast position updates the seek bar when known and always the time
                // label, defaulting to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText =
                    intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, non-empty text is blanked unless the
                // title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio175491.this.getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(
                        Radio175491.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTitleText(nowPlayingText);
            } else if ("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Do nothing
            } else if ("com.ixlevan.jabarradios.broadcast.ERROR".equals(intentAction)) {
                // Error messages replace the title text; a missing message leaves it unchanged.
                String errorMessage =
                    intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Synchronizes the cache database states with the playlist and the audio service
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean; the list is redrawn only when it reports a change
            // and the task was not cancelled.
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs off the main thread and reconciles each playlist track's cache record with its file
         * on disk and with the service's playback state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;

            if (playlist != null && cacheService != null) {
                // Both network flags are read once per run; cached files are counted only while
                // isAvailable is true, and downloads start only when auto-download is enabled.
                boolean cachingEnabled = NetworkState.isAvailable();
                boolean canDownload = NetworkState.isAutoDownloadEnabled();

                if (audioService != null) {
                    // Only when the service holds this playlist is its current item compared with
                    // tracks; otherwise AudioItem.empty() is used.
                    boolean isInActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem serviceAudioItem =
                        (isInActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty());

                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheUri = audioItem.uri;
                            // The loop stops early once the task is cancelled.
                            boolean currentAudioItem =
                                audioItem.isSameAs(serviceAudioItem);
                            if (cacheService.isCached(cacheUri)) {
                                CacheItem cacheItem =
                                    cacheService.getItem(cacheUri);

                                // A track flagged as downloaded loses the flag when caching is off
                                // or its file is gone.
                                if (cacheItem.downloaded) {
                                    // Drop the permanent flag if caching is disabled or the file is gone
                                    if (!(cachingEnabled &&
                                        hasCachedFile(
                                            cacheItem.fileName))) {
                                        cacheService.setDownloaded(cacheUri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state without the flag gains it when
                                    // the file exists, otherwise it is reset to NONE.
                                    if (cachingEnabled &&
                                        hasCachedFile(
                                            cacheItem.fileName)) {
                                        cacheService.setDownloaded(cacheUri, true);
                                    } else {
                                        cacheService.setStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // With auto-download on, QUEUED downloadable non-live tracks start
                                // downloading; a PLAYING or STREAMING record that is not the
                                // service's current track is set to STOPPED.
                                if (canDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING) &&
                                    (!isInActivePlaylist || !currentAudioItem)) {
                                    // Only the service's current track may be playing
                                    cacheService.setStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // Mirror the audio service's state for its current track
                            if (isInActivePlaylist && currentAudioItem) {
                                // The service's current track mirrors its state: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(cacheUri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheUri = audioItem.uri;

                            if (cacheService.isCached(cacheUri)) {
                                CacheItem cacheItem =
                                    cacheService.getItem(cacheUri);

                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && hasCachedFile(
                                        cacheItem.fileName)) {
                                        // Do nothing
                                    } else {
                                        cacheService.setDownloaded(cacheUri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled &&
                                        hasCachedFile(
                                            cacheItem.fileName)) {
                                        cacheService.setDownloaded(cacheUri, true);
                                    } else {
                                        cacheService.setStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            // True if any record changed, so onPostExecute redraws the list.
            return needUpdate;
        }
    }
}
