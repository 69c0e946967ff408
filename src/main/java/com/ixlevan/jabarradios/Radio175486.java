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
 * This activity contains the controls for downloading caching item, playing, pausing,
 * moving to next, moving to previous, etc.
 */
public class Radio175486 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    // PRIVATE CONSTANTS
    // =================

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism: the progress
     * dialog is shown first, and showTrackInfo later removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;


    // PRIVATE VARIABLES
    private static boolean enabledByDefault = true;
    /**
     * Static, so one resolver is shared by every instance; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static ParentActivityResolver themeHelper = new ParentActivityResolver();


    // PRIVATE DATA MEMBERS
    // ====================

    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found; it is saved
     * as "StatusText" and compared with R.string.no_track to decide whether a stop should blank
     * the title.
     */
    private String statusText;

    /**
     * Taken from the ServiceBinder's serviceReference in onServiceConnected, so it can be null
     * while connected; onStop unbinds but leaves it set, and only onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Null means not registered; onStart creates and registers it with broadcastManager, and
     * onStop unregisters it and sets it back to null so the next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheServiceConnection; code that needs the cache falls back to sending
     * AudioCacheService intents whenever audioCacheService is null.
     */
    private boolean audioCacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Both receivers follow the same rule as audioServiceReceiver: non-null exactly while
     * registered between onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; every receiver here is registered through it, so they only see
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background cache-state refresh; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, restored by a posted scrollTo in
     * onPrepareDialog and saved as "TrackInfoScrollY".
     */
    int trackInfoScrollY;
    /**
     * The text shown in the track info dialog; all six are saved in onSaveInstanceState and
     * restored in onCreate so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set by the track-info context item, parcelled as
     * "GettingTrackInfo" so a fetch in progress restarts after recreation, and cleared once info
     * is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch (stream, asset or remote); the progress dialog's cancel listener and
     * onDestroy cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewTrackHtml and saved as "LastBad7Html"; volatile so a write from a
     * background task is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from Radio175486_PlaylistManager rather than being built in
     * place; it decides whether onRestart reloads or re-expands and whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;

    /** If true, the first track is played once the playlist and the service are ready. */
    private boolean autoPlayOnStart;

    /**
     * Set while the activity is handing over a non-configuration instance, and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item; null until onCreateOptionsMenu runs or when the refresh action is
     * removed, and startProgress/stopProgress expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that progress was requested before the menu existed; onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be visible; onPrepareDialog does nothing for that
     * dialog when it is false, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows; replaced by the service's own copy in onServiceConnected
     * when both are the same list, and by PlaylistManager results in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusHelper pendingLoadHandle;

    /**
     * These views are looked up lazily on first use; onStop nulls trackTitleView and seekBar so
     * they are found again after the layout may have changed.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Found in onCreate, where this activity becomes their click listener; updatePlayPauseButtons
     * toggles play and pause visibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means unset; onCreate fills it with StationNames.getDefaultStationId, and it is later
     * passed to StationNames.getStationName for the fallback share text.
     */
    int accentColor = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * permission dialogs and results; -1 in either means nothing is pending, and the sound type
     * doubles as the permission request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so that a new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * ARGB with alpha 0xdf over white; applyToolbarColors overwrites both once theme colors are
     * known.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;

    /**
     * serviceBindRequested stops onStart and playTrack from calling bindService again while a bind
     * is still waiting for onServiceConnected; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * With the first three false the ringtone, notification and alarm items are never added to the
     * context menu, and onContextItemSelected also checks them before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Read by onCreateOptionsMenu to keep the share action pinned, or remove it.
     */
    private boolean showShareAction = true;

    /**
     * Flips on each blinker tick so the time text alternates between visible and invisible.
     */
    private boolean timeVisible = false;

    /**
     * Created with the thread that constructs the activity, the main thread, so posted runnables
     * touch views on that thread even when a background task calls showTrackInfo.
     */
    private final Handler uiHandler = new Handler();

    // Display rotation recorded in onCreate, one of the Surface.ROTATION_* values
    // (0, 1, 2, 3), or -1 if it has not yet been set.
    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra on a fresh creation, or -1; whichever of
     * onServiceConnected and refreshTrackList first has both a playlist and a service consumes it
     * once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService: on connect it reconciles this screen's playlist with the
     * service's playlist and may start auto-play; on disconnect it only clears the bound flag.
     */
    private ServiceConnection audioServiceConnection
            = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object; serviceReference.get() may
            // give null, which the null checks below handle.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Brings title, time and buttons in line with what the service is already doing before
            // the playlist is adopted.
            syncPlayerUi();
            // When this playlist is paused, stopBlinker starts the blink timer so the paused time
            // flashes.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                stopBlinker();
            }

            // The rest needs both sides; when the playlist has not arrived yet, refreshTrackList
            // performs the auto-play step later.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list it is only replaced by nothing; a
                // different list it is playing is left untouched, and only a matching list is
                // adopted so both sides share one object with one current index.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopt the service's copy of this playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so this screen's playlist is
                    // handed to it without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                }

                // Auto-play only starts when nothing is playing, or when another playlist is
                // paused; a paused track from this playlist is never restarted over.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist());
                // An explicit track index from the intent wins over the plain start-on-open rule,
                // and both flags are cleared even when canAutoPlay is false so auto-play is
                // attempted only once.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Start-on-open plays the first track, index 0.
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset here; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, which supplies the cached-file state used by
     * PlaylistCacheTask and the download context items.
     */
    private ServiceConnection cacheServiceConnection
            = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheServiceBound = true;
            // Hands the service the shared cache data file name first, then this activity's own
            // cache file name to load.
            audioCacheService.saveCacheKey("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio175486_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioCacheServiceBound = false;
            // A load handle has no meaning once the cache service is gone.
            pendingLoadHandle = null;
        }
    };

    /**
     * Each tick swaps the time text between visible and invisible; the tick rate lives in
     * BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Self-rescheduling position poll: each run shows the current position and posts itself again
     * one second later only while the service reports playing, so the loop stops by itself on
     * pause or stop and is restarted by syncPlayerUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Cascade from SeekBar view to Time text view.
                if (seekBar != null) {
                    // A position of -1 means the service does not know it yet, so the text shows
                    // "0:00" instead of a formatted time.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through whichever view exists, seekBar first, so it runs
                        // on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(formatTime(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    // INTERNAL CLASSES
    // ================

    /**
     * When {@link AudioService} sends a broadcast, this class receives it and
     * updates the UI with content from the broadcast.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles AudioService broadcasts, but only while the service plays this screen's
         * playlist; broadcasts about any other playlist are dropped before any work.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing: show the service's now-playing text, show pause, reset the seek bar
                // and time to the start.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    startBlinker();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Stopped: reset position, show play, and blank the title unless it is already the
                // no-track message or was never set.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinker();
                    if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing: resync title and time (which also restarts the progress poll) and show
                // pause.
                case Playing:
                    syncPlayerUi();
                    updatePlayPauseButtons(true);
                    startBlinker();
                    break;
                // Paused: show play and start the blink timer through stopBlinker.
                case Paused:
                    updatePlayPauseButtons(false);
                    stopBlinker();
                    break;
                default:
                    break;
                }
                // Rows show per-track playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
                // Cascade from SeekBar view to Time text view.
                if (seekBar != null) {
                    // The seek position is formatted by formatTime; the same value moves the seek
                    // bar when one exists.
                    int seekPosition = intent.getIntExtra(
                            "com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            } else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now Playing text has new value.
                String nowPlayingText
                        = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track message; a real text arriving while stopped
                // is blanked unless the title already shows no-track, e.g. status "Song A" plus
                // stopped gives "", but status no-track keeps the new text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState
                            = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED, though registered in onStart, matches nothing here; only ERROR
                // shows its message in the title, and a missing message leaves the title as it
                // was.
                String errorMessage
                        = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }   // end AudioServiceReceiver inner class

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable when themeHelper says so for this activity and the
        // "material" key.
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Receiver for {@link AudioCacheService} broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }   // end AudioCacheServiceReceiver inner class

    /**
     * This class receives messages from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action);
            }
        }
    }   // end SetRingtoneReceiver inner class

    /**
     * This class receives messages from the Radio175486_PlaylistManager intent service
     * when it loads or expands the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one
         * and is synced to the audio service, a failed load triggers an expansion, and an
         * expansion error stops the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.Radio175486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing ends up true when the service exists and either holds no playlist or
                // holds one that isSameAs this screen's; e.g. a service playing another station's
                // list gives false.
                boolean playing;
                if (audioService != null) {
                    playing = true;
                    if (audioService.getPlaylist() != null) {
                        // If the audio service is busy playing something, and that
                        // something is not our current playlist, don't mess with
                        // anything on the audio service side.
                        if (!audioService.getPlaylist().isSameAs(playlist)) {
                            playing = false;
                        }
                    }
                } else {
                    playing = false;
                }

                // Loaded playlists always get repeat OFF and the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over the result through a static getter, not through the
                // intent.
                Playlist loadedPlaylist = Radio175486_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncAudioServicePlaylist does its own checks; the later setPlaylist under
                    // playing repeats the hand-over for the case the receiver decided on.
                    syncAudioServicePlaylist(playlist);

                    refreshTrackList();

                    // Update the currently saved playlist.
                    savePlaylist();

                    // If we're using the playlist for audio playback,
                    // make sure to restore the correct values.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the UI to reflect the new playback state.
                    syncPlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        stopBlinker();
                    }
                }
            } else if ("com.ixlevan.jabarradios.Radio175486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist file was usable, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixlevan.jabarradios.Radio175486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as the loaded case; no save here, because expandPlaylist already
                // asked the manager to save after expanding.
                boolean playing;
                if (audioService != null) {
                    playing = true;
                    if (audioService.getPlaylist() != null) {
                        // If the audio service is busy playing something, and that
                        // something is not our current playlist, don't mess with
                        // anything on the audio service side.
                        if (!audioService.getPlaylist().isSameAs(playlist)) {
                            playing = false;
                        }
                    }
                } else {
                    playing = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio175486_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylist(playlist);

                    refreshTrackList();

                    // If we're using the playlist for audio playback,
                    // make sure to restore the correct values.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist came back, ending the refresh animation started
                // by expandPlaylist.
                stopProgress();
            } else if (!"com.ixlevan.jabarradios.Radio175486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.jabarradios.Radio175486.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here (PLAYLIST_SAVED is ignored); valueOf throws
                // on an unknown status name, and only ERROR_EXPANDING stops the progress.
                String statusString = intent.getStringExtra(
                        "com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Internal error expanding playlist.
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }   // end PlaylistManagerReceiver inner class



    // CLASSES
    // =======

    /**
     * Refreshes the cache state of all tracks in the current playlist
     * in a background task rather than on the UI thread.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute(), because doInBackground and onPostExecute reach the
         * playlist and both services only through it.
         */
        Radio175486 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // cautious gates the file-presence checks and online gates starting queued
                // downloads; both are read once per run.
                boolean cautious = NetworkState.isAvailable();
                boolean online = NetworkState.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item so that no track of this list is treated as current.
                    boolean playingThisList
                            = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // The loop stops early when the task is cancelled, e.g. by onStop.
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A record flagged downloaded whose file cannot be confirmed is
                                // demoted to not downloaded.
                                if (cacheItem.downloaded) {
                                    // Mark as removed if the saved file is gone.
                                    if (!(cautious && activity.isSavedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Mark as saved if the file is present.
                                    if (cautious && activity.isSavedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are only downloaded while auto-download is on, and
                                // never for live streams or items that are not downloadable.
                                if (online && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingThisList || !itemIsCurrent)) {
                                    activity.audioCacheService.setStatus(
                                            fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other state the continue
                            // skips it without counting a change.
                            if (playingThisList && itemIsCurrent) {
                                // Mark the current item as paused, playing or streaming.
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(
                                            fromUri,
                                            activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(
                                            fromUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Audio Service not available.
                    // Only checks for cached/not-cached.
                    int itemCount = activity.playlist.size();
                    // Without the audio service only the downloaded flag and the DOWNLOADED state
                    // are reconciled, with the same rules as above; records already consistent are
                    // skipped by the continue statements.
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem
                                        = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (cautious && activity.isSavedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cautious && activity.isSavedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object isChangedObject) {
            // The result is the Boolean from doInBackground; a cancelled task or an unchanged
            // cache leaves the list alone.
            Boolean isChanged = (Boolean) isChangedObject;
            if (!this.isCancelled() && isChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }   // end PlaylistCacheTask inner class



    // PRIVATE METHODS
    // ===============

    private String buildNowPlayingLabel(AudioItem item) {
        // Builds the share text for a track: the title with artist, album and year in parentheses,
        // separated by ", " and skipping empty parts, then a space and the URI for URL items; with
        // no title the URI alone is used. E.g. title "Song", artist "Band", year "1999" gives
        // "Song (Band, 1999)". The label is wrapped in R.string.listening_to, so an item with no
        // title and no URI still yields that wrapper around "".
        String label = "";
        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() == 0)) {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    label = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    label = title + " (";
                    String osSeparator = ", ";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += osSeparator + album;
                            if (hasYear) {
                                label += osSeparator + year;
                            }
                        } else {
                            if (hasYear) {
                                label += osSeparator + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            label += album;
                            if (hasYear) {
                                label += osSeparator + year;
                            }
                        } else {
                            if (hasYear) {
                                label += year;
                            }
                        }
                    }
                    label += ")";
                } else {
                    label = title;
                }
                // Only items with a title get the URL appended; the no-title branch already used
                // the URI as the label.
                if (item.isUrl()) {
                    String url = item.uri;
                    String space = "";
                    if (label.length() > 0) {
                        space = " ";
                    }
                    label += space + url;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    private void setSoundWithStoragePermission(int soundType, int trackIndex) {
        // The pending values are stored first because both the rationale dialog and the system
        // permission request finish asynchronously, in onRequestPermissionsResult, which reads
        // them.
        pendingPermissionRequest = soundType;
        pendingPermissionArg = trackIndex;

        // Check if we already have write storage permissions.
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage permission, a rationale dialog is shown first when the platform says
        // the user should see one; otherwise the request is made directly, with the sound type as
        // the request code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission, yet.
            // Check if we should prompt the user to allow external storage.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest is the sound type 1, 2 or 3, matching
                                // the cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(
                                    Radio175486.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User canceled dialog.
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                            }
                            }
                    },
                    new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                            // User canceled dialog.
                            pendingPermissionRequest = -1;
                            pendingPermissionArg = -1;
                            }
                    });
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    soundType);
            }
        } else {
            // Permission already held: map the sound type to a RingtoneManager type right away and
            // clear the pending values; any other sound type does nothing.
            switch (soundType) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    private void loadPlaylistFromFile(long cacheMaxAgeMillis) {
        // Request the playlist to load.
        Intent intent = new Intent(
                "com.ixlevan.jabarradios.Radio175486.PlaylistManager.action.LOAD",
                null, this, Radio175486_PlaylistManager.class);
        intent.putExtra(
            "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME",
            "Radio175486_playlist.json");
        intent.putExtra(
            "com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
            cacheMaxAgeMillis);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastStatus info) {
        // Clearing the task and pending item first means a save of instance state from here on no
        // longer restarts the fetch.
        trackInfoTask = null;
        pendingTrackItem = null;
        // The handler is created with the activity, so this null test only guards the post below.
        if (uiHandler == null) {
            return;
        }
        // Posted because the info listeners may call this from a task callback; the dialog work
        // must run on the UI thread.
        uiHandler.post(
            new Runnable() {
                    @Override
                    public final void run() {
                        // Make sure the old progress dialog is cleaned up before showing
                        // the track info.
                        Radio175486.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                        String shoutcastInfo = "";
                        // Compared by reference with ShoutcastStatus.empty(), which the callers
                        // pass when there is no stream info; any real status fills the extra
                        // section.
                        if ((info != null) && (info != ShoutcastStatus.empty())) {
                            String lineSeparator = System.getProperty("line.separator");
                            trackInfoTitle = item.title;
                            String description = info.getTitle();
                            // The status title is appended after a blank line, e.g. "Morning Show"
                            // plus "Live set" becomes "Morning Show", two line separators, "Live
                            // set".
                            if (description.length() > 0) {
                                trackInfoTitle += lineSeparator
                                    + lineSeparator
                                    + info.getTitle();
                            }

                            // Get the status.
                            if (info.status != 0) {
                                shoutcastInfo
                                    = getString(R.string.metadata_status_online);
                            } else {
                                shoutcastInfo
                                    = getString(R.string.metadata_status_offline);
                            }

                            // Get the listener stats.
                            shoutcastInfo += lineSeparator;
                            shoutcastInfo
                                += getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners);

                            shoutcastInfo += lineSeparator;
                            shoutcastInfo
                                += getString(
                                    R.string.metadata_peak_listeners,
                                    info.peakListeners);

                            shoutcastInfo += lineSeparator;
                            shoutcastInfo
                                += getString(
                                    R.string.metadata_max_listeners,
                                    info.maxListeners);

                            // Get the bitrate.
                            shoutcastInfo += lineSeparator;
                            shoutcastInfo
                                += getString(
                                    R.string.metadata_bitrate,
                                    info.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = shoutcastInfo;
                        // Empty artist, album and year make onPrepareDialog hide those three
                        // sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        // A new info dialog starts scrolled to the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewTrackHtml(item.uri);
                    }
            });
    }

    void clearTrackInfo() {
        // Drops the task reference without cancelling it.
        trackInfoTask = null;
    }

    void prepareTrackInfo() {
        pendingTrackItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist (often the
     * same object after adoption), then stores it as "PLAYLIST_MODE", which getPlaylistMode reads
     * first, and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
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
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is stored before any later
                // getPlaylistMode call.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The repeat mode goes through the service's setter, then onto this screen's playlist, and
        // is stored as "REPEAT_MODE"; a null or empty toast message shows nothing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons, telling them apart by the BUTTON_POSITIVE or
        // BUTTON_NEGATIVE id; a back press or outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the caller says playing and the service is playing this
        // screen's playlist; in every other case play is shown and pause hidden.
        boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            int playVisible = playingThisPlaylist ? View.GONE : View.VISIBLE;
            playButton.setVisibility(playVisible);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int pauseVisible = playingThisPlaylist ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(pauseVisible);
        }
    }

    private boolean isSavedFilePresent(String fileName) {
        // A file counts as present only with a cache service, a non-empty name, and an existing
        // file at the path the cache service builds for that name.
        return (audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewTrackHtml(String newHtml) {
        // True if the URL differs from the last one that could not be loaded.
        return ((newHtml != null) && !newHtml.equals(lastBadHtml));
    }

    private static String formatTime(int seconds) {
        // Converts a position into the text shown in the time view; used for both the seek and
        // progress values.
        return TimeFormatter.format(seconds);
    }

    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        // Changing the ringtone also needs permission to write settings, which is
        // granted on the system settings page rather than by a permission request.
        pendingPermissionRequest = soundType;
        pendingPermissionArg = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this application package.
                        intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User canceled dialog.
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                    }
                    }
            },
            new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                    // User canceled dialog.
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                    }
            });
    }

    /**
     * Bring the audio service in line with a freshly loaded playlist.
     */
    private void syncAudioServicePlaylist(Playlist loadedPlaylist) {
        // Hands a freshly loaded playlist to the audio service while keeping its current track
        // consistent; when the service plays some other playlist it returns without touching the
        // service.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // Must run before matches, which the Playlist comparison depends on.
                Playlist.prepareComparison();
                // When the service's list still matches the current playlist, the loaded list is
                // handed over as it is; otherwise it must at least be the same list, or the method
                // leaves the service alone.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Still playing the same playlist, but the tracks may have
                    // changed, so make sure the current index is still correct.
                    int currentTrackIndex = audioPlaylist.getCurrentIndex();
                    // The current index is trusted only when it points at the item the service is
                    // playing; otherwise the item is searched for in the loaded list, first as an
                    // item, then by URI. E.g. the service plays X, which moved from index 3 to 5
                    // after reload, so 5 becomes current.
                    if ((currentTrackIndex == -1)
                            || !AudioItem.areSame(
                                    audioPlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(currentTrack);
                            // If still not found, try matching by URL only.
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A track that cannot be found leaves the loaded list's own current index as
                    // it was.
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Use the playback state from the audio service.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Empty messages are skipped; the single toast is created lazily with an empty text and
        // then reused.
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

    private void applyToolbarColors(int toolbarSwatchColor) {
        // -1 means no swatch color: the text color becomes the contrast of the toolbar theme's
        // primary color, or keeps its previous value when there is no toolbar theme attribute; the
        // accent is the text color adjusted against that primary color.
        int color = toolbarSwatchColor;
        if (color == -1) {
            int themeResourceId = ThemeUtils.getAttrResourceId(
                this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                color = ThemeUtils.getContrastingColor(
                    ThemeUtils.getPrimaryColor(this, themeResourceId));
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }
        toolbarAccentColor = toolbarTextColor;
        int themeResourceId = ThemeUtils.getAttrResourceId(
            this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            toolbarAccentColor = ThemeUtils.adjustForBackground(
                ThemeUtils.getPrimaryColor(this, themeResourceId), toolbarTextColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN so only their shape takes the color;
        // title and time text get the same color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackAsSound(int trackIndex, int soundType) {
        // Requires mounted external storage, a playlist, a valid track index, a track that is not
        // a live stream, and a telephone for ringtones; each failed check shows its own long toast
        // instead.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // The actual work runs in SetRingtoneService, given the item, the
                            // playlist folder and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE",
                                            soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String message) {
        // The view is found on first use and cached; a layout without it makes this a no-op.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(message);
        }
    }

    /**
     * Play the specified track and update the UI to show the track
     * currently being played.
     */
    private void playTrack(int trackIndex) {
        // The current index is moved first, even if nothing is played, so the list highlights the
        // chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so the list must already have one; without an item or a
        // bound service nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // The service gets this playlist and a play intent carrying the track index through
            // startService, which keeps it running after unbinding.
            audioService.setResumePosition(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Reset the text view here so that it will be reinitialized
            // once the AudioService is active.
            trackTitleView = null;
            // Not bound yet: bind now and let onServiceConnected do the UI sync instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    /**
     * Set the now-playing status text.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so it can be saved and compared
        // later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getSoundTypeName(int soundType) {
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException.
        int titleId;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            titleId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            titleId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            titleId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(titleId);
    }

    private static String analyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Installs an empty playlist built with this activity's tag, automatic source, stored
        // shuffle mode and repeat OFF as the manager's current one, then asks the manager to fill
        // it from the four resource arrays and save it to the JSON file; progress runs until
        // PLAYLIST_EXPANDED or the ERROR_EXPANDING status arrives.
        Intent intent = new Intent(
                "com.ixlevan.jabarradios.Radio175486.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio175486_PlaylistManager.class);
        Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.tag = "Radio175486/radio_playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio175486_PlaylistManager.setCurrentPlaylist(expander.build());

        // Request the playlist to expand.
        intent.putExtra(
            "com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio175486_track_files);
        intent.putExtra(
            "com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio175486_track_titles);
        intent.putExtra(
            "com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio175486_track_descriptions);
        intent.putExtra(
            "com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio175486_track_types);
        intent.putExtra(
            "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME",
            "Radio175486_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started after the request is sent; if the menu is not built yet startProgress defers the
        // animation.
        startProgress();
    }

    /**
     * Attach the list adapter to the current playlist, or update it.
     */
    private void refreshTrackList() {
        // Before onCreate sets recyclerView there is no list to update.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its context, click listener and
        // context menu listener; later calls just swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio175486));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position saved by saveListPosition on every refresh.
        restoreListPosition();

        // Auto-play needs both a playlist and a bound service; if either is missing the flags stay
        // set for onServiceConnected to use.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                // Check if we are playing this playlist.
                boolean playingCurrentPlaylist
                    = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play only when stopped, or when another
                // playlist is paused.
                if (audioService.isStopped()
                || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no explicit index and no start-on-open request, nothing is played and the
                // flags are left as they are.
                if (!autoPlayOnStart) {
                    return;
                }
                // Check if we are playing this playlist.
                boolean playingCurrentPlaylist
                    = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // All audio screens share this preference file for shuffle and repeat modes, unlike
        // getPreferences, which is private to this activity.
        String prefsFileName = "com.ixlevan.jabarradios.AudioActivity";
        return getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
    }

    /**
     * Get the current playlist playback mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of precedence: the stored "PLAYLIST_MODE", then this screen's playlist, then the
        // service's mode, then SEQUENTIAL; valueOf throws if the stored name is not an enum
        // constant.
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode
                        = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Restore the position in the list.
     */
    private void restoreListPosition() {
        // Reads "listIndex" from this activity's own preferences, 0 when never saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the position in the list and the active playlist.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, e.g. on an empty list, so the top position 0 is
            // stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // With a playlist, its player state name and current index are stored
                    // alongside the scroll position.
                    if (playlist != null) {
                        String stateName = playlist.playerState.name();
                        editor.putString("playerState", stateName);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startBlinker() {
        // Stops the blink timer and leaves the time text visible; it does nothing until the time
        // view has been looked up.
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service exists, this screen has a playlist and the service's playlist
        // isSameAs it.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M, write-settings access is granted at install, so only M and later ask
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void resetSeekBar() {
        // Resets the seek bar (when it can be found) and the time text to the start.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager
            = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // External storage counts as usable only in the MEDIA_MOUNTED state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startProgress() {
        // Without the refresh item the request is recorded so onCreateOptionsMenu can start the
        // animation once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopProgress() {
        // Clears the deferred request too, so a later menu creation does not restart the
        // animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void stopBlinker() {
        // Starts the blink timer, which toggles the time text on each tick.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void syncPlayerUi() {
        // Nothing is updated unless the service is playing this screen's playlist.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            // A service with no track shows "0:00"; otherwise the title is refreshed only when the
            // title view is not cached, and the position is shown.
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();

                // Show 0:00 if the position is not known yet.
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }

                // Keep the time updated while the track is playing.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Buttons follow the service's playing flag in both branches.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The manager receives the playlist through the static setter before the SAVE request
        // starts, since the intent only carries the file name.
        Intent intent = new Intent(
                "com.ixlevan.jabarradios.Radio175486.PlaylistManager.action.SAVE",
                null, this, Radio175486_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME",
                        "Radio175486_playlist.json");
        Radio175486_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    // OVERRIDDEN METHODS
    // ==================

    /**
     * Play the track that was clicked in the list.
     *
     * @param position Position of the track in the list.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = analyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Fill the context menu for a track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Nothing is added for a missing playlist or an index outside it; the item id of each
        // entry is the track index, and the group id selects the action in onContextItemSelected.
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // A track gets its title as the header and the track info entry in group 6; a null
            // track gets the generic header and no info entry.
            menu.setHeaderTitle(item.title);
            menu.add(
                6,
                trackIndex,
                Menu.NONE,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Setting a ringtone is offered only on devices with telephony, matching the check in
        // setTrackAsSound.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(
                1,
                trackIndex,
                Menu.NONE,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(
                2,
                trackIndex,
                Menu.NONE,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(
                3,
                trackIndex,
                Menu.NONE,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(
                4,
                trackIndex,
                Menu.NONE,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio175486_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Request code 50 is the write-settings page opened by requestWriteSettingsPermission;
        // returning with access continues to the storage permission step, otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            // Check if we are allowed to write settings now.
            if (canWriteSettings()) {
                // If so, use the pending request and argument values.
                if ((pendingPermissionRequest != -1) && (pendingPermissionArg != -1)) {
                    setSoundWithStoragePermission(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                // If not, clear the pending request and argument values.
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle play/pause, stop, next, previous, shuffle and repeat button clicks.
     * Playback commands are sent to the audio service so that playback
     * continues while other applications are in use.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Each control sends its command as an intent to AudioService, so playback continues after
        // this activity unbinds.
        int btn_id = view.getId();
        if (btn_id == R.id.play) {
            // Start playing the current track.
            if (audioService != null) {
                // Play first hands the service this playlist, then asks it to play the playlist's
                // current index (0 without a playlist).
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = (playlist != null
                                    ? playlist.getCurrentIndex()
                                    : 0);
                intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (btn_id == R.id.pause) {
            // Pause the current track.
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (btn_id == R.id.stop) {
            // Stop the current track.
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (btn_id == R.id.prev) {
            // With the service playing this playlist, previous and next go through the service;
            // otherwise only the local current index moves and the list is redrawn to show it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }

        } else if (btn_id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }

        } else if (btn_id == R.id.indicator_shuffle) {
            // Flips between SEQUENTIAL and SHUFFLE based on the stored mode, and toasts the new
            // state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (btn_id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it starts from
            // OFF.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateItemContextMenu; -1 means the item did not
        // come from that menu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the track and shows the progress dialog; onPrepareDialog starts the
        // matching info fetch.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        AudioItem audioItem = null;
        switch (groupId) {
        // Sound items need write-settings access first; when it is missing the settings page is
        // opened and onActivityResult resumes with the storage permission step.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setSoundWithStoragePermission(1, trackIndex);
                    break;
                }
                requestWriteSettingsPermission(1, trackIndex);
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setSoundWithStoragePermission(2, trackIndex);
                    break;
                }
                requestWriteSettingsPermission(2, trackIndex);
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setSoundWithStoragePermission(3, trackIndex);
                    break;
                }
                requestWriteSettingsPermission(3, trackIndex);
            }
            break;
        case 4:
            if (shareAllowed) {
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(trackIndex);
                    if (audioItem2 != null) {
                        // Shares the track's label; if it is empty, the station name from
                        // accentColor fills the text.
                        String sendText = buildNowPlayingLabel(audioItem2);

                        // Make sure we have at least something to share.
                        if (sendText.length() == 0) {
                            sendText = getString(R.string.listening_to,
                                    StationNames.getStationName(this, accentColor));
                        }

                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
            break;
        // Download then play: builds a PendingIntent that plays this track in this playlist once
        // it is cached, plus a PendingIntent to reload the saved playlist, and queues the download
        // with both; each PendingIntent gets its own request code from RequestCodes.next so the
        // second does not replace the first.
        case 11:
            // Download the track and play it once it is cached.
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if ((audioItem != null) && audioItem.isDownloadable()
                    && !audioItem.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist playlist2 = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent(
                            "com.ixlevan.jabarradios.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                    if (playlist2 != null) {
                        playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", playlist2.id);
                    }
                    playIntent.putExtra(
                        "com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio175486_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", title);
                    }
                    Intent loadPlaylistIntent = Radio175486_PlaylistManager
                            .createLoadIntent(this, "Radio175486_playlist.json");
                    playIntent.putExtra(
                        "com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                    PendingIntent pendingIntent
                        = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // With a bound cache service the download is queued directly; otherwise an
                    // AudioCacheService intent carries the URI, the autoplay flag and the play
                    // PendingIntent.
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(
                                    audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Download only: the same path as above but without autoplay, skipping live streams and
        // items that are not downloadable.
        case 12:
            // Download the track.
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if ((audioItem != null) && audioItem.isDownloadable()
                    && !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent(
                                "com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
            // Cancel a download.
            if ((playlist != null) && (audioCacheService != null)) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(trackIndex);
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop apply only when this track is the current one of the playlist the service
        // is playing.
        case 16:
            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setResumePosition(false);
                startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setResumePosition(false);
                startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // Stops playback if this track is playing, and zeroes its cached size through the cache
        // service under the playlist key; the list is redrawn only when something changed.
        case 18:
            if ((audioService != null) && (playlist != null)) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getKey(trackIndex), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setSize(playlist.getKey(trackIndex), 0);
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
        // Deletes the cached file directly, or through an AudioCacheService intent when the
        // service is not bound.
        case 19:
            // Delete the cached file.
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent(
                                "com.ixlevan.jabarradios.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
            }
            break;
        // Unknown groups go to the superclass; every handled group returns true.
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Initialize the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio175486_activity_title);

        // The controls layout is inflated into the stub; a null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // Load the controls layout for this activity.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are wired to onClick here; prev, next and the indicators are not looked up
        // in this method.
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

        // Assumes the layout has R.id.recycler; the list and its layout manager are ready before
        // any playlist is attached.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // By default, use the overall app accent color.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultStationId(this);
        }

        // Check if we were previously recreated (during a rotate, for instance).
        boolean trackInfoPending;
        // A saved state means recreation, e.g. after rotation: restore the track info dialog data,
        // the status text and the playlist flags.
        if (savedInstanceState != null) {
            trackInfoPending
                = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml
                = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem
                = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running counts as pending info, which later turns off the cached
            // playlist load.
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle
                = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum
                = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist
                = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear
                = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast
                = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription
                = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY
                = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText
                = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady
                = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction
                = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable
                = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check to see if we are coming from the notification.
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play index is taken only on a fresh creation, so a rotation does not replay
            // the track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A fresh start that did not come from the notification plays the first track once the
        // service and playlist are ready.
        autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

        // Get the playlist.
        boolean isLoading = Radio175486_PlaylistManager.isLoading(this);
        // When the manager is not already loading, the resource arrays decide: expandable
        // playlists are loaded from the saved file, others are built here directly.
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio175486_track_types,
                R.array.Radio175486_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean loadFromCache = (!showingTrackInfo && !trackInfoPending);
                // A saved playlist up to 24 hours old is accepted (60 * 60 * 24 * 1000 =
                // 86,400,000 ms); while track info is shown or pending the age limit is 0.
                long cacheMaxAgeMillis = (loadFromCache ? (60 * 60 * 24 * 1000) : 0);
                loadPlaylistFromFile(cacheMaxAgeMillis);
            } else {
                // Non-expandable playlist: built from the four resource arrays with the same
                // settings expandPlaylist uses, then shown at once.
                Playlist.PlaylistExpander expander
                    = new Playlist.PlaylistExpander(this);
                expander.tag = "Radio175486/radio_playlist_11";
                expander = expander.addTracks(
                    this,
                    R.array.Radio175486_track_files,
                    R.array.Radio175486_track_titles,
                    R.array.Radio175486_track_descriptions,
                    R.array.Radio175486_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // A load is already running, so its result will arrive by broadcast; a fresh activity
            // still works out the flags, and a running expansion shows progress.
            if (savedInstanceState == null) {
                // Lock in the values of playlistExpandable and
                // needRefreshAction for a newly created activity.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio175486_track_types,
                    R.array.Radio175486_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio175486_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Set volume controls to adjust music volume when inactive.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(
            this,
            (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded once per creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the track info dialog around trackInfoView, whose fields onPrepareDialog fills
        // each time it is shown, and the indeterminate progress dialog shown during a fetch.
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Create the dialog here, then fill in the appropriate fields
            // in onPrepareDialog.
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            // OK and cancel both clear showingTrackInfo so the dialog is not
                            // reshown after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_TRACK_INFO_PROGRESS:
            {
            // Show a progress dialog while the track info is fetched.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(
                getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch, forgets the pending item and
                        // removes the dialog so it is rebuilt for the next track.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Radio175486.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                        }
                });
            }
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
        // The share and refresh actions are adjusted after inflation.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that can be refreshed, and a progress
        // request made before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Shows the banner again once a delayed ad load arrives.
        super.onDelayedAdLoad();
        AdManager.showBanner(
                this,
                (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is removed from the activity stack.
     */
    @Override
    public void onDestroy() {
        // Cancels any running info fetch, then drops the pending item and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        // This menu entry only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(
                this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before re-expanding so refreshTrackList can restore it
            // afterwards.
            saveListPosition();
            expandPlaylist();
            String eventName = analyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat entries are handled only with a playlist; otherwise they fall through to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
            {
            String sendText = "";
            // Share prefers what the service is playing: the now-playing text unless it is the
            // no-track message, plus the URL for URL items; otherwise the label of the playlist's
            // current track; if both yield nothing, the station name is shared.
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null)
                        && (trackTitle.length() > 0)
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    sendText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if ((item2 != null) && item2.isUrl()) {
                    if (sendText.length() > 0) {
                        sendText = sendText + " ";
                    }
                    sendText = sendText + item2.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                sendText = buildNowPlayingLabel(playlist.getCurrentItem());
            }

            // Make sure we have at least something to share.
            if (sendText.length() == 0) {
                sendText
                    = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
            startActivity(sendIntent);
            handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            // The mode is stored, but handled stays false so the superclass still sees the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            // Stop current track (if any).
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }

        // Items handled here are not passed on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers the scroll position whenever the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the prepared dialogs: the info dialog shows each section only when its text is
        // non-empty, and the progress dialog starts the fetch that suits the pending track.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Skips filling when the dialog is being reshown without info to display.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String title = "";
                // An empty title shows the placeholder text for untitled tracks.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleView.setText(title);
            }
            View artistHeadingView
                = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView
                = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView
                = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and text are shown or hidden together.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            View albumHeadingView
                = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView
                = trackInfoView.findViewById(R.id.album_line);
            TextView albumView
                = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            View yearHeadingView
                = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView
                = trackInfoView.findViewById(R.id.year_line);
            TextView yearView
                = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeadingView
                = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView
                = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView
                = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            View descriptionHeadingView
                = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView
                = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView
                = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the new description text has been laid
                    // out.
                    final ScrollView scrollView
                        = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Starts the fetch for the pending track; with no track the progress dialog is removed
            // on the next loop pass.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get stream status through StreamInfoTask unless the URL equals the
                // last one that failed, in which case basic info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.ResultListener listener
                            = new Radio175486StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, ShoutcastStatus.empty());
                    return;
                }

                // Other tracks use a TrackInfoTask: an AssetInfoTask for assets, a RemoteInfoTask
                // otherwise.
                pendingTrackItem = item;
                TrackInfoTask.Listener listener
                    = new Radio175486TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fromUri = item.uri;
                        // Asset paths are relative to the playlist folder when it is non-empty,
                        // e.g. folder "music" and URI "a.mp3" give "music/a.mp3".
                        String assetLocation = playlist != null ? playlist.folder : null;
                        String assetPath = ((assetLocation != null) && !"".equals(assetLocation))
                                ? assetLocation + "/" + fromUri
                                : fromUri;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(
                                new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, ShoutcastStatus.empty());
                                        }
                                });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // Posted rather than called, since this runs inside the dialog's own prepare call.
            if (uiHandler != null) {
                uiHandler.post(
                    new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                    });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types used by setSoundWithStoragePermission; an
        // empty result array means the request was cancelled, and only a granted first result sets
        // the sound.
        switch (requestCode) {
        case 1:
            // If the request is canceled,
            // the result arrays are empty.
            if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(
                    pendingPermissionArg,
                    RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(
                    pendingPermissionArg,
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(
                    pendingPermissionArg,
                    RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
            break;
        }
        // Reset the pendingPermissionRequest and pendingPermissionArg values.
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        // Expandable playlists may have changed while stopped: an EXPANDED status re-expands, a
        // SAVED status reloads with the 24-hour age limit, and other statuses change nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            // Check the playlist manager status to see if the playlist
            // needs to be expanded or reloaded.
            PlaylistStatus status = Radio175486_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                int defaultDurationMillis = 60 * 60 * 24 * 1000;
                loadPlaylistFromFile(defaultDurationMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress before the superclass builds the
        // retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate needs to restore the track info dialog, its fetch, the progress and
        // refresh flags, and the status text.
        super.onSaveInstanceState(outState);

        // Save the track whose info is being fetched, if any.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Save the last URL whose info could not be loaded.
        outState.putString("LastBad7Html", lastBadHtml);

        // Save whether the track info dialog is showing.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The current scroll is read only while the info dialog is showing; otherwise
        // trackInfoScrollY is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether the progress indicator in the action bar needs to
        // be running.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save whether the playlist uses the playlist manager.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the last now playing status message.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the service, registers the three receivers and resyncs the controls; onStop undoes
        // each step.
        super.onStart();

        // Get the preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.ixlevan.jabarradios.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when not already registered; onStop nulls them so the next
        // onStart registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.jabarradios.Radio175486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.jabarradios.Radio175486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.jabarradios.Radio175486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.jabarradios.Radio175486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.jabarradios.Radio175486.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver, playlistFilter);
            }
        }
        // Resyncs controls with a service that may already be bound.
        syncPlayerUi();
    }

    @Override
    public void onStop() {
        // Saves the playlist, cancels the cache task, unbinds without stopping the service so
        // playback continues, and unregisters the receivers.
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it.
        if (playlistExpandable && !Radio175486_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel any pending check for cached items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audioService, but do NOT stop it, so that it will
        // keep the music playing until we finish or the user stops it.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Ensure that trackTitleView and seekBar are looked up again.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColor) {
        // A swatch of -1 keeps the current controls background; any other value colors the
        // controls container, and the colors are applied with the accent passed in, which shadows
        // the accentColor field.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controlsContainer
                = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(
                    toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
