/*
 * Runs a radio playlist screen: it builds or loads the station playlist, shows it in a
 * RecyclerView, and drives a separate AudioService that does the playing. Commands reach the
 * service as startService intents built from its action getters, a bound ServiceConnection gives
 * direct access for queries, and the service reports state, position, text and errors through
 * local broadcasts. Loading, expanding and saving the playlist go through
 * Radio175475_PlaylistManager, whose broadcasts swap a new playlist into both the activity and the
 * service. onStart binds and registers receivers, and onStop saves, unbinds and unregisters, so
 * those two must stay paired.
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

public class Radio175475 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialFlag = true;
    /**
     * Static, so one resolver is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static ParentActivityResolver parentResolver = new ParentActivityResolver();

    /**
     * Holds the last swatch colour from onToolbarSwatchReady other than 0xffffffff, and is painted
     * as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, so it can be saved under "StatusText" and
     * compared with the no_track string before the title is blanked.
     */
    private String statusText;
    /**
     * Set from the binder in playlistConnection and cleared in onDestroy; it stays null until the
     * first bind completes, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set and cleared by cacheConnection only; the cache actions fall back to sending intents to
     * AudioCacheService whenever cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference so a
     * stopped activity never gets its onPostExecute refresh.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog layout, inflated when dialog 2 is created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, saved with the instance state and reapplied
     * after the dialog is laid out again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2; setTrackInfoFields fills them, and they
     * are saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while dialog 3 is up; it is saved as a parcelable so a
     * recreated activity can restart the fetch.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running metadata fetch; cancelling the progress dialog or destroying the activity
     * cancels it and clears this field.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewBadHtml against a stream uri; declared volatile, so a read sees the latest
     * write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager; it picks the load path
     * in onCreate and decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; the first refreshList or
     * service connection with both a playlist and a service consumes it and starts track 0 if the
     * player is idle.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu; it is null before the menu exists or when the
     * refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; saved so a recreated activity
     * shows the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel; saved so recreation
     * can reopen it and force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusHelper cacheStatusHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultStationId,
     * and the share text falls back to that station's name.
     */
    int stationId = -1;
    /**
     * The pending pair holds a sound request across the permission dialog or the system settings
     * screen; the type is also the request code (1 ringtone, 2 notification, 3 alarm) and -1 in
     * both means nothing pending.
     */
    private int pendingSoundType = -1;
    private int pendingItemPosition = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One reused Toast, so quick successive messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Default tint until applyToolbarTint derives one from the theme or receives a title colour;
     * secondaryTint starts equal and is then adjusted against the toolbar background.
     */
    private int toolbarTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;
    /**
     * serviceBound and bindPending together stop onStart and playTrack from issuing a second
     * bindService while one is connected or in flight; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These four flags gate both which context menu entries are added and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Next visibility for the blinking time text; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so posted work
     * runs on that thread's looper.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1; it takes priority over
     * autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it shares one playlist object with the service where
     * possible and then performs any pending auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, so later calls go straight to
            // the service instead of through intents.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist exchange below, so the controls first reflect whatever the
            // service was already playing.
            updatePlayerUi();
            // A service paused on this playlist starts the time text blinking, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // If the service already has a non-empty playlist the same as ours, the activity
                // adopts the service's instance so both see one object; if it has none or an empty
                // one, the service is given ours. A different non-empty service playlist is left
                // in place.
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    if (playlist.isSameAs(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                }
                // Operator precedence makes this "stopped, or paused on a different playlist".
                // Example: service paused on another station's list gives true; paused on this
                // list gives false, so auto-play never overrides a user's pause here.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit AutoPlayTrack index wins over the generic auto-play of track 0, and
                // both flags are cleared so connecting again does not replay.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag is reset; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; besides storing the reference it tells the service which
     * two data files to use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // saveCacheKey gets the shared cache file name and loadIfNotMissing this activity's
            // own cache file.
            cacheService.saveCacheKey("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio175475_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropping the helper makes it rebuild against a fresh service after reconnecting.
            cacheStatusHelper = null;
        }
    };

    // toggles the time text on and off while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick sets the current visibility and inverts the flag, so successive ticks
                // alternate visible and invisible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, rescheduling itself through a view's
     * postDelayed; when the service is no longer playing the chain simply ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Rescheduling through the seek bar ties the poll to that view; onStop
                        // nulls seekBar, so the next poll falls to the time view branch.
                        seekBar.postDelayed(Radio175475.this.progressRunnable, 1000);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the poll reschedules
                // through currentTimeView instead.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio175475.this.progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then a bracketed list of ensemble, composer
     * and artist in that order, then the uri for URL items. Example: title "Song", composer
     * "Bach", artist "Ann" gives "Song (Bach, Ann)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String ensemble = audioItem.ensemble;
                String composer = audioItem.composer;
                String artist = audioItem.artist;
                boolean hasEnsemble = ensemble != null && ensemble.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                String composerAndEnsemble1 = trackTitle;
                // The bracket is added only if at least one credit exists, so a title with no
                // credits stays bare.
                if (hasEnsemble || hasComposer || hasArtist) {
                    composerAndEnsemble1 += " (";
                    if (hasEnsemble) {
                        composerAndEnsemble1 += ensemble;
                        if (hasComposer) {
                            composerAndEnsemble1 = composerAndEnsemble1 + ", " + composer;
                        }
                        if (hasArtist) {
                            composerAndEnsemble1 = composerAndEnsemble1 + ", " + artist;
                        }
                    } else if (hasComposer) {
                        // The composer is the first credit in this branch, so no leading comma is
                        // added.
                        composerAndEnsemble1 = composerAndEnsemble1 + composer;
                        if (hasArtist) {
                            composerAndEnsemble1 = composerAndEnsemble1 + ", " + artist;
                        }
                    } else if (hasArtist) {
                        composerAndEnsemble1 = composerAndEnsemble1 + artist;
                    }
                    composerAndEnsemble1 += ")";
                }
                // URL items also carry their address, separated by a space, so the shared text
                // includes a playable link.
                if (audioItem.isUrl()) {
                    if (composerAndEnsemble1.length() > 0) {
                        composerAndEnsemble1 = composerAndEnsemble1 + " ";
                    }
                    composerAndEnsemble1 += audioItem.uri;
                }
                nowPlayingText = composerAndEnsemble1;
            } else {
                // Without a title the uri alone is used, and with neither an empty string goes
                // into the listening_to format.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Runs a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is granted. The
     * type and position are stored first, because the permission result arrives later in
     * onRequestPermissionsResult, which reads the position from the field.
     */
    private void setAsSoundAfterPermission(int requestCode, int itemPosition) {
        pendingSoundType = requestCode;
        pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog explains it and only its
            // OK button triggers the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                // Every way out except OK clears the pending pair, so a later
                                // permission result cannot act on a stale row.
                                switch (choice) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio175475.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    default:
                                        pendingSoundType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemPosition = -1;
                            }
                        }
                );
                return;
            }
            // No rationale needed: ask directly; the pending pair stays set for the result
            // callback.
            ActivityCompat.requestPermissions(Radio175475.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission already granted: act at once and then clear the pair, since no callback will
        // follow.
        switch (requestCode) {
            case 1:
                setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingSoundType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a saved copy
     * only up to maxAge milliseconds old; the outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175475.PlaylistManager.action.LOAD", null, Radio175475.this,
                Radio175475_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175475_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when a metadata fetch finishes; it clears the fetch state and posts the dialog swap
     * to uiHandler, so the dialog calls run on the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus status) {
        metadataTask = null;
        pendingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog 3 is removed, not just dismissed, so the next request
                    // recreates it and its cancel listener.
                    removeDialog(3);
                    setTrackInfoFields(audioItem, status);
                    // A new result always opens at the top; only a recreated dialog restores a
                    // saved scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object, then persists it under PLAYLIST_MODE, the key getPlaybackOrder reads
     * first.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before any later read of
                // PLAYLIST_MODE.
                editor.commit();
            }
        }
        // Menu callers pass null to stay silent; the shuffle and repeat buttons pass a message to
        // confirm the change.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setPlaybackOrder but for repeat; the service is told through setRepeatMode and the mode
     * is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog 2 fields. A status that is non-null and not the ShoutcastStatus.empty()
     * instance adds its title under the item title with a blank line between, plus a block of
     * status, listener and bitrate lines. Example: title "Jazz" and status title "Tune" give
     * "Jazz", two separators, "Tune".
     */
    private void setTrackInfoFields(AudioItem audioItem, ShoutcastStatus status) {
        String shoutcastText;
        // The check against empty() is by reference, so only that exact instance counts as no
        // status.
        if (status != null && status != ShoutcastStatus.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = status.getTitle().length() > 0
                    ? audioItem.title + separator + separator + status.getTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(status.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
                    .toString();
        } else {
            // Without a status only the item title is kept and the status block is blanked, which
            // hides that section of the dialog.
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons get the same listener, so callers tell OK from Cancel by the which argument;
     * back or outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when showPause is set and the service is on this playlist;
     * otherwise play shows, so another playlist's playback never shows pause here.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean hasCurrentInfo = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(hasCurrentInfo ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(hasCurrentInfo ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a missing service or an empty name; otherwise checks on disk the path the cache
     * service maps the name to.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri other than lastBadHtml; while lastBadHtml is null every non-null uri
     * counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used when the app cannot write system settings: after confirmation it opens the system
     * screen for this package with request code 50, and onActivityResult resumes the stored
     * request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int itemPosition) {
        pendingSoundType = requestCode;
        pendingItemPosition = itemPosition;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingItemPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemPosition = -1;
                    }
                }
        );
    }

    // hands the loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service has no playlist the
        // new one is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                // Must run before matches and isSameAs below.
                Playlist.prepareComparison();
                // If the service's playlist does not match the activity's playlist field, the new
                // one replaces it only when it is the same list; a different station's playlist in
                // the service is left alone.
                if (!playlistFromService.matches(playlist)) {
                    if (!playlistFromService.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the item being
                    // played; otherwise the current item is looked up in the new list, by item and
                    // then by uri.
                    int trackIndex = playlistFromService.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(playlistFromService.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's player state, so the rows show the
                // right playing or paused marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use with empty text
     * and reused.
     */
    private void showToast(final String message) {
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
     * Tints the player controls. The value 0xffffffff asks for a contrasting colour derived from
     * the toolbar theme's primary colour; if the theme attribute is missing, toolbarTint keeps its
     * previous value.
     */
    private void applyToolbarTint(int tintColor) {
        if (tintColor == 0xffffffff) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                tintColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, themeResId));
                toolbarTint = tintColor;
            }
        } else {
            toolbarTint = tintColor;
        }
        // secondaryTint starts as the main tint and, when the toolbar theme is found, is adjusted
        // against the primary colour.
        secondaryTint = toolbarTint;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryTint = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(this, themeResId), toolbarTint);
        }
        // Play, pause and stop use SRC_IN so only the icon shape takes the tint; the title and
        // time texts get it as text colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTint);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTint);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for ringtones a phone-capable device. Each failure shows its own message; success hands
     * item, folder and type to SetRingtoneService.
     */
    private void setAsSound(int itemPosition, int soundCase) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range position gives a null item and so the could-not-get-item message
                // instead of an exception.
                AudioItem audioItem = (playlist.isValidIndex(itemPosition)) ? playlist.getItem(itemPosition) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundCase)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // on any device.
                    if (!hasCellularPhone() && soundCase == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Radio175475.this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", soundCase);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundCase)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily because onStop does not clear it and the controls come
     * from an inflated stub.
     */
    private void setTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes position current, hands the playlist to the service and sends its play action with
     * TRACK_INDEX; if not bound, it also binds with the same intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item comes from the adapter, so a position outside the adapter's list yields null
        // and nothing is sent.
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio175475.this, audioService.getClass());
            intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi fetch the new track's text,
            // because it only sets the title while that view is null.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The text is stored first so it survives recreation even when the view is missing.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundCase) {
        String soundTypeName;
        switch (soundCase) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundCase));
        }
        return soundTypeName;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String activity_name = "Radio";
        return activity_name.toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist template through setCurrentPlaylist and asks the manager to expand the
     * resource track arrays and save the result to the playlist file; the outcome returns as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175475.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio175475_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio175475.this);
        expander.tag = "Radio175475/radio_playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The template takes the persisted shuffle mode, while repeat always starts OFF.
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio175475_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175475_track_files);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175475_track_titles);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175475_track_descriptions);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175475_track_types);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175475_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Puts the playlist into the adapter, creating it on first use, restores the saved scroll,
     * then performs any pending auto-play. Without a view it returns before touching auto-play.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio175475));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play needs both the playlist and the service; if either is missing the flags stay
        // set for the service connection to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: start only if the player is stopped, or
                // paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }
                // Consuming the explicit index also clears autoPlayPending below, so track 0 does
                // not start afterwards.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which is private to this activity; shuffle
     * and repeat modes live here.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: the persisted name first, then the playlist's mode, then the
     * service's, and SEQUENTIAL when none exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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

    /**
     * Scrolls to the row index saved by saveListPosition, or the top if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current track, in
     * this activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, such as a row taller than the list, so the top is
            // saved instead.
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Stops the timer and forces the time text visible, since a stop between ticks could leave it
     * hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is bound and holds a playlist the same as this activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) there is no separate write-settings permission, so writing is always
     * allowed.
     */
    private boolean canWriteSystemSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes it and the time text.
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

    private boolean hasCellularPhone() {
        // A missing TelephonyManager is treated as a phone, so only a device that reports no phone
        // type blocks ringtones.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device reports no phone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action to show progress; before the menu exists it only sets
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and always clears the deferred request, so a later
     * menu build does not restart the progress.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Syncs the controls with the service when it plays this playlist: the title only when the
     * title view is not cached yet, the time, the one-second poll while playing, and the
     * play/pause buttons.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through its static setCurrentPlaylist slot and asks it to
     * save to the playlist file; PLAYLIST_SAVED needs no handling in the receiver.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175475.PlaylistManager.action.SAVE", null, Radio175475.this,
                Radio175475_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175475_playlist.json");
        Radio175475_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored so a click on no row does nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu with the action as group id and the row position as item id, which
     * onContextItemSelected decodes. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio175475_activity_title);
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
    protected boolean isParentReachable() {
        // Delegates to the shared static resolver with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        // Request 50 returns from the write-settings screen; the stored request runs only if
        // writing is now allowed and both pending fields are set, and is dropped otherwise.
        if (request == 50) {
            if (canWriteSystemSettings()) {
                if (pendingSoundType != -1 && pendingItemPosition != -1) {
                    setAsSoundAfterPermission(pendingSoundType, pendingItemPosition);
                }
            } else {
                pendingSoundType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(request, response, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls; every service command goes out as an intent built from the
     * bound service's action getters.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button restarts at the playlist's current index, or 0 without a
                // playlist, after handing the playlist to the service.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio175475.this, audioService.getClass());
                intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Radio175475.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Radio175475.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it plays this playlist; otherwise
            // they just move this playlist's index and redraw the rows.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, Radio175475.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, Radio175475.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, not on
            // the playlist field.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Decodes a row menu choice: the group id names the action and the item id is the row
     * position. Items with id -1 and unknown groups go to the base class; everything else returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Sound groups first need permission to write system settings; without it the
                    // request goes through the settings screen and resumes in onActivityResult.
                    if (canWriteSystemSettings()) {
                        setAsSoundAfterPermission(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        setAsSoundAfterPermission(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        setAsSoundAfterPermission(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            case 4:
                // Sharing builds the same text as buildNowPlayingText, falling back to the station
                // name if that text is empty.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The item is stored before showing dialog 3, because onPrepareDialog
                        // reads it to choose and start the metadata fetch.
                        pendingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Download-and-play covers only downloadable, non-live items.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes keep the play and load PendingIntents from
                        // replacing each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, playlist id, manager action
                        // prefix and an optional title, plus a PendingIntent that reloads the
                        // playlist file, so it can run after the download finishes.
                        Intent playIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio175475_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio175475_PlaylistManager.createLoadIntent(this, "Radio175475_playlist.json");
                        playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With a bound cache service the download is queued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY set carries the play
                            // PendingIntent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without playback: unbound goes through a DOWNLOAD intent with
                        // AUTOPLAY false, bound calls downloadFile directly.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track, so another row's menu cannot stop unrelated playback.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets a track's saved playback position to 0, stopping playback first if the
                // row is the current track; the rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getKey(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deleting a cached file goes through a DELETE intent when the cache
                        // service is not bound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen: controls and list, restored state, auto-play flags, then the
        // playlist load path.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio175475_activity_title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The radio controls layout is inflated into the stub; if inflation yields nothing the
            // stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID keeps the controls layout's own root id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only row contents change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }
        boolean hasPendingTrackInfo;
        // After recreation the dialog and menu state comes back from the bundle; a saved
        // pendingTrackInfo alone also counts as track info in progress.
        if (savedInstanceState != null) {
            hasPendingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasPendingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) {
                hasPendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasPendingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh launch, so rotation does not
            // restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 happens only on a fresh launch not opened from a notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file and a plain one is built from the resource arrays at once.
        if (!Radio175475_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio175475_track_types,
                    R.array.Radio175475_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while track info is showing or pending the maximum age
                // becomes 0.
                long cacheInvalidationTimeoutMillis = 86400000L;
                if (showingTrackInfo || hasPendingTrackInfo) {
                    cacheInvalidationTimeoutMillis = 0L;
                }
                startPlaylistLoad(cacheInvalidationTimeoutMillis);
            } else {
                // The non-expandable path fills the template from the four track arrays and shows
                // it without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio175475.this);
                expander.tag = "Radio175475/radio_playlist_0";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(
                        this, R.array.Radio175475_track_files, R.array.Radio175475_track_titles,
                        R.array.Radio175475_track_descriptions, R.array.Radio175475_track_types
                );
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getPlaybackOrder();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshList();
            }
        } else {
            // The manager is busy: only a fresh launch recomputes expandability, and refresh
            // progress is shown if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio175475_track_types,
                        R.array.Radio175475_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Radio175475_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // rotating
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // A null display leaves the rotation at -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Asks for a tint derived from the toolbar theme until a swatch colour arrives.
        applyToolbarTint(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info layout, and closing it either way clears showingTrackInfo;
        // dialog 3 is an indeterminate progress dialog for the metadata fetch.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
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
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running fetch and removes the
                        // dialog so it is recreated next time; with no task the dialog just
                        // closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is either pinned to the action bar with its icon or removed entirely.
        if (shareActionVisible) {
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
        // Refresh is kept only when needRefreshAction is set, and any deferred progress request is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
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
        // Shows the banner again once the base class reports a delayed ad load.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped, so late callbacks and
        // receivers find nothing to act on.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch that handles its item sets handled; the repeat items do so only with a
        // playlist, and the shuffle items leave it false, so the base class also sees those.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // reload current list, save position
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.share:
                handled = true;
                String text = "";
                // Share text prefers the service's now-playing text, unless it is the no_track
                // text, plus the current item's uri for URL items; otherwise the playlist's
                // current item; otherwise the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(shuffleMode, null);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio175475.this, audioService.getClass()));
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // Cleared here and raised again only while the activity is being retained for a
        // configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section, with its heading, divider and text, is shown only when its field is
            // non-empty, so a reused dialog never keeps an old section visible.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title text.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View icecastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View icecastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView icecastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (icecastHeading != null) {
                        icecastHeading.setVisibility(View.VISIBLE);
                    }
                    if (icecastDivider != null) {
                        icecastDivider.setVisibility(View.VISIBLE);
                    }
                    if (icecastView != null) {
                        icecastView.setText(trackInfoShoutcast);
                        icecastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (icecastHeading != null) {
                        icecastHeading.setVisibility(View.GONE);
                    }
                    if (icecastDivider != null) {
                        icecastDivider.setVisibility(View.GONE);
                    }
                    if (icecastView != null) {
                        icecastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // scroll to the saved position once the view is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after layout; scrolling before the
                            // text is measured would be clamped short.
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
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch by item kind: live streams, bundled assets, or remote files; every
            // path ends by showing dialog 2 through showTrackInfo.
            final AudioItem audioItem = pendingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream is queried only if its uri differs from lastBadHtml; if it
                    // equals it, dialog 2 opens with the empty status.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfo = audioItem;
                        StreamInfoCallbackHelper callback = new StreamInfoCallbackHelper(Radio175475.this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastStatus.empty());
                    return;
                }
                pendingTrackInfo = audioItem;
                TrackInfoCallbackHelper callback = new TrackInfoCallbackHelper(Radio175475.this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;
                    try {
                        // Asset paths are prefixed with the playlist folder when one is set.
                        // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                        String path = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackInfo = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item, such as after a cancelled fetch, so the empty progress dialog is
            // removed instead of left spinning.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed from setAsSoundAfterPermission; the
        // position comes from the pending field because the callback does not carry it.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the outcome, so a denial leaves nothing pending.
        pendingSoundType = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist re-reads the manager's status: EXPANDED re-expands,
        // SAVED reloads with a 24-hour maximum age, and other states do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio175475_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything needed to rebuild the track info dialog and menu state is written; the keys
        // must match those read in onCreate.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it is showing; otherwise
        // the stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds to the service and registers the three local receivers; each step checks its own
        // field, so a repeated onStart without onStop does nothing twice.
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // Binding uses the START action with BIND_AUTO_CREATE, so the service is created if
            // not running; bindPending blocks a second bind until onStop.
            Intent intent = new Intent("com.ixlevan.jabarradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
            // process reach them.
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.Radio175475.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.jabarradios.Radio175475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.jabarradios.Radio175475.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.jabarradios.Radio175475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.jabarradios.Radio175475.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Refreshes the controls at once in case the service is already connected.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on leaving unless the manager is already saving.
        if (playlistExpandable && !Radio175475_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only if the connection completed; both flags are reset so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindPending = false;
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
        // Cached views are dropped so later updates look them up again, and refresh progress is
        // collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        // Only a swatch other than 0xffffffff recolours the controls background; the title text
        // colour always becomes the tint.
        if (rgb != 0xffffffff) {
            toolbarColor = rgb;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * current one, a missing one triggers expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.jabarradios.Radio175475.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the swap: the service is updated only if it has no playlist or
                // already plays the old one, so another station's playback is kept.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Repeat resets to OFF on every load, while shuffle keeps the persisted mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio175475_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded playlist is saved straight back to the playlist file.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved file, so the playlist is rebuilt by expansion.
            if ("com.ixlevan.jabarradios.Radio175475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlevan.jabarradios.Radio175475.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio175475_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
                return;
            }
            // Only the ERROR action reaches the status check; PLAYLIST_SAVED needs no handling.
            if (!"com.ixlevan.jabarradios.Radio175475.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.jabarradios.Radio175475.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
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
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls; every broadcast is ignored while the
     * service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows pause, stops blinking and zeroes the progress so the new
                    // track starts from 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time text instead of resetting it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their playing or paused markers stay
                // current.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Text arriving after a stop is blanked while the title shows something other
                    // than no_track; empty text becomes the no_track text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only the ERROR action shows its message in the title; TRACK_CHANGED is accepted but
            // not acted on.
            if (!"com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // brings the cache states of the playlist items in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads and writes the owner's playlist and services from its background thread.
         */
        Radio175475 owner;

        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean changed = false;
            // The NetworkState.isAvailable() result is held in storageAvailable; while false,
            // every downloaded flag is cleared.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean storageAvailable = NetworkState.isAvailable();
                boolean autoDownloadAllowed = NetworkState.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist the current track is
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentTrack = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each item, so cancelling in onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (owner.cacheService.isCached(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                // A downloaded flag whose file is gone or unreachable is cleared;
                                // a DOWNLOADED state without the flag is set to downloaded if the
                                // file exists, or to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(key, true);
                                    } else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only if auto-download is allowed
                                // and the item is downloadable and not live.
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged otherwise.
                            if (playingThisPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setStatus(key, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the downloaded flags are checked against files
                    // on disk; play states are not touched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.cacheService.isCached(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(key, true);
                                    } else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the rows alone.
            if (!isCancelled() && changed && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
