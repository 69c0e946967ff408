/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, mirroring the service's broadcasts into the play/pause buttons, the time text and
 * the track title. The playlist is either built at once from resource arrays or, when expandable,
 * loaded and expanded by the Radio175482_PlaylistManager service, which reports back through local
 * broadcasts while the playlist itself passes through the manager's static loaded-playlist slot.
 * The playlist field and the audioService reference are the shared state. Most handlers check
 * whether the service holds a playlist that isSameAs this one before touching the controls.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters them. Long-press entries lead to permission flows for ringtones, share intents,
 * cache downloads and a two-stage track-info dialog (progress id 3, then info id 2).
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
 * Acts as the click listener for the transport buttons and as both adapter callbacks, so a row
 * tap, a row long press and a button press all work on the same playlist and service state.
 */
public class Radio175482 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //region Constants

    private static boolean enabledByDefault = true;

    //endregion

    //region PlaylistAdapter.ContextMenuListener Implementation

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. Every entry uses the row position as its item id
        // and an action group as its group id, so onContextItemSelected can read both back. An
        // invalid index adds nothing, so no menu appears.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the row resolves to an item, because the
                // info dialog needs that item; a null item only gets a generic header.
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service; hasPhoneService counts a missing
            // TelephonyManager as having it, so only devices reporting no phone type lose the
            // entry.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A row tap plays that row; negative positions such as RecyclerView.NO_POSITION (-1) are
     * ignored before anything changes.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    //endregion

    //region Event Handlers

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        // The playlist is handed to the service before the play action is sent, and the track
        // index is the playlist's current index (0 with no playlist), so playback starts from the
        // row last chosen or moved to with prev/next.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The player type value 3 is written to the service field and also sent as an
                // extra; every place in this class that hands the playlist to the service sets the
                // same value.
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is already on this playlist it moves the track itself; otherwise
            // only the local current index moves and the rows are redrawn to show the new
            // selection, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            // The mode is read through getShuffleMode, so a saved preference counts before the
            // playlist's own field.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the cycle
            // starts from OFF, so the first press selects ONE_TRACK.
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

    //endregion

    //region BroadcastReceivers

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the service holds a playlist that isSameAs this
            // one, so playback started from another screen cannot change these controls.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf needs the STATE extra to name a constant; a missing or
                // unknown name throws instead of being skipped.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets the seek bar and time to zero at
                    // once, because play has been requested even though audio has not started yet.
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
                    // Stopped resets the progress and stops any blinking. It blanks the title
                    // unless the title is exactly the no-track string, which is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the time text as the pause
                    // indicator; Playing and Preparing stop the blink again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter reflects the new
                // playback state of the current row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes straight from the broadcast. The seek bar is optional because
                // onStop nulls it and only resetProgress looks it up again, so the time text is
                // updated either way.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
                // Empty or missing text falls back to the no-track string. When the service is
                // stopped and the title shows anything other than no-track, the title is blanked
                // instead of showing the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast reaches this branch; its message, when present, replaces
                // the title line.
                String error = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Handles the results of the load, expand and save requests sent to
     * Radio175482_PlaylistManager. The playlist is not in the intent: it is fetched from the
     * manager's static getLoadedPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.jabarradios.Radio175482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist yet or holds the old copy of this one, so the new copy is only handed
                // over when that won't take the service away from another playlist.
                boolean isPlayingNow = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)
                    );
                // A freshly loaded playlist always starts with repeat OFF, while shuffle keeps the
                // saved or current mode from getShuffleMode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Radio175482_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncWithService runs before the adapter refresh so the new copy takes the
                    // service's current index and player state before rows are drawn; savePlaylist
                    // then sends this copy back to the manager to be written.
                    syncWithService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (isPlayingNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // updatePlaybackUi does not start the pause blink, so it is re-applied here
                    // when the service is paused on this playlist.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.jabarradios.Radio175482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved playlist could be loaded, the playlist is
                // rebuilt by expanding the resource arrays, which also starts the refresh
                // indicator.
                expandPlaylist();

            } else if ("com.ixlevan.jabarradios.Radio175482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for PLAYLIST_LOADED, except that savePlaylist and
                // updatePlaybackUi are not called; the expand request already asked the manager to
                // save after expanding.
                boolean isPlayingNow = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)
                    );
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Radio175482_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithService(playlist);
                    refreshPlaylistAdapter();
                    if (isPlayingNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh indicator is hidden whether or not the manager supplied a playlist.
                hideRefreshAction();

            } else if ("com.ixlevan.jabarradios.Radio175482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //PlaylistManager saved the playlist

            } else if ("com.ixlevan.jabarradios.Radio175482.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the refresh indicator. A status
                // name that is not a PlaylistStatus constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //SetRingtoneService reported success
            } else if ("com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action)) {
                //SetRingtoneService reported an error
            }
        }
    }

    //endregion

    //region Fields for Derived Activities

    //The parent activity-hierarchy resolver
    private static ParentActivityResolver parentActivityResolver = new ParentActivityResolver();

    //The station ID
    int stationId = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio175482_activity_title);
    }

    //Marks the playlist type
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        String id = "Radio";
        return id.toLowerCase() + "_event";
    }

    //Determines whether or not AndromoActivity will handle the custom window color
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //Determines whether or not the activity can resolve its parent in the current situation
    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static resolver, with "material" as the key it is
        // given.
        return parentActivityResolver.isReachable(this, "material");
    }

    /**
     * The names of the possible parent classes come from a string-array resource rather than from
     * code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //region ActionBar settings

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //endregion

    //region Menu Keys

    //Context menu groups
    private static final int MENU_GROUP_INFO         = 6;
    /**
     * The group id tells onContextItemSelected which action an entry stands for, because the item
     * id already carries the row position. These values must stay distinct from each other and
     * from the groups 11 to 19 that onContextItemSelected also handles.
     */
    private static final int MENU_GROUP_RINGTONE     = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM        = 3;
    private static final int MENU_GROUP_SHARE        = 4;

    //endregion

    //endregion

    //region Fields

    //Android resources
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers one
     * only when it is null, and onStop unregisters and nulls it, so it is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    //Playlist content
    private Playlist playlist;

    //Services
    private AudioService audioService;
    /**
     * Set only by cacheConnection. While it is null, the cache menu actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;

    //Pending permission request and the track it applies to
    private int pendingRequestCode = -1;
    /**
     * The ringtone code (1 ringtone, 2 notification, 3 alarm) and the row that a permission flow
     * is waiting on. The value -1 in both means nothing is pending, and each outcome of the flows
     * resets them.
     */
    private int pendingTrackIndex = -1;

    //The type of music player or radio player
    private PlayerType playbackSource = PlayerType.STREAM;

    //Reused for shuffle and repeat messages
    private Toast toast = null;

    //Positioning and layout
    private int displayRotation = -1;

    //Tinting
    private int themeColor = -536870913;
    /**
     * Both colors keep their start value until applyThemeColor runs at the end of onCreate, and
     * later again from onToolbarSwatchReady.
     */
    private int themeTintColor = -536870913;

    //Binding
    private boolean serviceBound = false;
    /**
     * serviceBinding is raised when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, so a pending bind is not repeated, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    //Playlist expansion and background tasks
    private boolean playlistExpandable;
    /**
     * loadTask is dropped when the cache service disconnects; cacheTask is cancelled and dropped
     * in onStop.
     */
    private CacheStatusHelper loadTask;
    private CacheSyncTask cacheTask;

    //Loading
    private boolean shouldAutoPlay;
    /**
     * autoPlayTrackIndex, from the launching intent's AutoPlayTrack extra, takes precedence over
     * shouldAutoPlay, which plays row 0. Both are used once, by whichever of onServiceConnected or
     * refreshPlaylistAdapter first has both a playlist and the service.
     */
    private int autoPlayTrackIndex = -1;

    //Dialogs
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog (id 2). setTrackInfo fills it, and onSaveInstanceState saves
     * it so the dialog can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * trackInfoItem is the row whose info is being fetched while the progress dialog (id 3) is up.
     * trackInfoTask is the running fetch, which that dialog's cancel listener and onDestroy
     * cancel.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status request failed. The stream-info error callback
     * writes it, and a repeat info request for the same uri skips the network call.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Mirrors the last text given to setTrackTitle. The receivers compare it with the no-track
     * string, and it is saved and restored across recreation.
     */
    private String statusText;

    //RecyclerView
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, and also when the menu drops its refresh item. In
     * that window showRefreshAction parks its request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    //Context menu options
    private boolean ringtoneMenuEnabled = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again when an entry is picked.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * shareMenuVisible decides whether the toolbar share action is kept. needRefreshAction keeps
     * the refresh item and is set only for expandable playlists. startProgressWhenReady holds a
     * spinner request until the menu exists.
     */
    private boolean shareMenuVisible = true;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    //endregion

    //region Controls

    private TextView currentTimeView;
    /**
     * The setters look these views up by id when a field is null. onStop nulls the title view and
     * the seek bar, so they are looked up again after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    //endregion

    //region Active

    private int swatchColor;

    //endregion

    //region Service connections

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to ServiceBinder and the service object is read through its
            // serviceReference, after which service methods are called directly.
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceReference.get();
            serviceBound = true;

            // Controls are synced first; updatePlaybackUi returns early unless the service already
            // holds this playlist.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty copy of this playlist, that instance
            // replaces the local one so both share one current index and one set of modes. If the
            // service has no playlist or an empty one, it takes this activity's. A different
            // non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist loaded = audioService.getPlaylist();
                if (loaded != null && loaded.size() != 0) {
                    if (playlist.isSameAs(loaded)) {
                        playlist = loaded;
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loaded);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                }

                // Auto-play must not interrupt other playback: it runs only when the service is
                // stopped, or paused on another playlist. Example: paused on this same playlist
                // gives isSameAs true, so the user's pause is kept.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // The pending request is dropped even when playback could not start, so a
                    // later reconnect won't start playback without the user asking.
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            cacheService = (AudioCacheService)sb.serviceReference.get();
            cacheBound = true;
            // On each connection the cache service is given the shared audio_cache.dat name to
            // save under, and loadIfNotMissing is called with this screen's own cache file.
            cacheService.saveCacheKey("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio175482_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            loadTask = null;
        }
    };

    //endregion

    //region Cache Tasks

    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Works off the main thread on the activity's playlist, cache and audio service, all
            // reached through the activity field. It returns whether any cache entry changed so
            // that onPostExecute knows whether to redraw the rows.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // Both network flags are read once per run, so every item in the pass is judged
                // against the same values.
                boolean wifiOn = NetworkState.isAvailable();
                boolean wifiRecovered = NetworkState.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is on another playlist, the comparison item is
                    // AudioItem.empty(), so no row counts as current.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;
                        boolean current = item.isSameAs(audioItem);

                        //Verify that cached files exist and update the cache state if they do not
                        if (activity.cacheService.isCached(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // A downloaded entry loses its downloaded mark when the network flag
                            // is off or its file is gone. An entry whose state is DOWNLOADED but
                            // that lacks the mark gets it back when the network is on and the file
                            // exists, and is reset to NONE otherwise. Both cases count as a
                            // change.
                            if (cacheItem.downloaded) {
                                if (!wifiOn || !activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiOn && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(key, true);
                                } else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED entry is started only when auto-download is allowed and the
                            // item is a downloadable file that is not a live stream. A PLAYING or
                            // STREAMING mark left on a row that is not the service's current item
                            // becomes STOPPED.
                            if (wifiRecovered && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playing || !current) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        //Update the state of the current file to match the audio-player state
                        if (playing && current) {
                            // The current row is marked STREAMING or PLAYING to match the service,
                            // or PAUSED; any other service state leaves the row as the checks
                            // above set it.
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setStatus(key, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    //The audio service is not running, so playing and paused states will not be examined
                    int n = activity.playlist.size();
                    // Same file checks as in the branch above, without the queue and
                    // playback-state handling.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;

                        if (activity.cacheService.isCached(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.downloaded) {
                                if (!wifiOn || !activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiOn && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(key, true);
                                } else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Object o) {
            // Rows are redrawn only when the run finished without being cancelled and reported a
            // change.
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * doInBackground reads everything through this field, so it must be assigned before
         * execute is called.
         */
        Radio175482 activity;
    }

    //endregion

    //region Update Timer

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible; blinkVisible holds the
            // state that the next tick will apply.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE :
                        View.INVISIBLE
                );
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service about once a second: it writes the position to the seek bar when
            // present and to the time text, and re-posts itself only while the service is playing,
            // so the loop ends by itself on pause or stop. A position of -1 is shown as 0:00.
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                String text;
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(position);
                    text = "0:00";
                    setCurrentTimeText(text);
                }
                if (audioService.isPlaying()) {
                    int period = 1000;
                    seekBar.postDelayed(progressUpdater, period);
                }
            } else {
                int position = audioService.getCurrentPosition();
                String text;
                if (position != -1) {
                    text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                } else {
                    text = "0:00";
                    setCurrentTimeText(text);
                }
                if (audioService.isPlaying()) {
                    int period = 1000;
                    currentTimeView.postDelayed(progressUpdater, period);
                }
            }
        }
    };

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Visibility is restored after stopping so the time text is not left hidden halfway
        // through a blink; this does nothing until the time view has been found.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again here because onStop nulls it.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    //endregion

    //region Private Methods

    private boolean hasCachedFile(String urlOrFilename) {
        // True only when the cache service is connected, the name is non-empty and the path it
        // maps to exists on disk. A null or empty name returns false without touching the file
        // system.
        return cacheService != null &&
               urlOrFilename != null &&
               urlOrFilename.length() > 0 &&
               new File(cacheService.getFilePath(urlOrFilename)).exists();
    }

    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having phone service; only a device that reports
        // PHONE_TYPE_NONE is treated as having none.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime grant for writing system settings, so writing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved title and the
        // receivers' checks follow the requested text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String formatTrackLabel(AudioItem item) {
        // Builds "title (album, artist, year)" from the parts that are present, appends the uri
        // for URL items, and wraps the result in the listening_to string. Example: title "Song",
        // no album, artist "A", year "1999" gives "Song (A, 1999)". With no title, only the uri is
        // used.
        final String k = ", ";
        StringBuilder sb = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                sb.append(title);
                if (hasAlbum || hasArtist || hasYear) {
                    sb.append(" (");

                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(k).append(artist);
                        }
                        if (hasYear) {
                            sb.append(k).append(year);
                        }
                    } else {
                        if (hasArtist) {
                            sb.append(artist);
                            if (hasYear) {
                                sb.append(k).append(year);
                            }
                        } else if (hasYear) {
                            sb.append(year);
                        }
                    }
                    sb.append(")");
                }
                // Only a titled URL item gets its uri appended after the label, separated by a
                // space.
                if (item.isUrl()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    sb.append(item.uri);
                }
            }
        }
        String s = sb.toString();
        String playing = getString(R.string.listening_to, s);
        return playing;
    }

    private void requestWriteSettingsAndRetry(int type, int trackIndex) {
        // The pending action is stored before asking. On OK the system write-settings screen for
        // this package opens with request code 50, and onActivityResult picks that code up to
        // continue. Cancel or back clears the pending values.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog uses this listener for both buttons, so the negative button
                // lands in default and clears the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClick, onCancel);
    }

    private void retryRingtoneAction(int code, int trackIndex) {
        // Second stage of setting a ringtone: it needs WRITE_EXTERNAL_STORAGE. If granted, the
        // action runs now. If not, the permission is requested (after a rationale dialog when
        // Android suggests one), with the ringtone code as request code so
        // onRequestPermissionsResult can map it back.
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;
        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode holds the same code stored at the start of
                                // this method, unless the rationale dialog was dismissed first.
                                ActivityCompat.requestPermissions(Radio175482.this, new String[]{permission}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClick, onCancel);
            } else {
                //Callback is onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[]{permission}, code);
            }
        } else {
            // The code maps to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm. Any
            // other code does nothing, and the pending values are cleared either way.
            switch (code) {
                case 1:
                    setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setRingtoneFromPlaylist(int contextMenuItemId, int ringtoneType) {
        // A toast rejects the request when external storage is not mounted, when the row is a live
        // stream, or when a phone ringtone is asked for on a device without phone service.
        // Otherwise SetRingtoneService does the work and answers with RINGTONE_SET or ERROR
        // broadcasts.
        if (!isExternalStorageMounted()) {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(contextMenuItemId) ? playlist.getItem(contextMenuItemId) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String ringtoneName = getRingtoneTypeName(ringtoneType);
                    String msg = getString(R.string.unable_to_set_live_stream, ringtoneName);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder is sent along with the item; elsewhere in this class
                    // asset paths are built as folder + "/" + uri.
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
            } else {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
            }
        } else {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, R.string.error_no_playlist, duration).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types are accepted, and any other value throws, so
        // callers must pass one of them.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone;             break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound;    break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound;            break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        String s = getString(resId);
        return s;
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the playlist is placed in the manager's static
        // slot before the SAVE request is started.
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175482.PlaylistManager.action.SAVE", null, Radio175482.this, Radio175482_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175482_playlist.json");
        Radio175482_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON. maxAge is in milliseconds: 86400000 is 24
        // hours, and onCreate passes 0 when track info was showing or being fetched. The answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175482.PlaylistManager.action.LOAD", null, this, Radio175482_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175482_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // An empty playlist with this screen's tag, modes and owner class goes into the manager's
        // slot first. The intent then names the four resource arrays to expand from and asks the
        // manager to save afterwards. PLAYLIST_EXPANDED or ERROR comes back later, and the refresh
        // indicator runs until then.
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175482.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio175482_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String assetPath = "Radio175482/radio_playlist_7";
        expander.tag = assetPath;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio175482_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175482_track_files);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175482_track_titles);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175482_track_descriptions);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175482_track_types);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175482_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows progress. If the menu does not exist yet,
        // the request is parked in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void applyThemeColor(int accentColor) {

        // An accent of -1 means derive it: the color that contrasts with the toolbar theme's
        // primary color, provided the theme attribute resolves; if it doesn't, themeColor keeps
        // its previous value. themeTintColor is then adjusted against that primary color, and the
        // controls are tinted with themeColor.
        if (accentColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, themeId));
                themeColor = accentColor;
            }
        } else {
            themeColor = accentColor;
        }

        themeTintColor = themeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeTintColor = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(this, themeId), themeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the color of the drawn pixels only, so the icon shape stays and only
            // its color changes.
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row (0 when none is fully visible) and, with a playlist,
        // its player state and current index. Nothing is stored when there is no layout manager.
        // commit writes synchronously before returning.
        int index = 0;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Only the list row is read back, defaulting to 0; the stored player state and track are
        // not used here.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void showToast(String text) {
        // One Toast instance is reused, so quick presses of shuffle or repeat replace the message
        // rather than queueing several toasts.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist that isSameAs this one, whether playing,
        // paused or stopped; many handlers use it as their gate.
        boolean playing = audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonClick, DialogInterface.OnCancelListener onCancel) {
        // OK and Cancel share one listener and are told apart by which; dismissing with back or an
        // outside touch calls onCancel instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick)
                .setNegativeButton(android.R.string.cancel, onButtonClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void updatePlaybackUi() {
        // Brings title, time and play/pause in line with the service, but only when the service
        // holds this playlist. The title is taken from the service only when the title view has
        // not been looked up yet, as after playTrack or onStop.
        if (audioService == null || !isPlayingThisPlaylist()) return;

        if (audioService.hasTrack()) {

            //Set the track title
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            //Update the progress bar
            int position = audioService.getCurrentPosition();
            String currentTime;
            if (position != -1) {
                currentTime = TimeFormatter.format(position);
            } else {
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);

            //Start the progress-updater
            if (audioService.isPlaying() && currentTimeView != null) {
                int period = 1000;
                // Starts progressUpdater's polling loop, which keeps re-posting itself while the
                // service plays.
                currentTimeView.postDelayed(progressUpdater, period);
            }
        } else {
            String currentTime = "0:00";
            setCurrentTimeText(currentTime);
        }

        //Enable/disable the play and pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // true only shows the pause button when the service is on this playlist; while another
        // screen's playlist plays, this screen shows play.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void syncWithService(Playlist playlist) {
        // Copies the service's position into the given playlist, then installs it in the service.
        // When the service's playlist does not match this.playlist but isSameAs the argument, the
        // index is the service's own index if that item agrees with the service's current item;
        // otherwise the current item is searched for by identity, then by uri. Example: the
        // service index is -1 and the uri is found at row 2, so row 2 becomes current.
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareComparison();
                if (!current.matches(this.playlist)) {
                    // An unrelated service playlist ends the method here, so the service is not
                    // given the argument.
                    if (!current.isSameAs(playlist)) return;
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service whenever it has a playlist and the
                // method did not return early.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getSettingsPrefs() {
        // Shuffle and repeat live in a preferences file named by a fixed string, not by this
        // class; the list position uses getPreferences instead.
        return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Order of sources: the saved preference, then the playlist's mode, then the service's,
        // then SEQUENTIAL. valueOf throws if the stored name is no longer a ShuffleMode constant.
        Playlist.ShuffleMode shuffle = null;
        String savedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffle = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffle = audioService.getShuffleMode();
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String action) {
        // Writes the mode to the local playlist, to the service's playlist (which may be the same
        // object) and to the preference. The toast shows only for non-empty text, so the menu
        // items pass null to change the mode silently.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (action != null && action.length() > 0) {
            showToast(action);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String action) {
        // Repeat reaches the service through its setRepeatMode rather than through its playlist
        // field; the choice is also written to REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (action != null && action.length() > 0) {
            showToast(action);
        }
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use, with this activity as its click, item and context-menu
        // listener, or gives the existing adapter the new playlist. It then restores the saved row
        // and uses any pending auto-play under the same rule as onServiceConnected. Without the
        // service, the pending request waits for the connection.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio175482);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Auto-play runs only when the service is stopped, or paused on a playlist that is
                // not this one.
                boolean isNewPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isNewPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (shouldAutoPlay) {
                boolean isNewPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isNewPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            shouldAutoPlay = false;
        }
    }

    private void playTrack(int position) {
        // Sets the current index, then looks the item up through the adapter; nothing more happens
        // when the adapter cannot resolve the row or the service is missing. The play action
        // carries the index. If the service is not bound yet, the same intent binds it and the
        // controls update on connection. trackTitleView is nulled so updatePlaybackUi reads the
        // title from the service again.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePosition(false);

            //Start the audio service and tell it to play the track at index
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private boolean isDifferentHtml(String url) {
        // True for a non-null uri that differs from lastBadHtml; a null uri gives false, as does
        // the uri that last failed.
        boolean difference = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                difference = true;
            }
        }
        return difference;
    }

    private void setTrackInfo(AudioItem item, ShoutcastStatus status) {
        // With a real stream status, the title becomes the item title, a blank line and the
        // stream's current title when that is non-empty. The status text lists online or offline,
        // listeners, peak, maximum and bitrate on separate lines. Otherwise the status text is
        // empty, which hides its section in the dialog.
        String shoutcast;
        String title;
        if (status != null && status != ShoutcastStatus.empty()) {
            StringBuilder sb = new StringBuilder();
            String newLine = System.getProperty("line.separator");

            title = item.title;
            if (status.getTitle().length() > 0) {
                sb.append(title);
                sb.append(newLine).append(newLine);
                sb.append(status.getTitle());
                title = sb.toString();
            }
            sb = new StringBuilder();
            // Any nonzero status value counts as online.
            int resId = status.status != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline;
            sb.append(getString(resId)).append(newLine);
            sb.append(getString(R.string.metadata_current_listeners,
                status.currentListeners, status.uniqueListeners
            ));
            sb.append(newLine).append(getString(
                R.string.metadata_peak_listeners, status.peakListeners
            ));
            sb.append(newLine).append(getString(
                R.string.metadata_max_listeners, status.maxListeners
            ));
            sb.append(newLine).append(getString(
                R.string.metadata_bitrate, status.bitrate
            ));
            shoutcast = sb.toString();
        } else {
            shoutcast = "";
            title = item.title;
        }
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are the tags read from a file onto its item; where there are none
        // their rows are hidden in the info dialog.
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        // The fetch callbacks end here. Clearing trackInfoTask and trackInfoItem marks the fetch
        // as finished, so the progress dialog's cancel listener does nothing more. The dialog swap
        // is posted to the main handler so that dialog 3 is removed and dialog 2 shown on the UI
        // thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, status);
                    // New info always opens scrolled to the top; only recreation restores a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    //endregion

    //region Protected Methods

    //Applies the swatch color to the controls and the accent color to the buttons and text
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        // A swatch of -1 means there is none and the controls keep their background. The accent is
        // always passed on, and -1 there means derive it from the theme.
        if (swatch != -1) {
            swatchColor = swatch;
            final LinearLayout topView = (LinearLayout)findViewById(R.id.music_controls);
            if (topView != null) {
                topView.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(accent);
    }

    //endregion

    //region Activity Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio175482_activity_title);

        // The music_controls stub is filled with the radio control layout. setInflatedId(NO_ID)
        // leaves the inflated root with the id from its own layout instead of the stub's.
        ViewStub bottomControls = (ViewStub)findViewById(R.id.music_controls);
        if (bottomControls != null) {
            bottomControls.setLayoutResource(R.layout.radio_controls);
            bottomControls.setInflatedId(View.NO_ID);
            View radioControls = bottomControls.inflate();
            if (radioControls == null) {
                bottomControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, since they are part of the
        // inflated controls.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);                   //First, then adapter

        // stationId is read when sharing, as the fallback station name for empty labels.
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        boolean isNew = savedInstanceState == null;

        // Restores what onSaveInstanceState stored, including the dialog text, so a managed info
        // dialog can be filled again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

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
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play counts only on a fresh start: after recreation the index is -1 and
            // shouldAutoPlay is false, and a launch from the notification never auto-plays.
            autoPlayTrackIndex = isNew ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = isNew && !fromNotification;

        // If the manager is already loading or expanding, no new request is sent here; the result
        // is expected through PlaylistManagerReceiver.
        if (!Radio175482_PlaylistManager.isLoadingOrExpanding(this)) {

            //Set playlistExpandable since the option menu is not yet created
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio175482_track_types, R.array.Radio175482_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                //Reload right away if track info was showing or being fetched
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoItem != null) {
                    maxAge = 0;
                }
                // Without that case, maxAge is 86400000 ms, so a saved playlist up to a day old is
                // used.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built at once from the four resource arrays, so the
                // adapter is filled without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String assetPath = "Radio175482/radio_playlist_7";
                expander.tag = assetPath;
                expander = expander.addTracks(this, R.array.Radio175482_track_files, R.array.Radio175482_track_titles, R.array.Radio175482_track_descriptions, R.array.Radio175482_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // These flags are recomputed only on a fresh start; after recreation the values
                // restored from the bundle stay.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio175482_track_types, R.array.Radio175482_track_files);
            }

            if (Radio175482_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        WindowManager mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = mWindowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        //Call after the views have been created
        applyThemeColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListPosition can scroll back to it
        // later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsAndRetry. If writing
        // is now allowed and an action is pending, the flow continues to the storage-permission
        // stage; otherwise the pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    retryRingtoneAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone codes given to requestPermissions. On a grant, the pending
        // row is applied with the matching type. The pending values are cleared after every
        // result, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        //Initialize playback source
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Binding gives direct access to the service object, and BIND_AUTO_CREATE creates the
        // service if it is not running. onServiceConnected then syncs the playlist and handles
        // auto-play.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;		//Prevent a second bind while this one is pending
            Intent intent = new Intent("com.ixlevan.jabarradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach them, and only between onStart and onStop.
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
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.Radio175482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.jabarradios.Radio175482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.jabarradios.Radio175482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.jabarradios.Radio175482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.jabarradios.Radio175482.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates the controls when the service is still bound from before; if binding is pending,
        // onServiceConnected does it instead.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding; expansions were asked to save afterwards.
        if (playlistExpandable && !Radio175482_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // The cache pass is cancelled so it does not redraw rows after the screen has stopped.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Nulled views are looked up again by the setters after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh indicator and drops any parked request; onRestart starts new work
        // based on the manager's status.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callback does not post dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. The manager's last status EXPANDED starts a new
        // expansion, SAVED reloads the file if it is under a day old, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio175482_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saves what onCreate reads back. The dialog's scroll offset is read from its ScrollView
        // only while the info dialog is showing.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is shown again once delayed ads can load, into the same layout as in
        // onCreate.
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either forced into the toolbar with its icon or removed. Refresh is
        // kept only when needRefreshAction is set, and a spinner request parked while the menu did
        // not exist is started now.
        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id is the action, as set in
        // onCreateItemContextMenu; an id of -1 means the item did not come from that menu, so the
        // superclass handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Sets the row to fetch and shows the progress dialog (id 3); onPrepareDialog for id 3
            // starts the fetch.
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // The write-settings check comes first. If writing is allowed, the flow goes to the
            // storage-permission stage; if not, the system settings screen opens and
            // onActivityResult continues from there.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        retryRingtoneAction(1, position);
                    } else {
                        requestWriteSettingsAndRetry(1, position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        retryRingtoneAction(2, position);
                    } else {
                        requestWriteSettingsAndRetry(2, position);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        retryRingtoneAction(3, position);
                    } else {
                        requestWriteSettingsAndRetry(3, position);
                    }
                }
                break;

            // Shares the row's formatted label as plain text; if the label is empty, "listening
            // to" the station name is sent instead.
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    String text;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            text = formatTrackLabel(item1);
                            if (text.length() == 0) {
                                String station = StationNames.getStationName(this, stationId);
                                text = getString(R.string.listening_to, station);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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

            // Groups 11 to 19 are handled here as well as the groups added by
            // onCreateItemContextMenu. For 11, a play intent wrapped in a PendingIntent goes to
            // the cache service to be fired when the download finishes. It carries the playlist
            // id, the manager prefix and a second PendingIntent that loads the saved playlist.
            case 11:
                //Download the track and play it when the download is finished
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent serviceIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX", Radio175482_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", trackTitle);
                        }

                        //Pass an intent invoking the PlaylistManager so the service can reload the playlist
                        Intent loadIntent = Radio175482_PlaylistManager.createLoadIntent(this, "Radio175482_playlist.json");
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // compare intents without their extras and would otherwise replace one
                        // another.
                        serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without autoplay: directly through the bound cache service, or by starting
            // it with a DOWNLOAD intent when it is not bound.
            case 12:
                //Download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the service's current item on this playlist,
            // so they cannot affect another row or another screen's playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets the row's saved playback position to 0 in the cache. If that row is playing
            // now, playback is stopped first. Rows are redrawn only when something was changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getKey(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getKey(position), 0);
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

            // Deletes the row's cached file, through the bound service or by a DELETE intent when
            // the service is not bound.
            case 19:
                //Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                // Groups not listed here fall through to the superclass; every listed group
                // returns true even when it did nothing.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items, and for the repeat items when there is no
        // playlist, so those also reach the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // This screen always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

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

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;

            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;

            case R.id.share:

                String remoteMeta;
                String shareText = "";

                // Prefers the service's now-playing text, unless it is the no-track string, plus
                // the uri for URL items. Without a track, the label of the playlist's current row
                // is used. With neither, it falls back to "listening to" the station name.
                if (audioService != null && audioService.hasTrack()) {

                    remoteMeta = audioService.getNowPlayingText();
                    if (remoteMeta != null && remoteMeta.length() > 0 && !remoteMeta.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, remoteMeta);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    shareText = formatTrackLabel(current);
                }
                if (shareText.length() == 0) {
                    String station = StationNames.getStationName(this, stationId);
                    shareText = getString(R.string.listening_to, station);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while the
        // info is fetched. Both are managed dialogs, so their content and work are set up in
        // onPrepareDialog each time they are shown.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo, so a saved state
                                // does not bring the dialog back.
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
                final String message = getString(R.string.getting_track_info);
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(message);
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops it and removes the dialog so the
                        // next request builds it fresh; once showTrackInfo has cleared
                        // trackInfoTask, this does nothing.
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

        if (id == 2) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its value is non-empty, and is hidden entirely otherwise.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            //Update the title text
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows the track_has_no_title string instead.
                String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleText.setText(text);
            }

            View heading;
            View line;

            //Update the artist text
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);

            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                int segmentVisibility = View.VISIBLE;
                if (heading != null) {
                    heading.setVisibility(segmentVisibility);
                }
                if (line != null) {
                    line.setVisibility(segmentVisibility);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(segmentVisibility);
                }
            } else {
                int segmentVisibility = View.GONE;
                if (heading != null) {
                    heading.setVisibility(segmentVisibility);
                }
                if (line != null) {
                    line.setVisibility(segmentVisibility);
                }
                if (artistText != null) {
                    artistText.setVisibility(segmentVisibility);
                }
            }

            //Update the album text
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                int segmentVisibility = View.VISIBLE;
                if (heading != null) {
                    heading.setVisibility(segmentVisibility);
                }
                if (line != null) {
                    line.setVisibility(segmentVisibility);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(segmentVisibility);
                }
            } else {
                int segmentVisibility = View.GONE;
                if (heading != null) {
                    heading.setVisibility(segmentVisibility);
                }
                if (line != null) {
                    line.setVisibility(segmentVisibility);
                }
                if (albumText != null) {
                    albumText.setVisibility(segmentVisibility);
                }
            }

            //Update the year text
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                int segmentVisibility = View.VISIBLE;
                if (heading != null) {
                    heading.setVisibility(segmentVisibility);
                }
                if (line != null) {
                    line.setVisibility(segmentVisibility);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(segmentVisibility);
                }
            } else {
                int segmentVisibility = View.GONE;
                if (heading != null) {
                    heading.setVisibility(segmentVisibility);
                }
                if (line != null) {
                    line.setVisibility(segmentVisibility);
                }
                if (yearText != null) {
                    yearText.setVisibility(segmentVisibility);
                }
            }

            //Update the shoutcast text
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                int segmentVisibility = View.VISIBLE;
                if (heading != null) {
                    heading.setVisibility(segmentVisibility);
                }
                if (line != null) {
                    line.setVisibility(segmentVisibility);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(segmentVisibility);
                }
            } else {
                int segmentVisibility = View.GONE;
                if (heading != null) {
                    heading.setVisibility(segmentVisibility);
                }
                if (line != null) {
                    line.setVisibility(segmentVisibility);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(segmentVisibility);
                }
            }

            //Update the description text
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                int segmentVisibility = View.VISIBLE;
                if (heading != null) {
                    heading.setVisibility(segmentVisibility);
                }
                if (line != null) {
                    line.setVisibility(segmentVisibility);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(segmentVisibility);

                    //Restore the scroll position when the view is ready
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    // Returns after scheduling the scroll; the offset is restored only when a
                    // description is shown, because the ScrollView is handled in this branch.
                    return;
                }
            } else {
                int segmentVisibility = View.GONE;
                if (heading != null) {
                    heading.setVisibility(segmentVisibility);
                }
                if (line != null) {
                    line.setVisibility(segmentVisibility);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(segmentVisibility);
                }
            }
        } else if (id == 3) {
            // Starts the fetch that the progress dialog waits for. Live streams query their status
            // unless that uri failed last time. Assets are read from the APK through an
            // AssetFileDescriptor, and any other item is read from its uri. Each path ends in
            // showTrackInfo or in removing the dialog with an error toast.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {

                    //Skip the status request for a stream whose status page failed before
                    if (!isDifferentHtml(item.uri)) {
                        showTrackInfo(item, ShoutcastStatus.empty());
                        return;
                    }

                    //Get the shoutcast stream status
                    trackInfoItem = item;
                    Radio175482StreamInfoCallback callback = new Radio175482StreamInfoCallback() {
                        @Override
                        public void processStreamInfo(String info) {
                            // A non-null response is trimmed and parsed into a status; null gives
                            // the empty status, which hides the status section.
                            final ShoutcastStatus status = info != null ?
                                    new ShoutcastStatus(info.trim()) :
                                    ShoutcastStatus.empty();
                            showTrackInfo(item, status);
                        }

                        @Override
                        public void processError(Exception e) {
                            // Storing the failing uri makes the next info request for it skip the
                            // network; a failure runnable is posted to the handler, and the dialog
                            // still opens with the item's own fields.
                            lastBadHtml = item.uri;
                            handler.post(new Radio175482TrackInfoFailedRunnable(Radio175482.this));
                            showTrackInfo(item, ShoutcastStatus.empty());
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                trackInfoItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        if (info != null) {
                            // Fetched tags are written onto the item itself, which setTrackInfo
                            // then reads; on a null result a failure runnable is posted and the
                            // dialog opens anyway.
                            item.applyInfo(info);
                        } else {
                            handler.post(new Radio175482TrackInfoFailedRunnable(Radio175482.this));
                        }
                        showTrackInfo(item, ShoutcastStatus.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/uri, or the uri alone when the playlist has no
                        // folder. Example: folder "x" and uri "a.mp3" give "x/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // openFd throws for a missing asset and for one stored compressed. The
                        // fetch is then abandoned, the progress dialog removed and an error toast
                        // shown.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio175482.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
            } else {
                // With no item to fetch, the progress dialog is removed and an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio175482.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    //endregion
}
