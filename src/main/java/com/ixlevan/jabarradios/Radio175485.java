/*
 * Drives a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and controls playback by sending action intents to a bound
 * AudioService. Expandable playlists go through the Radio175485_PlaylistManager service, with the
 * Playlist object passed both ways through its static current-playlist slot and results announced
 * by local broadcasts. Local receivers registered in onStart and removed in onStop keep the
 * buttons, title, time and list rows in step with the service. Track info uses dialog 3 to fetch
 * and dialog 2 to show. Ringtone requests chain a write-settings grant, a storage permission and
 * SetRingtoneService.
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

import com.ixlevan.jabarradios.CacheItem.CacheState;
import com.ixlevan.jabarradios.Playlist.RepeatMode;
import com.ixlevan.jabarradios.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity to play audio files
 */
public class Radio175485 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enableLogging = true;

//--------------------------------------------------------------------------------------------------
// Parent activity reachability
//--------------------------------------------------------------------------------------------------

    private static ParentActivityResolver parentReachability = new ParentActivityResolver();

//--------------------------------------------------------------------------------------------------
// Members
//--------------------------------------------------------------------------------------------------

    private String statusText;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog case 2; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset, so it stays null until dialog 2 has been
     * created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info ScrollView; captured in onSaveInstanceState,
     * restored in onCreate, reset to 0 whenever new info is shown, and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are written by applyTrackInfo, read by onPrepareDialog case 2 and
     * saved under TrackInfo* bundle keys; a null or empty value hides that section's heading,
     * divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3), read by onPrepareDialog case 3,
     * cleared when the result is shown, on error and on cancel. It is saved as a parcelable so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it; null when no fetch is running.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared by hasNewHtml; an item whose uri equals it skips the stream status fetch
     * and shows an empty status instead. Volatile so a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is up; set in showTrackInfo, cleared by the dialog's OK
     * button or cancel, and persisted so the dialog state survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared in onDestroy; almost
     * every control path checks it for null first, since binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * Each receiver field doubles as its registration flag: non-null means registered in onStart,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private CacheStatusHelper pendingTask;
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background reconciliation of cache state; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection when the cache service connects; every use is guarded by a null check
     * or falls back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * The playlist this screen shows; it can be replaced by a manager broadcast or by the
     * service's own instance when that instance is the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager; decides load versus
     * direct build in onCreate, reload in onRestart and save in onStop, and is persisted across
     * recreation.
     */
    private boolean playlistExpandable;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Starts at -1, which onCreate treats as unset and replaces with
     * StationNames.getDefaultStationId; the value is later passed to StationNames.getStationName
     * for the fallback share text.
     */
    int accentColor = -1;
    /**
     * The refresh menu item, present only while needRefreshAction kept it in the menu; null makes
     * startRefreshAnimation defer through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it once the item is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound and bindingInProgress together stop onStart and playTrack from binding twice;
     * both are cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Control views are looked up lazily with findViewById and cached; onStop nulls trackTitleView
     * and seekBar so they are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Visibility the time view gets on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Single Toast reused by showToast so a new message replaces the text of the current one
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on first creation; -1
     * means none, and whichever of updatePlaylistView or onServiceConnected first sees both
     * playlist and service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh creation not launched from a notification; cleared once the first
     * auto-play decision is made.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Feature switches that gate the per-item context menu entries and their handlers: ringtone,
     * notification and alarm sounds are off and sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Request kind (1 ringtone, 2 notification, 3 alarm, matching checkPermissionAndSetRingtone)
     * carried across the settings screen and permission prompt; -1 means none pending. It is also
     * the request code passed to requestPermissions.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index paired with pendingRequestType; reset to -1 whenever the request completes or
     * is refused.
     */
    private int pendingTrackIndex = -1;

    /**
     * Default ARGB text colour, mostly opaque white, used until applyTheme derives one from the
     * toolbar theme.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentTextColor = textColor;

    /**
     * Last toolbar colour reported to onToolbarSwatchReady, also applied as the controls'
     * background.
     */
    private int toolbarColor;

