/*
 * Drives a playlist screen for radio tracks. It builds the Playlist straight from resource arrays,
 * or asks the Radio175497_PlaylistManager service to load or expand it, with the results coming
 * back as local broadcasts. It shows the playlist in a RecyclerView and controls playback by
 * binding to AudioService and sending it action intents. Once the binding connects, the playlist
 * object is handed to the service, and AudioServiceReceiver keeps the buttons, title, time and
 * blink state in step with the service's broadcasts. Context menu actions carry the action in the
 * group id and the track position in the item id. They lead to ringtone setting through permission
 * prompts, sharing, cache downloads and a two-dialog track info flow. Binding and receivers are
 * set up in onStart and torn down in onStop, while the dialog and refresh state survives
 * recreation through onSaveInstanceState.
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
import android.media.MediaMetadataRetriever;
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
import java.util.Map;

/**
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener handed to each PlaylistAdapter it creates in refreshAdapter.
 */
public class Radio175497 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentActivityResolver themeResolver = new AndromoActivity.ParentActivityResolver();

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted as the background of the
     * music controls; it keeps its last value when a swatch of -1 arrives.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle so it survives recreation under "StatusText";
     * the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Null until audioConnection delivers the service, and nulled again in onDestroy; nearly every
     * playback path tests it first and does nothing when it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache binding; it is flipped by cacheConnection's callbacks.
     */
    private boolean cacheConnected;
    /**
     * When this is null, the download, delete and play-after-download actions fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each of the receivers below is created and registered in onStart and unregistered and nulled
     * in onStop. The null check in onStart keeps a receiver from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass cannot touch the list after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is zeroed whenever new info is shown, captured in
     * onSaveInstanceState and reapplied in onPrepareDialog, so a recreated dialog reopens at the
     * same place.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the track info dialog displays. A null or empty value makes
     * onPrepareDialog hide that section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind the progress dialog (id 3). It is saved as a
     * parcelable, so after recreation onCreate treats the fetch as something to resume.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once results are shown.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * isNewHtml compares a URI against this value, and it is carried across recreation under
     * "LastBad7Html"; volatile makes a write from any thread visible to the UI thread's reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that needs expanding. It decides whether
     * onCreate loads through the manager, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It lets the first track
     * start once both the playlist and the service are present, and is cleared after that first
     * check.
     */
    private boolean autoPlayOnStart;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action's menu item. It is null before the options menu exists and when
     * needRefresh removed the item, so showRefreshMenu and hideRefreshMenu check it before acting.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshMenu request made before the menu item existed; onCreateOptionsMenu
     * replays it once the item is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK and cancel clear it,
     * and onCreate restores it so a recreated screen knows to show the info again.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. It can be replaced by the manager's loaded or expanded playlist,
     * or by the service's own instance when onServiceConnected finds the two are the same list.
     */
    private Playlist playlist;
    private CacheStatusHelper cacheServiceHandle;
    /**
     * These views are looked up lazily and cached; a null field means look it up again. onStop
     * drops seekBar and trackTitleView, and playTrack drops trackTitleView so syncPlaybackUi
     * rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet chosen; onCreate fills it from StationNames.getDefaultStationId. Both share
     * paths pass it to StationNames.getStationName for the fallback text.
     */
    int accentColor = -1;

    /**
     * Holds the ringtone request (1 ringtone, 2 notification, 3 alarm) and track position across
     * the permission dialogs and system screens. Both are -1 when nothing is pending and are reset
     * after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and texts; applyToolbarColors replaces this starting value with a
     * theme or accent colour.
     */
    private int themeColor = 0xdfffffff;
    private int themeColorAlt = 0xdfffffff;
    /**
     * serviceBound reflects a live connection, while bindRequested blocks a second bindService
     * call while one is still pending. onStop clears both after unbinding so the next onStart
     * binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by each blinkTimer tick to alternate the time text between shown and hidden.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as
     * showTrackInfo's dialog work, run on the main thread whatever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means
     * none. onServiceConnected or refreshAdapter consumes it, whichever first has both the
     * playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the bound AudioService, wires up the playlist and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds the service through serviceReference; calling get() on it can yield
            // null, which the checks below allow for.
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceReference.get();
            serviceBound = true;

            // Brings the buttons, title and time up to date at once, in case the service was
            // already playing this playlist before the screen was created.
            syncPlaybackUi();

            // A paused service gets the blinking time display immediately, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Decides which playlist instance both sides share: an empty service takes ours, and a
            // service holding the same list makes us adopt its instance.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has nothing queued, so it takes this playlist with player type 3 and
                // without resuming a saved position.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // The service instance already carries the playback state, such as the current
                    // index, so the activity and the adapter switch to it and both sides stay one
                    // object.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // && binds tighter than ||: autoplay is allowed when the service is stopped, or
                // when it is paused on a different playlist. A service paused on this same
                // playlist stays paused.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // A specific requested track takes priority; both autoplay requests are cleared
                // whether or not playback starts, so neither fires a second time from
                // refreshAdapter.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // With no specific track requested, a fresh launch starts from the first track, at
                // index 0, under the same stopped-or-paused-elsewhere rule.
                if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and has it load its stored state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheConnected = true;

            // saveCacheKey is given the shared cache file name before loadIfNotMissing reads this
            // screen's own cache file.
            audioCacheService.saveCacheKey("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio175497_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Both the flag and cacheServiceHandle are cleared when the cache service goes away.
            cacheConnected = false;
            cacheServiceHandle = null;
        }
    };

    // Toggles the visibility of the current time while the timer runs
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks that arrive before the time view has been looked up do nothing.
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipping after applying means the next tick does the opposite, so the view
                // alternates between visible and invisible.
                blinkState = !blinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        // Runs every second
        @Override
        public void run()
        {
            // With no service bound the runnable does nothing and does not reschedule itself,
            // which ends the loop.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has no position to report, and the time
                    // text falls back to 0:00.
                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The runnable reschedules itself a second later only while playing. Pausing
                    // or stopping ends the loop, and syncPlaybackUi starts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar, only the time text is updated, and the view that shows it
                // carries the next one-second post.
                int position = audioService.getCurrentPosition();

                if (position != -1)
                {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one track and returns it wrapped in the listening_to string. With
     * a null item, or an empty title and URI, an empty description is wrapped.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                // Album, artist and year each count only when non-null and non-empty, and only
                // those present go into the parentheses, separated by commas.
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);

                // Example: title "Song" with no album, artist "Band" and year "1999" gives "Song
                // (Band, 1999)"; a title with none of the three stays just "Song".
                if (hasAlbum || hasArtist || hasYear)
                {
                    StringBuilder sb = new StringBuilder();

                    sb.append(itemTitle);
                    sb.append(" (");

                    if (hasAlbum)
                    {
                        sb.append(itemAlbum);
                        if (hasArtist)
                        {
                            sb.append(", ");
                            sb.append(itemArtist);
                        }
                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(itemYear);
                        }
                    }
                    else if (hasArtist)
                    {
                        sb.append(itemArtist);
                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(itemYear);
                        }
                    }
                    else if (hasYear)
                    {
                        sb.append(itemYear);
                    }
                    sb.append(')');
                    itemTitle = sb.toString();
                }
                // URL items add the address after the title, so "Song" with URI u becomes "Song
                // u"; other items use the title alone.
                if (item.isUrl())
                    description = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                else
                    description = itemTitle;
            }
            else
            {
                // With no title, the URI alone is the description; an empty URI leaves the
                // description empty.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)
                    description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the pending request, then makes sure external storage write permission is granted
     * before setting the ringtone. It either prompts, lets onRequestPermissionsResult finish, or
     * finishes at once when permission is already held.
     */
    private void requestRingtonePermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // When the permission is missing, the rest of the work moves to onRequestPermissionsResult
        // under the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK goes on to the system permission prompt with the stored request code; any
                // other button drops the pending request.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio175497.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                // Dismissing the explanation dialog without pressing a button also drops the
                // pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
                return;
            }

            // No explanation needed; the result will be handled in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission is already granted, so the request code maps straight to a RingtoneManager
        // type: 1 ringtone, 2 notification, 3 alarm; any other code does nothing.
        switch (requestCode)
        {
            case 1:
                setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is complete either way, so the pending values return to -1.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age.
     * The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void schedulePlaylistLoad(long maxAge)
    {
        // Load the playlist file (if it exists)
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175497.PlaylistManager.action.LOAD",
                null, Radio175497.this, Radio175497_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175497_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the info for a live stream. It can be called from any thread, because all dialog and
     * field work is posted to handler and runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
    {
        // The fetch is over, so clearing these first stops onSaveInstanceState from saving an item
        // that would restart the fetch after recreation.
        trackInfoLoader = null;
        gettingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removes the progress dialog (id 3) before the info dialog (id 2) appears.
                    removeDialog(3);

                    trackInfoShoutcast = "";

                    // ShoutcastStatus.empty() is compared by reference, so only that exact object,
                    // or null, skips the stream statistics.
                    if (status != null && status != ShoutcastStatus.empty())
                    {
                        String separator = System.getProperty("line.separator");

                        // A non-empty stream title goes below the item title after a blank line.
                        // For example "Station" and "Song" give "Station", an empty line, then
                        // "Song".
                        if (status.getTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + status.getTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder sb = new StringBuilder();
                        // A non-zero status selects the online text; the four lines after it take
                        // listener counts and the bitrate from the status fields.
                        sb.append(getString(status.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)).append(separator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                status.currentListeners, status.uniqueListeners)).append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                status.peakListeners)).append(separator);
                        sb.append(getString(R.string.metadata_max_listeners,
                                status.maxListeners)).append(separator);
                        sb.append(getString(R.string.metadata_bitrate,
                                status.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are cleared, so those sections stay hidden for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies the fields set above into
                    // the dialog's views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    void resetTrackInfo()
    {
        trackInfoLoader = null;
    }

    void refreshTrackInfoView()
    {
        gettingTrackItem = null;
    }

    void updateTrackInfoFields()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, which may be separate
     * objects. It saves the mode under PLAYLIST_MODE, where getPlaylistMode finds it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit() writes synchronously, so a getPlaylistMode call made right after sees
                // the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets repeat through the service's own setter and on the activity's playlist, then stores the
     * mode name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same listener serves both buttons, so each caller tells OK from Cancel by the button
     * argument; dismissing without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons, looking either up lazily if it has not been
     * found yet.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = (isPlaying && isPlayingThisPlaylist());  // screen could have previously been destroyed

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves a cache file name to a full path through the cache service and checks it on disk. A
     * missing service or an empty name counts as no file.
     */
    private boolean cachedFileExists(String filePath)
    {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI is never new.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then asks for confirmation before opening the system screen that
     * grants permission to change system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the permission settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app. Request code 50
                        // sends the return to onActivityResult, which continues with
                        // requestRingtonePermission.
                        intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    // Aligns the service with a freshly loaded playlist, keeping the current track if possible
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Nothing happens without both a service and a loaded playlist. When the service has no
        // playlist, it is handed the loaded one directly.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // prepareComparison is called before matches, the comparison that decides whether
                // any index work is needed.
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(playlist))
                {
                    // When the service's list is neither a match for ours nor the same as the
                    // loaded one, it is playing something else and is left untouched.
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                        return;

                    // The service's current index is kept if it still points at the item actually
                    // playing. Otherwise the playing item is looked up in the loaded list, first
                    // as an item and then by URI, with -1 if it is absent.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentService = audioService.getCurrentItem();
                        if (currentService != null)
                        {
                            index = loadedPlaylist.indexOf(currentService);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUri(currentService.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Only a valid index moves the loaded playlist's position; a -1 result leaves
                    // its current index as it was.
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                // The loaded playlist takes on the live playback state, so the list shows the
                // right playing or paused marker.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text, and creates the shared Toast on first use with an empty message
     * that setText then replaces.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * rawColor -1 means no accent is given, so the tint becomes a colour contrasting with the
     * toolbar theme's primary colour; any other value is used as given.
     */
    private void applyToolbarColors(int rawColor)
    {
        if (rawColor == -1)
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                int context = ThemeUtils.getPrimaryColor(this, theme);
                themeColor = ThemeUtils.getContrastingColor(context);
            }
        }
        else
        {
            themeColor = rawColor;
        }

        // The alternative colour starts equal to the main one and is adjusted against the
        // toolbar's primary colour when a toolbar theme attribute is present.
        themeColorAlt = themeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            int context = ThemeUtils.getPrimaryColor(this, theme);
            themeColorAlt = ThemeUtils.adjustForBackground(context, themeColor);
        }

        // Tints the play, pause and stop icons and colours the title and time texts. Views missing
        // from the layout are skipped.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * position holds an item and that the item is not a live stream. It then hands the item,
     * folder and type to SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony, so devices without a phone radio are refused
                    // here. Notification and alarm sounds do not need it.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work runs in SetRingtoneService, which reports back through the
                    // RINGTONE_SET and ERROR actions that SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use; when the layout has no such view, the text is dropped.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Moves the playlist to the position, then, if the adapter has an item there and the service
     * exists, hands the whole playlist to the service and starts its play action for that index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The adapter supplies the item. With no adapter, or no item at that position, only the
        // playlist's index moves and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio175497.this, audioService.getClass());
            // TRACK_INDEX tells the service which entry of the playlist it was just given should
            // start.
            intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes syncPlaybackUi fetch the new now-playing text
            // instead of keeping the old title.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI once the binding arrives.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Stores the title in statusText even when the view is missing, so the text survives
     * recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value; the callers
     * here pass one of the three types.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName()
    {
        return ("Radio".toLowerCase() + '_' + "event");
    }

    /**
     * Places an empty template playlist, which carries the tag, shuffle, repeat and owner, in the
     * manager's shared slot, then asks the manager to fill it from the resource arrays and save
     * it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175497.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio175497_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.tag = "Radio175497/radio_playlist_22";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the saved preference. Repeat starts OFF, as the playlist receivers
        // also force it to.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio175497_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175497_track_files);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175497_track_titles);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175497_track_descriptions);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175497_track_types);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175497_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh indicator stays on until PLAYLIST_EXPANDED arrives or an ERROR broadcast
        // reports ERROR_EXPANDING.
        showRefreshMenu();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It restores the saved
     * scroll position, then handles a pending autoplay once the service is also known.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times: as context, item-click listener and context-menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio175497));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restoring after the data changes places the list at the index saved in onPause or before
        // a refresh.
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Autoplay the track that was requested
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always gets the track, and a
                // paused service only when it holds another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !sameQueue)
                    playTrack(autoPlayTrack);
                // The requested track is consumed even when the service was busy, so it cannot
                // start later unexpectedly.
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayOnStart)
                    return;
                // Autoplay from the beginning of the current playlist
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameQueue)
                    playTrack(0);
            }
            // Reached after either branch with a playlist and service, so the launch autoplay
            // happens at most once.
            autoPlayOnStart = false;
        }
    }

    /**
     * A preferences file with a fixed name, separate from getPreferences, which refers to this
     * activity's own file holding the list index.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; without one, the mode comes from the playlist, then the
     * service, and is SEQUENTIAL when neither is available.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
        // name, so only names written by setShuffleMode belong under this key.
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Reads the index saved by saveListIndex from this activity's own preferences and scrolls
     * there; with nothing saved it scrolls to 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, with -1 from the layout manager, meaning no such row,
     * saved as 0. It also stores the playlist's player state and current index.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time visible after stopping, because the timer may have stopped while the view
     * was in its hidden phase.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when a service and a playlist both exist and the service's playlist counts as the
     * same list as ours.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Sets the seek bar to 0, looking it up if needed, and shows 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * A missing telephony manager counts as having a phone; only a reported PHONE_TYPE_NONE means
     * no phone.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the item exists.
     */
    private void showRefreshMenu()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);

        // Remember to start it once the menu item is available
        startProgressWhenReady = (refreshMenuItem == null);
    }

    /**
     * Collapses the refresh action and drops any deferred request, so a later menu rebuild does
     * not start it again.
     */
    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Starts alternating the time text's visibility, which is used while playback is paused.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Updates the title, time and buttons only when the service is playing this playlist. The
     * title is rewritten only when the cached view is null, as after playTrack or onStop.
     */
    private void syncPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // -1 means no position and shows as 0:00. While playing, the once-per-second
                // progress loop starts a second later.
                int position = audioService.getCurrentPosition();
                setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes into the manager's shared slot before the SAVE intent is sent, so the
     * service finds it there. Completion is reported as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175497.PlaylistManager.action.SAVE",
                null, Radio175497.this, Radio175497_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175497_playlist.json");
        Radio175497_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other tap starts that track.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu with the group id as the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id as the position. Invalid positions get no
     * entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the position holds an item; a null item gets a
                // generic header instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setRingtoneFromItem
            // applies later.
            if (ringtoneMenuEnabled && isPhoneAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio175497_activity_title);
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
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return themeResolver.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen. With the permission now
     * granted, the pending ringtone request continues through the storage permission step;
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both pending values must still be set; cancelling the earlier confirm dialog
                // would have reset them.
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    requestRingtonePermission(pendingRequestCode, pendingItemId);
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands this playlist to the service and starts at its current index, or at 0 without
        // a playlist, with player type 3.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent activityIntent = new Intent(audioService.getPlayAction(), null,
                         Radio175497.this, audioService.getClass());
                activityIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                activityIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                startService(activityIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop go to the service as intents carrying its own action strings; without
            // a service they do nothing.
            if (audioService != null)
            {
                Intent activityIntent = new Intent(audioService.getPauseAction(), null,
                         Radio175497.this, audioService.getClass());
                startService(activityIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent activityIntent = new Intent(audioService.getStopAction(), null,
                         Radio175497.this, audioService.getClass());
                startService(activityIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service when it plays this playlist. Otherwise only the
            // local current index moves, and the list is redrawn to show it.
            if (isPlayingThisPlaylist())
            {
                Intent activityIntent = new Intent(audioService.getPreviousAction(), null,
                        Radio175497.this, audioService.getClass());
                startService(activityIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent activityIntent = new Intent(audioService.getNextAction(), null,
                        Radio175497.this, audioService.getClass());
                startService(activityIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
            // playlist's field, and shows a toast for the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
            // cycle starts as if from OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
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
     * Carries out a context menu choice for the track at the item id; choices it does not know go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem)
    {
        int itemId = contextMenuItem.getItemId();
        // An item id of -1 carries no track position, so the superclass handles it.
        if (itemId == -1)
            return super.onContextItemSelected(contextMenuItem);

        boolean callSuper = false;
        boolean logEvent = false;
        // The group id is the action and the item id is the track position; both are set in
        // onCreateItemContextMenu.
        switch (contextMenuItem.getGroupId())
        {
            // Stores the item and opens the progress dialog. onPrepareDialog for id 3 then starts
            // the right info task for it.
            case 6: // track info
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        gettingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            // Each ringtone kind first needs write-settings permission, through the system screen,
            // and then storage permission, both handled under the same request code (1, 2 or 3).
            case 1: // ringtone
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            // Shares the track's description as plain text; a missing playlist or item shows an
            // error toast instead.
            case 4: // share
            {
                if (shareMenuEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            String description = describeItem(item);
                            // describeItem wraps even an empty description, so this fallback
                            // applies only when the wrapped string itself is empty.
                            if (description.length() == 0)
                                description = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            }
            // For a downloadable, non-live track, builds a PendingIntent that plays it through
            // AudioService once the download finishes. It carries the track index, playlist id,
            // manager prefix, title and a PendingIntent that reloads the playlist.
            case 11: // play after download
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Separate request codes keep the two PendingIntents apart, because
                        // PendingIntent matching ignores extras and would otherwise return an
                        // existing intent with stale extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;
                        Intent autoPlayIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY", null,
                                Radio175497.this, AudioService.class);
                        autoPlayIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", itemId);
                        autoPlayIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            autoPlayIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", currentPlaylist.id);

                        autoPlayIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX", Radio175497_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            autoPlayIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", itemTitle);
                        Intent loadIntent = Radio175497_PlaylistManager.createLoadIntent(Radio175497.this, "Radio175497_playlist.json");
                        autoPlayIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio175497.this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(Radio175497.this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null)
                        {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent asks the service to start with the autoplay flag and
                            // the PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(item.uri, false, true, autoPlayPendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            // Analytics are logged only when the PendingIntent could be created.
                            logEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Starts a plain download with no autoplay, either through the bound cache service or
            // by intent, and only for downloadable, non-live tracks.
            case 12: // start download
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                            audioCacheService.downloadFile(item.uri);
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track at the item id.
            case 14:
            case 15: // play
                playTrack(itemId);
                logEvent = true;
                break;
            case 16: // pause
                // Pause and stop only reach the service when it plays this playlist and the item
                // is its current track, so other rows' entries do nothing.
                if (audioService != null && playlist != null)
                {
                    boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop only reach the service when it plays this playlist and the
                    // index is its current one.
                    if (matchingPlaylist && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio175497.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null)
                {
                    boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (matchingPlaylist && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio175497.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // clear cached data
            {
                // Needs both the service and the playlist. Clearing the saved position of a track
                // that is not current needs only the cache service.
                if (audioService != null && playlist != null)
                {
                    boolean needUpdate = false;
                    boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the track is the current one in the service, playback is reset before
                    // its cached position is zeroed.
                    if (matchingPlaylist && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getKey(itemId), 0);
                        needUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPlaybackPosition(playlist.getKey(itemId), 0);
                        needUpdate = true;
                    }

                    // The list is redrawn only when a position was actually cleared.
                    if (needUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file, directly through the bound cache service or with a DELETE
            // intent when it is not bound.
            case 19: // delete download
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else
                            audioCacheService.deleteCachedFile(item.uri);
                    }
                }
                break;
            }
            default:
                callSuper = true;
                break;
        }

        if (callSuper)
            return super.onContextItemSelected(contextMenuItem);

        if (logEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every handled group, including those that found nothing to act on, reports the selection
        // as consumed.
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, decides on autoplay
     * and starts building the playlist, either directly or through the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio175497_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking one
            // from the stub.
            musicControls.setInflatedId(-1);
            View controls = musicControls.inflate();
            // If inflation returns nothing, the stub is hidden.
            if (controls == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset accent (-1) takes the default station id.
        if (accentColor == -1)
            accentColor = StationNames.getDefaultStationId(this);

        boolean fromNotification = false;
        boolean restoreTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Restore state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreTrackInfo = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState; a missing key restores
            // null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in progress also counts as track info to restore, which affects the
            // playlist load age below.
            if (gettingTrackItem != null)
                restoreTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle refreshes both the view and statusText.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The autoplay track is read only on a fresh start, so a recreated screen, such as
            // after rotation, does not start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher autoplays, while a launch from a notification
        // or any recreation does not.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist.
        if (!Radio175497_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is worked out from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio175497_track_types, R.array.Radio175497_track_files);
            if (playlistExpandable)
            {
                // Show the overflow menu refresh action
                needRefresh = true;

                // Reload the playlist file; it may be up to a day old unless track info is being restored
                schedulePlaylistLoad((!showingTrackInfo && !restoreTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // Use the resource arrays to build the playlist
                Playlist.PlaylistExpander br = new Playlist.PlaylistExpander(this);
                // The tag and the shuffle, repeat and owner settings match those expandPlaylist
                // uses, so both ways of building produce comparable playlists.
                br.tag = "Radio175497/radio_playlist_22";
                Playlist.PlaylistExpander expander = br.addTracks(this,
                        R.array.Radio175497_track_files,
                        R.array.Radio175497_track_titles,
                        R.array.Radio175497_track_descriptions,
                        R.array.Radio175497_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // The service may not be bound yet, in which case refreshAdapter skips autoplay
                // and onServiceConnected performs it.
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are worked out here, because no saved state carried them.
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefresh
                        = Playlist.isExpandable(this, R.array.Radio175497_track_types, R.array.Radio175497_track_files);
            }
            // An expansion already in progress shows the refresh indicator, or defers it until the
            // menu exists.
            if (Radio175497_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }

        // Use volume buttons for music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored when a display is available.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means no accent colour, so the tint is derived from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs: id 2 shows track info and id 3 is the progress dialog shown
     * while it is fetched. Filling them in happens in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2: // track info
                // The info layout is inflated with no parent because the AlertDialog hosts it; the
                // reference is kept for onPrepareDialog and for saving the scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // getting track info
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task, clears the pending item and removes
                        // the dialog, so the next showDialog(3) builds a fresh one.
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackItem = null;
                            removeDialog(3);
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

    /**
     * Inflates the options menu, shows share as an action when enabled, and keeps or removes the
     * refresh item depending on needRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            // With the item now available, a deferred progress request from showRefreshMenu is
            // replayed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshMenu();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is requested again once the delayed ad load completes.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running info task and drops the pending item, so a late result does not act
        // on a destroyed screen.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackItem = null;

        // Only the reference is dropped here; the binding itself is released in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options actions report handled so the superclass only sees the rest; the shuffle items fall
     * through to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            // Going to the current track only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expanding, so the rebuilt list can return to it
            // through refreshAdapter.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.share:
            {
                String shareMessage = "";
                // Example: the service reports "Song" for a URL item at u, giving the listening_to
                // text for "Song", then a space, then u. The no_track placeholder is not shared as
                // a title.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl())
                    {
                        if (shareMessage.length() > 0)
                            shareMessage += ' ';
                        shareMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareMessage = describeItem(playlist.getCurrentItem());
                }
                // An empty result falls back to the station name looked up with accentColor.
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent activityIntent = new Intent(audioService.getStopAction(), null,
                         Radio175497.this, audioService.getClass());
                    startService(activityIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the list position and playlist state whenever the screen pauses.
        saveListIndex();
        configChanging = false;
    }

    /**
     * For id 2, copies the track info fields into the dialog. For id 3, starts the task that
     * fetches info for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // track info
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;

                    // The title section is always shown, with a placeholder string when the title
                    // is empty.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Each of the next five sections shows its heading, divider and text together
                    // when the value is non-empty and hides all three otherwise; the same
                    // variables are reused for each section.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll is posted so it runs after the pending layout, when
                            // the ScrollView has content to scroll through.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                            {
                                sv.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // getting track info
            {
                // The item is copied to a final local because the failure runnable below needs it
                // after the field has been cleared.
                final AudioItem item = gettingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream whose URI is not lastBadHtml is queried for stream info;
                        // otherwise the basic info is shown at once without statistics.
                        if (isNewHtml(item.uri))
                        {
                            gettingTrackItem = item;
                            StreamInfoTask.ResultListener callback = new Radio175497StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoLoader = task;
                            task.execute(new String[] {item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastStatus.empty());
                        }
                    }
                    else
                    {
                        gettingTrackItem = item;
                        TrackInfoTask.Listener callback = new Radio175497TrackInfoListener(this, item);
                        // Packaged asset files are read through an asset file descriptor, and
                        // other non-live items through their URI.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoLoader = task;

                            try
                            {
                                String path = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder is joined to the path, so folder
                                // "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    path = folder + '/' + path;
                                // AssetManager.openFd throws an IOException for a missing asset or
                                // one stored compressed, which leads to the fallback below.
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // On failure, the fetch state is cleared and the info dialog shows
                                // only the title and description on the main thread.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                gettingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoLoader = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the progress dialog is removed in a posted runnable,
                    // after the current showDialog call has finished.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds. A grant runs setRingtoneFromItem for the
     * pending position; an empty results array, as for an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including denials and codes passed to
        // the superclass.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For expandable playlists, a playlist the manager left expanded is expanded again, and a
        // saved one is reloaded.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Radio175497_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            // 86400000 ms is 24 × 60 × 60 × 1000, one day.
            if (status == PlaylistStatus.SAVED)
                schedulePlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending fetch item is saved only when one exists; onCreate then treats it as track
        // info to restore.
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read from the open dialog; when the dialog is not showing, no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Binds AudioService with the START action and player type 3 unless a binding exists or is
        // pending, then registers the three local receivers. The UI is synced last, which does
        // nothing until the service is known.
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.jabarradios.audio.action.START", null,
                        Radio175497.this, AudioService.class);
            intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.Radio175497.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.jabarradios.Radio175497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.jabarradios.Radio175497.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.jabarradios.Radio175497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.jabarradios.Radio175497.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Syncing here covers a service instance still held from before a stop and restart.
        syncPlaybackUi();
    }

    @Override
    public void onStop()
    {
        // Saves an expandable playlist, cancels cache syncing, unbinds the service, unregisters
        // the receivers and drops cached views, so the next onStart starts clean.
        super.onStop();

        // Save playlist unless it is already being saved and/or expanded
        if (playlistExpandable && !Radio175497_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accent)
    {
        // A swatch of -1 means no colour was extracted, so the controls keep their background. The
        // accent is passed on either way.
        if (swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces ours, a missing file
     * triggers expansion, and an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.Radio175497.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: the service counts as ours when it
                // has no playlist or holds the same list as the old one.
                boolean matchingPlayer = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Loaded playlists are reset to repeat OFF and take the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio175497_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, the list is redrawn, and the playlist is saved
                    // back through the manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (matchingPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                // A LOADED broadcast whose slot holds no playlist changes nothing.
                return;
            }
            if ("com.ixlevan.jabarradios.Radio175497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved file to load, the playlist is built from the resource arrays.
                expandPlaylist();
                return;
            }
            // Same handling as LOADED but without an explicit save; the expand request already
            // asked the manager to save after expanding.
            if ("com.ixlevan.jabarradios.Radio175497.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean matchingPlayer = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio175497_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (matchingPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
                return;
            }
            // Only the ERROR action reaches the status handling, and SAVED broadcasts pass through
            // without effect. PlaylistStatus.valueOf throws on a status string that is not a
            // constant name.
            if (!"com.ixlevan.jabarradios.Radio175497.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.jabarradios.Radio175497.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stringStatus = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
                if (stringStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reflects the service's broadcasts in the controls, ignoring all of them while the service
     * plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action))
            {
                // PlaybackState.valueOf throws for a null or unknown state string, so every
                // STATE_CHANGED broadcast needs this extra.
                String stateString = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the new title, the pause button and a zeroed time; the
                    // play/pause state is set as playing before audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and shows play, then blanks the title unless it
                    // already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the time blinking until the next Preparing,
                    // Playing or Stopped state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Seek broadcasts move the bar when it exists and always update the time text from the
            // same position.
            if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(seekPosition));
                return;
            }
            // An empty text becomes no_track. While stopped, a real title is replaced by an empty
            // string, so a stopped player shows either no_track or nothing.
            if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR is acted on here, with its message shown as the title; TRACK_CHANGED
            // falls through with no effect.
            if (!"com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.jabarradios.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist track with the files on disk and
     * with what the audio service is playing. doInBackground reports whether anything changed, so
     * the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio175497 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set whenever any record is changed.
            boolean dirty = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both file checks are joined to the first flag with &&. When it is false, every
                // downloaded record is cleared and every DOWNLOADED state falls to NONE. The
                // second flag gates starting queued downloads.
                boolean writeAllowed = NetworkState.isAvailable();
                boolean readAllowed = NetworkState.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean matchingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current track is compared only when the service plays this playlist;
                    // otherwise each track is compared against AudioItem.empty().
                    AudioItem currentTrack = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel from onStop ends it
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String fromUri = track.uri;
                            boolean sameAsCurrentTrack = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.isCached(fromUri))
                            {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                // A downloaded record whose file is gone is marked not downloaded.
                                // A DOWNLOADED state whose file exists is marked downloaded, and
                                // if the file is missing it falls to NONE.
                                if (item.downloaded)
                                {
                                    if (!(writeAllowed && activity.cachedFileExists(item.fileName)))
                                    {
                                        dirty = true;
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (writeAllowed && activity.cachedFileExists(item.fileName))
                                    {
                                        dirty = true;
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else
                                    {
                                        dirty = true;
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued tracks start downloading when allowed, but only
                                // downloadable, non-live ones.
                                if (readAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(track.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current one is set to STOPPED.
                                    if (!matchingPlaylist || !sameAsCurrentTrack)
                                    {
                                        dirty = true;
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused.
                            if (matchingPlaylist)
                            {
                                if (sameAsCurrentTrack && activity.audioService.isPlaying())
                                {
                                    dirty = true;
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                else if (sameAsCurrentTrack && activity.audioService.isPaused())
                                {
                                    dirty = true;
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service, only the file and download records are reconciled; playing
                    // marks are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String fromUri = track.uri;
                            if (activity.audioCacheService.isCached(fromUri))
                            {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                if (item.downloaded)
                                {
                                    if (!(writeAllowed && activity.cachedFileExists(item.fileName)))
                                    {
                                        dirty = true;
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (writeAllowed && activity.cachedFileExists(item.fileName))
                                    {
                                        dirty = true;
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else
                                    {
                                        dirty = true;
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean) result;
            // Runs on the main thread and redraws the list only when the pass was not cancelled
            // and changed a record.
            if (!isCancelled() && dirty && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
