/*
 * A single activity that lists one radio playlist, drives playback through a bound AudioService
 * and keeps its controls, seek bar and title line in step with the service. The playlist is built
 * straight from resource arrays when it cannot be expanded. Otherwise Radio175492_PlaylistManager
 * loads or expands it, passing the result through a static current-playlist slot plus a local
 * broadcast. Three broadcast receivers are registered in onStart and removed in onStop; the audio
 * receiver ignores events unless the service is playing this activity's playlist. Row context
 * menus lead to a track info dialog filled by a background task, to setting a system sound through
 * a chain of permission steps, to sharing and to cache downloads.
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
 * The activity is its own click, row-click and row-context-menu listener, so the control buttons
 * and PlaylistAdapter call straight back into onClick, onItemClick and onCreateItemContextMenu.
 */
public class Radio175492 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /*******Constants*************/
    final static String _playlist_filename = "Radio175492_playlist.json";

    // Player type passed to the audio service for this list
    private static final int PLAYER_TYPE_MASTER = 3;


    /*******Variables ***********/
    private static boolean defaultFlag = true;
    /**
     * -1 means no station is chosen yet; onCreate replaces it with StationNames' default id, and
     * the share actions use it for fallback text when no track can be described.
     */
    int stationId = -1;

    /**
     * Static and shared by every instance; read only by isParentReachable.
     */
    private static AndromoActivity.ParentActivityResolver analyticsHelper = new AndromoActivity.ParentActivityResolver();
    //********Interface Members*******

    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Holds the swatch color from onToolbarSwatchReady, which is also painted behind the music
     * controls; it stays 0 until a swatch arrives.
     */
    private int toolbarColor;
    /**
     * Looked up lazily and set to null in onStop, so code that touches it must null-check or look
     * it up again, as the Stopped branch of the receiver does.
     */
    private SeekBar seekBar;
    /**
     * This and the button fields below are cached findViewById results filled on first use; a null
     * means the view was not found or the cache was cleared.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    //********Service Connection******

    private boolean serviceBound = false;
    /**
     * Stays true from the bindService call until onStop resets it, so onStart does not bind a
     * second time while a connection from playTrack or an earlier onStart is still pending.
     */
    private boolean serviceBinding = false;

    //********ProgressTicker & Handler******

    private final Handler handler = new Handler();
    /**
     * Obtained in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    //********Construct Playlist******

    private PlaylistLoader pendingAction;
    private boolean playlistExpandable; // whether playlist can be expanded
    private boolean autoPlay; // whether to start playing the first track once ready
    /**
     * Filled from the "AutoPlayTrack" intent extra only on a fresh launch. Whichever of
     * refreshList and onServiceConnected first has both a playlist and a service uses it once and
     * then resets it to -1, whether or not playback actually started.
     */
    private int autoPlayIndex = -1; // intended track to start playing at


    /**
     * Comes either from the resource arrays in onCreate or from the manager's broadcasts.
     * onServiceConnected may swap it for the service's own instance of the same list, after which
     * the activity and the service share one object and its current index.
     */
    private Playlist playlist;

    /****AudioServiceReceiver ***********/
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for local broadcasts and updates the UI directly; every action
         * is dropped unless isPlaylistActive, so events for another playlist leave this screen as
         * it is.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return; // it's not for us
            }

            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlaybackState constant: Enum.valueOf
                // throws on an unknown name and on null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: the title comes from the service, the controls
                    // switch to the playing layout, and blinking stops with the time made visible
                    // so it is not frozen in its hidden phase.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);

                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset seekbar and time since track is changing
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again here because onStop clears the cached field,
                    // and a Stopped event can arrive after the activity has come back.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // Reset seekbar and time since track is stopped
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updateControls(false);

                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clear the status line unless it already says there is no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateNowPlayingUi refreshes the title and time and, while the service
                    // reports it is playing, schedules progressRunnable to tick the position every
                    // second.
                    case Playing:
                        updateNowPlayingUi();
                        updateControls(true);
                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused the position text blinks; the Preparing, Stopped and Playing
                    // branches stop the ticker and make the view visible again.
                    case Paused:
                        updateControls(false);

                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                        break;

                    default:
                        break;

                }
                // Every state change redraws all rows so the adapter can show the new state
                // against the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");

                // If we have nothing to show, say so
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // While stopped, clear the text unless it already says there is no track
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                // Use this as track title
                setTrackTitle(nowPlayingText);

            } else if ("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }
    private AudioServiceReceiver audioServiceReceiver;

    /****SetRingtoneReceiver ***********/

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }
    private SetRingtoneReceiver setRingtoneReceiver;

    /****Set playlist Receiver ***********/
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // alreadyPlaying is worked out before the playlist field is replaced, so it compares
            // the service's list with the previous one. It is true when the service holds no
            // playlist or is playing the old version of this list, and only then is the new list
            // handed to the service below.
            if ("com.ixlevan.jabarradios.Radio175492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service if it has none or the same one
                boolean alreadyPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    alreadyPlaying = true;
                }

                // Reset repeat mode and apply the current shuffle mode
                Playlist.RepeatMode repeatModeToRestore = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleModeToRestore = getPlaylistMode();

                // The manager leaves its result in a static slot; when that slot is null the
                // broadcast changes nothing.
                Playlist newPlaylist = Radio175492_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatModeToRestore;
                    playlist.shuffleMode = shuffleModeToRestore;

                    // Borrow current track from currently playing instance if it's
                    // for the same playlist
                    setPlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    // And save it
                    savePlaylist();
                    // Set the currently-playing playlist
                    if (alreadyPlaying) {
                        // This hand-over happens only in the cases found above, so if the service
                        // is busy with a different playlist, that playback is left alone.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MASTER;
                    }
                    updateNowPlayingUi();
                    // The loaded list may be the one the service has paused, so the blinking
                    // position text is restarted to match.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                    }
                }

            } else if ("com.ixlevan.jabarradios.Radio175492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the list is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner, which the EXPANDED or ERROR
                // broadcast stops.
                expandPlaylist();
            } else if ("com.ixlevan.jabarradios.Radio175492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service if it has none or the same one
                boolean alreadyPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    alreadyPlaying = true;
                }

                // Reset repeat mode and apply the current shuffle mode
                Playlist.RepeatMode repeatModeToRestore = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleModeToRestore = getPlaylistMode();

                Playlist newPlaylist = Radio175492_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatModeToRestore;
                    playlist.shuffleMode = shuffleModeToRestore;

                    // Borrow current track from currently playing instance if it's
                    // for the same playlist
                    setPlaylist(playlist);

                    refreshList();
                    // Set the currently-playing playlist
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MASTER;
                    }
                }
                // The spinner stops even when the slot held no playlist, so a finished expansion
                // always ends the animation.
                stopRefreshAnimation();

            } else if ("com.ixlevan.jabarradios.Radio175492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here at the moment.

            } else if ("com.ixlevan.jabarradios.Radio175492.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING stops the
                // spinner; other error statuses leave it running until another broadcast or
                // onStop.
                String statusStr = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation(); // after error to expand list
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }
    private PlaylistManagerReceiver playlistReceiver;


    /****Audio Service ***********/

    private AudioService audioService;

    /****Audio Cache Service*******/
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared by cacheConnection's callbacks.
     */
    private boolean cacheBound = false;

    /**
     * Background pass that matches the cache service's records for each playlist track against
     * files on disk, network availability and the player's current state. It keeps the activity it
     * was given and reads that activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio175492 activity;

        protected CacheSyncTask(Radio175492 activity) {
            super();
            this.activity = activity;
        }

        /**
         * Returns a Boolean that is true when any cache record was changed, and onPostExecute uses
         * it to decide whether the list must be redrawn. Nothing is done without both a playlist
         * and a cache service.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateUi = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean onWiFi = NetworkState.isAvailable();
                boolean networkConfigured = NetworkState.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // With the service present, the current item is compared only when the service
                    // plays this same list; otherwise AudioItem.empty() stands in, so per-track
                    // isSameAs checks do not select a track from another playlist.
                    boolean alreadyPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem audioItem = alreadyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        // Stop if asked to stop
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean isCurrentStatePlaying = item.isSameAs(audioItem);

                        // Only tracks the cache service knows are touched. A record flagged
                        // downloaded loses the flag when the network check fails or its file is
                        // gone. A DOWNLOADED state without the flag either gains the flag (network
                        // up, file present) or falls back to NONE. For example, a track whose
                        // cached file was deleted ends up flagged not downloaded.
                        if (activity.audioCacheService.isCached(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.downloaded) {
                                if (!onWiFi || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    updateUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWiFi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                updateUi = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto-download enabled, a QUEUED record starts its download
                            // unless the item is not downloadable or is a live stream; a record
                            // left PLAYING or STREAMING for a track the service is not playing is
                            // reset to STOPPED.
                            if (networkConfigured && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!alreadyPlaying || !isCurrentStatePlaying) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }
                        }

                        // Synch transient states
                        if (alreadyPlaying && isCurrentStatePlaying) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setStatus(fromUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue; // not paused, playing or streaming
                            }

                            updateUi = true;
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are reconciled; the queue
                    // and playback states are not changed.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        // Stop if asked to stop
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        if (activity.audioCacheService.isCached(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.downloaded) {
                                if (!onWiFi || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    updateUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWiFi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                updateUi = true;
                            }

                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return updateUi;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; the isCancelled check keeps a pass cancelled by onStop from
            // touching the adapter.
            Boolean updateUi = (Boolean) result;
            if (!isCancelled() && updateUi) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    private boolean retainingForConfigChange;
    /**
     * Set by onCreateOptionsMenu only when the refresh action is kept; while it is null,
     * startRefreshAnimation records the request in refreshSpinning instead.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning; // is action view spinning
    /**
     * Set when the playlist can be expanded. It decides whether onCreateOptionsMenu keeps the
     * refresh action and is carried across recreation in the saved state.
     */
    private boolean needRefresh; // is action visible (hint for initial load)



    /*********List View********/

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * This field and the next keep a set-sound request alive across the rationale dialog, the
     * system permission prompt and the write-settings screen. -1 means nothing is pending, and
     * every outcome of those steps resets both.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    private PlayerType audioMode = PlayerType.STREAM;
    /**
     * Reused by showToast, so quick successive messages replace the shown text instead of queuing
     * new toasts.
     */
    private Toast toast = null;

    // Blinks the position text while playback is paused
    private BlinkTimer progressTicker = new BlinkTimer(
        new Runnable() {
        // Each tick flips blinkVisible and shows or hides the time label, so the label alternates
        // between visible and hidden while the ticker runs.
        @Override
        public void run() {
        if (timeCurrentView != null) {
        if (blinkVisible) {
        timeCurrentView.setVisibility(View.VISIBLE);
        } else {
        timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
        }
        }
    });

    /**
     * Reads the service's position each time it runs; -1 means there is none, and the label then
     * shows "0:00". It posts itself again after 1000 ms only while the service is playing, so the
     * loop ends by itself when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }else{
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");}
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }else{ setCurrentTimeText("0:00");
                    }


                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Last text passed to setTrackTitle, even when no title view exists. It is compared against
     * no_track by the receiver and saved and restored with the instance state.
     */
    private String statusText;
    private boolean blinkVisible;

    /**Permission***/
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * These codes, with the ringtone code above, are used both as requestPermissions request codes
     * and as the pending sound type, so onRequestPermissionsResult and setSoundWithPermission
     * switch on the same values; REQUEST_SETTINGS has its own value for the write-settings screen.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int REQUEST_SETTINGS = 50;

    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**Orientation***/
    private int rotation = -1; // impossible default


    /**Track info dialog values****/

    AudioItem pendingTrack;
    /**
     * Scroll offset of the track info dialog: set to 0 for each new dialog, read from the live
     * scroll view in onSaveInstanceState and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and filled on each display by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; saved state uses it to bring
     * the dialog back and to choose the load age in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * The running info task. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it once a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewHtml with a track's uri and saved and restored with the instance state
     * under its own key.
     */
    volatile String lastHtml;



    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the checks below allow for
            // a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the UI
            updateNowPlayingUi();

            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressTicker != null) {
                    progressTicker.start();
                }
            }

            // If the service has no playlist or an empty one, it is given this list. If it already
            // holds the same list, the activity adopts the service's instance and points the
            // adapter at it, so both share one current index. A service busy with a different list
            // keeps it.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist); // no playlist set for service yet
                    audioService.playerType = PLAYER_TYPE_MASTER;
                    audioService.setResumePosition(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist; // borrow
                    audioService.playerType = PLAYER_TYPE_MASTER;
                    audioService.setResumePosition(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Auto-play happens only when the service is stopped, or paused on a different
                // list. For example, when the service is paused on this same list, autoplay is
                // skipped and the paused track is kept; the request is used up either way.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service is told a cache key file name and then this
            // activity's cache file name, through saveCacheKey and loadIfNotMissing.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.saveCacheKey("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio175492_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops any pending playlist loader.
            pendingAction = null;
        }
    };



    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }


    /**
     * Builds the share text for a track. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)", and a URL item then gets " " plus its uri. A track with no title
     * falls back to its uri alone. The result is always passed through the listening_to format
     * string, even when the text is empty.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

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
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request as pending, then either shows the rationale dialog, asks for
     * WRITE_EXTERNAL_STORAGE using the type as request code, or, when permission is already
     * granted, sets the sound at once. The first two paths return early and finish in
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingSoundType = type;
        pendingItemIndex = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Radio175492.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    default:
                                        pendingSoundType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission has already been granted
        switch (type) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent;
        serviceIntent = new Intent("com.ixlevan.jabarradios.Radio175492.PlaylistManager.action.LOAD", null, this, Radio175492_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", _playlist_filename);
        serviceIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Called with a finished track and optional stream status. The UI work is posted to the
     * handler, which was created with the activity, so the dialog calls run on the main thread
     * even when a background task delivers the result.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastStatus streamStatus) {

        // No more dialog tasks
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);

                    String extras = "";
                    // Stream details are added only when the status is non-null and not the
                    // ShoutcastStatus.empty() object, compared by reference. A non-empty stream
                    // title is shown below the track title, two line separators apart.
                    if (streamStatus != null && streamStatus != ShoutcastStatus.empty()) {
                        String status;
                        String sep = System.getProperty("line.separator");
                        if (streamStatus.getTitle().length() > 0) {
                            trackInfoTitle = track.title + sep + sep + streamStatus.getTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A non-zero status counts as online; the other lines format the listener
                        // counts and bitrate through string resources, one per line.
                        if (streamStatus.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        extras = status + sep
                                + getString(R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, streamStatus.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, streamStatus.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, streamStatus.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }

                    // Artist, album and year are cleared, so this dialog shows only the title, the
                    // stream details and the description.
                    trackInfoShoutcast = extras;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which reads the trackInfo fields, so
                    // they must be set before this call.
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(track.uri);
                }
            };

            handler.post(r);
        }
    }

    /**
     * The trackInfo fields are filled by showTrackInfo, saved and restored with the instance
     * state, and read by onPrepareDialog to fill each section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Dialog ids for the managed showDialog and removeDialog calls.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;



    // True when the service is playing this activity's playlist
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks the label up on first use and does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String position) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(position);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the list's current index, takes the track from the adapter and hands the whole list to
     * the service before sending the play action with the index. Nothing happens when the adapter
     * has no track at that index or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track != null) {
            if (audioService != null) { // check in case user rotated screen and service disappeared
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_MASTER;
                audioService.setResumePosition(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio175492.this, audioService.getClass());
                intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updateNowPlayingUi set the title again,
                // since it only writes the title when that field is null.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true; // so we don't bind it again in onStart
                    // serviceBinding is set before binding so onStart does not issue a second bind
                    // while this one is pending.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the track info immediately
                    updateNowPlayingUi();
                }

            }
        }
    }

    /**
     * Checks run in order, each ending with a toast: external storage mounted, playlist present,
     * valid index with an item, not a live stream, and for ringtones a phone radio. Only then does
     * SetRingtoneService get the item, the playlist folder and the ringtone type.
     */
    private void setSoundFromItem(int itemIndex, int ringtoneType) {
        // make sure we have external storage
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones can't be set on devices without telephony
        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra(
                "com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM",
                item);
        serviceIntent.putExtra(
                "com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        serviceIntent.putExtra(
                "com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Kick in progress wheel in the menu, since we're getting a new playlist
     **/
    private void expandPlaylist() {
        Intent serviceIntent;

        serviceIntent = new Intent(
                "com.ixlevan.jabarradios.Radio175492.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio175492_PlaylistManager.class);

        // Before the EXPAND request is sent, an initial playlist carrying the same tag, source,
        // modes and owner class that onCreate uses is put in the manager's shared slot; repeat
        // starts off, and shuffle follows getPlaylistMode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.tag = "Radio175492/radio_playlist_17";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio175492_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource array ids describe the tracks. Because SAVE_AFTER_EXPANDING is true,
        // the PLAYLIST_EXPANDED handler does not save again.
        serviceIntent.putExtra(
                "com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio175492_track_files);
        serviceIntent.putExtra(
                "com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio175492_track_titles);
        serviceIntent.putExtra(
                "com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio175492_track_descriptions);
        serviceIntent.putExtra(
                "com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio175492_track_types);
        serviceIntent.putExtra(
                "com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME",
                _playlist_filename);
        serviceIntent.putExtra(
                "com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);

        startRefreshAnimation();
    }


    /**
     * Defaults to true when no TelephonyManager is available; otherwise a phone type of
     * PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Returns false for null, and true only when the given string differs from lastHtml; it is
     * called with track uris.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    // True when the cached copy of the given file exists on disk
    private boolean isCachedFileAvailable(String fileName) {
        // Requires a bound cache service and a non-empty name; the file path comes from the cache
        // service's getFilePath.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static boolean isExternalStorageMounted() {
        // Get the external storage state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so this returns true; from M on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A cancelled request yields empty grantResults, which counts as refused. Unknown codes go to
     * the superclass. The pending fields are cleared after every result, known or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * If the menu is not built yet, the request is kept in refreshSpinning and onCreateOptionsMenu
     * starts the animation once the item exists; expanding the action view is what shows the
     * spinner.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true; // start once the menu item exists
        }
    }

    /**
     * Collapses the action view when present and always clears the pending flag, so a later menu
     * build does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * -1 means derive the color: the text color becomes the contrasting color of the toolbar
     * theme's primary color, and if the theme attribute is missing the current textColor is kept.
     * The play, pause and stop icons are tinted, and the title and time labels colored, with
     * textColor.
     */
    private void applyToolbarTheme(int primaryDarkColorText) {
        if (primaryDarkColorText == -1) {
            // Derive the icon color from the toolbar theme
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int primaryDarkColor = ThemeUtils.getPrimaryColor(this, theme);
                textColor = ThemeUtils.getContrastingColor(primaryDarkColor);
            }
        } else {
            textColor = primaryDarkColorText;
        }

        tintColor = textColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int primaryDarkColor = ThemeUtils.getPrimaryColor(this, theme);
            tintColor = ThemeUtils.adjustForBackground(primaryDarkColor, textColor);
        }

        // Now we can set the icons' color
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color for the track title and position
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when the caller says playing and the service holds this list;
     * otherwise the play button shows. For example, while another playlist is playing, this screen
     * offers play.
     */
    private void updateControls(boolean playing) {
        boolean playingNow = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingNow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);

            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared preference file holding the PLAYLIST_MODE and REPEAT_MODE values written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; without one, the mode comes from the playlist, then the
     * service, and is SEQUENTIAL when neither is available.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw.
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
     * Uses the activity's own preferences; without a stored "listIndex" it scrolls to position 0.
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
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's player state and current index. commit writes synchronously, so the values are on
     * disk when onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Before the service gets the new list, copies over the current track and play state. If the
     * service's list neither matches the old playlist nor is the same as the new one, this returns
     * at once and the service keeps what it has.
     */
    private void setPlaylist(Playlist newPlaylist) {

        // Borrow the current track and play state from the service's playlist
        // before handing the new playlist to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // prepareComparison is called right before matches; the two are kept together
                // here.
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's current track isn't the one it is playing,
                    // look the playing track up in the new playlist
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // When the service's index is -1 or points at a different item than the one
                    // playing, the playing item is looked up in the new list by item, then by uri.
                    // For example, if the new order moved the playing track from 2 to 5, index 5
                    // is selected.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1; // no track selected
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The service's playback state is copied whenever it has a playlist, even when no
                // index was carried over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_MASTER;
        }
    }

    /**
     * Creates the adapter the first time and afterwards only gives it the current list, then
     * restores the saved scroll position. The auto-play step needs both a playlist and a connected
     * service, and matches the one in onServiceConnected.
     */
    protected void refreshList() {
        if (recyclerView == null) return; // layout not inflated yet

        // May not be active yet
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,this, playlist, R.layout.audio_list_row_radio175492);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }
        // Check if we're auto-trying to start playing something
        if (autoPlayIndex >= 0) {
            // Start playing if we weren't already playing, or if we were paused on a
            // different playlist.
            boolean sameItem = playlist.isSameAs(audioService.getPlaylist());
            // Starts only when the service is stopped, or paused on another list; the request is
            // consumed either way so a later refresh cannot start it again.
            if (audioService.isStopped() || (audioService.isPaused() && !sameItem)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1; // reset
            autoPlay = false; // only start a track once
        } else if (autoPlay) {
            boolean sameItem = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameItem)) {
                playTrack(0);
            }
            autoPlay = false; // only auto-start once
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return ( getString( R.string.Radio175492_activity_title ) );
    }

    /**
     * Each entry uses the row position as its item id and the action as its group, which
     * onContextItemSelected reads back. Track info is offered only for a real track, and the
     * ringtone entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist  == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);

            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && hasPhone()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotificationSound) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

        }

        if (canSetAlarmSound) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }



    /**
     * Group ids for the context menu entries; they must stay distinct from each other and from the
     * numeric group cases 11 to 19 that onContextItemSelected also handles.
     */
    private final int MENU_GROUP_SHARE = 4;
    private final int MENU_GROUP_RINGTONE = 1;
    private final int MENU_GROUP_NOTIFICATION = 2;
    private final int MENU_GROUP_ALARM = 3;
    private final int MENU_GROUP_TRACK_INFO = 6;


    /**
     * Does nothing unless the service holds this list. The title is set only when the cached title
     * view is null, as after playTrack or onStop. While playing, the position ticker is scheduled
     * for one second later.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistActive()) {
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

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist in the manager's shared slot before the SAVE request starts, so
     * the manager saves that list under the shared file name.
     */
    private void savePlaylist() {

        Intent serviceIntent;

        serviceIntent = new Intent(
                "com.ixlevan.jabarradios.Radio175492.PlaylistManager.action.SAVE",
                null,
                this,
                Radio175492_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", _playlist_filename);
        Radio175492_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a list item is clicked.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }


    @Override
    protected boolean isToolbarEnabled() {
        return( true );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return( "Radio" );
    }
    @Override
    protected boolean isDetailActivity() {
        return( false );
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return( false );
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }
    @Override
    protected boolean isParentReachable() {
        // Uses the shared static resolver with the "material" key.
        return( analyticsHelper.isReachable( this, "material" ) );
    }
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return (parentClassNamesArray);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Order matters here. The broadcast manager is obtained first, the control stub is inflated
     * before the buttons are looked up, and the RecyclerView and its layout manager exist before
     * refreshList can be reached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up to receive broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //Set the title
        setToolbarTitle( R.string.Radio175492_activity_title );

        // Inflate control buttons
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The control stub is inflated from the radio controls layout, and NO_ID keeps the
            // inflated view's own id.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            // If nothing to inflate, hide the empty music controls
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Implement listeners for the controls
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        boolean showingTrackInfo = false;
        boolean showingTrackChooser = false;

        // Restore saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) showingTrackChooser = true;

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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Get intent extras, if any
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is taken from the intent only on a fresh launch; after
            // recreation it stays -1.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Don't auto-start when reappearing from a saved state or a notification
        autoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded from disk with a 86400000 ms (24
        // hour) maximum age, or with 0 while a track info dialog or request is being restored. A
        // fixed list is built synchronously from the resource arrays with the same tag and modes
        // used by expandPlaylist.
        if (!Radio175492_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio175492_track_types, R.array.Radio175492_track_files);

            if (playlistExpandable) { // restore from disk
                needRefresh = true;

                boolean fullExpiration = !showingTrackInfo && !showingTrackChooser;
                loadPlaylist(fullExpiration ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.tag = "Radio175492/radio_playlist_17";
                pe = pe.addTracks(this, R.array.Radio175492_track_files, R.array.Radio175492_track_titles, R.array.Radio175492_track_descriptions, R.array.Radio175492_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getPlaylistMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio175492_track_types, R.array.Radio175492_track_files);
            }

            if (Radio175492_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this,
                (LinearLayout) findViewById( R.id.contentAdLayout ));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Colors are derived from the theme now; onToolbarSwatchReady applies them again when a
        // swatch arrives.
        applyToolbarTheme(-1);

    }

    /**
     * Managed dialogs are created once per id and then reused, with onPrepareDialog refreshing
     * their content. Closing the info dialog by OK or cancel clears showingTrackInfo; cancelling
     * the progress dialog cancels the pending task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // A live stream starts a StreamInfoTask only when its uri differs from lastHtml;
                // otherwise the dialog appears straight away with an empty stream status.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        StreamInfoTask.ResultListener shoutcastListener = new Radio175492StreamInfoListener(this, track);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, ShoutcastStatus.empty());
                    return;
                }
                pendingTrack = track;
                TrackInfoTask.Listener trackInfoListener = new Radio175492TrackInfoListener(this, track);
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    pendingTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are the folder and file joined by "/", for example folder
                        // "music" and uri "a.mp3" give "music/a.mp3"; with a null or empty folder
                        // the uri is used alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(track, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending track there is nothing to fetch, so the progress dialog is removed
            // again on the next main-loop turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * The share action is forced onto the toolbar, and the refresh action is kept only when
     * needRefresh is set. A spinner requested earlier by startRefreshAnimation starts as soon as
     * its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info task and drops the service reference; unbinding and unregistering already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshList can restore it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            // The share text is built in three steps: the service's now-playing text plus the
            // item's uri when a track is loaded, otherwise describeTrack of the list's current
            // item, and finally the station name when both give nothing.
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(share);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes are applied only when a playlist exists; without one the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so a recreated or restarted screen scrolls
        // back to it.
        saveListPosition();
        retainingForConfigChange = false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Restore the UI
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while it is showing; otherwise
     * the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action and this activity's player type, unless a
     * binding is already in place or pending. Each receiver is created and registered only when
     * its field is null, matching onStop, which unregisters it and clears the field.
     */
    @Override
    public void onStart() {
        super.onStart();

        audioMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.jabarradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", PLAYER_TYPE_MASTER);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.Radio175492.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.jabarradios.Radio175492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.jabarradios.Radio175492.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.jabarradios.Radio175492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.jabarradios.Radio175492.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        this.updateNowPlayingUi();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding. After that
     * the sync task is cancelled, the service unbound, all three receivers removed, the cached
     * title and seek bar views dropped and the spinner stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio175492_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound=false;
            serviceBinding=false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();


    }
    /**
     * When the activity comes back from being stopped, an expandable list is refreshed according
     * to the manager's stored status: EXPANDED expands again, SAVED reloads with the 24 hour
     * maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.reset();

            PlaylistStatus status = Radio175492_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textSwatchColor) {
        // -1 means no swatch color, in which case the controls' background is left unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textSwatchColor);
    }

    @Override
    public void onClick(View v) {
        if ( v != null) {
            int id = v.getId();

            // Play hands the list to the service and asks for the current index, or 0 when there
            // is no playlist.
            if (id == R.id.play && (audioService != null)) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_MASTER;

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio175492.this, audioService.getClass());
                intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", PLAYER_TYPE_MASTER);
                startService(intent);

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
            } else if (id == R.id.pause && (audioService != null)) {

                Intent intent = new Intent(audioService.getPauseAction(), null, Radio175492.this, audioService.getClass());
                startService(intent);
            } else if (id == R.id.stop && (audioService != null)) {

                Intent intent = new Intent(audioService.getStopAction(), null, Radio175492.this, audioService.getClass());
                startService(intent);
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this list; otherwise only
                // the local index moves and the rows are redrawn, with a toast when there is no
                // playlist.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio175492.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) { // offline
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio175492.this, audioService.getClass());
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
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF: {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }

                    case ONE_TRACK: {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }

                    case ALL_TRACKS: {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The mode is written to both the activity's list and the service's list, since they may be
     * separate objects, then saved as the preference that getPlaylistMode prefers.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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

        // Save as the default playlist mode for future invocations
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored under PLAYLIST_MODE, which getPlaylistMode reads back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service, to the list and to the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored.
     */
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position and the group id holds the action, as set in
        // onCreateItemContextMenu; an id of -1 goes to the superclass.
        if (item.getItemId() != -1) {
            int position = item.getItemId();
            int groupId = item.getGroupId();

            switch (groupId) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingTrack = track;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    return true;

                case MENU_GROUP_RINGTONE:
                    // Without write-settings access the settings screen is requested first, and
                    // onActivityResult then resumes through setSoundWithPermission.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    return true;

                case MENU_GROUP_NOTIFICATION:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    return true;

                case MENU_GROUP_ALARM:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    return true;

                case MENU_GROUP_SHARE:
                    if (canShare) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String shareMessage = describeTrack(track);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    return true;

                case 11: // download, then play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Separate request codes from RequestCodes.next keep the two
                            // PendingIntents from being treated as the same one. The play intent
                            // carries the index, player type, playlist id, the manager's action
                            // prefix and a PendingIntent for loading the saved list.
                            int pendingServiceRequestCode = RequestCodes.next();
                            Playlist playlistForIntent = playlist;
                            String trackTitle = track.title;

                            Intent pendingServiceIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY", null, this, AudioService.class);
                            pendingServiceIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", position);
                            pendingServiceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", PLAYER_TYPE_MASTER);
                            if (playlistForIntent != null) {
                                pendingServiceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", playlistForIntent.id);
                            }
                            pendingServiceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX", Radio175492_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                pendingServiceIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio175492_PlaylistManager.createLoadIntent(Radio175492.this, _playlist_filename);
                            pendingServiceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio175492.this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(Radio175492.this, pendingServiceRequestCode, pendingServiceIntent, 0);

                            // With the cache service bound the download is queued directly;
                            // otherwise an explicit DOWNLOAD intent with the autoplay flag and
                            // play intent goes to AudioCacheService.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                String eventName = getEventName();
                                String activityName = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio175492.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                case 12: // download only
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;

                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;

                case 14:
                case 15: // play
                    playTrack(position);
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    return true;

                case 16: // pause
                    // Pause and stop act only when this list is the service's and the chosen row
                    // is its current track; otherwise the entry does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_MASTER;
                        audioService.setResumePosition(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio175492.this, audioService.getClass());
                        startService(intent);
                    }
                    return true;

                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_MASTER;
                        audioService.setResumePosition(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Radio175492.this, audioService.getClass());
                        startService(intent);
                    }
                    return true;

                case 18: // rewind to the start of the track
                    // For the playing track this stops playback and zeroes its stored position;
                    // for any other track only the stored position is reset, which needs the cache
                    // service. The rows are redrawn when anything changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYER_TYPE_MASTER;
                            audioService.setResumePosition(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getKey(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getKey(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                case 19: // delete cached copy
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives; dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending request, then, if the user agrees, opens the system write-settings screen
     * for this package; the answer arrives in onActivityResult under REQUEST_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingSoundType = type;
        pendingItemIndex = itemIndex;

        // Ask the user to allow changing system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
                                startActivityForResult(settingsIntent, REQUEST_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * After the settings screen, a still-pending request goes back through setSoundWithPermission,
     * which goes on to the storage permission step; if the grant is still missing the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingSoundType, pendingItemIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int res;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(res);
    }

}
