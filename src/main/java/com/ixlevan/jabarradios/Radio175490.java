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
 * The activity is its own click listener for the control buttons and also the playlist adapter's
 * item-click and context-menu listener, so the adapter built in updateAdapter calls back into
 * onItemClick and onCreateItemContextMenu on this instance.
 */
public class Radio175490 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one resolver; isParentReachable asks it whether a parent
     * activity can be reached under the "material" key.
     */
    private static AndromoActivity.ParentActivityResolver parentChecker = new AndromoActivity.ParentActivityResolver();

    private int toolbarBackgroundColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;
    /**
     * Filled from the binder in audioServiceConnection and nulled only in onDestroy; nearly every
     * use is null-checked because clicks, menu choices and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set only by cacheServiceConnection; while audioCacheService is null, the download, delete
     * and download-then-play menu actions fall back to starting AudioCacheService with an explicit
     * intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a pass started for one visible period does not run on
     * into the next.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the sections
     * and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; saved only while the dialog is showing and
     * re-applied by a posted scrollTo after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are written by showTrackInfo, read by onPrepareDialog and
     * round-tripped through the instance state, which lets dialog 2 be rebuilt with the same
     * content after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before showDialog(3), cleared when the fetch ends,
     * fails or is cancelled, and saved as "GettingTrackInfo" so a restored activity knows a lookup
     * was in progress.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml; when they match, the stream-status lookup is
     * skipped. Declared volatile, so a read sees the latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays say the playlist has to be expanded by the playlist manager;
     * it selects the load path in onCreate, keeps the refresh action and makes onStop and
     * onRestart save or reload the playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * True only for a fresh launch that did not come from the notification; consumed once, either
     * by the service connection or by updateAdapter, whichever runs with both a playlist and a
     * service.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu exists; onCreateOptionsMenu replays
     * it once refreshMenuItem is found, and it is saved in the instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true exactly when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; both of the dialog's dismiss paths clear it, and
     * it is saved so a rotation can reopen the dialog's state.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusHelper cacheItemState;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet chosen; onCreate replaces it with the default station id, whose name is
     * used for share text when nothing better is known.
     */
    int stationId = -1;
    /**
     * Holds the menu group (1 ringtone, 2 notification, 3 alarm) while permission dialogs or the
     * settings screen are open; -1 means no pending choice, and every ending of the flow resets it
     * together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the row whose sound is being set; -1 means none. Position 0 is a valid
     * track, which is why onActivityResult compares with -1 rather than testing for a positive
     * value.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, its text replaced on each call, so repeat and
     * shuffle messages share one Toast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyColors, which onCreate calls before anything is drawn and
     * onToolbarSwatchReady calls again with the toolbar's text colour.
     */
    private int controlsColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * audioServiceBound is true from onServiceConnected until onStop or a disconnect;
     * audioServiceBinding marks a bind request still in flight, and both are cleared together in
     * onStop.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink tick applies; the tick toggles it afterwards.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it touch
     * dialogs and fields there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state, so a rotation cannot restart playback; -1 means no explicit track.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, reads the service out of the binder, refreshes the controls, then reconciles
     * playlists and runs the one-time autoplay; the refresh comes first so the buttons and time
     * reflect the service before any new playback starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service object is taken from its
            // serviceReference.
            ServiceBinder targetBinder = (ServiceBinder) binder;
            Radio175490.this.audioService = (AudioService) targetBinder.serviceReference.get();
            Radio175490.this.audioServiceBound = true;
            Radio175490.this.refreshPlaybackUi();
            // When the service is already paused on this playlist, blinking starts right after
            // binding instead of waiting for a Paused state broadcast.
            if (Radio175490.this.audioService != null && Radio175490.this.isPlayingPlaylist()
                    && Radio175490.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio175490.this.blinkRunner != null) {
                    Radio175490.this.blinkRunner.start();
                }
            }

            if (Radio175490.this.playlist != null && Radio175490.this.audioService != null) {
                Playlist audioServicePlaylist = Radio175490.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, is simply handed the activity's
                // playlist and told not to resume from a saved position.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    Radio175490.this.audioService.setPlaylist(Radio175490.this.playlist);
                    Radio175490.this.audioService.playerType = 3;
                    Radio175490.this.audioService.setResumePosition(false);
                } else if (Radio175490.this.playlist.isSameAs(audioServicePlaylist)) {
                    Radio175490.this.playlist = audioServicePlaylist;
                    Radio175490.this.audioService.playerType = 3;
                    Radio175490.this.audioService.setResumePosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio175490.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over the first-track default.
                // Both flags are cleared so the same autoplay cannot fire again from
                // updateAdapter.
                // As in updateAdapter, autoplay starts only when the service is stopped, or paused on
                // a different playlist.
                boolean mayAutoPlay = Radio175490.this.audioService.isStopped() || Radio175490.this.audioService.isPaused()
                        && !Radio175490.this.playlist.isSameAs(Radio175490.this.audioService.getPlaylist());
                if (Radio175490.this.autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        Radio175490.this.playTrack(Radio175490.this.autoPlayTrack);
                    }
                    Radio175490.this.autoPlayTrack = -1;
                    Radio175490.this.autoPlayFirstTrack = false;
                } else if (Radio175490.this.autoPlayFirstTrack) {
                    if (mayAutoPlay) {
                        Radio175490.this.playTrack(0);
                    }
                    Radio175490.this.autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Radio175490.this.audioServiceBound = false;
        }
    };
    /**
     * Binding to AudioCacheService is handled here: the service reference is stored and the cache
     * files are named and loaded as soon as the connection arrives.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder targetBinder = (ServiceBinder) binder;
            Radio175490.this.audioCacheService = (AudioCacheService) targetBinder.serviceReference.get();
            Radio175490.this.cacheServiceBound = true;
            // The shared key file is "audio_cache.dat", and the per-activity file name is the
            // class name plus "_cache.dat", which gives "Radio175490_cache.dat".
            Radio175490.this.audioCacheService.saveCacheKey("audio_cache.dat");
            Radio175490.this.audioCacheService.loadIfNotMissing("Radio175490" + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Radio175490.this.cacheServiceBound = false;
            // The cache-state helper depends on the bound service, so it is dropped together with
            // the connection.
            Radio175490.this.cacheItemState = null;
        }
    };
    // Makes the elapsed time text blink while playback is paused.
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed time between VISIBLE and INVISIBLE, which produces
        // the blink; BlinkTimer sets the pace.
        @Override
        public final void run() {
            if (Radio175490.this.timeText != null) {
                if (Radio175490.this.blinkVisible) {
                    Radio175490.this.timeText.setVisibility(View.VISIBLE);
                } else {
                    Radio175490.this.timeText.setVisibility(View.INVISIBLE);
                }

                Radio175490.this.blinkVisible = !Radio175490.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second for the playback position and shows it in the seek bar, when
     * present, and in the time text; it posts itself again only while the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio175490.this.audioService != null) {
                int currentSeekPosition;
                if (Radio175490.this.seekBar != null) {
                    currentSeekPosition = Radio175490.this.audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position, and the time then
                    // reads "0:00" instead of a formatted value.
                    if (currentSeekPosition != -1) {
                        Radio175490.this.seekBar.setProgress(currentSeekPosition);
                        Radio175490.this.setTimeText(TimeFormatter.format(currentSeekPosition));
                    } else {
                        Radio175490.this.seekBar.setProgress(currentSeekPosition);
                        Radio175490.this.setTimeText("0:00");
                    }

                    // Rescheduling only while playing makes the loop end on its own once playback
                    // pauses or stops; refreshPlaybackUi starts it again for a playing track.
                    if (Radio175490.this.audioService.isPlaying()) {
                        Radio175490.this.seekBar.postDelayed(Radio175490.this.progressUpdater, 1000L);
                    }
                } else {
                    currentSeekPosition = Radio175490.this.audioService.getCurrentPosition();
                    if (currentSeekPosition != -1) {
                        Radio175490.this.setTimeText(TimeFormatter.format(currentSeekPosition));
                    } else {
                        Radio175490.this.setTimeText("0:00");
                    }

                    // With no seek bar the time text carries the repeated post; the loop reads the
                    // fields on every tick, so it follows view lookups made after it started.
                    if (Radio175490.this.audioService.isPlaying()) {
                        Radio175490.this.timeText.postDelayed(Radio175490.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk
     * and, when an audio service is present, with the current playback state; it returns whether
     * any record changed and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the owner's playlist, audio
         * service and cache service through it.
         */
        Radio175490 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            Playlist ownerPlaylist = owner.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // pass returns false and the list is not redrawn.
            if (ownerPlaylist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService cacheService1 = owner.audioCacheService;
                }

                return changed;
            }

            // Network availability and the auto-download setting are read once and used for every
            // item in this pass.
            boolean _isInternetAvailable = NetworkState.isAvailable();
            boolean _autoDownload = NetworkState.isAutoDownloadEnabled();
            int totalItems;
            boolean cacheLocationFileExits;
            int i;
            String fromUri;
            CacheItem ci;

            if (owner.audioService != null) {
                // Only when the service plays this same playlist is its current item meaningful;
                // otherwise AudioItem.empty() stands in, so no row counts as playing in this pass.
                boolean isTrackListPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                AudioItem currentAudioItem = isTrackListPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                // The loop re-checks isCancelled on each item, so cancelling from onStop stops the
                // pass between items.
                for (totalItems = owner.playlist.size(), i = 0; i < totalItems && !isCancelled(); ++i) {
                    AudioItem ai = owner.playlist.getItem(i);
                    if (ai != null) {
                        fromUri = ai.uri;
                        boolean isTrackPlaying = ai.isSameAs(currentAudioItem);
                        if (owner.audioCacheService.isCached(fromUri)) {
                            ci = owner.audioCacheService.getItem(fromUri);
                            if (ci.downloaded) {
                                // The file counts as present only when the network is available,
                                // the record has a non-empty file name and the file exists at the
                                // cache service's path; otherwise the downloaded flag is cleared
                                // and the pass reports a change.
                                cacheLocationFileExits = _isInternetAvailable && owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(ci.fileName)).exists();
                                if (!cacheLocationFileExits) {
                                    owner.audioCacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                cacheLocationFileExits = _isInternetAvailable && owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(ci.fileName)).exists();
                                if (cacheLocationFileExits) {
                                    owner.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState ce = ci.state;
                            // Queued items are started when auto-download is on, but only
                            // downloadable items that are not live streams.
                            if (_autoDownload && ce == CacheItem.CacheState.QUEUED) {
                                if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(ai.uri);
                                }
                            } else if ((ce == CacheItem.CacheState.PLAYING || ce == CacheItem.CacheState.STREAMING) && (!isTrackListPlaylist || !isTrackPlaying)) {
                                owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track is marked STREAMING or PLAYING according to
                        // how the service plays it, or PAUSED when paused; a stopped service
                        // leaves the status as is.
                        if (isTrackListPlaylist && isTrackPlaying) {
                            if (owner.audioService.isPlaying()) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState currentCacheState;
                                if (owner.audioService.isStreaming()) {
                                    cacheService = owner.audioCacheService;
                                    currentCacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheService = owner.audioCacheService;
                                    currentCacheState = CacheItem.CacheState.PLAYING;
                                }
                                cacheService.setStatus(fromUri, currentCacheState);
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service only file presence is reconciled; queued downloads and
                // playback statuses are left untouched.
                for (totalItems = owner.playlist.size(), i = 0; i < totalItems && !isCancelled(); ++i) {
                    AudioItem currentItem = owner.playlist.getItem(i);
                    if (currentItem != null) {
                        fromUri = currentItem.uri;
                        if (owner.audioCacheService.isCached(fromUri)) {
                            ci = owner.audioCacheService.getItem(fromUri);
                            if (ci.downloaded) {
                                cacheLocationFileExits = _isInternetAvailable && owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(ci.fileName)).exists();
                                if (!cacheLocationFileExits) {
                                    owner.audioCacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                cacheLocationFileExits = _isInternetAvailable && owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(ci.fileName)).exists();
                                if (cacheLocationFileExits) {
                                    owner.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed Boolean; the adapter is refreshed only when the task
            // was not cancelled, something changed and the list still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if (!"com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Turns the audio service's broadcasts into control and title updates; registered in onStart
     * and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so the controls keep describing the
            // list shown here.
            if (Radio175490.this.isPlayingPlaylist()) {
                int currentSeekPosition;
                if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                    intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);
                    // The STATE extra carries an AudioService.PlaybackState constant name, which
                    // valueOf turns back into the enum.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Radio175490.this.audioService != null) {
                                Radio175490.this.setTitleText(Radio175490.this.audioService.getNowPlayingText());
                            }

                            // The pause button is shown already while preparing, which lets the
                            // user pause before sound starts; blinking stops and the time is reset
                            // for the new track.
                            Radio175490.this.updatePlayButtons(true);
                            if (Radio175490.this.blinkRunner != null && Radio175490.this.timeText != null) {
                                Radio175490.this.blinkRunner.stop();
                                Radio175490.this.timeText.setVisibility(View.VISIBLE);
                            }

                            if (Radio175490.this.seekBar != null) {
                                Radio175490.this.seekBar.setProgress(0);
                            }

                            Radio175490.this.setTimeText("0:00");
                            break;
                        case Playing:
                            // refreshPlaybackUi restarts the once-a-second position loop that
                            // ended when playback last paused or stopped.
                            Radio175490.this.refreshPlaybackUi();
                            Radio175490.this.updatePlayButtons(true);
                            if (Radio175490.this.blinkRunner != null && Radio175490.this.timeText != null) {
                                Radio175490.this.blinkRunner.stop();
                                Radio175490.this.timeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Radio175490.this.updatePlayButtons(false);
                            if (Radio175490.this.blinkRunner != null) {
                                Radio175490.this.blinkRunner.start();
                            }
                            break;
                        case Stopped:
                            // onStop clears seekBar, so it is looked up again before being reset.
                            if (Radio175490.this.seekBar == null) {
                                Radio175490.this.seekBar = (SeekBar) Radio175490.this.findViewById(R.id.seekbar);
                            }

                            if (Radio175490.this.seekBar != null) {
                                Radio175490.this.seekBar.setProgress(0);
                            }

                            Radio175490.this.setTimeText("0:00");
                            Radio175490.this.updatePlayButtons(false);
                            if (Radio175490.this.blinkRunner != null && Radio175490.this.timeText != null) {
                                Radio175490.this.blinkRunner.stop();
                                Radio175490.this.timeText.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked when playback stops unless it already shows the
                            // no_track text.
                            if (Radio175490.this.statusText != null && !Radio175490.this.statusText.equals(Radio175490.this.getString(R.string.no_track))) {
                                Radio175490.this.setTitleText("");
                            }
                        default:
                            break;
                    }

                    // Every state change redraws the list so each row's play state indicator
                    // matches the service.
                    RecyclerView.Adapter adapter = Radio175490.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio175490.this.seekBar != null) {
                        // The position comes from the SEEK_POSITION extra, defaulting to 0 when
                        // absent.
                        currentSeekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                        Radio175490.this.seekBar.setProgress(currentSeekPosition);
                        Radio175490.this.setTimeText(TimeFormatter.format(currentSeekPosition));
                    } else {
                        currentSeekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                        Radio175490.this.setTimeText(TimeFormatter.format(currentSeekPosition));
                    }
                } else {
                    String subTitle;
                    if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        subTitle = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
                        // An empty now-playing text shows no_track; a non-empty one is blanked
                        // while the service is stopped and the title is not no_track. Example:
                        // stopped, title "Song A", new text "Song B" gives an empty title.
                        if (subTitle == null || subTitle.length() == 0) {
                            subTitle = Radio175490.this.getString(R.string.no_track);
                        } else if (Radio175490.this.audioService != null && Radio175490.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio175490.this.statusText != null && !Radio175490.this.statusText.equals(Radio175490.this.getString(R.string.no_track))) {
                            subTitle = "";
                        }

                        Radio175490.this.setTitleText(subTitle);
                    } else if (!"com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)) {
                        if ("com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
                            subTitle = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                            if (subTitle != null) {
                                Radio175490.this.setTitleText(subTitle);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's playlist, a missing one triggers expansion, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index;
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag is 1 when the service should be handed the new playlist and 0 when
                // there is no service or the service holds a different non-null playlist. Example:
                // a service with no playlist keeps 1, so the loaded playlist becomes the
                // service's.
                index = 1;
                if (Radio175490.this.audioService == null || Radio175490.this.audioService.getPlaylist() != null && !Radio175490.this.audioService.getPlaylist().isSameAs(Radio175490.this.playlist)) {
                    index = 0;
                }

                // A loaded playlist always gets repeat OFF and the shuffle mode stored in the
                // audio preferences, whatever it was saved with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio175490.this.getPlayMode();
                Playlist currentPlaylist = Radio175490_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio175490.this.playlist = currentPlaylist;
                    Radio175490.this.playlist.repeatMode = repeatMode;
                    Radio175490.this.playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is updated, so updateAdapter's
                    // autoplay check sees the service's playlist after the sync.
                    Radio175490.this.syncServicePlaylist(Radio175490.this.playlist);
                    Radio175490.this.updateAdapter();
                    // The loaded playlist is written back through the manager, which also makes it
                    // the manager's current playlist.
                    Radio175490.this.savePlaylist();
                    if (index != 0) {
                        Radio175490.this.audioService.setPlaylist(Radio175490.this.playlist);
                        Radio175490.this.audioService.playerType = 3;
                    }

                    Radio175490.this.refreshPlaybackUi();
                    // Blinking resumes when the service is already paused on this playlist, just
                    // as after binding.
                    if (Radio175490.this.audioService != null && Radio175490.this.isPlayingPlaylist() && Radio175490.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio175490.this.blinkRunner != null) {
                        Radio175490.this.blinkRunner.start();
                    }
                }
            } else if ("com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays
                // by expansion.
                Radio175490.this.refreshPlaylist();
            } else if ("com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that nothing is saved here, since
                // refreshPlaylist asks the manager to save after expanding, and the spinner is
                // stopped even when no playlist came back.
                index = 1;
                if (Radio175490.this.audioService == null || Radio175490.this.audioService.getPlaylist() != null && !Radio175490.this.audioService.getPlaylist().isSameAs(Radio175490.this.playlist)) {
                    index = 0;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio175490.this.getPlayMode();
                Playlist addedPlaylist = Radio175490_PlaylistManager.getCurrentPlaylist();
                if (addedPlaylist != null) {
                    Radio175490.this.playlist = addedPlaylist;
                    Radio175490.this.playlist.repeatMode = repeatMode;
                    Radio175490.this.playlist.shuffleMode = shuffleMode;
                    Radio175490.this.syncServicePlaylist(Radio175490.this.playlist);
                    Radio175490.this.updateAdapter();
                    if (index != 0) {
                        Radio175490.this.audioService.setPlaylist(Radio175490.this.playlist);
                        Radio175490.this.audioService.playerType = 3;
                    }
                }

                Radio175490.this.stopRefreshSpinner();
            } else if (!"com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                String errorType;
                if ("com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.ERROR".equals(action)) {
                    errorType = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
                    if (errorType != null) {
                        // The STATUS extra carries a PlaylistStatus constant name.
                        PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorType);
                        switch (errorStatus) {
                            case ERROR_EXPANDING:
                                Radio175490.this.stopRefreshSpinner();
                                break;
                            default:
                                break;
                        }
                    }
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
     * From API 23 writing system settings needs the user's explicit grant, which
     * Settings.System.canWrite reports; earlier versions are treated as already allowed.
     */
    private boolean canWriteSettings() {
        boolean status;
        if (Build.VERSION.SDK_INT >= 23) {
            status = Settings.System.canWrite(this);
        } else {
            status = true;
        }

        return status;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a manager reporting PHONE_TYPE_NONE makes
     * this false.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when external
     * storage is mounted read-write.
     */
    private static boolean isStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        boolean isExternalStorageMounted = "mounted".equals(storageState);
        return isExternalStorageMounted;
    }

    /**
     * ringtoneType is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Each failure
     * path shows a long toast instead of starting the service.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        // Checks run in order: external storage, playlist, valid index, item present, not a live
        // stream, and telephony for ringtones only. Example: a live stream chosen as a
        // notification sound shows unable_to_set_live_stream naming the notification sound.
        if (isStorageMounted()) {
            AudioItem ringtoneItem;
            if (this.playlist != null) {
                ringtoneItem = null;
                if (this.playlist.isValidIndex(index)) {
                    ringtoneItem = this.playlist.getItem(index);
                }

                if (ringtoneItem != null) {
                    String message;
                    if (ringtoneItem.type.isLiveStream()) {
                        message = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        message = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the ringtone
                        // type, and reports back with the RINGTONE_SET or ERROR broadcast
                        // registered in onStart.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        ringtoneIntent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    String message = this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts. Example: TYPE_ALARM
     * gives the alarm_sound string; any unlisted value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        // The type 3 is rejected here. Callers translate the alarm choice 3 into TYPE_ALARM before
        // it reaches this method.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
        }

        return this.getString(nameId);
    }

    @Override
    public void onRequestPermissionsResult(int permissionId, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as denied, just like a
        // refusal.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The request codes are the menu groups 1, 2 and 3. Group 3 means alarm, which maps to
        // TYPE_ALARM.
        switch (permissionId) {
            case 1:
                if (permissionGranted) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (permissionGranted) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (permissionGranted) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(permissionId, permissions, grantResults);
        }

        // The pending choice is cleared on every path, including codes passed on to super, so a
        // later grant cannot reuse a stale track index.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio175490_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed to the shared resolver to test whether the parent can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets up the controls and list, restores saved dialog and spinner state, reads the autoplay
     * extras, then obtains the playlist either from the manager service or directly from resource
     * arrays, and finally shows the ad banner and applies colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio175490_activity_title);

        // The music_controls stub is filled with radio_controls; with the inflated id set to -1
        // (View.NO_ID) the inflated root keeps the id declared in its own layout, and the stub is
        // hidden if inflation returns nothing.
        ViewStub vs = (ViewStub) this.findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(-1);
            View inflatedView = vs.inflate();
            if (inflatedView == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each control button is looked up only when not already found and is wired only if the
        // layout has it, so layouts lacking a button still work.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The rows do not change the list's size, so fixed size lets RecyclerView skip relayout of
        // the list itself on item changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultStationId(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when the dialog was showing or a fetch was in
            // progress; it then makes a playlist load ask for a maximum age of 0 instead of one
            // day.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service binds and refreshPlaybackUi
            // runs.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // The explicit track is honoured only on a fresh launch; after a rotation the extra
            // stays in the intent but is ignored.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Reopening from the notification must not start the first track, and neither must a
        // recreation from saved state.
        this.autoPlayFirstTrack = savedInstanceState == null && !fromNotification;
        // If the manager is still loading from an earlier instance, no second load is started; the
        // result will arrive through the PLAYLIST_* broadcasts once the receiver is registered.
        if (!Radio175490_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio175490_track_types, R.array.Radio175490_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    // 86,400,000 ms is 24 hours (24 x 60 x 60 x 1000), the maximum age allowed for
                    // the saved playlist file on a normal start.
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the track resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.tag = "Radio175490" + "/" + "radio_playlist_15";
                pe = pe.addTracks(this, R.array.Radio175490_track_files, R.array.Radio175490_track_titles, R.array.Radio175490_track_descriptions, R.array.Radio175490_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = this.getPlayMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClassName = this.getClass().getName();
                this.playlist = pe.build();
                this.updateAdapter();
            }
        } else {
            // While a load is running, the expandable and refresh flags are computed only on a
            // fresh launch; a recreated activity keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio175490_track_types, R.array.Radio175490_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }

            // A refresh started before a rotation is still running, so the spinner is requested
            // again.
            if (Radio175490_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the control colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog _progressDialog;
        // Dialog 2 shows the track details and dialog 3 is the indeterminate progress shown while
        // they are fetched; other ids go to super.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later state save does not record
                // the dialog as open.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio175490.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio175490.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                _progressDialog = new ProgressDialog(this);
                dialog = _progressDialog;
                _progressDialog.setMessage(this.getString(R.string.getting_track_info));
                _progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup.
                _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio175490.this.trackInfoTask != null) {
                            Radio175490.this.trackInfoTask.cancel(true);
                            Radio175490.this.trackInfoTask = null;
                            Radio175490.this.pendingTrackInfoItem = null;
                            Radio175490.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is allowed the share item is shown as an action with its icon; otherwise it
        // is removed from the menu.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist is expandable; a spinner requested
        // before the menu existed is started now that the item is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its listener does not reopen dialogs for this instance, and
        // the pending item is cleared together with the service reference.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean itemWasHandled = false;
        switch (id) {
            case R.id.goto_current_track:
                // This item only shows a no_current_track toast and does not change the playlist.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemWasHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemWasHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemWasHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemWasHandled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Share text prefers the service's now-playing text, plus the current item's uri when
            // it is a URL; otherwise the playlist's current item; otherwise "listening to" the
            // station name. Example: title "Song A" gives the listening_to text for "Song A", then
            // a space and the uri.
            case R.id.share: {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackText(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, StationNames.getStationName(this, this.stationId));
                }

                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                itemWasHandled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                itemWasHandled = true;
                break;
            // The list position is saved before re-expanding, so updateAdapter can scroll back to
            // it when the new playlist arrives.
            case R.id.refresh:
                this.saveListState();
                this.refreshPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                itemWasHandled = true;
                break;
            default:
                break;
        }

        // The shuffle choices leave itemWasHandled false, so they are also passed on to super
        // after being applied here.
        if (!itemWasHandled) {
            itemWasHandled = super.onOptionsItemSelected(item);
        }

        return itemWasHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves the list position and player state on every pause, so they are available when the
        // playlist is shown again.
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Refreshes the player type, binds the audio service unless a bind exists or is pending,
     * registers the three broadcast receivers, and refreshes the controls from whatever the
     * service already knows.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // audioServiceBinding keeps a second bind from being started while one is still pending.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            // The bind intent carries the START action and the PLAYER_TYPE extra; BIND_AUTO_CREATE
            // creates the service if it is not yet running.
            Intent serviceIntent = new Intent("com.ixlevan.jabarradios.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so registrations stay paired.
        if (this.audioReceiver == null) {
            filter = new IntentFilter();
            filter.addAction("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter();
            filter.addAction("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter();
            filter.addAction("com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.jabarradios.Radio175490.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // If the service is already bound this updates the controls at once; otherwise
        // onServiceConnected does it when the bind completes.
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (this.playlistIsExpandable && !Radio175490_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding here pairs with the bind in onStart; both flags are cleared so the next
        // onStart binds again.
        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing trackTitle makes the next refreshPlaybackUi read the now-playing text from the
        // service again, and clearing seekBar makes later updates look the views up afresh.
        this.trackTitle = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is stored and restore falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no toolbar background colour; otherwise the controls bar takes the toolbar's
        // background.
        if (backgroundColor != -1) {
            this.toolbarBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }

        this.applyColors(textColor);
    }

    private void applyColors(int textColor) {
        // With textColor -1 the control colour is the colour contrasting with the toolbar theme's
        // primary colour; if the theme attribute is missing, controlsColor keeps its previous
        // value.
        if (textColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, theme));
                this.controlsColor = textColor;
            }
        } else {
            this.controlsColor = textColor;
        }

        // secondaryColor starts equal to the control colour and is adjusted against the toolbar's
        // primary colour when a toolbar theme exists.
        this.secondaryColor = this.controlsColor;
        int toolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbar != 0) {
            int _context2 = ThemeUtils.getPrimaryColor(this, toolbar);
            this.secondaryColor = ThemeUtils.adjustForBackground(_context2, this.controlsColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which replaces their colour and
        // keeps their shape; the title and time texts take the same colour.
        ImageView play;
        play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }

        play = (ImageView) this.findViewById(R.id.pause);
        if (play != null) {
            play.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlsColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlsColor);
        }

        ImageView stop = (ImageView) this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 the views are filled from the trackInfo* fields each time the dialog is
        // shown; for dialog 3 the lookup for pendingTrackInfoItem is started.
        if (id == 2) {
            // Each section, artist, album, year, stream status and description, shows its heading,
            // rule and text when the value is non-empty and hides all three (GONE) otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title.setText(this.trackInfoTitle);
                    } else {
                        title.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View hd = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (hd != null) {
                        hd.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hd != null) {
                        hd.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hd = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (hd != null) {
                        hd.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hd != null) {
                        hd.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hd = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (hd != null) {
                        hd.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hd != null) {
                        hd.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hd = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (hd != null) {
                        hd.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hd != null) {
                        hd.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hd = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (hd != null) {
                        hd.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the description text is laid
                            // out; scrolling earlier would find no content height to scroll into.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Radio175490.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (hd != null) {
                        hd.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            // With no item to look up, the progress dialog is removed in a posted runnable, after
            // the current showDialog call has finished.
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio175490.this.removeDialog(3);
                        }
                    });
                }

                return;
            }

            // Live streams fetch stream status with StreamInfoTask unless the uri matches
            // lastBadHtml, in which case the details are shown at once with an empty status.
            if (item.type.isLiveStream()) {
                if (this.isNewHtml(item.uri)) {
                    this.pendingTrackInfoItem = item;
                    StreamInfoTask.ResultListener streamListener = new Radio175490StreamInfoListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(streamListener);
                    this.trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    ShoutcastStatus status = ShoutcastStatus.empty();
                    this.showTrackInfo(item, status);
                }
                return;
            }

            // Files are fetched by AssetInfoTask for packaged assets or RemoteInfoTask otherwise;
            // both report through the same listener.
            this.pendingTrackInfoItem = item;
            TrackInfoTask.Listener fileListener = new Radio175490TrackInfoListener(this, item);
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(fileListener);
                this.trackInfoTask = task;
                try {
                    String remotePath = item.uri;
                    String assetsFolder = this.playlist != null ? this.playlist.folder : null;
                    // The asset path is the playlist folder plus "/" plus the uri when a folder is
                    // set. Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; with no
                    // folder it is just "a.mp3".
                    String path = assetsFolder != null && !"".equals(assetsFolder) ? assetsFolder + "/" + remotePath : remotePath;
                    task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                } catch (IOException e) {
                    e.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingTrackInfoItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio175490.this.removeDialog(3);
                                Radio175490.this.showTrackInfo(item, ShoutcastStatus.empty());
                            }
                        });
                    }
                }
                return;
            }

            RemoteInfoTask task = new RemoteInfoTask(fileListener);
            this.trackInfoTask = task;
            task.execute(new String[]{item.uri});
        }

    }

    /**
     * Expanding the refresh item's action view shows the spinner; without the item yet, the
     * request is kept in startProgressWhenActionReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner() {
        boolean f;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            f = false;
        } else {
            f = true;
        }

        this.startProgressWhenActionReady = f;
    }

    /**
     * The pending request is dropped too, so a menu created later does not start a spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenActionReady = false;
    }

    /**
     * Acts only when the service plays this playlist; with a track, it sets the title if
     * trackTitle is unset, shows the position and restarts the progress loop while playing, and in
     * every case matches the buttons to the playing state.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            int currentSeekPosition;
            if (this.audioService.hasTrack()) {
                // The title is taken from the service only after trackTitle was cleared, by onStop
                // or playTrack, so later refreshes do not overwrite text set by broadcasts.
                if (this.trackTitle == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }

                currentSeekPosition = this.audioService.getCurrentPosition();
                if (currentSeekPosition != -1) {
                    this.setTimeText(TimeFormatter.format(currentSeekPosition));
                } else {
                    this.setTimeText("0:00");
                }

                // The progress loop's first tick is one second away.
                if (this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        boolean shouldPlay;
        // The pause button shows only when the service is playing this playlist. Example: the
        // service playing another playlist leaves the play button visible here.
        if (isPlaying && this.isPlayingPlaylist()) {
            shouldPlay = true;
        } else {
            shouldPlay = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (shouldPlay) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (shouldPlay) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The time view is looked up lazily and silently skipped when the layout lacks it.
     */
    private void setTimeText(String text) {
        if (this.timeText == null) {
            this.timeText = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeText != null) {
            this.timeText.setText(text);
        }

    }

    private void setTitleText(String text) {
        // statusText is stored before the view lookup, so the saved state and the Stopped checks
        // see the text even when no title view exists.
        this.statusText = text;
        if (this.trackTitle == null) {
            this.trackTitle = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitle != null) {
            this.trackTitle.setText(text);
        }

    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            Intent intent;
            if (viewId == R.id.play) {
                // Play hands this playlist to the service and starts from the playlist's current
                // index, or index 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int targetIndex = 0;
                    if (this.playlist != null) {
                        targetIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", targetIndex);
                    intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the playlist's cursor moves and the list is redrawn to show it.
                if (this.isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode and confirms with a toast.
                if (this.getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // treating a missing playlist as OFF.
                switch (currentRepeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Each context item's id is the row position and its group id the action; an id of -1 is
     * passed to super unhandled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int which = item.getItemId();
        if (which != -1) {
            AudioItem audioItem;
            Intent serviceIntent;
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    // The ringtone groups need write-settings access first; with it the
                    // storage-permission step runs, without it the user is sent to the system
                    // settings screen and the flow continues in onActivityResult.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, which);
                        } else {
                            this.requestWriteSettingsForRingtone(1, which);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, which);
                        } else {
                            this.requestWriteSettingsForRingtone(2, which);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, which);
                        } else {
                            this.requestWriteSettingsForRingtone(3, which);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(which);
                            if (audioItem != null) {
                                String trackText = this.buildTrackText(audioItem);
                                // When the built text is empty, the share falls back to "listening
                                // to" the station name.
                                if (trackText.length() == 0) {
                                    trackText = this.getString(R.string.listening_to, StationNames.getStationName(this, this.stationId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(which);
                        if (audioItem != null) {
                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(which);
                        // Download-then-play applies only to downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two fresh request codes are used because PendingIntents that target
                            // the same service with equal request codes and matching intents would
                            // resolve to the same PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            serviceIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", which);
                            serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", playlist.id);
                            }

                            serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX", Radio175490_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", title);
                            }

                            intent = Radio175490_PlaylistManager.createLoadIntent(this, "Radio175490_playlist.json");
                            // The play intent carries a PendingIntent that runs the manager's load
                            // of Radio175490_playlist.json, and the whole play intent is wrapped
                            // as the autoplay PendingIntent handed to the cache service.
                            serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service queues the download directly with
                                // autoplay; otherwise the same request is sent as a DOWNLOAD
                                // intent with the AUTOPLAY extra.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent service = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                    service.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                                    service.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(service);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(which);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Plain download without autoplay, again falling back to an intent
                            // when the cache service is not bound.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
                                this.startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(which);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(which);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the service's current track
                    // on this same playlist; any other row is ignored.
                    if (this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(which))) {
                        this.audioService.playerType = 3;
                        this.audioService.setResumePosition(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(which))) {
                        this.audioService.playerType = 3;
                        this.audioService.setResumePosition(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // For the row being played, playback is stopped before its cached size is
                        // reset to 0; other rows only have their size reset, and only with a bound
                        // cache service.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(which)) {
                            this.audioService.playerType = 3;
                            this.audioService.setResumePosition(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setSize(this.playlist.getKey(which), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getKey(which), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(which);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                this.startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get an empty menu; the group ids used here are the ones
        // onContextItemSelected switches on.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem currentItem = this.playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check startSetRingtone
            // applies.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", which gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Moves the playlist cursor to the target, looks the item up through the adapter, then hands
     * the playlist to the service and sends a play intent for that index; nothing is sent when the
     * item or the service is missing.
     */
    private void playTrack(int targetIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(targetIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(targetIndex);
        }

        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setResumePosition(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", targetIndex);
                this.startService(intent);
                // Clearing trackTitle makes the following refreshPlaybackUi read the new track's
                // title from the service.
                this.trackTitle = null;
                // If the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected then refreshes the controls.
                if (!this.audioServiceBound) {
                    this.audioServiceBinding = true;
                    this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackUi();
                }
            }

        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the saved scroll position,
     * then performs the one-time autoplay when a service is bound; without a service the
     * connection callback does it instead.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio175490));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. Example: autoPlayTrack 2 with a stopped service plays track 2, then
                // both autoplay flags are cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no explicit track and no first-track request there is nothing to clear, so
                // the method returns early.
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirstTrack = false;
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track that is currently playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service's playlist differs from this one but describes the same list as
                // the new playlist, its current index is carried over; a service playlist
                // describing some other list is left untouched and the method returns.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the playing item;
                    // otherwise the playing item is searched in the new playlist, first as an item
                    // and then by uri. Example: index 4 no longer holds the current item, which is
                    // found at 2, so the new playlist's index becomes 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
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
                // The new playlist takes the service's player state before it is handed over.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager service to load Radio175490_playlist.json if it is no older than the given
     * age in milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long initialPeriod) {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175490.PlaylistManager.action.LOAD", null, this, Radio175490_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175490_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", initialPeriod);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175490.PlaylistManager.action.SAVE", null, this, Radio175490_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175490_playlist.json");
        // The manager saves whatever playlist is its current one, so that slot is set before the
        // SAVE intent is sent.
        Radio175490_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void refreshPlaylist() {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175490.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio175490_PlaylistManager.class);

        // The expander gets no tracks here; the empty playlist only carries tag, source, modes and
        // owner, and the manager fills it from the four resource arrays named in the intent.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.tag = "Radio175490" + "/" + "radio_playlist_15";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = this.getPlayMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = this.getClass().getName();
        Playlist playlist = pe.build();
        Radio175490_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175490_track_files);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175490_track_titles);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175490_track_descriptions);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175490_track_types);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175490_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handling does not
        // save again.
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * True when the service's playlist describes the same list as this activity's; broadcasts,
     * buttons and autoplay all use this test.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist;
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            playingPlaylist = true;
        } else {
            playingPlaylist = false;
        }

        return playingPlaylist;
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, appends the uri for URL
     * items, uses the uri alone when there is no title, and wraps the result in the listening_to
     * text. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
     */
    private String buildTrackText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasTitle) {
                text = title;
                if (hasAlbum || hasArtist || hasYear) {
                    String extraInfo = "(";
                    if (hasAlbum) {
                        extraInfo = extraInfo + album;
                        if (hasArtist) {
                            extraInfo = extraInfo + ", " + artist;
                        }

                        if (hasYear) {
                            extraInfo = extraInfo + ", " + year;
                        }
                    } else if (hasArtist) {
                        extraInfo = extraInfo + artist;
                        if (hasYear) {
                            extraInfo = extraInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        extraInfo = extraInfo + year;
                    }

                    extraInfo = extraInfo + ")";
                    text = text + " " + extraInfo;
                }

                if (audioItem.isUrl()) {
                    text = (text.length() > 0 ? text + " " : text) + audioItem.uri;
                }
            } else {
                String desc = audioItem.uri;
                if (desc != null && desc.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        text = this.getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, then stores its enum
     * name under PLAYLIST_MODE, where getPlayMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * A stored mode wins; without one the activity's playlist, then the service, then SEQUENTIAL
     * supply it.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode playlistMode = null;
        String savedMode = this.getAudioPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * The service gets the mode through its setter, the local playlist directly, and the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri returns false.
     */
    private boolean isNewHtml(String uri) {
        boolean get7Info;
        if (uri != null && !uri.equals(this.lastBadHtml)) {
            get7Info = true;
        } else {
            get7Info = false;
        }

        return get7Info;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (the layout manager
     * returns -1), together with the playlist's player state and current track.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // getPreferences uses a file private to this activity class; mode 0 is MODE_PRIVATE.
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Scrolls to the saved row, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * A preferences file shared under one fixed name, so shuffle and repeat choices apply to every
     * screen reading it.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart the manager's last status decides: EXPANDED re-expands from resources,
        // SAVED reloads the file with a one-day maximum age, and any other status does nothing.
        if (this.playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio175490_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Static entry points that let the info-task listeners in this package reach the activity's
     * track-info state.
     */
    static void showTrackInfo(Radio175490 activity, AudioItem audioItem, ShoutcastStatus shoutcastStatus) {
        activity.showTrackInfo(audioItem, shoutcastStatus);
    }

    static void resetTrackInfo(Radio175490 activity) {
        // Only drops the task reference.
        activity.trackInfoTask = null;
    }

    static void syncTrackInfoFlags(Radio175490 activity) {
        // Only clears the pending item.
        activity.pendingTrackInfoItem = null;
    }

    static void refreshTrackInfoViews(Radio175490 activity) {
        // Only resets the dialog's scroll offset to 0.
        activity.trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog, fills
     * the info fields and opens dialog 2; artist, album and year are cleared and the description
     * comes from the item.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus shoutcastStatus) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio175490.this.removeDialog(3);
                    String shoutcastInfo;
                    // With a non-empty stream status, a non-empty stream title is added to the
                    // item title after two line separators, and a status block is built from
                    // online state, listeners, peak, maximum and bitrate.
                    if (shoutcastStatus != null && shoutcastStatus != ShoutcastStatus.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (shoutcastStatus.getTitle().length() > 0) {
                            Radio175490.this.trackInfoTitle = audioItem.title + separator + separator + shoutcastStatus.getTitle();
                        } else {
                            Radio175490.this.trackInfoTitle = audioItem.title;
                        }

                        // Any non-zero status reads as online, zero as offline.
                        String statusLine = Radio175490.this.getString(shoutcastStatus.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersLine = Radio175490.this.getString(R.string.metadata_current_listeners, new Object[]{shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners});
                        String peakListenersLine = Radio175490.this.getString(R.string.metadata_peak_listeners, new Object[]{shoutcastStatus.peakListeners});
                        String maxListenersLine = Radio175490.this.getString(R.string.metadata_max_listeners, new Object[]{shoutcastStatus.maxListeners});
                        String bitrateLine = Radio175490.this.getString(R.string.metadata_bitrate, new Object[]{shoutcastStatus.bitrate});
                        shoutcastInfo = statusLine + separator + currentListenersLine + separator + peakListenersLine + separator + maxListenersLine + separator + bitrateLine;
                    } else {
                        Radio175490.this.trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }

                    Radio175490.this.trackInfoShoutcast = shoutcastInfo;
                    Radio175490.this.trackInfoArtist = "";
                    Radio175490.this.trackInfoAlbum = "";
                    Radio175490.this.trackInfoYear = "";
                    Radio175490.this.trackInfoDescription = audioItem.description;
                    Radio175490.this.trackInfoScrollY = 0;
                    Radio175490.this.showingTrackInfo = true;
                    Radio175490.this.showDialog(2);
                    Radio175490.this.isNewHtml(audioItem.uri);
                }
            });
        }

    }

    /**
     * Records the menu group and track, then requests storage permission, showing the rationale
     * first when Android asks for it; the request code is the menu group, which
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE; only
                        // the positive button requests the permission, and every other outcome
                        // clears the pending choice.
                        switch (which) {
                            case -2:
                                Radio175490.this.pendingRequestCode = -1;
                                Radio175490.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio175490.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio175490.this.pendingRequestCode);
                                break;
                            default:
                                Radio175490.this.pendingRequestCode = -1;
                                Radio175490.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio175490.this.pendingRequestCode = -1;
                        Radio175490.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale, the request is made directly and the result returns through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }

        // Menu group 3 maps to TYPE_ALARM.
        switch (ringtoneType) {
            case 1:
                this.startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Records the choice and offers to open the system's write-settings screen for this package;
     * request code 50 brings the result back to onActivityResult, and the pending values stay set
     * until then.
     */
    private void requestWriteSettingsForRingtone(int ringtoneType, int index) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio175490.this.pendingRequestCode = -1;
                        Radio175490.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
                        Radio175490.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio175490.this.pendingRequestCode = -1;
                        Radio175490.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio175490.this.pendingRequestCode = -1;
                Radio175490.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen with access granted, a pending choice continues into
        // the storage-permission step; without access the choice is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