//--------------------------------------------------------------------------------------------------
// Implementation
//--------------------------------------------------------------------------------------------------

    private static boolean isSeekBarEnabled() {
        // Fixed configuration switch for this screen: always false.
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        // Fixed configuration switch: always true.
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        // Fixed configuration switch: always true.
        return true;
    }

    private static boolean isAutoStartEnabled() {
        // Fixed configuration switch: always false; also passed to setResumePosition in
        // onServiceConnected.
        return false;
    }

    private static RepeatMode getRepeatMode() {
        // Repeat mode applied to every playlist loaded or expanded through the manager broadcasts;
        // always OFF, independent of the REPEAT_MODE preference written by setRepeatMode.
        return RepeatMode.OFF;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when service and playlist both exist and the service's playlist isSameAs this
        // one; receivers and buttons use it so the screen reacts only to playback of its own
        // playlist.
        return !((audioService == null) || (playlist == null) ||
                !playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Update UI to reflect current playback state.
     */
    private void updatePlaybackUi() {
        // When the service is absent or playing some other playlist the controls are left exactly
        // as they are.
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // Update track title if not already set
                if (trackTitleView == null) {
                    // The title is pulled only when the cached title view is null, which happens
                    // after playTrack or onStop reset it; setTrackTitle then looks the view up
                    // again.
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                // Update position display
                int position = audioService.getCurrentPosition();
                // The service reports -1 when it has no position, which is shown as 0:00.
                String timePlayedText = ((position != -1) ? TimeFormatter.format(position) : "0:00");
                setCurrentTimeText(timePlayedText);
                // Start progress updater if playing
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Kicks off progressUpdater, which reschedules itself every second while the
                    // service keeps playing.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Update play/pause buttons
            boolean playing = audioService.isPlaying();
            // Shows the pause button while playing and the play button otherwise.
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Update play/pause button visibility.
     *
     * @param playing true if playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playback of another playlist counts as not playing here, so this screen then shows its
        // play button.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                // GONE rather than INVISIBLE lets play and pause share one slot, with exactly one
                // of them visible when both exist.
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
     * Set text of current track time.
     *
     * @param timePlayedText time to display
     */
    private void setCurrentTimeText(String timePlayedText) {
        // Looked up on first use; if the layout has no time view the text is silently dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timePlayedText);
        }
    }

    /**
     * Display track title and save it for activity rotation.
     *
     * @param trackTitle to display
     */
    private void setTrackTitle(String trackTitle) {
        // Kept in statusText so onSaveInstanceState can persist it and the receivers can compare
        // it with the no_track string.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Toggle the blink state.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Tick body for the blink shown while paused: alternates the time view between visible and
        // invisible; BlinkTimer decides how often it runs.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after each tick, so successive ticks alternate.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Retrieve and display the playback time.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position and paints it on the seek bar (when present) and the time
        // text, then posts itself again one second later only while the service is still playing,
        // so the loop ends on pause or stop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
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
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view.
                    isTimeDisplayEnabled();
                    int position = audioService.getCurrentPosition();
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

    /**
     * Stop blinking and show the time display.
     */
    private void stopBlinking() {
        // Restores VISIBLE after stopping, otherwise the view could stay hidden if the blink was
        // stopped on an invisible phase.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start blinking the time display.
     */
    private void startBlinking() {
        // BlinkTimer does the scheduling; this only starts it.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Reset the seek bar and the time display.
     */
    private void resetProgress() {
        // Used when playback stops: progress back to 0 and the time text to 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A text colour of -1 means derive one: the toolbar theme's primary colour is fetched and a
     * contrasting colour chosen; any other value is used directly. The result tints the play,
     * pause and stop icons and colours the title and time text.
     */
    private void applyTheme(int swatchBkgdTextColor) {
        if (swatchBkgdTextColor == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                // textColor changes only if the toolbar theme attribute resolves; otherwise the
                // previous value stays.
                swatchBkgdTextColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, themeRes));
                textColor = swatchBkgdTextColor;
            }
        } else {
            textColor = swatchBkgdTextColor;
        }
        // The accent colour starts equal to the text colour and is adjusted against the toolbar's
        // primary colour when that theme resolves.
        accentTextColor = textColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentTextColor = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(this, themeRes), textColor);
        }
        // Apply theme
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Build the text shared for an audio item.
     *
     * @param audioItem the audio item
     * @return the "listening to" text
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds the shared text from title, artist, album and year. Example: title Song, artist
        // A, no album, year 1999 gives Song (A, 1999); album B alone gives Song (B). URL items get
        // a space and the uri appended; an item without title falls back to its uri. The text
        // always passes through the listening_to format string, even when empty.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // An item needs a non-empty title for the detailed form; otherwise only its uri can be
            // used.
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses are added only if at least one detail exists, so a bare title stays
                // as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        // No artist but an album: the album leads, followed by the year when
                        // present.
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For URL items the address follows the title, separated by a space only when the
                // title is non-empty.
                text = audioItem.isUrl()
                        ? ((title.length() > 0) ? title + " " : title) + audioItem.uri
                        : title;
            } else {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        // listening_to is a format string taking the built text as its argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Set audio item as sound.
     *
     * @param index index of audio item
     * @param type  type of sound to set
     */
    private void setAsRingtone(int index, int type) {
        // Check storage
        if (!isExternalStorageMounted()) {
            // Checks run in a fixed order (storage, playlist, item, live stream, telephony); the
            // first failure shows a long toast and nothing is started.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        // Check playlist
        if (playlist != null) {
            // An invalid index leaves audioItem null, which the next check reports as an
            // unreadable selection.
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
        } else {
            Toast.makeText(Radio175485.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Check item
        if (audioItem == null) {
            Toast.makeText(Radio175485.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Check source
        if (audioItem.type.isLiveStream()) {
            // Live streams have no file to copy, so they cannot become a sound.
            Toast.makeText(Radio175485.this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Check telephony
        if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
            // Ringtones need telephony; notification and alarm sounds pass this check on devices
            // without it.
            Toast.makeText(Radio175485.this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Create intent
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service gets the item, the playlist folder and the RingtoneManager type; it reports
        // back through the RINGTONE_SET or ERROR broadcasts handled by SetRingtoneReceiver.
        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Get the string describing a ringtone type.
     *
     * @param type the type of the ringtone
     * @return the name of the ringtone type
     */
    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException, and callers here pass only those three.
        int resourceId;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Play audio item
     *
     * @param trackIndex index of audio item
     */
    private void playTrack(int trackIndex) {
        // Set current index
        if (playlist != null) {
            // The playlist's current index is set first so the service sees the selected track
            // when it takes the playlist.
            playlist.setCurrentIndex(trackIndex);
        }
        // Get adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that index nothing is
        // started.
        AudioItem selectedItem = ((adapter != null) ? adapter.getItem(trackIndex) : null);
        // Start playback
        if ((selectedItem != null) && (audioService != null)) {
            // The service is given this playlist and its settings before the play intent is sent,
            // so they are in place when it handles the action.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePosition(false);
            // The intent targets the service's own class with its play action and carries the
            // chosen index in TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio175485.this, audioService.getClass());
            intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi pull the new
            // now-playing text.
            trackTitleView = null;
            // If not bound yet, binding is started and playerConnection refreshes the UI on
            // connect; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Show the track info dialog for an item.
     *
     * @param audioItem the audio item
     * @param status    the stream status, if any
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus status) {
        // Clearing the task and pending item first means the progress dialog's cancel listener and
        // onSaveInstanceState no longer treat the fetch as running.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Dialog changes are posted to the main-thread handler, so this method can be called
            // from a task callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Discards the progress dialog before the info dialog opens.
                    removeDialog(3);
                    applyTrackInfo(audioItem, status);
                    // New info always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Drops the task reference without cancelling the task.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * Forgets the pending item, so a later save no longer records a fetch in progress.
     */
    void prepareTrackInfo() {
        pendingTrackInfoItem = null;
    }

    /**
     * Resets the saved scroll offset so the next dialog opens at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Fill the track info fields from an item and its stream status.
     */
    private void applyTrackInfo(AudioItem audioItem, ShoutcastStatus status) {
        // Fills the trackInfo* fields that onPrepareDialog later puts into the dialog.
        String shoutcastText;
        // Stream status is used only when present and not the empty() instance; otherwise only the
        // item title is shown and the status section stays hidden.
        if ((status != null) && (status != ShoutcastStatus.empty())) {
            String separator = System.getProperty("line.separator");
            // With a stream title the dialog title becomes item title, a blank line, then the
            // stream title, e.g. Station, blank line, Now Song.
            trackInfoTitle = (status.getTitle().length() > 0)
                    ? audioItem.title + separator + separator + status.getTitle()
                    : audioItem.title;
            // Five status lines joined by the line separator: online or offline (status non-zero
            // means online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString((status.status != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so values from an earlier track do not linger; empty
        // fields are hidden by onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes straight from the item and may be null, which also hides its
        // section.
        trackInfoDescription = audioItem.description;
    }

    /**
     * Resolves the cache path through the cache service and checks the file on disk; false with no
     * service or an empty name.
     */
    private boolean cacheFileExists(String filePath) {
        return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private boolean hasNewHtml(String url) {
        // With lastBadHtml null every non-null URL counts as new; only an exact match of the
        // remembered URL returns false.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Hand the new playlist to the audio service, keeping its current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the new playlist while keeping its current track: if the service's
        // playlist differs from the screen's but isSameAs the new one, the current track is
        // located in the new list and its index carried over. Callers assign playlist =
        // newPlaylist first, so both refer to the same object here.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Called before each matches comparison.
                Playlist.prepareComparison();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        // The service is playing an unrelated playlist: nothing is changed and the
                        // service keeps its own.
                        return;
                    }
                    // The service's index is trusted only if its item equals the service's current
                    // item; otherwise the current item is searched in the new list, first by
                    // equality and then by uri. Example: current item at 2 in the old list and at
                    // 4 in the new one ends with index 4.
                    int index = currentPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so saveListState records it with the
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String message) {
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; the cancel
        // listener covers back or outside taps.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isPhoneAvailable() {
        // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // makes this false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only or absent storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Get the activity title for analytics.
     *
     * @return the activity title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio175485_activity_title);
    }

    /**
     * Get the activity type for analytics.
     *
     * @return the activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Determine whether the activity will handle a custom window color.
     *
     * @return true if the activity will handle a custom color; otherwise false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get the fully-qualified parent class names of this activity.
     *
     * @return array of fully-qualified parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Indicate whether this is a detail activity.
     *
     * @return true if this is a detail activity; otherwise false
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Check at runtime to see if the parent activity is reachable.
     *
     * @return true if the parent activity is reachable; otherwise false
     */
    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static resolver with the material key.
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Determine if a toolbar will be used.
     *
     * @return true if a toolbar will be used; otherwise false
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // Yields radio_event.
        return "Radio".toLowerCase() + "_event";
    }

//--------------------------------------------------------------------------------------------------
// Playlist Loader
//--------------------------------------------------------------------------------------------------

    /**
     * Create intent to load playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Create intent
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175485.PlaylistManager.action.LOAD",
                null, Radio175485.this, Radio175485_PlaylistManager.class);
        // The manager reads the saved JSON file; the outcome arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist in PlaylistManagerReceiver.
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175485_playlist.json");
        // The age limit passed here is 86400000 ms (24 hours) or 0, depending on the caller.
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Start service
        startService(intent);
    }

    /**
     * Create intent to expand, refresh, and save the playlist.
     */
    private void expandPlaylist() {
        // Uses the application context, so the request is not tied to this activity instance.
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175485.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio175485_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.tag = "Radio175485/radio_playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The expander builds a playlist carrying only identity and modes; it is handed to the
        // manager through the static setter before the service starts, since the intent carries
        // only resource ids and the file name.
        Playlist newPlaylist = expander.build();

        // Set playlist static member
        Radio175485_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Parallel resource arrays of files, titles, descriptions and types tell the service what
        // to expand; SAVE_AFTER_EXPANDING makes it write the JSON file itself, then it broadcasts
        // PLAYLIST_EXPANDED.
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175485_track_files);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175485_track_titles);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio175485_track_descriptions);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio175485_track_types);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175485_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start service
        startService(intent);
        // Start refresh animation
        startRefreshAnimation();
    }

    /**
     * Save the expanded playlist.
     */
    private void savePlaylist() {
        // Create intent
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175485.PlaylistManager.action.SAVE",
                null, Radio175485.this, Radio175485_PlaylistManager.class);
        // The playlist to save travels through the static setter on the next line, not in the
        // intent.
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME",
                "Radio175485_playlist.json");
        // Set playlist static member
        Radio175485_PlaylistManager.setCurrentPlaylist(playlist);
        // Start service
        startService(intent);
    }

//--------------------------------------------------------------------------------------------------
// Activity Overrides
//--------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the layout and toolbar before any view is looked up.
        super.onCreate(savedInstanceState);
        // Created here because onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio175485_activity_title);
        // Inflate the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout; NO_ID lets the inflated view keep the
        // id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop route clicks to onClick, which switches on the view id.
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
        // Row changes do not resize the list, so the RecyclerView can skip some layout work.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Fills in the default value only while still at the -1 sentinel.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultStationId(this);
        }
        // Restore state
        boolean trackInfoPending;
        // Restores dialog, title, menu and expandability state saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was running before recreation, which also counts
            // as track info pending.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back on screen after rotation.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Auto-play comes from the intent only on a fresh creation, so rotation does not
            // restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A fresh start not coming from a notification may begin playback at track 0 once playlist
        // and service are ready.
        shouldAutoPlay = (savedInstanceState == null) && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // anything else is built at once from the track resources; when the manager is already
        // busy, its broadcast will deliver the playlist.
        if (!Radio175485_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio175485_track_types,
                    R.array.Radio175485_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The file may be up to 86400000 ms (24 hours) old, but 0 is passed while the
                // track info dialog is shown or pending.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.tag = "Radio175485/radio_playlist_10";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio175485_track_files,
                        R.array.Radio175485_track_titles,
                        R.array.Radio175485_track_descriptions,
                        R.array.Radio175485_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                // A non-expandable playlist is complete when built, so the list is shown straight
                // away.
                playlist = tracks.build();
                updatePlaylistView();
            }
        } else {
            // On recreation these flags already came from the bundle; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio175485_track_types, R.array.Radio175485_track_files);
            }
            // An expansion already in progress keeps the refresh spinner going, deferred until the
            // menu exists if needed.
            if (Radio175485_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current display rotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyTheme derive the text colour from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Handler for the result from a launched activity.
     *
     * @param requestCode the integer request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  the integer result code returned by the child activity through its setResult().
     * @param data        an Intent, which can return result data to the caller (various data can be
     *                    attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission.
        switch (requestCode) {
            case 50:
                // The grant is checked afresh on return, so pressing back without granting counts
                // as denied and clears the pending request.
                if (canWriteSettings()) {
                    // User has granted permission
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                        // With settings writable, the flow continues to the storage permission
                        // check and then setAsRingtone.
                        checkPermissionAndSetRingtone(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    // User has denied permission
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        // Call superclass
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands this playlist to the service and asks it to start at the playlist's
            // current index, or 0 with no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Radio175485.this, audioService.getClass());
                    intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop only send actions; the UI changes when the STATE_CHANGED
                // broadcast comes back.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio175485.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio175485.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Check if we're playing
                if (isPlayingCurrentPlaylist()) {
                    // When this playlist is playing, previous is handled by the service; otherwise
                    // only the local current index moves and the rows are redrawn.
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Radio175485.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio175485.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Check if we're playing
                if (isPlayingCurrentPlaylist()) {
                    // Same split for next: service action when playing this playlist, local
                    // advance marked MANUAL otherwise.
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio175485.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Advance
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // Update display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio175485.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, starting from the saved preference, and
                // toasts the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
                // counts as OFF and moves to ONE_TRACK.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Implementation of ContextMenuListener interface.
     *
     * @param menu     the context menu being constructed
     * @param position the position within the recycler view
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the list position as item id and the action as group id, which
        // onContextItemSelected decodes.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // Set menu title
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens track info; it is offered only when the item could be read.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add actions to menu
            if (ringtoneEnabled && isPhoneAvailable()) {
                // Group 1 (ringtone) also needs telephony; groups 2, 3 and 4 are notification,
                // alarm and share.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu the menu
     * @return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then keeps or removes the share and refresh items according to the
        // flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Share is pinned to the toolbar with its icon.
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
            // The refresh item is kept in a field so the spinner can be started and stopped later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // Starts an animation that was requested before the menu existed.
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater to a base overload that takes a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Clean up resources.
     */
    @Override
    public void onDestroy() {
        // Cancel track info task
        if (trackInfoTask != null) {
            // A running info task is cancelled so it does not deliver into a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clears the pending item and the service reference; the connection itself is released in
        // onStop.
        pendingTrackInfoItem = null;
        // Clean up
        audioService = null;

        // Call superclass
        super.onDestroy();
    }

    /**
     * Called when the user selects an action item from the menu.
     *
     * @param item the menu item that was selected.
     * @return true to consume this event; false to pass it on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that set handled to false also let the superclass see the item.
        boolean handled = true;
        // Check item ID
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio175485.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                // Always just toasts that there is no current track.
                Toast.makeText(Radio175485.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                // Shuffle changes are applied here and still passed on to the superclass.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat mode changes need a playlist; without one the item goes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Share text prefers the service's now-playing text (unless it is the no_track
            // placeholder) plus the URL of a URL item; otherwise the playlist's current item
            // through buildNowPlayingText; finally listening_to with the station name.
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    // Get title
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves the text empty.
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    // Get url
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isUrl()) {
                        if (shareText.length() > 0) {
                            // A space separates title text from the URL only when both exist.
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }
                if (shareText.length() == 0) {
                    // Fallback when nothing else produced text: the station name from accentColor.
                    shareText = getString(R.string.listening_to,
                            StationNames.getStationName(this, accentColor));
                }
                // Create share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Plain text ACTION_SEND lets the system offer any app that accepts shared text.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                // Start activity
                startActivity(intent);
                break;
            }
            case R.id.refresh:
                // Saves the scroll position and state before expanding, because the new list
                // replaces the adapter's data.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Call superclass
        super.onPause();
        // Save state
        saveListState();
        // Saves scroll position and player state each time the screen leaves the foreground, then
        // clears configChanging.
        configChanging = false;
    }

    /**
     * Prepare a dialog for display.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Call superclass
        super.onPrepareDialog(dialogId, dialog);
        // Update views
        switch (dialogId) {
            // Dialog 2 is refilled from the trackInfo* fields on every show; each optional
            // section's heading, line and text are shown together or hidden together.
            case 2:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    // Set title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // An empty title is replaced with a placeholder so the title view is never
                        // blank.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    // Set artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist section is visible only for a non-empty artist; the album, year,
                    // status and description sections below follow the same rule.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Set album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Set year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Set shoutcast status
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Set description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll to position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted to run after the pending layout, when the
                            // content exists to scroll into; the offset was restored from the
                            // bundle or reset to 0.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 is the progress dialog: preparing it starts the fetch for
            // pendingTrackInfoItem, chosen by source type.
            case 3:
                AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Get source type
                    if (audioItem.type.isLiveStream()) {
                        // Live streams fetch stream status unless the URL is the one remembered in
                        // lastBadHtml; in that case info is shown at once with an empty status.
                        if (hasNewHtml(audioItem.uri)) {
                            // Save as pending track
                            pendingTrackInfoItem = audioItem;
                            // Start track info task
                            TrackLoadListener listener = new TrackLoadListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            // The stream task works on the item's uri and reports through
                            // TrackLoadListener.
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastStatus.empty());
                        }
                    } else {
                        // Save as pending track
                        pendingTrackInfoItem = audioItem;
                        // Files use a callback bound to this activity and the item, whether read
                        // from assets or remotely.
                        TrackInfoTask.Listener callback = new Radio175485TrackInfoCallback(this, audioItem);
                        // Asset names are prefixed with the playlist folder when it is set, e.g.
                        // folder audio and uri a.mp3 give audio/a.mp3.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            // Execute task
                            try {
                                String assetName = audioItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                // openFd throws IOException if the asset cannot be opened, which
                                // leads to the error path below.
                                AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // On failure the task and pending item are cleared so the dialog
                                // can be dismissed, and an error runnable is posted to the
                                // handler.
                                e.printStackTrace();
                                // Let dialog dismiss
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // Show track error
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorHandler(this, audioItem));
                                }
                            }
                        } else {
                            // Anything neither live nor asset is read from its uri by a remote
                            // task.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            // Execute task
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Dismiss dialog
                    if (handler != null) {
                        // With no pending item the progress dialog has nothing to fetch and is
                        // dismissed through a posted canceler.
                        handler.post(new TrackInfoCanceler(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.
     *
     * @param menu the menu
     * @return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        // Codes 1, 2 and 3 are the pendingRequestType values passed to requestPermissions and map
        // to ringtone, notification and alarm.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Pass request to superclass
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        // Reset vars
        pendingRequestType = -1;
        // The pending request is cleared for every code, including those passed to the superclass.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Call superclass
        super.onRestart();
        // Reload or expand the playlist depending on its saved status
        if (playlistExpandable) {
            // Restarting reloads or re-expands only expandable playlists, chosen by the manager's
            // saved status.
            AdManager.reset();
            PlaylistStatus status = Radio175485_PlaylistManager.readStatus(this);
            // EXPANDED re-runs expansion, SAVED reloads a file up to 86400000 ms (24 hours) old,
            // and any other status leaves the playlist alone.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Call superclass
        super.onResume();
    }

    /**
     * Save any custom state information that you want the activity to restore.
     *
     * @param outState object in which to place the saved state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call superclass
        super.onSaveInstanceState(outState);
        // Check values
        if (pendingTrackInfoItem != null) {
            // Stored only while a fetch is running; onCreate uses its presence to treat track info
            // as pending.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog view only while the dialog is showing; otherwise
        // the last stored value is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The current title lets onCreate restore the title after rotation.
        outState.putString("StatusText", statusText);
    }

    /**
     * Mark that a configuration change is in progress.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bind the player service and register the receivers.
     */
    @Override
    public void onStart() {
        // Binds the player service, registers the three local receivers and refreshes the
        // controls; onStop undoes each step.
        super.onStart();

        // Read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            // Marked before binding so a second onStart or playTrack does not bind again before
            // the connection callback arrives.
            bindingInProgress = true;
            // Start player service
            Intent startIntent = new Intent("com.ixlevan.jabarradios.audio.action.START",
                    null, Radio175485.this, AudioService.class);
            startIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; a bind does not deliver the intent's
            // action to onStartCommand.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Start local receivers and register them
        if (audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.jabarradios.Radio175485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175485.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update players
        updatePlaybackUi();
    }

    /**
     * Save the playlist, unbind the player service and unregister the receivers.
     */
    @Override
    public void onStop() {
        // Call superclass
        super.onStop();
        // Save playlist
        if (playlistExpandable &&
                !Radio175485_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves the playlist on stop unless the manager is already saving or expanding it.
            savePlaylist();
        }
        // Stop synchronizing cache
        if (cacheSyncTask != null) {
            // Cache reconciliation stops with the screen.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind player service
        if (serviceBound) {
            // Unbinds only if bound; both flags reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // Unregister player receivers
        if (audioServiceReceiver != null) {
            // Unregistering and nulling each receiver lets onStart create fresh ones.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;
        // Stop any refresh animation
        stopRefreshAnimation();
    }

    /**
     * Respond to a change in the toolbar swatch.
     *
     * @param toolbarColor     color that was used to set the toolbar color
     * @param toolbarTextColor color that was used to set the toolbar title and subtitle colors
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // -1 means no colour was chosen, in which case the controls keep their background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // The controls container found by the music_controls id takes the toolbar colour.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The toolbar's text colour, or -1, drives the control tints.
        applyTheme(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout used by the base class when it sets the content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the banner again once the delayed ad load finishes.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Create dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dlg;
        Context context = this;
        switch (dialogId) {
            // Dialog 2 is built once and reused; onPrepareDialog fills it before each show.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(context);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(context)
                        .setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or by cancel clears showingTrackInfo so it is
                                // not restored after rotation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Dialog 3 is an indeterminate spinner; its text says track info is being fetched.
                ProgressDialog progressDialog = new ProgressDialog(context);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running task, clears the pending item and discards
                        // the dialog; with no task running the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(dialogId);
                break;
        }
        return dlg;
    }

//----------------------------------------------------------------------------------------------
// Listeners
//----------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * This empty constructor is used by the system to instantiate the object.
         */
        public SetRingtoneReceiver() {
        }

        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both outcomes of setting a sound are received without any action taken.
            if ("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded playlists replace the current one, a
     * missing file starts expansion, and errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * This empty constructor is used by the system to instantiate the object.
         */
        public PlaylistManagerReceiver() {
        }

        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action
            String action = intent.getAction();
            // Check type
            if ("com.ixlevan.jabarradios.Radio175485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if we were playing before
                boolean wasPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read before replacing the playlist and applied to the new one, so
                // manager results take repeat OFF and the saved shuffle mode.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist comes from the manager's static slot; null means nothing was
                // loaded and nothing changes.
                Playlist newPlaylist = Radio175485_PlaylistManager.getCurrentPlaylist();
                // Check if something was loaded
                if (newPlaylist != null) {
                    // Replace playlist
                    playlist = newPlaylist;
                    // The repeat and shuffle modes read above are written onto the new playlist
                    // before the service sees it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update controller's playlist
                    syncServicePlaylist(playlist);
                    // Update display
                    updatePlaylistView();
                    // A freshly loaded playlist is saved straight away, which refreshes the saved
                    // file.
                    savePlaylist();
                    // Update audio service with our playlist
                    if (wasPlaying) {
                        // wasPlaying was worked out against the old playlist, before the
                        // replacement; a service without a playlist also counts.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    // Set UI state
                    updatePlaybackUi();
                    // A service paused on this playlist shows the blinking time display.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    isAutoStartEnabled();
                }
            } else if ("com.ixlevan.jabarradios.Radio175485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist
                expandPlaylist();
            } else if ("com.ixlevan.jabarradios.Radio175485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if we were playing before
                boolean wasPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                // Same replacement as for a loaded playlist, without saving, since the expansion
                // was asked to save itself.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio175485_PlaylistManager.getCurrentPlaylist();
                // Check if something was expanded
                if (newPlaylist != null) {
                    // Replace playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update controller's playlist
                    syncServicePlaylist(playlist);
                    // Update display
                    updatePlaylistView();
                    // Update audio service with our playlist
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoStartEnabled();
                }
                // Stop refresh animation
                stopRefreshAnimation();
            } else if ("com.ixlevan.jabarradios.Radio175485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.ixlevan.jabarradios.Radio175485.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name that is not in the enum.
                String status = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        // Only an expansion error changes the UI, by stopping the refresh spinner.
                        case ERROR_EXPANDING:
                            // Stop refresh animation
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
     * Updates buttons, title, time and rows from AudioService broadcasts, but only while the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * This empty constructor is used by the system to instantiate the object.
         */
        public AudioServiceReceiver() {
        }

        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action
            String action = intent.getAction();
            // Check playlist
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about another playlist are ignored entirely.
                return;
            }
            // Process action
            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
                // Get current state
                String state = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);
                // Update play/pause buttons
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped: progress reset, play button shown, blinking stopped, and the title
                    // blanked unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Reset
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing: the title is set from the service and the pause button shown
                    // before playback starts, with the time reset to 0:00.
                    case Preparing:
                        // Set track title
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
                    // Paused: play button back and the time display blinks.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Playing: updatePlaybackUi restarts the one-second progress updater.
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Update views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so their playing indicators follow.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar if present and always set the time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    isTimeDisplayEnabled();
                    int seekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                // Get title
                String nowPlaying = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is shown as the no_track placeholder.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    // Use the default "No Track"
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // Clear the title when stopped
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        // While stopped, a new non-empty text blanks the title unless it already
                        // reads no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                // Set title
                setTrackTitle(nowPlaying);
            } else if ("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
                // The error message from the service replaces the title; without a message nothing
                // changes.
                String errorMessage = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * This empty constructor is used by the system to instantiate the object.
         */
        public AudioCacheServiceReceiver() {
        }

        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The only action is a call to isAutoStartEnabled.
            isAutoStartEnabled();
        }
    }

//----------------------------------------------------------------------------------------------
// Tasks
//----------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the activity's playlist and
         * services off the main thread.
         */
        Radio175485 activity;

        /**
         * Reconciles the cache records of every playlist item with the files on disk and with
         * playback, returning whether anything changed so onPostExecute can redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Check playlist and cache service
            Playlist currentPlaylist = activity.playlist;
            boolean updatedCache = false;
            // Runs only with a playlist and a bound cache service.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // With no network, cacheAllowed is false and every cached file is treated as
                // absent.
                boolean cacheAllowed = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isAutoDownloadEnabled();
                // Check every item in the playlist and adjust the cache status
                if (activity.audioService != null) {
                    // currentIsPlaying says whether the service is playing this playlist.
                    boolean currentIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Get currently playing item
                    AudioItem currentItem = currentIsPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop also checks for cancellation, so onStop can end it early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        // Get audio item
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            // Get URL of audio file
                            String fileName = audioItem.uri;
                            boolean thisAudioItem = audioItem.isSameAs(currentItem);
                            // Check if cached
                            if (activity.audioCacheService.isCached(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                // A record marked downloaded whose file is absent, or unusable
                                // without network, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    // Update database if file was deleted
                                    if (!(cacheAllowed && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                        updatedCache = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheState.NONE);
                                    }
                                    updatedCache = true;
                                }
                                // Check state
                                CacheState status = cacheItem.state;
                                // Queued items start downloading when auto-download is on,
                                // provided they are downloadable and not live.
                                if (downloadAllowed && (status == CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheState.PLAYING) || (status == CacheState.STREAMING)) {
                                    if (!currentIsPlaying || !thisAudioItem) {
                                        activity.audioCacheService.setStatus(fileName, CacheState.STOPPED);
                                        updatedCache = true;
                                    }
                                }
                            }
                            // Check if we're playing or paused
                            if (currentIsPlaying && thisAudioItem) {
                                // Update currently playing/paused file
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fileName, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheState.PLAYING);
                                    }
                                    updatedCache = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fileName, CacheState.PAUSED);
                                    updatedCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check cache
                    int itemCount = activity.playlist.size();
                    // Without the player service only file existence is reconciled; playback
                    // states are left as they are.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        // Get audio item
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            // Get URL of audio file
                            String fileName = audioItem.uri;
                            // Check if cached
                            if (activity.audioCacheService.isCached(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    // Update database if file was deleted
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        // Downloaded and still present: nothing changes and
                                        // updatedCache stays as it was.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        // Records neither downloaded nor in DOWNLOADED state are
                                        // skipped.
                                        continue;
                                    }
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheState.NONE);
                                    }
                                }
                                updatedCache = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Autoboxed to Boolean and unboxed in onPostExecute.
            return updatedCache;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedCache = (Boolean) result;
            // Refresh file list if files were changed
            if (!isCancelled() && updatedCache && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

//----------------------------------------------------------------------------------------------
// Menu Handlers
//----------------------------------------------------------------------------------------------

    /**
     * This hook is called whenever an item in a context menu is selected.
     *
     * @param menuItem The context menu item that was selected.
     * @return boolean Return false to allow normal context menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the list position and the group id the action, as set by
        // onCreateItemContextMenu.
        int index = menuItem.getItemId();
        if (index != -1) {
            // Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download then
            // play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 stop
            // and reset size, 19 delete cached file.
            int groupId = menuItem.getGroupId();
            boolean updatePlaylist = false;
            String url;
            switch (groupId) {
                // Sound groups run only when their switch is on; with writable settings they go on
                // to the storage permission check, otherwise to the write-settings request,
                // keeping type and index pending.
                case 3:
                    // Check if we can write system settings
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 2:
                    // Check if we can write system settings
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 1:
                    // Check if we can write system settings
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 4:
                    // Shares the item's built text, with the station name as fallback.
                    if (shareEnabled) {
                        // Get audio item
                        Intent intent = null;
                        AudioItem audioItem;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getStationName(this, accentColor));
                                }
                                // Create new intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Radio175485.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio175485.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // Open share chooser
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Remembers the item and shows the progress dialog; its onPrepareDialog starts the
                // fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads directly when the cache service is bound, otherwise starts it with a
                // DOWNLOAD intent without autoplay; live and non-downloadable items are skipped.
                case 12:
                    // Download the item into the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            url = audioItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(url);
                            } else {
                                // Start service
                                Intent downloadIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", url);
                                downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Queues a download whose completion fires a pending play intent for this index
                // and playlist; the play intent also carries a pending load intent so the playlist
                // can be reloaded.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Request code for the play intent
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackName = audioItem.title;
                            // Create play intent to launch when download is complete
                            Intent playIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio175485_PlaylistManager.getActionPrefix());
                            if ((trackName != null) && !trackName.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", trackName);
                            }
                            // Create playlist load intent to relaunch playview
                            Intent loadIntent = Radio175485_PlaylistManager.createLoadIntent(
                                    this, "Radio175485_playlist.json");
                            // The nested load intent also takes a fresh request code.
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // Create pending playIntent to be launched when finished
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    // With the cache service bound the download is queued directly
                                    // with the play intent; otherwise the service is started with
                                    // AUTOPLAY true and the intent as an extra.
                                    audioCacheService.enqueueDownload(audioItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    // Start service
                                    Intent downloadIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // A missing PendingIntent means playback cannot be scheduled, so a
                                // toast reports it.
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    // Deletes through the bound cache service, otherwise by starting it with a
                    // DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both play groups start playback of the chosen index.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the index is the current track of this playlist
                    // in the service.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setResumePosition(false);
                            // Pause
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, Radio175485.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setResumePosition(false);
                            // Stop playback
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, Radio175485.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Stops playback if this index is current, then resets the cached size to 0
                    // when the cache service is bound; rows are redrawn whenever something
                    // changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean streaming = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (streaming) {
                            audioService.playerType = 3;
                            audioService.setResumePosition(false);
                            // Stop streaming playback
                            audioService.stopPlayback();
                        }
                        if (audioCacheService != null) {
                            // Reset cached size
                            String itemUri = playlist.getKey(index);
                            audioCacheService.setSize(itemUri, 0);
                            updatePlaylist = true;
                        } else {
                            updatePlaylist = streaming;
                        }
                        // Update views if changed
                        if (updatePlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every known group consumes the event.
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        // An item id of -1 carries no position, so the superclass handles it.
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Called when the user selects an item from the list.
     *
     * @param index zero-based index of item
     */
    @Override
    public void onItemClick(int index) {
        // Check index
        if (index < 0) {
            // Negative indexes do not reach playTrack.
            return;
        }
        // Play selected item
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

//--------------------------------------------------------------------------------------------------
// Playlist View
//--------------------------------------------------------------------------------------------------

    /**
     * Update playlist view using current playlist.
     */
    protected void updatePlaylistView() {
        // Nothing to bind before onCreate has set up the list.
        if (recyclerView == null) {
            return;
        }
        // Create an adapter given the playlist data array.
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, click listener and context menu listener; the row
            // layout is specific to this screen.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio175485);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // An existing adapter only swaps its playlist.
                adapter.setPlaylist(playlist);
            }
        }
        // Restore scroll position
        restoreListScrollPosition();

        // Check if we can start playing now
        if ((playlist != null) && (audioService != null)) {
            // An index from the launching intent plays only while the service is stopped or paused
            // on another playlist; it is consumed either way, so a paused track from this playlist
            // is left alone.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only while the service is stopped, or when it is paused on
                // some other playlist. A paused track from this playlist is left alone.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method returns here and shouldAutoPlay stays
                // unchanged.
                if (!shouldAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    // A fresh start begins at track 0 under the same stopped-or-paused-elsewhere
                    // rule.
                    playTrack(0);
                }
            }
            // Clearing it makes this auto-play decision happen only once.
            shouldAutoPlay = false;
        }
    }

//--------------------------------------------------------------------------------------------------
// Preferences Helpers
//--------------------------------------------------------------------------------------------------

    private SharedPreferences getAudioPreferences() {
        // Private preference file holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        // Update playlist
        if (playlist != null) {
            // The mode is written to both this playlist and the service's, so a shared instance
            // and a separate one both pick it up.
            playlist.shuffleMode = shuffleMode;
        }
        // Update audio service's shuffle mode
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        // Update preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name; commit writes synchronously before the toast is shown.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Show message
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private ShuffleMode getPlaylistMode() {
        ShuffleMode shuffleMode = null;
        // Reads the saved name; valueOf throws IllegalArgumentException for a stored name that is
        // not a ShuffleMode.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = ShuffleMode.valueOf(savedMode);
        }
        // With no saved mode, the fallbacks are the playlist's mode, then the service's, then
        // SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Change audio service's repeat mode
        if (audioService != null) {
            // The service, the playlist and the preference all get the new repeat mode.
            audioService.setRepeatMode(repeatMode);
        }
        // Update playlist repeat mode
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Show message
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

//----------------------------------------------------------------------------------------------
// Permissions
//----------------------------------------------------------------------------------------------

    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        // Save current track index
        pendingRequestType = requestType;
        // Pending type and index survive the trip to the settings screen and are picked up in
        // onActivityResult.
        pendingTrackIndex = trackIndex;
        // Ask user to confirm permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open settings activity to request permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings page for this package.
                                intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
                                // Request code 50 brings the user back to onActivityResult case
                                // 50.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the prompt also clears it.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void checkPermissionAndSetRingtone(int requestType, int trackIndex) {
        // Save pending track info
        pendingRequestType = requestType;
        // Stored first so a permission prompt can resume with the same type and index.
        pendingTrackIndex = trackIndex;
        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // After the explanation, the permission is requested with the
                                    // pending type as request code, which
                                    // onRequestPermissionsResult maps back to a sound type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Radio175485.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission already granted: type 1, 2 or 3 maps to ringtone, notification or alarm
            // and is applied at once; other values do nothing.
            int ringtoneType;
            switch (requestType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(trackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(trackIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            // Reset vars
            pendingRequestType = -1;
            // The request is finished here, so the pending values are cleared.
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 writing system settings needs no runtime grant, so the method returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Start the refresh animation.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the spinner; with no item yet the request
        // is deferred.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared either way so onCreateOptionsMenu does not restart a stopped animation.
        startProgressWhenReady = false;
    }

    /**
     * Save list position and playlist state.
     */
    protected void saveListState() {
        // Saves the first fully visible row and, with a playlist, its player state and current
        // index, to the activity's private preferences.
        if (layoutManager != null) {
            // Get current view position
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no row fully visible, or an empty list) is stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The player state is stored by name and the current index as
                        // currentTrack, which may be -1.
                        editor.putString("playerState", playlist.playerState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    // Save state
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restore list position.
     */
    protected void restoreListScrollPosition() {
        // Refer to saved preferences
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // A screen that never saved a position scrolls to row 0.
            int position = preferences.getInt("listIndex", 0);
            // Restore position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

//--------------------------------------------------------------------------------------------------
// Service connections
//--------------------------------------------------------------------------------------------------

    private ServiceConnection playerConnection = new ServiceConnection() {

        // On connect, the service reference is taken from the binder, the controls are refreshed,
        // the playlists are reconciled and any pending auto-play is decided.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get service
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance is read through the binder's reference; it may be null, which
            // later checks handle.
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            isTimeDisplayEnabled();
            // Update views
            updatePlaybackUi();
            // Resuming the screen while paused on this playlist restarts the blinking time
            // display.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that isSameAs this one, its instance
                // is adopted so both share one current index and state; a different non-empty
                // playlist is left untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // The resume flag comes from isAutoStartEnabled, which is false.
                        audioService.setResumePosition(isAutoStartEnabled());
                        isAutoStartEnabled();
                        // Update display
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set service's playlist
                    audioService.setPlaylist(playlist);
                    // A service without a playlist, or with an empty one, is given this one.
                    audioService.playerType = 3;
                    audioService.setResumePosition(isAutoStartEnabled());
                }
                isAutoStartEnabled();
                // Check if we should start playing
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Same auto-play rule as updatePlaylistView: play only while stopped or paused on
                // another playlist, and consume the request either way.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get service
            ServiceBinder binder = (ServiceBinder) service;
            // Takes the cache service from the binder and marks it bound.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheServiceBound = true;

            // Restore cache
            audioCacheService.saveCacheKey("audio_cache.dat");
            // Loads this screen's cache records from its own file, after the cache key file name
            // has been set on the line above.
            audioCacheService.loadIfNotMissing("Radio175485_cache.dat");
            isAutoStartEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnecting also drops the pending helper.
            cacheServiceBound = false;
            pendingTask = null;
            isAutoStartEnabled();
        }
    };
}
