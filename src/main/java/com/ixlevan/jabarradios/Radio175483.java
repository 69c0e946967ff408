/*
 * Shows a radio playlist in a RecyclerView and turns play, pause, stop, skip, shuffle and repeat
 * requests into startService intents for AudioService. A bound connection to that service gives
 * direct reads of its state. onStart binds the service and registers three local broadcast
 * receivers, and onStop undoes both, so service state, progress and now-playing text reach the
 * screen only while it is started. Radio175483_PlaylistManager loads or expands the playlist in
 * the background. Its broadcasts replace the playlist field, sync it into the service and rebuild
 * the list adapter. Long-press menus set sounds after permission checks, share text, manage cached
 * downloads and open a track info dialog filled by background metadata tasks.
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
 * Activity for one radio station list. It acts as the click listener for the play, pause and stop
 * buttons, and as the item click and context menu listener for its PlaylistAdapter. The playlist
 * field, the bound audioService and the pending auto-play flags are the shared state that the
 * receivers, the service connection and the click handlers all read and update.
 */
public class Radio175483 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener
        , PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity. isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" key.
     */
    private static ParentActivityResolver parentResolver = new ParentActivityResolver();

    /**
     * Holds the last swatch color that onToolbarSwatchReady accepted. The music controls
     * background is painted with it. It stays unset while every swatch arrives as -1.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" and restored in onCreate.
     * Stop handling compares it with the no_track string: the title line is blanked only when it
     * currently shows something other than that placeholder.
     */
    private String statusText;

    /**
     * -1 means no station has been chosen yet. onCreate replaces it with
     * StationNames.getDefaultStationId. The share actions use that station's name when they have
     * no other text.
     */
    int stationId = -1;
    /**
     * These two fields hold the requested sound type (1 ringtone, 2 notification, 3 alarm) and the
     * list position across the settings and storage permission round trips. A -1 in either field
     * means nothing is pending. Every exit path of those flows resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayerType on every onStart, so a change made on
     * another screen is seen when this one comes back.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast that showToast creates lazily and then reuses. Each new message replaces the
     * text on that toast and shows it again, instead of stacking a separate toast per message.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColors, which onCreate calls with -1. It is the tint for the
     * control icons and the title and time text.
     */
    private int themeColor = -1 & ~(1<<29);
    private int themeTextColor = -1 & ~(1<<29);

    /**
     * Each receiver reference is non-null only while that receiver is registered. onStart creates
     * and registers it when the field is null, and onStop unregisters it and nulls it. The null
     * check therefore keeps a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. Every receiver here is registered through this LocalBroadcastManager,
     * so only broadcasts sent inside this app process through the same manager reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True from playbackConnection.onServiceConnected until onServiceDisconnected, or until onStop
     * unbinds. onStop calls unbindService only when it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Marks an outstanding bindService call so that onStart does not bind twice before the
     * connection callback arrives. onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindPending = false;

    /**
     * These flags gate both the entries that onCreateItemContextMenu adds and the handling in
     * onContextItemSelected. The ringtone, notification and alarm entries start disabled and
     * sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * onCreateOptionsMenu keeps the share action visible as an always-shown icon when this is
     * true, and removes the menu item otherwise.
     */
    private boolean showShareAction = true;

    /**
     * The visibility the next blink tick applies to the time view. The blink runnable flips it
     * after each tick, so the time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper. The
     * metadata callbacks use it to move dialog changes onto that thread.
     */
    private final android.os.Handler handler = new Handler();

    /** Contains cache-related methods */
    private AudioCacheService cacheService;

    /** Performs cache-related startup tasks */
    private CacheSyncTask cacheSyncTask;

    /** Contains non-cache-related methods */
    private AudioService audioService;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved only while that dialog is
     * showing, restored in onCreate and applied in onPrepareDialog through a posted scrollTo.
     * showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by setTrackInfo and read by onPrepareDialog. Each is
     * saved and restored under its own key, so an open info dialog survives recreation. An empty
     * or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched for the progress dialog (id 3). It is saved as a
     * Parcelable under "GettingTrackInfo", and a non-null value after restore makes onCreate load
     * the playlist with a maximum age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Fetch currently running for the info dialog. Cancelling the progress dialog or destroying
     * the activity cancels it and nulls it. showTrackInfo clears it when results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a live stream's URI by isNewTrackHtml. When the URI equals it, the stream
     * status fetch is skipped. It is persisted under "LastBad7Html".
     */
    volatile String lastHtml;

    /**
     * True when the track resource arrays describe entries that need expanding. It selects the
     * load path in onCreate, the save in onStop and the reload in onRestart, and it is restored
     * from saved state.
     */
    private boolean playlistExpandable;

    /** If true, start playing when playlist is ready. */
    private boolean autoPlayPending;

    /** Contains the list of audio files. */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusHelper serviceTask;


    /** The RecyclerView for this activity. */
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to remember and return to the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;


    /**
     * The refresh menu item, or null before the menu is built or when needsRefresh removed it. The
     * refresh animation is its expanded action view.
     */
    private MenuItem refreshItem;
    /**
     * A refresh animation that was requested before the menu existed. onCreateOptionsMenu starts
     * it once refreshItem is found, and it is saved under "StartProgressWhenActionReady" across
     * recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh action. onCreate sets it when the playlist is
     * expandable, and it is saved under "NeedRefreshAction".
     */
    private boolean needsRefresh;
    /**
     * Set while a configuration change retains a custom instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, showTrackInfo sets it, and onCreate reads it back to decide whether the playlist
     * load may use a cached file.
     */
    boolean showingTrackInfo;

    /**
     * These view references are looked up lazily on first use. onStop nulls seekBar, so the
     * Stopped state handling has to search for it again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;


    /**
     * On connect, the service is taken from the binder's serviceReference. It is then asked to
     * save its cache key file and to load this activity's cache file. On disconnect, cacheBound
     * and serviceTask are cleared so later code sees no cache connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; any other IBinder type throws ClassCastException
            // here.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.saveCacheKey("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio175483_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and serviceTask are reset here. The cacheService reference itself is
            // left as it is.
            cacheBound = false;
            serviceTask = null;
        }
    };


    /** Handles playback state changes (called from UI thread) */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the control bar for STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED
         * and ERROR broadcasts sent by the audio service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any broadcast is ignored unless the service is currently playing this screen's
            // playlist. This keeps playback started from another list from changing these
            // controls, including the title and error text.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must hold the exact name of an AudioService.PlaybackState constant.
                // valueOf throws on a null or unknown name.
                String state = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is being prepared, so the progress is reset to zero and the
                    // buttons show pause, since playback is about to start. Any paused-state
                    // blinking is stopped as well.
                    case Preparing:
                        // Show the title of the prepared track on status line
                        if (Radio175483.this.audioService != null) {
                            setTrackTitle(Radio175483.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    // onStop nulls seekBar, so a Stopped broadcast after a restart looks the view
                    // up again before resetting it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it shows real track text. If the no_track
                        // placeholder is displayed, it stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi refreshes the title and time and restarts the one-second
                    // progress updater, which stops reposting itself once playback halts.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the current time blink until the
                    // state changes again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the whole list, so rows that depend on the service
                // state are rebuilt.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder. Non-empty text is blanked
                // when the service is stopped and the title is not the placeholder. For example,
                // with the service stopped, statusText "Jazz FM" and a broadcast of "Jazz FM", the
                // title becomes "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged. Otherwise the error text
                // takes the title's place and is stored in statusText like any title.
                String message = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }



    /** Handles ringtone state changes (always called from UI thread) */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Handles playlist state changes (called from UI thread) */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. Loaded and expanded playlists replace the
         * playlist field and are pushed to the audio service, a missing saved playlist triggers
         * expansion, and an expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A playlist file was loaded.
            if ("com.ixlevan.jabarradios.Radio175483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Determine if the audio service currently uses our playlist
                boolean needUpdate = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Preserve order and repeat mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode keeps the stored preference, or the current playlist's or
                // service's mode. The repeat mode above is reset to OFF on every load.
                Playlist.ShuffleMode m = getPlaylistMode();
                // The manager publishes its result through a static current playlist rather than
                // through the intent. A null result leaves everything unchanged.
                Playlist loadedPlaylist = Radio175483_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = m;
                    // The order matters. syncAudioPlaylist may hand the loaded playlist to the
                    // service first, so that setupRecyclerView's auto-play checks compare against
                    // the new instance. The playlist is then written back through savePlaylist.
                    syncAudioPlaylist(playlist);
                    setupRecyclerView();
                    savePlaylist();
                    // needUpdate was computed before the playlist field was replaced. It is true
                    // when the service had no playlist or held the previous one, so the service
                    // follows the newly loaded instance.
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // After a reload, a paused playback of this playlist resumes its blinking time
                    // display.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.jabarradios.Radio175483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt from the resource arrays; the
                // manager answers later with PLAYLIST_EXPANDED or an ERROR.
                expandPlaylist();
            } else if ("com.ixlevan.jabarradios.Radio175483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine if the audio service currently uses our playlist
                boolean needUpdate = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Unlike the loaded case, this branch does not call savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // animation is stopped even when no playlist came back.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode m = getPlaylistMode();

                Playlist loadedPlaylist = Radio175483_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = m;
                    syncAudioPlaylist(playlist);
                    setupRecyclerView();
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ixlevan.jabarradios.Radio175483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.jabarradios.Radio175483.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, which is to end the refresh animation. The
                // status extra must be an exact PlaylistStatus name, or valueOf throws.
                String statusName = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Shows progress by expanding the refresh action view.
     */
    private void startRefreshAnimation() {
        // We can't start the animation if we don't have the refresh action,
        // so onCreateOptionsMenu() starts it later
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // Without the menu item the request is remembered. onCreateOptionsMenu starts the
            // animation later, and onSaveInstanceState carries the flag across recreation.
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even when there is no menu item, so an animation requested earlier
     * is not started later by onCreateOptionsMenu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Hands a freshly loaded playlist to the audio service without disturbing playback of an
     * unrelated list. If the service has no playlist, it simply gets the new one. If its playlist
     * matches the current field, the new one inherits its player state. If the service playlist
     * matches neither the field nor the loaded one, the method returns and leaves the service
     * alone.
     */
    private void syncAudioPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // prepareComparison is called before each matches check here.
                Playlist.prepareComparison();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The audio service is using our playlist already, so
                    // make the new playlist play the right track too.
                    syncPlayingTrack(audioPlaylist, loadedPlaylist);
                }
                // The new instance takes over the service's current playback state, so the list
                // shows the right playing or paused status.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void syncPlayingTrack(Playlist oldPlaylist, Playlist newPlaylist) {
        // If the new playlist does not currently play the correct track, change it.
        int trackIndex = oldPlaylist.getCurrentIndex();
        // The old index is kept only when it still points at the item the service is playing.
        // Otherwise the service's item is searched in the new playlist, first as an item and then
        // by URI. For example, old index 2 holds A, the service plays B, and B sits at 5 in the
        // new list, so the index becomes 5.
        if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem audioServiceItem = audioService.getCurrentItem();
            if (audioServiceItem != null) {
                trackIndex = newPlaylist.indexOf(audioServiceItem);
                if (trackIndex == -1) {
                    trackIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
                }
            } else {
                // With no current item in the service there is nothing to follow, and the new
                // playlist keeps its own index.
                trackIndex = -1;
            }
        }
        // An index of -1, or one outside the new list, leaves the new playlist's current index
        // unchanged.
        if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist built
     * from an expander that has no tracks added here is published as the manager's current
     * playlist before the service starts. The intent passes the resource ids for files, titles,
     * descriptions and types, the JSON file name, and a request to save after expanding.
     * PLAYLIST_EXPANDED or an ERROR broadcast ends the refresh animation started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175483.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio175483_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.tag = "Radio175483/radio_playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = Radio175483.this.getClass().getName();
        Radio175483_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175483_track_files);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175483_track_titles);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175483_track_descriptions);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175483_track_types);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175483_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file, passing the allowed age in milliseconds.
     * onCreate passes one day, or 0 while track info is involved. The receiver gets
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAgePlaylist) {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175483.PlaylistManager.action.LOAD", null,
                Radio175483.this, Radio175483_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME",
                "Radio175483_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePlaylist);
        startService(intent);
    }

    /**
     * Publishes the current field as the manager's playlist, then asks the manager to write it to
     * the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175483.PlaylistManager.action.SAVE", null,
                Radio175483.this, Radio175483_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME",
                "Radio175483_playlist.json");
        Radio175483_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One blink step: the time view is set visible or invisible from blinkVisible, and the flag is
     * then flipped so the next tick does the opposite. Nothing happens until the time view has
     * been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the time display and seek bar from the service's current position. It reposts
     * itself every 1000 ms only while the service reports playing, so the loop ends by itself
     * after a pause or stop. A position of -1 shows "0:00". When there is no seek bar, it reposts
     * through the time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Stops blinking the current time and shows it */
    private void stopBlinking() {
        // The timer is stopped and the time view made visible together, so a stop never leaves the
        // time hidden halfway through a blink. Both calls are skipped while the time view has not
        // been found.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Starts blinking the current time */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Lowercases "Radio" and appends "_event", which gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Resolves the shuffle mode in this order: the stored PLAYLIST_MODE preference, then the
     * current playlist's mode, then the audio service's mode, then SEQUENTIAL. A stored value that
     * is not an exact ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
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
     * This named preferences file holds the shuffle and repeat choices. It is separate from the
     * activity's getPreferences file, which holds the list position and playlist state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // Restore last position within list, if any
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // With nothing saved, index 0 scrolls to the top of the list.
        if (prefs != null) {
            int index =  prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // Remember position within list
        if (layoutManager != null) {
            // Get index of the first view (whole) visible on screen
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example when no row is fully visible or the list is empty, is
            // stored as 0 so restoreListPosition always gets a valid index.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    // Save current playlist states
                    if (playlist != null) {
                        // The player state and current track are stored along with the list index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before onPause
                    // returns or the refresh expansion starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist. It gates the receivers, the control updates and the skip buttons.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void applyToolbarColors(final int swatchTextColor) {
        // -1 means the color is taken from the toolbar theme
        if (swatchTextColor == -1) {
            // -1 asks for a color that contrasts with the toolbar theme's primary color. If the
            // theme attribute is missing, the previous themeColor is kept.
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, themeId));
            }
        } else {
            themeColor = swatchTextColor;
        }

        // themeTextColor starts as themeColor and is adjusted against the theme's primary color
        // when the toolbar theme exists.
        themeTextColor = themeColor;
        final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeTextColor = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(this, themeId), themeColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN and the title and time text are
        // colored, so the control bar matches the chosen color. Views missing from the layout are
        // skipped.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        final ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no separate settings-write permission, so the check passes.
        // From M on, Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(Radio175483.this);
    }

    /**
     * Records the sound type and position, then asks the user to open the system screen that
     * grants settings-write access. A yes opens that screen for this package with request code 50,
     * which onActivityResult uses to resume. A no or a cancel clears both pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingItemIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int i) {
                        Intent intent;
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: // Yes button
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // No button
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private static boolean isStorageMounted() {
        // True only when external storage reports MEDIA_MOUNTED. applyItemAsSound refuses to set
        // sounds otherwise.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE returns false, which
        // hides the ringtone menu entry and blocks setting ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons use the same click listener, which tells them apart by the BUTTON_POSITIVE
        // and BUTTON_NEGATIVE codes. The cancel listener covers back presses and touches outside
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        final Dialog dialog = builder.create();
        dialog.show();
    }



    /** Sets current time text */
    private void setCurrentTime(String text) {
        // Looks the view up on first use. Calls made before the controls are inflated do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Sets the track title text. */
    private void setTrackTitle(String title) {
        // Always store this title because it is saved with the instance state.
        statusText = title;

        // Clearing trackTitleView elsewhere (in playTrack and onStop) forces this lookup again. It
        // also makes updatePlaybackUi take the title from the service.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Starts playback. */
    private void playTrack(final int trackIndex) {
        // The current index is set first so that the playlist given to the service below already
        // points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The track comes from the adapter; without an adapter, an item or a service reference
        // nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            // The service gets this playlist, player type 3 and no resume position, then receives
            // the play action with the track index. The same settings appear in every hand-off to
            // the service in this class.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio175483.this, audioService.getClass());
            intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the cached title view makes updatePlaybackUi load the new track's title from
            // the service.
            trackTitleView = null;
            // When not bound, the service is bound with the same intent and the method returns,
            // because onServiceConnected runs updatePlaybackUi once the connection exists.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // If already bound, update time and title now
            updatePlaybackUi();
        }
    }

    /**
     * Brings the title, time, progress loop and buttons in line with the service. It does nothing
     * unless the service is playing this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            // If audio service is ready, we should show the correct title and time
            if (audioService.hasTrack()) {
                // The title is only set when the cached view is null. That happens right after
                // playTrack or onStop cleared it, or on first use.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none yet, which is shown as "0:00".
                setCurrentTime(position != -1 ?
                        TimeFormatter.format(position) : "0:00");

                // Restart progress updater if playback is in progress
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Restarts the progress loop after a rebind or restart. The loop reposts
                    // itself every second while playing.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else { // show default time until it becomes ready
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Sets playing or paused status based on the current playback state */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is shown only while this playlist is the one playing. Playback of any other list
        // shows the play button here.
        boolean playing = isPlaying && isPlayingPlaylist();

        // Once both buttons are found, exactly one is visible: play is GONE while playing, and
        // pause is GONE otherwise.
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

    /**
     * On connect it refreshes the controls, reconciles the playlist with the service's copy and
     * runs any pending auto play. On disconnect it only clears serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the service out of the binder's serviceReference, which requires a
            // ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this same playlist, the
                // activity adopts the service's instance. Both then share one object, and the
                // adapter is switched to it. A different non-empty playlist in the service is left
                // alone.
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.isSameAs(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, gets this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                }
                // Because && binds tighter than ||, this reads as stopped, or paused on a
                // different playlist. For example, a service paused on this same playlist gives
                // false, so auto play does not restart it.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // A track from the "AutoPlayTrack" extra takes priority over playing the first
                // track. Both pending values are consumed whether or not playback could start, so
                // auto play is tried only once.
                if (pendingAutoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * It is read only on a fresh creation, so recreation does not play the track again.
     */
    private int pendingAutoPlayTrack = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. When access is now
        // granted and a request is pending, the storage permission step runs next. Otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and indicator buttons. Play, pause and stop need the audio service.
     * The skip buttons act on the service only when it plays this playlist, and otherwise just
     * move this playlist's cursor.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over this playlist and starts from its current index, or 0
                    // without a playlist, so it resumes from the highlighted track.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Radio175483.this, audioService.getClass());
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Analytics
                    final String event = getEventName();
                    final String category = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Radio175483.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Radio175483.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing another list, or none, previous only moves this
                // playlist's cursor and redraws the rows; no playback starts.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Radio175483.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist at all reports the error_no_playlist message instead.
                    final int messageId = R.string.error_no_playlist;
                    Toast.makeText(Radio175483.this, messageId, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Radio175483.this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moves the cursor with the MANUAL reason and redraws the rows without
                    // starting playback.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final int messageId = R.string.error_no_playlist;
                    Toast.makeText(Radio175483.this, messageId, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode m = getPlaylistMode();
                if (m == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
                // mode counts as OFF, so the next one is ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object. It then stores PLAYLIST_MODE, which getPlaylistMode reads before anything else on
     * later loads. The toast only appears for a non-empty message; the menu items pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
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
     * The service sets its repeat mode through its own method, and this playlist's field is
     * updated directly. The choice is stored as REPEAT_MODE in the shared preferences file, and a
     * non-empty message is shown as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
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

    private void showToast(String message) {
        // Empty or null messages show nothing.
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

    /** Returns true if the cached file with the given name exists */
    private boolean cachedFileExists(String fileName) {
        // Needs a cache service and a non-empty name. The service maps the name to a path, and the
        // file's presence on disk decides the result.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the service's playback state. It returns whether any record changed, so that
     * onPostExecute knows to redraw the list. All state is reached through owner, which must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {
        Radio175483 owner;

        /**
         * Runs off the main thread and checks isCancelled on each item, so the cancel in onStop
         * ends the loop early.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean modified = false;
            // Both a playlist and a bound cache service are needed; otherwise nothing is changed
            // and false is returned.
            if (owner.playlist != null && owner.cacheService != null) {
                // Get the current network states
                final boolean networkAvailable = NetworkState.isAvailable();
                // When auto download is allowed, queued items are started below.
                final boolean onWifiNetwork = NetworkState.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // We can set the playing state for the current track too.
                    boolean playlistInService = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // The current item only counts when the service plays this playlist. Otherwise
                    // a placeholder from AudioItem.empty() is compared instead.
                    AudioItem current = playlistInService ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (owner.cacheService.isCached(fromUri)) { // The uri is in cache data
                                CacheItem cached = owner.cacheService.getItem(fromUri);
                                if (cached.downloaded) {
                                    // If cached file is missing, reset its cached flag
                                    if (!(networkAvailable && owner.cachedFileExists(cached.fileName))) {
                                        // The downloaded flag survives only when the network is
                                        // available and the cached file exists; in any other case
                                        // it is reset.
                                        owner.cacheService.setDownloaded(fromUri, false);
                                        modified = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If cached file is missing, reset its state
                                    if (networkAvailable && owner.cachedFileExists(cached.fileName)) {
                                        // A record in DOWNLOADED state without the flag gets the
                                        // flag back when the file exists, or is reset to NONE when
                                        // it does not.
                                        owner.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // Queued items start downloading only when auto download is
                                // enabled, and only if they are downloadable and not live streams.
                                if (onWifiNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistInService || !isCurrent)) {
                                    // A PLAYING or STREAMING record for an item that is not the
                                    // service's current track is stale, so it is set to STOPPED.
                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's record always mirrors the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. This counts as a
                            // change even when the value was already the same.
                            if (playlistInService && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service no item can be playing
                    int count = owner.playlist.size();
                    // Without the service, only the file checks run. Items whose records are
                    // already consistent are skipped with continue, so modified is set only when
                    // something was reset.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.cacheService.isCached(fromUri)) { // The uri is in cache data
                                CacheItem cached = owner.cacheService.getItem(fromUri);
                                if (cached.downloaded) {
                                    // If cached file is missing, reset its cached flag
                                    if (networkAvailable && owner.cachedFileExists(cached.fileName)) {
                                        // The flag is consistent with the file on disk, so the
                                        // record is left as it is.
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Records neither flagged nor in DOWNLOADED state need
                                        // nothing here.
                                        continue;
                                    }
                                    // If cached file is missing, reset its state
                                    if (networkAvailable && owner.cachedFileExists(cached.fileName)) {
                                        owner.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean modified) {
            // A cancelled task, or one that changed nothing, leaves the list as drawn.
            if (!isCancelled() && modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls back to the saved
     * row. Pending auto play is run here when the service is already bound. If it is not, the
     * flags stay set for playbackConnection to act on.
     */
    private void setupRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio175483));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on every setup, so a reload puts the list back where the user left it.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // The explicit track wins over starting at 0. Playback starts only when the service is
            // stopped, or paused on another playlist.
            if (pendingAutoPlayTrack >= 0) {
                boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistSame) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Nothing is pending, so the flags are left untouched.
                    return;
                }
                boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistSame) {
                    playTrack(0);
                }
            }
            // Cleared only when both the playlist and the service exist, which means the attempt
            // was really made.
            autoPlayPending = false;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // broadcastManager must exist before onStart registers the receivers.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio175483_activity_title);

        // Inflates the radio control bar into the stub. NO_ID keeps the ids from the control
        // layout, which the findViewById calls below rely on.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The three buttons send their clicks to onClick. Buttons missing from the layout are
        // skipped.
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

        // The layout must provide the recycler view; later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Radio175483.this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }
        boolean refreshDone = false;
        boolean trackInfoRequested;

        // The track info values, status text, refresh flags and the expandable flag come back from
        // saved state. Their keys must match onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore variables
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as requested info, which forces the load below
            // to use a maximum age of 0.
            if (pendingTrack != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        // Extract extended data from the intent
        final Intent intent = getIntent();
        // A launch from a notification does not auto play.
        boolean fromNotification;
        if (intent != null) {
            // The intent's auto-play track is honoured only on a fresh launch, so recreating the
            // activity does not restart the chosen track.
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Start auto play after resolving the current playlist
        autoPlayPending = savedInstanceState == null && !fromNotification ? true : refreshDone;

        // Load or build the playlist unless the playlist manager is already working on it
        if (!Radio175483_PlaylistManager.isLoadingOrExpanding(this)) {

            // If the manager is busy, nothing new is started. Otherwise an expandable playlist is
            // loaded from its file, and a plain one is built directly from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio175483_track_types, R.array.Radio175483_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // One day is 24*60*60*1000 = 86,400,000 ms. While track info is shown or
                // requested, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ?
                        24*60*60*1000L : 0L);
            } else {
                // The plain path adds every track from the four arrays, applies the saved shuffle
                // mode and repeat OFF, and sets up the list at once, without waiting for a
                // broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.tag = "Radio175483/radio_playlist_8";
                expander = expander.addTracks(this, R.array.Radio175483_track_files,
                        R.array.Radio175483_track_titles, R.array.Radio175483_track_descriptions,
                        R.array.Radio175483_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = Radio175483.this.getClass().getName();
                playlist = expander.build();
                setupRecyclerView();
            }
        } else {
            // On recreation the expandable and refresh flags came from saved state. A fresh launch
            // works them out from the arrays while the manager is busy.
            if (savedInstanceState == null) {
                // Is the playlist configurable for this app?
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio175483_track_types, R.array.Radio175483_track_files);
            }
            // An expansion already running shows the animation; if the menu is not built yet, the
            // request waits in refreshPending.
            if (Radio175483_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys then control music playback volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the initial display rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Recorded once; later rotations do not update it here.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with the theme-derived color until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /** Sets the content view for this activity. */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio175483_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared resolver with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    /** Create the options menu */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu is inflated fresh on each call, and then share and refresh are kept or removed
        // by their flags.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Show share action, if permitted
        if (showShareAction) {
            // The share item is shown as an always-visible icon with the share drawable.
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only for expandable playlists. A pending animation starts now
        // that the item exists. Otherwise refreshItem is nulled so that later start calls only set
        // refreshPending.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that return result true are handled fully here. The shuffle items and repeat items
     * without a playlist set result to false. The final expression then also passes them to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

            // The list position is saved before the playlist is rebuilt, so setupRecyclerView can
            // restore it once PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                // Analytics
                final String event = getEventName();
                final String activity = getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share:
                // Share text is built from the service's now-playing title, a real title other
                // than no_track, plus the current item's URI when the item is a URL. Without a
                // service track, the playlist's current item is formatted instead, and the station
                // name is the last resort.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Taken only when the service has no track and the playlist has a current
                    // index.
                    nowPlaying = formatNowPlayingText(playlist.getCurrentItem());
                }

                // With no text at all, the share falls back to the station name from stationId.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            StationNames.getStationName(this, stationId));
                }
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Radio175483.this, audioService.getClass()));
                }
                break;

            case R.id.goto_current_track:
                // This entry always shows the no_current_track message.
                final int messageId = R.string.no_current_track;
                Toast.makeText(Radio175483.this, messageId, Toast.LENGTH_LONG).show();
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Called on each pause, so the list position is stored even if the process is later ended.
        saveListPosition();
        // Clear the flag set when the instance was retained
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read the player type preference
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds only when there is neither a live binding nor an outstanding request. The START
        // action carries player type 3, and the connection callback finishes the setup.
        if (!serviceBound && !bindPending) {

            bindPending = true;

            final Intent playbackIntent =
                    new Intent("com.ixlevan.jabarradios.audio.action.START", null, this, AudioService.class);
            playbackIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);

        }

        // Register a receiver for audio service broadcasts
        if (audioReceiver == null) {
            // Receives the five audio service broadcasts, registered locally with the default
            // category.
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
            // Receives the ringtone service's result and error broadcasts.
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.Radio175483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.jabarradios.Radio175483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.jabarradios.Radio175483.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.jabarradios.Radio175483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.jabarradios.Radio175483.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService may still hold the reference from the previous binding, since onStop does
        // not null it. This lets the controls refresh before the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist unless the playlist manager is busy with it
        if (playlistExpandable &&
                !Radio175483_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is saving or expanding.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // The cache sync task is cancelled and dropped so that its result is not applied while
            // the screen is stopped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Unbind from audio service. If still playing, this will not stop it
            unbindService(playbackConnection);
            // Both flags are cleared so that the next onStart binds again.
            serviceBound = false;
            bindPending = false;
        }

        // Each receiver is unregistered and nulled so that onStart can register a fresh one.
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

        // The cached title view and seek bar are dropped, so they are looked up again after
        // restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred animation request.
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that we are creating a new instance because of a configuration change
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // The item is saved only while its fetch is running; onCreate treats its presence as a
        // request for track info.
        if (pendingTrack != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedState.putString("LastBad7Html", lastHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is open and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // These keys must match the ones onCreate reads back.
        savedState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedState.putBoolean("NeedRefreshAction", needsRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. EXPANDED asks for a fresh expansion, and
        // SAVED reloads the file with a one-day maximum age, 86,400,000 ms, which fits in an int
        // and is widened to the long parameter. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus status = Radio175483_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled and the pending item cleared, so no fetch result
        // arrives after destruction.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        // Release the reference to the audio service
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch color, and the controls keep their background. The text color is
        // passed on, where -1 falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    // Show context menu when item is long clicked
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu groups encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
        // and the item id carries the list position. onContextItemSelected decodes both. Invalid
        // positions get no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for an existing item; a missing item gets the generic
                // header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone-capable device.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The storage write permission comes after settings access. The sound type doubles as the
     * permission request code, so onRequestPermissionsResult gets the type back as requestCode.
     * The list position stays in pendingItemIndex. When the permission is already granted, the
     * sound is applied at once and both pending values are cleared.
     */
    private void setRingtoneWithPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingItemIndex = position;

        int perm = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {

            // If the system says a rationale should be shown, the request is made only after the
            // user confirms the dialog. A no or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio175483.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Ask for permission with no rationale dialog
                ActivityCompat.requestPermissions(Radio175483.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Type 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other value
            // applies nothing but still clears the pending values.
            switch (type) {
                case 1:
                    applyItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applyItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applyItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types from setRingtoneWithPermission, and the
        // position comes from pendingItemIndex. An empty result array, meaning a cancelled
        // request, applies nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, whether granted or denied.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /** Sets the selected audio item as a ringtone or some other type of sound */
    private void applyItemAsSound(final int itemIndex, final int type)
    {
        // The checks run in order: mounted storage, a playlist, a valid item, not a live stream,
        // and for ringtones a phone device. The first failure shows its message and nothing is
        // started.
        if (!isStorageMounted()) {
            final int messageId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, getString(messageId, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            // Get the existing playlist
            if (playlist == null) {
                final int messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            } else {
                // Get the clicked item
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem == null) {
                    final int messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                } else {
                    if (audioItem.type.isLiveStream()) { // Live streams can't be set as a sound
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        final int messageId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    } else {
                        // Start service to set audio item as specified sound type
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService receives the item, the playlist's folder and the
                        // RingtoneManager type.
                        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value. Callers here only pass those three.
     */
    private String getSoundTypeName(final int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Builds the share sentence from the title and the non-empty album, artist and year, plus the
     * URI for URL items. For example, title "Song", album "A", no artist and year "1999" gives
     * "Song (A, 1999)". Without a title the URI alone is used. Either way the text goes into the
     * listening_to string.
     */
    private String formatNowPlayingText(final AudioItem item)
    {
        String nowPlaying = "";
        if (item != null &&
                item.title != null && item.title.length() > 0) {
            nowPlaying = item.title;

            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                nowPlaying += " (";
                if (hasAlbum) {
                    nowPlaying += album;
                    if (hasArtist) {
                        nowPlaying += ", " + artist;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasArtist) {
                    nowPlaying += artist;
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }
            if (item.isUrl()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            }
        } else if (item != null &&
                item.uri != null && item.uri.length() > 0) {
            // With no title, the URI alone is used, whether or not it is a URL.
            nowPlaying = item.uri;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        // Analytics
        final String event = getEventName();
        final String category = getActivityTitleForAnalytics();

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position set when the menu was built, and the group id
        // selects the action. An id of -1 goes straight to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Each sound entry first checks settings-write access and then the storage
                // permission; the allowed flag is checked again in case it changed after the menu
                // was shown.
                case 1: // Ringtone menu item
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // Notification sound menu item
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // Alarm sound menu item
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: { // Share menu item
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Share text for the long-pressed item; the station name is the
                                // fallback when the formatted text is empty.
                                String nowPlaying = formatNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            StationNames.getStationName(this, stationId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                final int messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            final int messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: { // Track Info menu item
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is recorded and the progress dialog shown; onPrepareDialog
                            // for id 3 starts the actual fetch.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloadable non-live items only. A play intent for this track is prepared to
                // run after the download finishes, carrying the playlist id, the manager prefix,
                // an optional title and a PendingIntent that reloads the playlist file.
                case 11: { // Download and play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next.
                            // The system does not compare extras when matching PendingIntents, so
                            // equal request codes could make the two share one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio175483_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio175483_PlaylistManager.createLoadIntent(this,
                                    "Radio175483_playlist.json");
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // When the cache service is bound the download is queued directly.
                                // Otherwise the cache service is started with a DOWNLOAD intent
                                // that carries the autoplay intent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, pendingPlay);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloadIntent);
                                }

                                // Analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: { // Download item
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service the download is requested by intent
                            // with autoplay off; otherwise it is started directly.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: { // Cancel download
                    // Only try to cancel if service is running
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: // Play item
                    playTrack(position);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop only act when the service plays this playlist and the
                // long-pressed row is its current track.
                case 16: // Pause item
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Radio175483.this, audioService.getClass()));
                    }
                    break;
                case 17: // Stop item
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Radio175483.this, audioService.getClass()));
                    }
                    break;
                // For the playing track, playback is stopped and its saved position set to 0. For
                // any other track only the position is reset, which needs the cache service. The
                // list is redrawn only when something was reset.
                case 18: { // Reset item
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setResumePosition(false);
                            audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getKey(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getKey(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // Delete cached file
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Without a bound cache service the deletion is requested through a
                            // DELETE intent; otherwise the service deletes the file directly.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown during a fetch; other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            case 3:
                // An indeterminate spinner stays up while metadata is fetched.
                ProgressDialog progressDialog = new ProgressDialog(Radio175483.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch, forgets the item and removes the dialog, so
                        // the next showDialog(3) builds it anew. With no task running, the cancel
                        // changes nothing.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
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
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case 2:
                // Filled each time the dialog is shown, and only while showingTrackInfo is set. A
                // missing title shows the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    // Show the track title
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Show the artist
                    View art = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section's heading, divider line and text are shown or hidden
                    // together, based on whether the value is non-empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (art != null) {
                            art.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (art != null) {
                            art.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show the album
                    art = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (art != null) {
                            art.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (art != null) {
                            art.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show the year
                    art = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (art != null) {
                            art.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (art != null) {
                            art.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show the shoutcast info, if it is available
                    art = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (art != null) {
                            art.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (art != null) {
                            art.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show the description
                    art = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (art != null) {
                            art.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (art != null) {
                            art.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Starts the fetch that the progress dialog waits for. Live streams fetch stream
                // status, local assets and remote files fetch file info, and the results reach
                // showTrackInfo.
                final AudioItem item = pendingTrack;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String fromUri = item.uri;
                        // The stream status is fetched only when the URI differs from lastHtml;
                        // otherwise the dialog opens with ShoutcastStatus.empty().
                        if (isNewTrackHtml(fromUri)) {
                            // Track pending track in case activity is terminated
                            pendingTrack = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio175483TrackInfoReceiver() {
                                @Override
                                public void onTrackInfoReceived(TrackInfo trackInfo) {
                                    // A null status posts the failure runnable to the main thread,
                                    // and showTrackInfo still runs with that null status.
                                    if (trackInfo.shoutcastStatus == null) {
                                        handler.post(new Radio175483TrackInfoFailedRunnable(Radio175483.this));
                                    }
                                    showTrackInfo(item, trackInfo.shoutcastStatus, null);
                                }
                            });
                            metadataTask = task;
                            task.execute(new String[]{fromUri});
                        } else {
                            // Show the track info without shoutcast metadata
                            showTrackInfo(item, ShoutcastStatus.empty(), null);
                        }
                    } else {
                        // Track pending track in case activity is terminated
                        pendingTrack = item;
                        Radio175483TrackInfoReceiver receiver = new Radio175483TrackInfoReceiver() {
                            @Override
                            public void onTrackInfoReceived(TrackInfo trackInfo) {
                                if (trackInfo.shoutcastStatus == null) {
                                    handler.post(new Radio175483TrackInfoFailedRunnable(Radio175483.this));
                                }
                                showTrackInfo(item, trackInfo.shoutcastStatus, trackInfo);
                            }
                        };
                        // Items that are not assets are fetched by URI.
                        if (!item.isAsset()) {
                            RemoteInfoTask fetcher = new RemoteInfoTask(receiver);
                            metadataTask = fetcher;
                            fetcher.execute(new String[]{item.uri});
                        } else { // The item is played from the app's assets
                            AssetInfoTask task = new AssetInfoTask(receiver);
                            metadataTask = task;
                            try {
                                // Asset paths are prefixed with the playlist folder when one is
                                // set. For example, folder "music" and URI "a.mp3" give
                                // "music/a.mp3".
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the dialog removal is posted, so it runs after onPrepareDialog
                                // returns.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the dialog is removed
                    // through a post as well.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    private boolean isNewTrackHtml(final String fromUri) {
        // True for any non-null URI other than lastHtml; a null URI counts as not new.
        return fromUri != null && !fromUri.equals(lastHtml);
    }

    /**
     * The fetch state is cleared first, so onSaveInstanceState no longer records a running fetch.
     * The dialog swap is posted to the main thread, where the progress dialog is removed, the
     * values are set, the scroll is reset to 0 and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus ss, final TrackInfo info) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, ss, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /** Fills the track info texts from the item, its shoutcast status and a file's info */
    private void setTrackInfo(AudioItem item, ShoutcastStatus ss, TrackInfo info) {
        String shoutcast;
        // ShoutcastStatus.empty() is compared by reference, so only that exact object counts as
        // having no status.
        if (ss != null && ss != ShoutcastStatus.empty()) {
            final String newline = System.getProperty("line.separator");
            // A non-empty stream title is placed under the item title after two line separators.
            // For example, "Station" and "Song" give "Station", an empty line, then "Song".
            trackInfoTitle = ss.getTitle().length() > 0 ? item.title + newline + newline + ss.getTitle() : item.title;
            // Each status line is built from its own string: online or offline from a non-zero
            // status, then current and unique listeners, peak, maximum and bitrate.
            shoutcast = getString(ss.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(ss.currentListeners),
                            Integer.valueOf(ss.uniqueListeners)) + newline +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(ss.peakListeners)) + newline +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(ss.maxListeners)) + newline +
                    getString(R.string.metadata_bitrate, Integer.valueOf(ss.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Without a file's info, artist, album and year are cleared, so those sections stay hidden
        // in the dialog.
        trackInfoArtist = info != null ? info.artist : "";
        // Album and year follow the same rule as artist.
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        // The description always comes from the playlist item, not from the fetched info.
        trackInfoDescription = item.description;
    }

}
