/*
 * Shows one station's track list in a RecyclerView and drives playback by sending action intents
 * to a bound AudioService, whose local broadcasts then update the title, time, seek bar and
 * play/pause buttons. The playlist is either built at once from resource arrays or loaded and
 * expanded by Radio175488_PlaylistManager, which hands the result back through its static current
 * playlist and a PLAYLIST_* broadcast; each arrival is reconciled with the service's copy before
 * the list is redrawn. Several paths pass the activity's playlist object to the service, and on
 * connect an equivalent service playlist replaces the activity's own, so both usually share one
 * object. onStart binds the service and registers three local receivers and onStop saves, unbinds
 * and unregisters them; the audio receiver also ignores broadcasts unless the service holds this
 * playlist. Ringtone requests survive the write-settings screen and the storage permission prompt
 * through pendingRingtoneType and pendingTrackIndex.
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

import java.io.File;
import java.io.IOException;

/**
 * Lists the streams of this radio activity and plays them through the audio service.
 * <p>
 * The user can tap an item to play it, start, pause and stop playback, skip tracks, view
 * track info, share what is playing, and set a sound file as a ringtone, notification sound, or
 * alarm sound.
 */
@SuppressWarnings("ALL")
public class Radio175488 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Station whose name the share actions fall back to; -1 means unset, and onCreate replaces it
     * with StationNames.getDefaultStationId before anything reads it.
     */
    int stationId = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * StatusText, restored in onCreate, and compared with the no_track string to decide whether a
     * stop clears the title.
     */
    private String statusText;

    // Sends local broadcasts, so we don't need to worry about the sensitive information
    // being broadcast to other apps.
    private LocalBroadcastManager broadcastManager;

    // UI
    private TextView trackTitleView;                     // text view that shows current track title
    private TextView timeCurrentView;                    // text view that shows current position
    private SeekBar seekBar;                             // seek bar that shows current position
    private ImageButton playButton;                      // play button
    private ImageButton pauseButton;                     // pause button
    private ImageButton stopButton;                      // stop button
    /**
     * Background color received in onToolbarSwatchReady and painted onto the music controls; it
     * stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;                 // a list of all of the audio items that the
    // user can play
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action found in onCreateOptionsMenu; null before the menu exists or when the refresh
     * action was removed, in which case showRefreshSpinner only records the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady; // true to start showing the refresh progress action on
    // the options menu
    private boolean needRefreshAction;      // true if the refresh action is shown in the options menu

    // Service management
    private int pendingRingtoneType          // request code of the pending ringtone permission request
            = -1;
    private int pendingTrackIndex            // index of the track the user requested ringtone for
            = -1;
    /**
     * Set before bindService so onStart does not bind a second time while a connection is pending;
     * only onStop clears it, right after unbinding.
     */
    private boolean bindRequested;           // whether we have requested a bind to the audio sevice
    private ServiceConnection audioConnection;     // represents the connection to the audio service
    private ServiceConnection cacheConnection;     // represents the connection to the cache service
    /**
     * Service instance taken from the binder in onServiceConnected; it stays null until the first
     * connection and is set back to null in onDestroy, so nearly every use is guarded by a null
     * check.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager: onStart registers it when null and
     * onStop unregisters it and clears the field, so it cannot be registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Mirrors the cacheConnection callbacks: true after onServiceConnected, false after
     * onServiceDisconnected.
     */
    private boolean cacheBound;
    /**
     * When this is null, the context menu download and delete actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Running cache reconciliation task, if any; onStop cancels it and clears the field so its
     * result is not applied to a stopped activity.
     */
    private CacheStatusTask cacheTask;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType, so the STREAM
     * default applies only before the first start.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    TrackInfoTask trackInfoTask;             // background task used to retrieve track info
    /**
     * Non-null from the track info menu selection until showTrackInfo, a cancel of the progress
     * dialog or onDestroy clears it; it survives recreation under the GettingTrackInfo key.
     */
    AudioItem gettingTrackItem;              // item whose track info is being retrieved

    // stream URL for which no new metadata lookup is started
    volatile String lastBadHtml;

    private boolean playlistExpandable;      // whether playlist is expandable

    private boolean audioServiceBound;       // whether the service is bound to the audio service
    @SuppressWarnings("UnusedDeclaration")
    private boolean resumedFromRetain;       // whether we resumed this activity from a retained state

    private boolean autoPlayOnStart;         // true to start playing when started, false otherwise
    private Playlist playlist;               // contains the playlist for the current playback session

    /**
     * A value of -1 means no request. It is read from the AutoPlayTrack extra only on a fresh
     * create and reset to -1 after the first attempt with a bound service, in updateAdapter or
     * onServiceConnected, so one launch plays the track at most once.
     */
    private int autoPlayTrackIndex = -1;     // index number of track to autoplay

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusHelper pendingTask;
    /**
     * Single toast reused by showToast and created lazily on the first message.
     */
    private Toast toast = null;

    /**
     * Persists the first fully visible row as listIndex in this activity's private preferences,
     * plus the playlist's player state name and current index when a playlist exists. It runs from
     * onPause and before a refresh, so restoreListPosition can scroll back after the list is
     * rebuilt; without a layout manager nothing is written.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No row is fully visible, for example in an empty list or when one row is taller than
            // the screen; storing 0 keeps the saved position valid for scrollToPosition.
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the caller
                    // continues, unlike apply.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored listIndex, or to the top when none was saved. updateAdapter calls it
     * after every playlist change, so a reload or refresh returns the user to the saved row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Determines whether the current playlist is the one being played in the audio service.
     *
     * @return true if it is, false otherwise
     */
    private boolean isPlaylistPlaying() {
        // Compares playlists, not playback state: this is true while the service holds a playlist
        // that isSameAs this one even if it is paused or stopped, and false while the service is
        // unbound or there is no playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    boolean showingTrackInfo;                // whether we are currently showing track info
    private View trackInfoView;               // dialog box where we show track info
    int trackInfoScrollY;                    // current scroll position in track info dialog box
    String trackInfoTitle;                   // title for track info dialog box
    String trackInfoAlbum;                   // album for track info dialog box
    String trackInfoArtist;                  // artist for track info dialog box
    String trackInfoYear;                    // year for track info dialog box
    String trackInfoShoutcast;               // shoutcast status info for track info dialog box
    String trackInfoDescription;             // description for track info dialog box

    // system settings can always be written before Android 6.0
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or absent storage returns false, which ends
        // the ringtone flow with the no-storage message.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows exactly one of Play and Pause, hiding the other with GONE so both can occupy the same
     * spot. Each button is looked up on first use, so the method also works when called before
     * onCreate cached it; a layout without one of them simply skips it.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // the pause button is shown only while this playlist is playing
        boolean showPause;
        if (isPlaying && isPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // checks whether the given URL differs from the last one remembered
    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so a live-stream item without a URI skips the metadata
        // lookup in onPrepareDialog and goes straight to an empty status.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * path for that name; an empty name returns false without touching the disk. CacheStatusTask
     * uses it to decide whether a cached entry is still usable.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Posted to the main thread when a track's asset cannot be opened, so the track info dialog
     * still appears with the item's own title and description and no stream details.
     */
    class TrackErrorRunnable implements Runnable {
        private Radio175488 act;
        private AudioItem track;
        public TrackErrorRunnable(Radio175488 activity, AudioItem item) {
            act = activity;
            track = item;
        }
        @Override
        public void run() {
            act.showTrackInfo(track, ShoutcastStatus.empty());
        }
    }

    /**
     * Posted when the progress dialog is prepared without an item, so the info dialog is shown for
     * an empty item and the dialog sequence still finishes.
     */
    class NoTrackRunnable implements Runnable {
        private Radio175488 act;
        public NoTrackRunnable(Radio175488 activity) {
            act = activity;
        }
        @Override
        public void run() {
            act.showTrackInfo(AudioItem.empty(), ShoutcastStatus.empty());
        }
    }

    // Receives broadcasts from the audio service about the playback state and updates the
    // controls while this playlist is the one being played.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Before the service is bound, or while it holds a different playlist, every broadcast
            // is dropped so another screen's playback cannot change these controls;
            // refreshPlaybackUi catches up when the service connects or the activity starts.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other text, including a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (state) {
                    // Preparing: show the service's now-playing text, switch to Pause, stop any
                    // blinking and reset progress to 0:00 while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // switch play to pause
                        updatePlayPauseButtons(true);

                        // Stopping the blinker can leave the time view hidden mid-blink, so it is
                        // made visible again; the same pair appears in the Stopped and Playing
                        // cases.
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Looked up again here because onStop clears the seekBar field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // progress to zero
                        setTimeText("0:00");

                        // switch pause to play
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the title is blanked unless it is the no_track message,
                        // which stays on screen; a null statusText leaves the title untouched.
                        if (statusText != null) {
                            boolean noTrack = statusText.equals(getString(R.string.no_track));
                            if (!noTrack) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing: refreshPlaybackUi shows the title and position and starts the
                    // once-per-second progress polling.
                    case Playing:
                        // Display track title while playing
                        refreshPlaybackUi();

                        // switch play to pause
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:

                        // switch pause to play
                        updatePlayPauseButtons(false);

                        // While paused the blinker flashes the elapsed time; Preparing, Stopped
                        // and Playing stop it.
                        if (blinker != null) {
                            // start clock blinking
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state;
                // recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates the SeekBar to show playback progress.
                if (seekBar != null) {
                    // Both branches format the same SEEK_POSITION, defaulting to 0, with
                    // TimeFormatter; the seek bar is moved only when one has been found.
                    int seekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setTimeText(timeText);
                } else {
                    // update the timeCurrent text view
                    int seekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    setTimeText(timeText);
                }
            } else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentTrack = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string.
                if (currentTrack == null || currentTrack.length() == 0) {
                    currentTrack = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // For example, text Song A arriving while the service is stopped and the
                        // title shows Song B gives an empty title, while the same broadcast during
                        // playback shows Song A.
                        boolean isStopped = (audioService.getState() == AudioService.PlaybackState.Stopped);
                        if (isStopped) {
                            // a stopped service clears the title unless it already says "no track"
                            if (statusText != null) {
                                boolean noTrack = statusText.equals(getString(R.string.no_track));
                                if (!noTrack) {
                                    currentTrack = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(currentTrack);
            } else if ("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // receives a broadcast from a SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Same lifecycle as audioReceiver: registered in onStart when null, unregistered and cleared
     * in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Applies the results of LOAD, EXPAND and SAVE requests sent to Radio175488_PlaylistManager.
     * The playlist does not travel in the intent; it is read from the manager's static
     * getCurrentPlaylist, so the manager must set it before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: a bound service with no playlist counts as
                // the same, while no bound service or one holding a different playlist counts as
                // different. For example, a bound service whose getPlaylist() is null keeps this
                // true, so the loaded playlist is then pushed to it below.
                boolean isSameAsAudioServicePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSameAsAudioServicePlaylist = false;
                }
                // A loaded playlist starts with repeat OFF, while shuffle comes from
                // getPlaylistMode, which prefers the saved PLAYLIST_MODE preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio175488_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;                      // set the new playlist
                    playlist.repeatMode = repeatMode;               // set the repeat mode
                    playlist.shuffleMode = shuffleMode;             // set the shuffle mode
                    // ensure audio service and playlist manager playlists match
                    syncPlaylistWithAudioService();
                    // The adapter is updated after the sync, so the current index already matches
                    // the service when the list and any autoplay in updateAdapter use it; the
                    // playlist is then written back through the manager.
                    updateAdapter();
                    savePlaylist();
                    if (isSameAsAudioServicePlaylist) {
                        // data has changed, copy it to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After a reload the controls are refreshed and, if this playlist is paused in
                    // the service, the elapsed time resumes blinking, as onServiceConnected does.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If a playlist has not been loaded, expand a new one
                expandPlaylist();
            } else if ("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the adapter so it displays the new audio files
                // in the expanded playlist.
                boolean isSameAsAudioServicePlaylist = true;
                // Same check and replacement as for PLAYLIST_LOADED, but without savePlaylist or a
                // UI refresh; the expand request already asked the manager to save afterwards.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSameAsAudioServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio175488_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;                      // set the new playlist
                    playlist.repeatMode = repeatMode;               // set the repeat mode
                    playlist.shuffleMode = shuffleMode;             // set the shuffle mode
                    // ensure audio service and playlist manager playlists match
                    syncPlaylistWithAudioService();
                    updateAdapter();
                    if (isSameAsAudioServicePlaylist) {
                        // data has changed, copy it to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager has no current playlist, so the spinner started by
                // expandPlaylist stops on this broadcast either way.
                hideRefreshSpinner();
            } else if ("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus constant and valueOf throws on any other text;
                // only ERROR_EXPANDING stops the spinner, and every other status is ignored.
                String statusName = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
        public void onReceive(Context context, Intent intent) {
            // nothing to do
        }
    }

    // Shows text as a message in the activity's toast instance.
    private void showToast(String message) {
        // Null or empty messages are ignored. Reusing one Toast means rapid shuffle or repeat
        // toggles update the text of a single toast instead of stacking several.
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

    // Sets the ringtone or requests the user permission to write external storage.
    // The request code is 1 for a ringtone, 2 for a notification sound and 3 for an alarm sound.
    private void setRingtoneOrRequestPermission(int ringtoneType, final int mp3Position) {
        // Stored first so the dialog listeners and onRequestPermissionsResult know which track and
        // sound type the request is for. The request code passed to requestPermissions is the same
        // 1 to 3 value, which onRequestPermissionsResult maps back to a RingtoneManager type.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = mp3Position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user denied the permission before without opting out of further
            // prompts; the explanation dialog then runs first, and the system prompt appears only
            // after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need the permission.
                // When user has pressed 'Yes', we request permission to write to external storage.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission to write to external storage.
                                ActivityCompat.requestPermissions(Radio175488.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            // Any button other than OK falls through to the negative case and
                            // forgets the request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // forget the request, the user doesn't want to do this
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // forget the request, the user doesn't want to do this
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // We already have permission
            switch (ringtoneType) {
                case 1: {
                    startSetRingtoneService(mp3Position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(mp3Position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(mp3Position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // forget the request, it's done by this point
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Shows a dialog box with the given message; both buttons report to the click listener.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Back or a touch outside reaches only cancelListener, so both listeners must clear any
        // pending state themselves.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Applies the toolbar text color to the player controls; -1 takes the color from the
    // toolbar theme.
    private int accentColor = -536870913;
    private int toolbarIconColor = -536870913;
    /**
     * With -1 the accent color is derived from the toolbar theme's primary color through
     * getContrastingColor; when the theme attribute is missing, accentColor keeps its previous
     * value. The accent is then applied to the play, pause and stop icons and to the title and
     * time text.
     */
    private void applyToolbarColor(int newToolbarColor) {
        if (newToolbarColor != -1) {
            accentColor = newToolbarColor;
        } else {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        }
        toolbarIconColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarIconColor = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(this, toolbarTheme), accentColor);
        }
        // update all the widgets colored by the toolbar style
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and alpha and replaces its color with the accent.
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Starts the service that sets the selected track as ringtone, notification or alarm sound
    private void startSetRingtoneService(int itemNumber, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid index, a non-live item, and
        // telephony for ringtones; the first failure shows a toast and nothing is started.
        // ringtoneType here is a RingtoneManager constant, not the 1 to 3 request code.
        if (Radio175488.isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(itemNumber)) {
                    item = playlist.getItem(itemNumber);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // live streams cannot be used as sounds
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(Radio175488.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only TYPE_RINGTONE needs a phone radio; notification and alarm sounds
                        // can be set on devices without telephony.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio175488.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);  // ringtone = 1, notification = 2, alarm = 4
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(Radio175488.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio175488.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for anything but the three RingtoneManager types, which
            // are the only values its callers pass.
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(Radio175488.this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Returns the analytics event name.
    private static String getEventName() {
        // Lowercases the activity type and appends _event, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    // Called when the playlist list receives a click from the user
    @Override
    public void onItemClick(int playlistIndex) {
        // Negative indexes are ignored before playTrack can change the current index.
        if (playlistIndex < 0) {
            return;
        }
        playTrack(playlistIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Installs the adapter on first use and afterwards swaps the playlist into it, restores the
     * saved scroll position, then handles one pending autoplay. Autoplay needs both a playlist and
     * a bound service; when the service is not bound yet, onServiceConnected makes the same check
     * later.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Set up the adapter if it's not set up yet
        if (recyclerView.getAdapter() == null) {
            int itemResId = R.layout.audio_list_row_radio175488;
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    itemResId);             // item layout
            recyclerView.setAdapter(adapter);
        } else {
            // If we already had an adapter, update it with the audio file list
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // If the user had their place stored, scroll them back to it
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit track request wins over autoPlayOnStart. The condition reads isStopped()
            // || (isPaused() && !isSamePlaylist), since && binds tighter: a service paused on
            // another playlist starts this track, while one paused on this playlist or playing
            // anything is left alone.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // play when stopped, or when paused on another playlist
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                // Cleared whether or not playback started, so later adapter updates do not retry
                // it.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared after the first attempt with a bound service, so later updates do not
            // restart playback on their own.
            autoPlayOnStart = false;
        }
    }


    // Builds the context menu for the long-clicked playlist item.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Encodes the action in the group id and the playlist index in the item id;
        // onContextItemSelected decodes both. Group 6 opens track info, 1 to 3 set a sound and 4
        // shares.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);   // shows header with track title
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // With the flag values declared near the end of the class, only track info and
                // share are added; the ringtone entry also requires telephony.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Resolves the shuffle mode in order: the saved PLAYLIST_MODE preference, the current
     * playlist, the bound service, then SEQUENTIAL. A saved name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Separate from getPreferences, which holds the list position; this file holds PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which can be a
     * different object, then persists it so getPlaylistMode returns it next time. mode must not be
     * null because its name is stored.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and to the playlist, then stores REPEAT_MODE. Playlists
     * built, loaded or expanded by this class start with OFF regardless of the stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reconciles a newly arrived playlist with the one the service holds, then hands it to the
     * service. If the service playlist matches, only the player state is copied; if it differs in
     * content but isSameAs this one, the current index is recomputed from the service's current
     * item; if it is another playlist, the method returns without touching the service. With no
     * service playlist the new one is handed over directly.
     */
    private void syncPlaylistWithAudioService() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing; otherwise that item is searched in the new playlist by
                    // identity, then by URI. For example, if the playing item sat at 3 and now
                    // sits at 5, index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 from a failed search leaves the playlist's own current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets saveListPosition store what the service is doing.
                playlist.playerState = audioService.getState();
            }
            // Reached when the service playlist was null, matched or isSameAs this one; the
            // activity's object replaces it, and playerType gets the same 3 used in PLAYER_TYPE
            // extras.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Starts an EXPAND request to the playlist manager. Before the service starts, the manager's
     * current playlist is seeded with an empty playlist carrying this activity's tag, modes and
     * owner class; the resource arrays and JSON file name travel as extras. The result comes back
     * as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and both stop the spinner
     * shown here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.ixlevan.jabarradios.Radio175488.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio175488_PlaylistManager.class);

        // Set the current playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same tag as the playlist onCreate builds directly from resources.
        expander.tag = "Radio175488/radio_playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio175488_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass the resource ID for the actual file list to expand
        serviceIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175488_track_files);
        serviceIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175488_track_titles);
        serviceIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175488_track_descriptions);
        serviceIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175488_track_types);
        // Details on how to access the JSON playlist
        serviceIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175488_playlist.json");
        // Asks the manager to save after expanding; the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        serviceIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshSpinner();
    }

    // Returns true if the device has telephony capability, false otherwise
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on a device
        // without a phone radio, returns false.
        boolean hasTelephony = tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    // Callback for the storage permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneOrRequestPermission and map to ringtone,
        // notification and alarm. An empty grant array counts as denied, and the pending track
        // index is used because the callback carries none.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // done
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // Callback for the screen where the user allows writing system settings
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // result code is not consulted; canWriteSettings decides. When granted, the pending
        // request re-enters setRingtoneOrRequestPermission, which may still ask for storage
        // permission, so one sound can need two prompts.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneOrRequestPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    // done with this request
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // dialog box
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 is track info and id 3 the lookup progress. Each is created once
        // and refilled by onPrepareDialog on every showDialog; removeDialog discards it so the
        // next show creates it again.
        Dialog dlg;
        switch(id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Closing by OK or cancel clears the flag, so onPrepareDialog stops
                            // filling the view and saved state records the dialog as closed.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dlg = builder.create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dlg = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog aborts a running lookup task and discards the
                // dialog; without a task the dialog is just dismissed.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    // updates the track info dialog with the given information
    private Handler mainHandler = new Handler();
    /**
     * Clears the task and item at once, then posts the UI work: dismiss the progress dialog, store
     * the strings onPrepareDialog reads, and show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        // done with task and item
        trackInfoTask = null;
        gettingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // Shoutcast details are shown only for a real status; ShoutcastStatus.empty()
                    // is compared by identity.
                    if (status != null && status != ShoutcastStatus.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // show the Shoutcast song title if it is available
                        if (status.getTitle().length() > 0) {
                            // For example, title Morning Show with a stream title Song A gives
                            // Morning Show, a blank line, then Song A.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status 0 reads as offline and any other value as online; lines for
                        // listeners, peak, maximum and bitrate follow, the last without a trailing
                        // separator.
                        String statusLine = getString(status.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator;
                        String currentListenersLine = getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + lineSeparator;
                        String peakListenersLine = getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator;
                        String maximumListenersLine = getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator;
                        String bitrateLine = getString(R.string.metadata_bitrate, status.bitrate);
                        shoutcast = statusLine + currentListenersLine + peakListenersLine + maximumListenersLine + bitrateLine;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for every item shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // show it
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // called by the track info listeners
    static void showTrackInfo(Radio175488 activity, AudioItem item, ShoutcastStatus status) {
        activity.showTrackInfo(item, status);
    }

    static void hideProgressDialog(Radio175488 activity) {
        activity.trackInfoTask = null;
    }

    static void resetTrackInfo(Radio175488 activity) {
        activity.gettingTrackItem = null;
    }

    static void refreshTrackInfo(Radio175488 activity) {
        activity.trackInfoScrollY = 0;
    }

    // prepares the track info dialog boxes to be shown
    @Override
    protected void onPrepareDialog(final int id, final Dialog dlg) {
        // Runs before every showDialog display. For id 2 it copies the trackInfo fields into the
        // inflated view; for id 3 it picks and starts the lookup for gettingTrackItem.
        super.onPrepareDialog(id, dlg);
        switch(id) {
            case 2:
                boolean shouldPopulate = false;
                // Nothing is filled when the dialog is shown without a pending showTrackInfo or
                // before its view exists.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        shouldPopulate = true;
                    }
                }
                if (shouldPopulate) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows track_has_no_title instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text view; all
                    // three are shown for a non-empty value and set to GONE otherwise, so empty
                    // sections take no space. Album, year, stream status and description follow
                    // the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // trackInfoShoutcast is non-empty only when showTrackInfo received a real
                    // status, either now or before recreation.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling immediately would be limited by the old content
                            // height. It restores trackInfoScrollY, which is 0 for a new item and
                            // the saved offset after recreation, and it is skipped when there is
                            // no description.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Four paths: a live stream with a new URL uses StreamInfoTask, a live stream
                // whose URL is not new shows an empty status at once, an asset uses AssetInfoTask,
                // and anything else uses RemoteInfoTask. Results come back through the listeners
                // to showTrackInfo.
                AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            // use StreamInfoTask to fetch metadata
                            gettingTrackItem = item;
                            StreamInfoListener listener = new StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // just show an empty status
                            showTrackInfo(item, ShoutcastStatus.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                // Assets are opened relative to the playlist folder: folder audio
                                // and URI one.mp3 give audio/one.mp3, while a null or empty folder
                                // uses the URI unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                // openFd throws when the asset is missing or stored compressed;
                                // the catch then shows the dialog without details.
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // done with the task and item
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (mainHandler != null) {
                                    // Posted rather than run directly because this code is still
                                    // inside showDialog(3).
                                    mainHandler.post(new TrackErrorRunnable(this, item));
                                }
                            }
                        } else {
                            // remote info fetcher
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new NoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    // Called when the activity is first created
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the player controls, wires the buttons and the list, prepares both service
        // connections, restores saved dialog and title state, decides autoplay, then builds the
        // playlist from resources or asks the manager to load it. Binding and receiver
        // registration wait for onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title to be the name of the Activity
        setToolbarTitle(R.string.Radio175488_activity_title);

        // initialize audio service controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID keeps the ids defined inside radio_controls, so later findViewById calls for
            // play, pause, stop and the text views reach the inflated widgets.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Assign listeners to the UI buttons
        if (playButton == null) {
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

        //Retrieve a reference to the UI's list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so data changes need
        // not relayout the whole view.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // On connect: take the service, refresh the controls, resume blinking if this playlist is
        // paused, then reconcile playlists and run any pending autoplay.
        audioConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder serviceToken) {
                    // The binder must be a ServiceBinder; its reference may yield null, which the
                    // following checks tolerate.
                    audioService = (AudioService) ((ServiceBinder) serviceToken).serviceReference.get();
                    audioServiceBound = true;

                    // if playlist is playing, update the track display
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                    if (playlist != null) {
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // An empty service receives this playlist without resuming a saved
                            // position.
                            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                                // set activity data into the service
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                                audioService.setResumePosition(false);
                            } else {
                                // copy the data into the activity, and set the mode
                                if (playlist.isSameAs(servicePlaylist)) {
                                    // The service already holds this playlist, so the activity
                                    // adopts the service's object; both then share one current
                                    // index and state, and the adapter is pointed at it too.
                                    playlist = servicePlaylist;                 // copy data
                                    audioService.playerType = 3;        // set mode
                                    audioService.setResumePosition(false);    // don't auto-play
                                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();  // get adapter
                                    if (adapter != null) {
                                        adapter.setPlaylist(servicePlaylist);   // copy the data
                                    }
                                }
                            }
                            // Parsed as isStopped() || (isPaused() && !isSameAs(...)): autoplay
                            // may start only when nothing is playing or the service is paused on
                            // another playlist.
                            boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                            // An explicit track index takes priority, and both requests are
                            // cleared after one attempt so a reconnect does not replay.
                            if (autoPlayTrackIndex >= 0) {
                                // automatically play a track
                                int index = autoPlayTrackIndex;
                                if (canAutoPlay) {
                                    playTrack(index);
                                }
                                autoPlayTrackIndex = -1;
                                autoPlayOnStart = false;
                            } else if (autoPlayOnStart) {
                                // automatically starts playing the first track
                                int index = 0;
                                if (canAutoPlay) {
                                    playTrack(index);
                                }
                                autoPlayOnStart = false;
                            }
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the bound flag changes here; audioService keeps its last value.
                    audioServiceBound = false;
                }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder serviceToken) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) serviceToken).serviceReference.get();
                cacheBound = true;
                audioCacheService.saveCacheKey("audio_cache.dat");
                audioCacheService.loadIfNotMissing("Radio175488_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                pendingTask = null;
            }
        };

        // A recreated activity starts again at -1, so this also runs after recreation.
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        // True when track info was showing or a lookup was pending before recreation; it selects a
        // max age of 0 for the playlist load below.
        boolean hadTrackInfo = false;
        // restore the previous state so that the activity UI can be recreated
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hadTrackInfo = showingTrackInfo;
            // The bundle keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                hadTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen right away.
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
            // The AutoPlayTrack extra is honored only on a fresh create, so rotation does not
            // replay the track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoplay only on a fresh start that did not come from the notification
        if (savedInstanceState == null && !fromNotification) {
            autoPlayOnStart = true;
        } else {
            autoPlayOnStart = false;
        }

        // When the manager is already loading, no second request is sent; its broadcast will
        // deliver the playlist, and only the refresh flags on a fresh create and the spinner are
        // handled here.
        if (!Radio175488_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio175488_track_types, R.array.Radio175488_track_files);

            if (playlistExpandable) {   // load the saved playlist
                needRefreshAction = true;
                // The saved file may be up to 86400000 ms, one day, old; with track info showing
                // or pending before recreation, 0 is passed instead.
                long maxAgeMillis = !showingTrackInfo && !hadTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.tag = "Radio175488/radio_playlist_13";
                Playlist.PlaylistExpander builder = expander.addTracks(this,
                        R.array.Radio175488_track_files,
                        R.array.Radio175488_track_titles,
                        R.array.Radio175488_track_descriptions,
                        R.array.Radio175488_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Update the adapter so it displays the audio files
                updateAdapter();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh create recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Radio175488_track_types, R.array.Radio175488_track_files);
                playlistExpandable = needRefreshAction;
            }

            // An expand started earlier is still running, so the refresh spinner is shown, or
            // deferred until the menu exists.
            if (Radio175488_PlaylistManager.isExpanding(this)) {
                // display the refresh action now that an expand
                // operation is in progress
                showRefreshSpinner();
            }
        }

        // Assign volume controls to adjust music stream volumes, instead of phone call volumes
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.showBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar color
        applyToolbarColor(-1);
    }
    private int displayRotation = -1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track: {
                // Answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so updateAdapter can restore it when
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                // Share text: with a service track, listening_to with the now-playing text unless
                // it is empty or the no_track string, plus the item's URI for URL items; otherwise
                // the playlist's current item through formatNowPlaying; if still empty,
                // listening_to with the station name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null) {
                        if (songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, songTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + currentItem.uri;
                        }
                    }
                }  else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // Called when the activity contains the options menu
    private boolean shareActionVisible = true;
    /**
     * Pins share to the toolbar when shareActionVisible and keeps refresh only when
     * needRefreshAction; a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add this activity's options to menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Places the banner again once a delayed ad has loaded.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    /**
     * Cancels a running track info lookup and drops the pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        // Dismiss all running tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Item ids are playlist indexes and group ids are actions, as set in onCreateItemContextMenu;
     * an item id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int itemId = menuItem.getItemId();

        int playlistIndex = itemId;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Sound actions need write-settings access first; without it the user is sent to the
            // settings screen, and onActivityResult resumes with the storage permission step.
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(1, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(2, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(2, playlistIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(3, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(3, playlistIndex);
                    }
                }
                break;
            case 4: // share
                // Shares formatNowPlaying of the selected item; a missing playlist or item shows
                // an error toast and nothing is sent.
                if (shareMenuEnabled) {
                    String message = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null) {
                            String text = formatNowPlaying(item);
                            message = text;
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                            }
                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            String errorSharingRecord = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, errorSharingRecord, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String errorSharingRecord = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorSharingRecord, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        Radio175488.this.startActivity(shareIntent);
                    }
                }
                break;
            case 6: // show track info dialog box
                // Track info takes two steps: the item is stored and the progress dialog is shown,
                // and that dialog's onPrepareDialog starts the lookup.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        gettingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Both groups play the selected index as a row tap does.
            case 14:
            case 15:
                playTrack(playlistIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause track
                // Pause and stop act only when the service holds this playlist and the selected
                // index is its current track; otherwise nothing happens, though the selection is
                // still consumed.
                if (audioService != null && playlist != null) {
                    boolean isSameItem = playlist.isSameAs(audioService.getPlaylist());
                    if (isSameItem && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17: // stop track
                if (audioService != null && playlist != null) {
                    boolean isSameItem = playlist.isSameAs(audioService.getPlaylist());
                    if (isSameItem && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // Resets the cached size of the track's key to 0, stopping playback first when it is
            // the current track of this playlist. Rows are redrawn only when something was reset;
            // without a bound cache service a non-current track is left as it is.
            case 18: { // reset the cached copy of the track
                if (audioService != null && playlist != null) {
                    boolean wasAudioServiceStopReset = false;
                    boolean isSameItem = playlist.isSameAs(audioService.getPlaylist());
                    if (isSameItem && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String key = playlist.getKey(playlistIndex);
                            audioCacheService.setSize(key, 0);
                        }
                        wasAudioServiceStopReset = true;
                    } else {
                        if (audioCacheService != null) {
                            String key = playlist.getKey(playlistIndex);
                            audioCacheService.setSize(key, 0);
                            wasAudioServiceStopReset = true;
                        }
                    }
                    if (wasAudioServiceStopReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Queues a download and attaches a PLAY intent for this index wrapped in a
            // PendingIntent. Each PendingIntent gets its own RequestCodes.next() value, because
            // PendingIntents for equal intents with the same request code would be shared.
            case 11: { // download track to cache and play it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist item_playlist = playlist;
                                String item_title = item.title;
                                Intent serviceIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", playlistIndex);
                                serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                                if (item_playlist != null) {
                                    serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", item_playlist.id);
                                }
                                serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX", Radio175488_PlaylistManager.getActionPrefix());
                                if (item_title != null && !item_title.isEmpty()) {
                                    serviceIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", item_title);
                                }
                                // The manager's load intent for the JSON file is wrapped as well
                                // and carried as PLAYLIST_LOAD_INTENT inside the play intent.
                                Intent managerIntent = Radio175488_PlaylistManager.createLoadIntent(this, "Radio175488_playlist.json");
                                PendingIntent retrieveIntent = PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0);
                                serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT", retrieveIntent);
                                // started by the cache service once the download is complete
                                PendingIntent autoPlaySuccessIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                if (autoPlaySuccessIntent != null) {
                                    // With a bound cache service the download is queued directly;
                                    // otherwise an intent carries the URI, the autoplay flag and
                                    // the play PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(item.uri, false, true, autoPlaySuccessIntent);
                                    } else {
                                        Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", autoPlaySuccessIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    String error = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 12: { // download track to cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri);
                                } else {
                                    Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent fallback.
            case 13: // cancel downloading track to cache
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            case 19: // delete cached track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every recognized group reports true, even when its checks stopped it from acting.
        return true;
    }

    /**
     * Updates title, time and buttons only while the service holds this playlist. The title is
     * rewritten only when trackTitleView is null, which playTrack and onStop arrange.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, shown as 0:00.
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Poll the position with the progress updater
                        if (timeCurrentView != null) {
                            // Starts the progressUpdater loop, which reposts itself every 1000 ms
                            // while playing.
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Handles the player control buttons.
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {

            // Called when the player's Play button is pressed.
            case R.id.play:
                // Play hands the activity's playlist to the service and resumes from its current
                // index, or from 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);

                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Called when the player's Pause button is pressed.
            case R.id.pause:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Called when the player's Stop button is pressed.
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.prev:
                // When the service holds this playlist it moves tracks itself; otherwise only the
                // playlist's current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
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
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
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
                break;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; without a playlist the current mode
                // counts as OFF, so the first tap picks ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Sets the manager's current playlist before starting the service, since the SAVE intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.ixlevan.jabarradios.Radio175488.PlaylistManager.action.SAVE", null, this, Radio175488_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175488_playlist.json");
        Radio175488_PlaylistManager.setCurrentPlaylist(playlist); // set our modified playlist
        startService(serviceIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
     * expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.ixlevan.jabarradios.Radio175488.PlaylistManager.action.LOAD", null, this, Radio175488_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175488_playlist.json");
        serviceIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Plays the item at the given playlist index
    private void playTrack(int itemId) {

        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }

        int itemIndex = itemId;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(itemIndex);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePosition(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", itemIndex);
            startService(serviceIntent);
            // Clearing the view makes the next refreshPlaybackUi look it up again and rewrite the
            // title.
            trackTitleView = null;  // should force reset
            // Binding with the play intent restores a lost connection, and onServiceConnected then
            // refreshes the UI.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);  // get audioService
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Joins the non-empty album, artist and year in parentheses after the title, appends the URI
     * for URL items, and falls back to the bare URI when there is no title. For example, title
     * Song with album Live and artist Band gives Song (Live, Band). The result is wrapped in
     * listening_to even when it is empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String itemTitle = item.title;
            String itemAlbum = item.album;
            String itemArtist = item.artist;
            String itemYear = item.year;
            boolean hasTitle = itemTitle != null && itemTitle.length() > 0;
            boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
            boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
            boolean hasYear = itemYear != null && itemYear.length() > 0;
            if (hasTitle) {
                nowPlaying = itemTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + itemAlbum;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + itemArtist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + itemYear;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying = nowPlaying + itemArtist;
                            if (hasYear) {
                                nowPlaying = nowPlaying + ", " + itemYear;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying = nowPlaying + itemYear;
                            }
                        }
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (item.isUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                nowPlaying = "";
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Records the request, then asks the user before opening the system write-settings screen for
     * this package with request code 50, which onActivityResult handles; declining or cancelling
     * clears the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int playlistIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = playlistIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission to write to settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        // forget the request, the user doesn't want to do this
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // forget the request, the user doesn't want to do this
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

        /**
         * Reads the player mode, binds the audio service once, registers the three local
         * receivers, then refreshes the controls. Each registration is skipped when its receiver
         * already exists, and onStop undoes all of them.
         */
        @Override
        public void onStart() {
            super.onStart();

            playerMode = PodcastPreferences.getPlayerType(this);

            // Both flags are checked so a bind still pending from playTrack or an earlier onStart
            // is not repeated.
            if (!audioServiceBound && !bindRequested) {
                // Bind to the player control service.
                bindRequested = true;
                Intent intent = new Intent("com.ixlevan.jabarradios.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }

            // local receivers registered here are unregistered in onStop
            if (audioReceiver == null) {
                IntentFilter audioFilter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
                audioFilter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
                audioFilter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
                audioFilter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
                audioFilter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
                audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
                audioReceiver = new AudioServiceReceiver();
                if (audioReceiver != null) {
                    broadcastManager.registerReceiver(audioReceiver, audioFilter);
                }
            }

            if (ringtoneReceiver == null) {

                IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
                ringtoneFilter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
                ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
                ringtoneReceiver = new SetRingtoneReceiver();
                if (ringtoneReceiver != null) {
                    broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
                }

            }

            if (playlistReceiver == null) {
                IntentFilter playlistFilter = new IntentFilter("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistFilter.addAction("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistFilter.addAction("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistFilter.addAction("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                playlistFilter.addAction("com.ixlevan.jabarradios.Radio175488.PlaylistManager.broadcast.ERROR");
                playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                    broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
                }

            }

            // audioService is not cleared in onStop, so after a restart the controls can refresh
            // from it before the new connection arrives.
            refreshPlaybackUi();

        }

        @Override
        public void onPause() {
            // Saves the list position on every pause.
            super.onPause();

            // Save user's position in list
            saveListPosition();
            resumedFromRetain = false;

        }

        @Override
        public void onResume() {
            super.onResume();

        }

    /**
     * Only for expandable playlists: an EXPANDED status runs the expansion again, SAVED reloads
     * the file with a one-day max age, and other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio175488_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // Disconnects the service, unregisters receivers and saves the playlist
    @Override
    public void onStop() {
        // Saves the playlist unless a save is already running, cancels the cache task, unbinds,
        // unregisters all three receivers, and drops cached views so they are looked up again
        // after a restart.
        super.onStop();

        // Save the playlist if it is not currently being saved
        if (playlistExpandable) {
            if (!Radio175488_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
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

        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and cancels any deferred start.
        hideRefreshSpinner();

    }

    // toggles the visibility of the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Starts false, so the first tick hides the time and each later tick flips it; callers of
        // stop() force the view visible afterwards.
        private boolean visible;
        public void run() {
            if (timeCurrentView != null) {
                if (visible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                visible = !visible;
            }
        }
    });

    // shows progress on the refresh action, or remembers to do so once the menu exists
    private void showRefreshSpinner() {
        // Without the menu item the request is remembered, and onCreateOptionsMenu starts the
        // spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Updates the playback position every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms on the seek bar, or on the time view when there is no
            // seek bar, until the service stops playing; the Playing broadcast starts it again
            // through refreshPlaybackUi.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setTimeText(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Poll Audio Service every second to synchronize seek bar with player
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        String timeString = TimeFormatter.format(position);
                        setTimeText(timeString);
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

    // Encapsulates activity title for app analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        return getResources().getString(R.string.Radio175488_activity_title);
    }

    // Encapsulates activity type for app analytics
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
        Resources resources = getResources();
        // Parent activity class names come from the activity_000_classes string array.
        String[] array = resources.getStringArray(R.array.activity_000_classes);
        return array;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * One resolver shared by all instances of the activity.
     */
    private static AndromoActivity.ParentActivityResolver parentChecker = new AndromoActivity.ParentActivityResolver();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * These flags gate both the context menu entries and the handling of their selections.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Writes the keys onCreate reads back. The scroll offset is read from the live view only while
     * track info is showing; otherwise TrackInfoScrollY is not written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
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

        // the saved state is read back in onCreate
        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
        }

        @Override
        protected void onUserLeaveHint() {
        }

        /**
         * Supplies the audio_main layout, whose ids the lookups in onCreate depend on.
         */
        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        /**
         * Marks that state is being retained across a configuration change; onPause resets the
         * flag.
         */
        @Override
        public Object onRetainCustomNonConfigurationInstance() {
            resumedFromRetain = true;
            return super.onRetainCustomNonConfigurationInstance();
        }

        /**
         * A real toolbar color also paints the music controls background; the title color goes to
         * applyToolbarColor, where -1 means derive it from the theme.
         */
        @Override
        protected void onToolbarSwatchReady(int currentToolbarColor, int currentTitleTextColor) {
            if (currentToolbarColor != -1) {
                toolbarColor = currentToolbarColor;
                LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
                if (musicControls != null) {
                    musicControls.setBackgroundColor(toolbarColor);
                }
            }
            applyToolbarColor(currentTitleTextColor);
        }

    // Brings the cache state of every playlist item in line with the files and the player.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads it without a null check.
         */
        Radio175488 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // canUseCache requires network availability; without it every downloaded entry is
                // marked not downloaded.
                boolean canUseCache = NetworkState.isAvailable();
                boolean canDownload = NetworkState.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // An empty item stands in for the current one when the service plays another
                    // playlist, so no item counts as current.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded entry whose file is gone, or that cannot be used
                                // now, loses the flag.
                                if (cacheItem.downloaded) {
                                    if (!(canUseCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the cacheItem read before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // enabled and the item is a downloadable, non-live track.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlayingPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                // The current item is marked STREAMING, PLAYING or PAUSED from the
                                // service state; a stopped service leaves it unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service: only the downloaded flag and DOWNLOADED state are
                    // reconciled; for example, a downloaded entry whose file still exists is
                    // skipped without counting as a change.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread and redraws the rows only when the task finished uncancelled
            // and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
