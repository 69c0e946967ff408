/*
 * Shows one radio station list in a RecyclerView and drives playback through a bound AudioService,
 * with per-track context actions for track info, ringtone, notification or alarm sound, sharing
 * and cache downloads. In onCreate the playlist is built straight from resource arrays, or
 * requested from Radio175478_PlaylistManager, whose LOADED, NOT_LOADED, EXPANDED and ERROR
 * broadcasts reach PlaylistManagerReceiver; that receiver swaps in the list, hands it to the
 * service and refreshes the adapter. onStart binds the service and registers three local
 * receivers, and onStop undoes both. Service callbacks and AudioServiceReceiver keep the buttons,
 * title, time text and blink timer in step with playback. Track info runs from the progress dialog
 * through a lookup task, ResultHandler and showTrackInfo into the info dialog, whose text fields
 * are kept in instance state; ringtone actions pass through the write-settings and storage
 * permission steps using pendingPermissionType and pendingPermissionTrack.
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
 * Click and context-menu callbacks come from PlaylistAdapter; refreshList passes this activity as
 * both listeners when it creates the adapter, so row taps arrive in onItemClick and long presses
 * in onCreateItemContextMenu.
 */
public class Radio175478 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
 {
    //==============================================================================================
    // debugging
    //==============================================================================================

    private static boolean debugMode = true;

    //==============================================================================================
    // static shared state
    //==============================================================================================

    // to help us resolve the parent
    private static ParentActivityResolver sharedActivityState =
            new ParentActivityResolver();

    // default station info
    int genreId = -1;

    //==============================================================================================
    // instance state
    //==============================================================================================

    // player type the audio service uses for this activity
    private static final int RADIO_PLAYER_TYPE = 3;

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both dialog ids go through the managed-dialog calls showDialog and removeDialog and are
     * switched on in onCreateDialog and onPrepareDialog. Preparing DIALOG_GETTING_TRACK_INFO is
     * what starts the lookup task, and showTrackInfo later opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set only by onToolbarSwatchReady when a real background color arrives (not -1), and then
     * used as the background of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * ARGB starting value, a mostly opaque white, used until applyToolbarTheme replaces it with
     * the swatch text color or a color contrasting with the toolbar theme's primary color.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Starts equal to textColor in applyToolbarTheme and is then adjusted against the toolbar
     * theme's primary color when a theme is present.
     */
    private int textColorAccent = 0xDFFFFFFF;

    // request type and track pending a WRITE_EXTERNAL_STORAGE or WRITE_SETTINGS permission
    private int pendingPermissionType = -1;
    /**
     * Playlist position waiting for the permission result; together with pendingPermissionType it
     * is reset to NO_TRACK (-1) once the request is handled, declined or cancelled.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType audioPlayerType = PlayerType.STREAM;

    /**
     * True between onServiceConnected and either onStop (which unbinds) or onServiceDisconnected;
     * playTrack uses it to decide between binding and refreshing the UI directly.
     */
    private boolean serviceBound = false;
    /**
     * Keeps onStart and playTrack from issuing a second bindService while one is outstanding;
     * onStop clears it together with serviceBound when the service was bound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Obtained first thing in onCreate because onStart and onStop register and unregister every
     * receiver through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Taken from the binder in onServiceConnected and dropped only in onDestroy, so between onStop
     * and the next connection it still points at the last service; almost every caller checks it
     * for null.
     */
    private AudioService audioService;
    /**
     * Filled by audioCacheServiceConnection; when it is null the context actions fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so one registration exists per started period.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusHelper playlistLoadTask;
    /**
     * The refresh item found in onCreateOptionsMenu when needRefreshAction is set; null otherwise,
     * in which case showRefreshAction only records refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * These three flags decide whether the matching entries are added in onCreateItemContextMenu,
     * and they are checked again when the entry is selected in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * Gates the share entry of the track context menu and its handler; the toolbar share item is
     * controlled separately by shareIndicatorShown.
     */
    private boolean shareAllowed = true;
    /**
     * When true the toolbar share item is pinned as an always-shown action with an icon; when
     * false it is removed from the options menu.
     */
    private boolean shareIndicatorShown = true;

    /**
     * The activity's list; replaced by loaded or expanded lists from the playlist manager, or by
     * the service's own instance when onServiceConnected finds they are the same list.
     */
    private Playlist playlist;
    /**
     * Looked up lazily only in the Stopped branch of AudioServiceReceiver and cleared in onStop;
     * progressUpdater and the POSITION_CHANGED branch work with or without it.
     */
    private SeekBar seekBar;
    /**
     * Cached by setTimeText on first use; also read by the blink timer and as the view that
     * progressUpdater reposts itself on.
     */
    private TextView timeCurrentView;
    /**
     * Nulled by playTrack and onStop; updatePlaybackUi treats a null reference as the cue to fetch
     * the title from the service again.
     */
    private TextView trackTitleView;
    /**
     * Cached control buttons, looked up in onCreate and again lazily in updatePlayControls if
     * still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo, ResultHandler and onPrepareDialog use it to run dialog and toast work there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    // content view of the track info dialog
    private View trackInfoView;

    // task that syncs the cache states of the playlist's tracks
    private TrackInfoLoadTask trackInfoTask;

    // stored track info to display if dialog was recreated due to orientation change
    int trackInfoScrollY;
    /**
     * Text fields of the track info dialog; they are written to and restored from the saved
     * instance state so onPrepareDialog can refill a dialog recreated after a configuration
     * change.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear;
    /**
     * trackInfoShoutcast holds the multi-line station status built in showTrackInfo and is empty
     * for non-stream lookups.
     */
    String trackInfoShoutcast, trackInfoDescription;

    // pending track info task
    AudioItem pendingTrackItem;
    /**
     * The running lookup started by onPrepareDialog; cancelled from the progress dialog's cancel
     * listener or in onDestroy, and cleared when a result or error arrives.
     */
    TrackInfoTask pendingTrackTask;

    /**
     * Uri of the last stream whose lookup failed with ERROR_HTTP_STATUS or ERROR_BAD_PAGE;
     * isNewHtml compares against it so that stream is not queried again. It is volatile so a write
     * from a task callback is seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; saved in instance state
     * so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, saved in instance state and compared with the no_track
     * string before titles are blanked on stop.
     */
    private String statusText;

    // the item to autoplay if/when we load the playlist
    private int autoPlayTrackIndex = -1;

    /**
     * Whether the station list comes from resource arrays that the playlist manager must expand;
     * it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; refreshList and
     * onServiceConnected consume it once.
     */
    private boolean autoPlayOnLoad;

    // set while the activity is retained across a configuration change
    private boolean activityRetained;

    //==============================================================================================
    // make track info text item
    //==============================================================================================

    private String getNowPlayingText(AudioItem track)
    {
        // With a null track, or one with neither title nor uri, the text stays empty but is still
        // passed into the listening_to format string at the end.
        String nowPlayingText = "";
        if (track != null)
        {
            String title = track.title;
            // A non-empty title selects the title form; otherwise the uri alone is used.
            if ((title != null) && (title.length() > 0))
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // e.g. "Track Title (Artist, Album, Year)"
                String titleBuilder = title;
                // Only present fields go into the parentheses, joined by commas. Example: artist
                // "A", no album, year "1999" gives "Title (A, 1999)"; album "B" alone gives "Title
                // (B)"; with none of them the title stays bare.
                if ((haveArtist) || (haveAlbum) || (haveYear))
                {
                    titleBuilder = title + " (";
                    if (haveArtist)
                    {
                        titleBuilder += artist;
                        if (haveAlbum)
                            titleBuilder += ", " + album;
                        if (haveYear)
                            titleBuilder += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        titleBuilder += album;
                        if (haveYear)
                            titleBuilder += ", " + year;
                    }
                    else if (haveYear)
                    {
                        titleBuilder += year;
                    }
                    titleBuilder += ')';
                }

                // Url tracks get their uri appended after a space, so the shared text carries both
                // the readable name and the stream address.
                if (track.isUrl())
                {
                    if (titleBuilder.length() > 0)
                        titleBuilder += ' ';
                    titleBuilder += track.uri;
                }

                nowPlayingText = titleBuilder;
            }
            else
            {
                // Untitled track: the raw uri stands in for the title, and a missing or empty uri
                // leaves the text empty.
                String uri = track.uri;
                if ((uri != null) && (uri.length() > 0))
                    nowPlayingText = track.uri;
            }
        }

        // The built text is the argument of the listening_to string resource.
        return getString(R.string.listening_to, nowPlayingText);
    }

    //==============================================================================================
    // Android Marshmallow (M) runtime permissions
    //==============================================================================================

    // request code for the WRITE_SETTINGS permission screen
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Android M runtime permission for writing to file storage
    private static final String WRITE_EXTERNAL_STORAGE_PERMISSION =
            Manifest.permission.WRITE_EXTERNAL_STORAGE;

    // no pending request
    private static final int NO_TRACK = -1;

    // request code type for audio ringtone request
    private static final int RINGTONE = 1;

    // request code type for notification sound request
    private static final int NOTIFICATION = 2;

    // request code type for alarm sound request
    private static final int ALARM = 3;

    //==============================================================================================
    // requestRingtonePermission()
    //==============================================================================================

    // request WRITE_EXTERNAL_STORAGE permission (required on Android M and later)
    private void requestRingtonePermission(int type, int track)
    {
        // The request is stored before any dialog or system prompt because the answer arrives
        // later in a separate callback (the dialog listener or onRequestPermissionsResult) that
        // needs both values.
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        // Three paths: permission already granted sets the sound right away; a denied-before case
        // shows an explanation first; otherwise the system prompt is shown directly.
        if (ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE_PERMISSION) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Platform answers true here when the user previously denied the permission without
            // asking not to be asked again, so the app explains its reason before prompting again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    WRITE_EXTERNAL_STORAGE_PERMISSION))
            {
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                // The request code is the pending type (1, 2 or 3), which
                                // onRequestPermissionsResult switches on to pick the
                                // RingtoneManager type.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // ask for storage permission before trying to set ringtone
                                    ActivityCompat.requestPermissions(Radio175478.this,
                                            new String[] { WRITE_EXTERNAL_STORAGE_PERMISSION },
                                            pendingPermissionType);
                                    break;

                                // Declining, or any button other than OK, drops the pending
                                // request so a later permission result cannot act on it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = NO_TRACK;
                                    pendingPermissionTrack = NO_TRACK;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            // Dismissing with back or by tapping outside is handled like Cancel.
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = NO_TRACK;
                                pendingPermissionTrack = NO_TRACK;
                            }
                        });
                // Returning here skips the reset at the end of the method, keeping the pending
                // type and track alive for the permission result.
                return;
            }
            else
            {
                // The request code is the type itself, so RINGTONE, NOTIFICATION and ALARM come
                // back as 1, 2 and 3; the pending fields stay set for that callback.
                ActivityCompat.requestPermissions(this,
                        new String[] { WRITE_EXTERNAL_STORAGE_PERMISSION },
                        type);
                return;
            }
        }
        else
        {
            // Permission already held: map the request type to the RingtoneManager constant; a
            // type outside the three does nothing.
            switch (type)
            {
            case RINGTONE:
                setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION:
                setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM:
                setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // we are no longer required to keep originally-requested state for saving ringtone
        pendingPermissionType = NO_TRACK;
        pendingPermissionTrack = NO_TRACK;
    }

    //==============================================================================================
    // loadPlaylist()
    //==============================================================================================

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager service to load the stored JSON playlist with the given
        // maximum age; onCreate passes 0 when track info state exists. The answer arrives at
        // PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175478.PlaylistManager.action.LOAD",
                null, this, Radio175478_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175478_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    //==============================================================================================
    // onItemClick()
    //==============================================================================================

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    //==============================================================================================
    // onCreateContextMenu()
    //==============================================================================================

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // With no playlist or an out-of-range position the menu is left empty.
        if ((playlist == null) || (!playlist.isValidIndex(position)))
            return;

        // Every entry uses the playlist position as its item id and the action as its group id (6
        // for track info, 1 to 4 for sound and share); onContextItemSelected reads both back.
        AudioItem track = playlist.getItem(position);
        if (track != null)
        {
            menu.setHeaderTitle(track.title);
            menu
                    .add(6,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires isPhone, which counts a device with no TelephonyManager
        // as a phone.
        if (ringtoneAllowed)
            if (isPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationSoundAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmSoundAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    //==============================================================================================
    // showTrackInfo()
    //==============================================================================================

    private void showTrackInfo(final AudioItem track, final ShoutcastStatus resultInfo, final TrackInfo info)
    {
        // Clearing the pending task and item first marks the lookup as finished, so
        // onSaveInstanceState no longer stores GettingTrackInfo.
        pendingTrackTask = null;
        pendingTrackItem = null;

        if (mainHandler == null)
            return;

        // All dialog, string and field work is posted to the main thread because this method is
        // reached from task result callbacks.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // removeDialog rather than dismiss, so the managed progress dialog is discarded
                // and not restored after a configuration change.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String trackInfoShoutcast_ = "";
                // A null status means a file or remote lookup (ResultHandler passes null for
                // those), so only the track title is used.
                if (resultInfo == null)
                {
                    trackInfoTitle = track.title;
                }
                else if (resultInfo == ShoutcastStatus.empty())
                {
                    // This branch is taken only when resultInfo is the very instance returned by
                    // ShoutcastStatus.empty(), since == compares references; onPrepareDialog
                    // passes that for a stream that failed before.
                    trackInfoTitle = track.title;
                }
                else
                {
                    // With a station title the dialog title becomes the track title, a blank line,
                    // then the station's title, separated by the platform line separator.
                    String CRLF = System.getProperty("line.separator");
                    if (resultInfo.getTitle().length() > 0)
                        trackInfoTitle = track.title + CRLF + CRLF + resultInfo.getTitle();
                    else
                        trackInfoTitle = track.title;

                    // Status 0 reads as offline and any other value as online.
                    String status = getString(resultInfo.status == 0 ?
                            R.string.metadata_status_offline : R.string.metadata_status_online);
                    // Five lines in order: status, current and unique listeners, peak, maximum
                    // listeners and bitrate, each from a format string resource.
                    trackInfoShoutcast_ = status + CRLF +
                            getString(R.string.metadata_current_listeners,
                                    resultInfo.currentListeners,
                                    resultInfo.uniqueListeners) + CRLF +
                            getString(R.string.metadata_peak_listeners,
                                    resultInfo.peakListeners) + CRLF +
                            getString(R.string.metadata_max_listeners,
                                    resultInfo.maxListeners) + CRLF +
                            getString(R.string.metadata_bitrate,
                                    resultInfo.bitrate);
                }

                // remember the shoutcast info for dialog reconstruction
                trackInfoShoutcast = trackInfoShoutcast_;

                // not available for stream info
                trackInfoArtist = (info != null) ? info.artist : "";
                trackInfoAlbum = (info != null) ? info.album : "";
                trackInfoYear = (info != null) ? info.year : "";
                // The description comes from the playlist item itself, whatever kind of lookup
                // ran.
                trackInfoDescription = track.description;

                // A new dialog starts at the top; only a value restored from saved state gives a
                // non-zero offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog creates the dialog once; onPrepareDialog then copies the trackInfo
                // fields set above into its views each time it is shown.
                showDialog(DIALOG_TRACK_INFO);

                isNewHtml(track.uri);
            }
        });
    }

    //==============================================================================================
    // showConfirmDialog()
    //==============================================================================================

    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener);
        // The cancel listener covers dismissal by back or outside touch, which triggers neither
        // button.
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    //==============================================================================================
    // updatePlayControls()
    //==============================================================================================

    private void updatePlayControls(boolean isPlaying)
    {
        // Pause replaces play only when the service is playing and its list is this activity's
        // list; while another playlist plays, this screen still shows play.
        boolean isPlayingThisPlaylist = (isPlaying && (isPlayingThisPlaylist()));

        // Lazy lookup in case this runs before onCreate's lookup found the button.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    //==============================================================================================
    // isNewHtml()
    //==============================================================================================

    private boolean isNewHtml(String html)
    {
        // A null uri counts as not new; any uri other than the last failed one is new. Example:
        // after stream X failed, isNewHtml(X) is false and the dialog is filled from an empty
        // status.
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    //==============================================================================================
    // formatTime()
    //==============================================================================================

    private String formatTime(int milliseconds)
    {
        // Milliseconds go to TimeFormatter, the same formatter the other time displays call
        // directly.
        return TimeFormatter.format(milliseconds);
    }

    //==============================================================================================
    // requestWriteSettingsPermission()
    //==============================================================================================

    private void requestWriteSettingsPermission(int type, int track)
    {
        // Stores the request, then asks the user to open the system write-settings screen for this
        // app; the return lands in onActivityResult under WRITE_SETTINGS_REQUEST_CODE, where the
        // storage-permission step resumes.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(text,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = NO_TRACK;
                            pendingPermissionTrack = NO_TRACK;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = NO_TRACK;
                        pendingPermissionTrack = NO_TRACK;
                    }
                });
    }

    //==============================================================================================
    // attachPlaylistToService()
    //==============================================================================================

    // hands a newly loaded playlist to the audio service, keeping its current track and state
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // Nothing happens until both the service and a new list exist; the receiver calls this
        // again on each load or expand.
        if ((audioService == null) || (newPlaylist == null))
            return;

        // If the service holds no list yet, the new list is handed over as is, with no index or
        // state copied.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            // Runs ahead of the matches and isSameAs comparisons below.
            Playlist.prepareComparison();
            // When the service's list matches the activity's old list, no index transfer is needed
            // and only the playback state is copied; otherwise the index is carried over only if
            // the service list is the same playlist as the new one.
            if (!serviceList.matches(playlist))
            {
                // A service busy with some other playlist is left alone: this returns before
                // setPlaylist, so the new list is not handed to it.
                if (!serviceList.isSameAs(newPlaylist))
                    return;

                // The service list's index is trusted only if its item is the service's current
                // item; otherwise the current item is searched in the new list, first as an item
                // and then by uri. Example: service playing uri U, old index 4 no longer holds U,
                // new list has U at 2, so 2 is used.
                int index = serviceList.getCurrentIndex();
                if ((index == -1) ||
                        (!AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())))
                {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null)
                    {
                        index = newPlaylist.indexOf(currentTrack);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentTrack.uri);
                    }
                    else
                        index = -1;
                }
                // An index of -1 (no current item, or not found) leaves the new list's own current
                // index unchanged.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // Copying the service state lets the list rows show the same playing or paused state.
            newPlaylist.playerState = audioService.getState();
        }
        // Reached when the service had no list or its list matched; the early return above skips
        // it.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = RADIO_PLAYER_TYPE;
    }

    //==============================================================================================
    // showToast()
    //==============================================================================================

    private Toast toast = null;

    /**
     * One Toast is reused, so a rapid series of mode changes replaces the message instead of
     * queueing several toasts.
     */
    private void showToast(String text)
    {
        // Null or empty messages show nothing; the options menu passes null to change modes
        // silently.
        if ((text == null) || (text.length() == 0))
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    //==============================================================================================
    // applyToolbarTheme()
    //==============================================================================================

    private void applyToolbarTheme(int swatchTextColor)
    {
        // if swatch not ready, use stored theme color instead
        if (swatchTextColor == -1)
        {
            // -1 means no swatch yet; the toolbar theme attribute is resolved and a contrasting
            // color chosen. Opaque white also has the int value -1, so it takes this path too.
            // With no theme (0) textColor keeps its previous value.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        }
        else
        {
            textColor = swatchTextColor;
        }

        // The accent starts as the text color and is replaced below only when a toolbar theme is
        // present.
        textColorAccent = textColor;

        // set text colors based on toolbarTheme
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            textColorAccent = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(this, toolbarTheme), textColor);
        }

        // SRC_IN keeps each icon's shape and paints its visible pixels in textColor; play, pause
        // and stop get the filter and the two text views get the color directly.
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null){
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //==============================================================================================
    // setAsRingtone()
    //==============================================================================================

    private void setAsRingtone(int position, int type)
    {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and a phone for ringtones; each failure shows a long toast and nothing is started.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem track = null;
                if (playlist.isValidIndex(position))
                    track = playlist.getItem(position);
                if (track != null)
                {
                    // check for not being able to set a live stream as a ringtone or notification sound
                    if (track.type.isLiveStream())
                    {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants, which are the only values callers pass.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // a ringtone can only be set on a device with a phone
                    if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // pass on any device.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The copy and registration happen in SetRingtoneService, which gets the item,
                    // the playlist folder and the type as extras; its broadcasts reach
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    //==============================================================================================
    // setTimeText()
    //==============================================================================================

    private void setTimeText(String text)
    {
        // Lazy lookup; if the view is missing the text is dropped.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    //==============================================================================================
    // playTrack()
    //==============================================================================================

    private void playTrack(int position)
    {
        // The list's current index is set before the list goes to the service, so both agree on
        // which track is starting.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The track is read through the adapter; a null adapter or item means no play request is
        // sent, although the current index has already changed.
        PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (audioAdapter != null)
            track = audioAdapter.getItem(position);

        // Without a connected service nothing is started.
        if ((track != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setResumePosition(false);
            // The play action comes from the service and the intent carries the index;
            // startService keeps playback running independently of the binding that onStop
            // releases.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached view makes updatePlaybackUi fetch the new title from the
            // service.
            trackTitleView = null;

            // If not bound yet, the same intent is used to bind and onServiceConnected refreshes
            // the UI; when already bound the UI is refreshed right away.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    //==============================================================================================
    // setTrackTitle()
    //==============================================================================================

    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view is missing, so onSaveInstanceState still has
        // the latest title.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    //==============================================================================================
    // getRingtoneTypeName()
    //==============================================================================================

    private String getRingtoneTypeName(int type)
    {
        int resourceId;
        switch (type)
        {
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
            // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted.
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resourceId);
    }

    //==============================================================================================
    // setPlaylistMode()
    //==============================================================================================

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode goes to the activity's list, the service's list and the preferences, so
        // getPlaylistMode and both lists agree afterwards.
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist serviceList;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        else
            serviceList = null;
        if (serviceList != null)
            serviceList.shuffleMode = mode;

        // getPrefs is a named preferences file, separate from the per-activity file that stores
        // the list position.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum constant's name is stored; getPlaylistMode turns it back with valueOf.
                // commit writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    //==============================================================================================
    // setRepeatMode()
    //==============================================================================================

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Same pattern as setPlaylistMode, but the service receives the repeat mode through
        // setRepeatMode and the value is stored under REPEAT_MODE.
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

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    //==============================================================================================
    // onDelayedAdLoad()
    //==============================================================================================

    @Override
    public void onDelayedAdLoad()
    {
        // The banner goes into contentAdLayout after the base class has done its delayed work.
        super.onDelayedAdLoad();

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //==============================================================================================
    // sendAnalyticsEvent()
    //==============================================================================================

    private static String sendAnalyticsEvent()
    {
        // Lowercasing "Radio" gives "radio", so the returned name is "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";

        return eventName;
    }

    //==============================================================================================
    // expandPlaylist()
    //==============================================================================================

    private void expandPlaylist()
    {
        // The EXPAND request uses the application context and names the resource arrays for files,
        // titles, descriptions and types; the manager is asked to save after expanding, so
        // PLAYLIST_EXPANDED needs no separate save.
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175478.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio175478_PlaylistManager.class);

        // Same expander settings as onCreate's direct build, but no tracks are added here; the
        // tracks are named by the array resource ids sent in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.tag = "Radio175478/radio_playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The built list is stored in the manager's static current-playlist slot before the
        // request is sent.
        Radio175478_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio175478_track_files);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio175478_track_titles);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio175478_track_descriptions);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio175478_track_types);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175478_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
        // hides it.
        showRefreshAction();
    }

    //==============================================================================================
    // refreshList()
    //==============================================================================================

    private void refreshList()
    {
        // Without the RecyclerView from onCreate nothing is shown or played.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as click and context listener;
        // later calls only swap the playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio175478));
        }
        else
        {
            PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (audioAdapter != null)
                audioAdapter.setPlaylist(playlist);
        }

        // Scrolls back to the index saved by saveListPosition.
        restoreListPosition();

        boolean isPlayingThisPlaylist;

        // Autoplay needs both a list and a connected service; otherwise the flags stay set and
        // onServiceConnected handles them.
        if ((playlist != null) && (audioService != null))
        {
            // An explicit AutoPlayTrack index wins over autoPlayOnLoad. It plays only when the
            // service is stopped, or paused on a different list, so a user's paused track on this
            // list is not restarted.
            if (autoPlayTrackIndex >= 0)
            {
                isPlayingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!isPlayingThisPlaylist)))
                {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is used up whether or not it played.
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnLoad)
            {
                isPlayingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!isPlayingThisPlaylist)))
                {
                    playTrack(0);
                }
            } else {
                // Neither autoplay request is pending, so nothing is left to clear.
                return;
            }

            // Cleared after either branch, so autoplay happens at most once per launch.
            autoPlayOnLoad = false;
        }
    }

    //==============================================================================================
    // getPrefs()
    //==============================================================================================

    private SharedPreferences getPrefs()
    {
        // A fixed file name, separate from the getPreferences file used for the list position.
        return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", MODE_PRIVATE);
    }

    //==============================================================================================
    // getPlaylistMode()
    //==============================================================================================

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Order of precedence: saved preference, then the current playlist, then the service, then
        // SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        // This fallback runs only when nothing was saved yet.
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

    //==============================================================================================
    // restoreListPosition()
    //==============================================================================================

    private void restoreListPosition()
    {
        // getPreferences uses a file keyed by this activity's class; a missing value scrolls to
        // the top (0).
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the first fully visible row recorded at the last pause or refresh.
            int listIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null)
                listLayoutManager.scrollToPosition(listIndex);
        }
    }

    //==============================================================================================
    // saveListPosition()
    //==============================================================================================

    private void saveListPosition()
    {
        if (listLayoutManager == null)
            return;

        // -1 means no row is fully visible; it is stored as 0.
        int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                // Player state and current index are stored along with the list position when a
                // list exists.
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    //==============================================================================================
    // isPlayingThisPlaylist()
    //==============================================================================================

    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds this same list, whatever its playback state; every
        // service broadcast handled here depends on this test.
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    //==============================================================================================
    // canWriteSettings()
    //==============================================================================================

    private boolean canWriteSettings()
    {
        // Below Marshmallow WRITE_SETTINGS is granted at install time, so only newer systems need
        // the runtime check.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true :
                (Settings.System.canWrite(this)));
    }

    //==============================================================================================
    // isPhone()
    //==============================================================================================

    private boolean isPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Only a TelephonyManager reporting PHONE_TYPE_NONE makes this false; a missing manager
        // counts as a phone.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    //==============================================================================================
    // isExternalStorageMounted()
    //==============================================================================================

    private static boolean isExternalStorageMounted()
    {
        // Only the exact MEDIA_MOUNTED state passes.
        String state = Environment.getExternalStorageState();
        // note if state is "mounted_ro", we can't save
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    //==============================================================================================
    // showRefreshAction()
    //==============================================================================================

    private boolean refreshPending;
    /**
     * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is true.
     */
    private boolean needRefreshAction;

    /**
     * Expanding the refresh item's action view shows progress; if the menu is not built yet,
     * refreshPending makes onCreateOptionsMenu call this again.
     */
    private void showRefreshAction()
    {
        // if the menu item is not there yet, show progress once it is created
        if (refreshMenuItem != null)
        {
            // expandActionView shows the item's action view in place of the plain icon.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    //==============================================================================================
    // hideRefreshAction()
    //==============================================================================================

    private void hideRefreshAction()
    {
        // Clearing refreshPending stops a later menu creation from restarting the progress
        // display.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending = false;
    }

    //==============================================================================================
    // updatePlaybackUi()
    //==============================================================================================

    private void updatePlaybackUi()
    {
        // No-op without a service, or while the service plays some other list.
        if (audioService == null)
            return;

        // Each refresh below applies only to this activity's playlist.
        if (!isPlayingThisPlaylist())
            return;

        if (audioService.hasTrack())
        {
            // The title is re-read only when the cached view was cleared by playTrack or onStop,
            // so a status or error text already shown is not overwritten.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int pos = audioService.getCurrentPosition();
            // -1 from the service shows "0:00".
            setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
            // While playing, progressUpdater is posted once after one second and then reposts
            // itself each second for as long as the service keeps playing.
            if ((audioService.isPlaying()) && (timeCurrentView != null))
            {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
        else
            setTimeText("0:00");

        // Buttons follow the service's playing flag, narrowed by updatePlayControls to this
        // playlist.
        updatePlayControls(audioService.isPlaying());
    }

    //==============================================================================================
    // PlaylistManagerReceiver
    //==============================================================================================

    /**
     * BroadcastReceiver for receiving status updates from the playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each action comes from the playlist manager; the activity replaces its list on
            // LOADED and EXPANDED and only hides progress on errors.
            String action = intent.getAction();

            if ("com.ixlevan.jabarradios.Radio175478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the list is replaced: true when the service has no list or
                // holds the activity's old list.
                boolean isPlayingThisPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist))));

                // the loaded playlist has no repeat option
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The saved shuffle mode is reapplied because a loaded list carries its own
                // settings.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The result is read from the manager's static slot rather than from the intent.
                Playlist loadedList = Radio175478_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: attach first so the service keeps its track and state, then
                    // refresh the adapter (which may autoplay), then save the list back through
                    // the manager.
                    attachPlaylistToService(playlist);
                    refreshList();
                    savePlaylist();

                    // attachPlaylistToService can return early, so a service that was on the old
                    // list is given the new one explicitly here.
                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                    updatePlaybackUi();
                    // A service paused on this list makes the time display blink.
                    if ((audioService != null) && (isPlayingThisPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.ixlevan.jabarradios.Radio175478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // expand and save playlist
                expandPlaylist();
            }
            else if ("com.ixlevan.jabarradios.Radio175478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as PLAYLIST_LOADED without the save, because the expand request
                // already asked the manager to save.
                boolean isPlayingThisPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist))));

                // the expanded playlist has no repeat option
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedList = Radio175478_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null)
                {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Service handover and adapter refresh as for a loaded list.
                    attachPlaylistToService(playlist);
                    refreshList();

                    // bind the new playlist to the service if it is playing this one
                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }
                // The refresh progress is hidden even if the manager's slot held no list.
                hideRefreshAction();
            }
            else if ("com.ixlevan.jabarradios.Radio175478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.ixlevan.jabarradios.Radio175478.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as an enum name; valueOf throws on a name that is not a
                // PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only ERROR_EXPANDING has an effect, stopping the refresh progress started by
                    // expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    //==============================================================================================
    // SetRingtoneReceiver
    //==============================================================================================

    /**
     * BroadcastReceiver for receiving status updates from the set ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone outcomes are received without any visible change here.
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to do
            }
            else if ("com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to do
            }
        }
    }

    //==============================================================================================
    // AudioServiceReceiver
    //==============================================================================================

    /**
     * BroadcastReceiver for receiving status updates from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored unless the service is playing this activity's list, so a
            // different station's updates do not touch this screen.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action))
            {
                // The state travels as an enum name; a missing or unknown value makes valueOf
                // throw.
                String string = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);

                // Each state sets the buttons, time text and blink; the stop branch also resets
                // the seek bar.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(string);
                switch (playbackState)
                {
                // Stopped: progress and time go back to zero, play is shown, blinking stops with
                // the time left visible, and the title is blanked unless it already reads
                // no_track.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setTimeText("0:00");
                    updatePlayControls(false);
                    if (blinkTimer != null)
                    {
                        if (timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Keeps the no_track text visible after a stop while clearing a real title.
                    if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                        setTrackTitle("");
                    break;

                // Preparing: the title comes from the service and pause shows before audio starts,
                // with time and progress reset.
                case Preparing: {
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    if (blinkTimer != null)
                    {
                        if (timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                }

                // Playing: updatePlaybackUi starts the one-second progress updates; blinking stops
                // with the time left visible.
                case Playing:
                    updatePlaybackUi();
                    updatePlayControls(true);
                    if (blinkTimer != null)
                    {
                        if (timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                // Paused: play is shown and the time display blinks until another state stops it.
                case Paused:
                    updatePlayControls(false);
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                    break;
                }

                // Rows are redrawn so per-row state reflects the new playback state.
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null)
                    audioAdapter.notifyDataSetChanged();
            }
            else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position is in milliseconds, as TimeFormatter takes; without a seek bar only the
                // time text changes.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
                // Empty text means nothing is playing and shows no_track; for a stopped service a
                // real title is blanked unless the status already reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() ==
                        AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.ixlevan.jabarradios.broadcast.ERROR".equals(action))
            {
                // The error text takes the title slot until a later state or title broadcast
                // replaces it.
                String errorMessage = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //==============================================================================================
    // AudioCacheServiceReceiver
    //==============================================================================================

    /**
     * BroadcastReceiver for receiving status updates from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //==============================================================================================
    // onStart()
    //==============================================================================================

    @Override
    public void onStart()
    {
        // Binding, receivers and UI refresh happen each time the activity becomes visible and are
        // undone in onStop.
        super.onStart();

        // Read again on each start so a changed player preference takes effect.
        audioPlayerType = PodcastPreferences.getPlayerType(this);

        // Only one bind per started period; the START action carries this activity's player type,
        // and the connection callback fills audioService.
        if ((!serviceBound) && (!serviceBindRequested))
        {
            serviceBindRequested = true;
            // The START action and player type travel in the intent used to bind.
            Intent intent = new Intent("com.ixlevan.jabarradios.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Five audio service actions with the default category, registered through the local
        // broadcast manager, so only broadcasts sent inside this app arrive.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Ringtone service outcomes.
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.jabarradios.Radio175478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175478.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes controls using the service reference kept from the previous start, if any,
        // before the new connection arrives.
        updatePlaybackUi();
    }

    //==============================================================================================
    // onStop()
    //==============================================================================================

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved when leaving unless the manager is already saving or
        // expanding, so the stored copy matches what was shown.
        if (playlistExpandable)
            if (!Radio175478_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();

        // Cancels with interruption so the cache check stops early.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Unbinding and clearing both flags lets the next onStart bind again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Receivers are removed so no UI updates arrive while the screen is hidden; onStart
        // creates new ones.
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

        // Cached views are dropped and looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshPending, so progress is not restored unless a new expand starts.
        hideRefreshAction();
    }

    //==============================================================================================
    // onDestroy()
    //==============================================================================================

    @Override
    public void onDestroy()
    {
        // The pending lookup is cancelled and references dropped before the base class tears the
        // activity down.
        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    //==============================================================================================
    // savePlaylist()
    //==============================================================================================

    private void savePlaylist()
    {
        // Saving goes through the manager service, which reads the list from its static slot; the
        // later PLAYLIST_SAVED broadcast needs no handling.
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175478.PlaylistManager.action.SAVE",
                null, this, Radio175478_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175478_playlist.json");
        // The slot is filled before the request is started.
        Radio175478_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //==============================================================================================
    // audioServiceConnection
    //==============================================================================================

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is obtained from serviceReference on the binder; a null result is
            // checked for below.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)(binder.serviceReference.get());
            serviceBound = true;
            // Updates controls as soon as the service is reachable.
            updatePlaybackUi();

            // A service already paused on this list makes the time blink right away.
            if ((audioService != null) &&
                    (isPlayingThisPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Without a list yet (still loading) handover and autoplay wait for
            // PlaylistManagerReceiver.
            if (playlist == null)
                return;
            if (audioService == null)
                return;

            // An empty service gets this list; a service holding the same playlist is adopted
            // instead, so both share one instance with its index and state; a service on another
            // list is left alone.
            Playlist serviceList = audioService.getPlaylist();
            if ((serviceList == null) || (serviceList.size() == 0))
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = RADIO_PLAYER_TYPE;
                audioService.setResumePosition(false);
            }
            else if (playlist.isSameAs(serviceList))
            {
                // From here the adapter shows the service's instance, so index changes made by the
                // service appear in the rows.
                playlist = serviceList;
                audioService.playerType = RADIO_PLAYER_TYPE;
                audioService.setResumePosition(false);
                PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (audioAdapter != null)
                    audioAdapter.setPlaylist(serviceList);
            }

            // Autoplay is allowed when stopped, or paused on another list. Example: paused on list
            // B while this shows A gives true; paused on A gives false, keeping the user's paused
            // track.
            boolean canAutoPlay = (audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())));
            // An explicit index wins; both flags are cleared so refreshList does not play again.
            if (autoPlayTrackIndex >= 0)
            {
                if (canAutoPlay)
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnLoad = false;
            }
            else if (autoPlayOnLoad)
            {
                // A plain launch plays the first track.
                if (canAutoPlay)
                {
                    playTrack(0);
                }
                autoPlayOnLoad = false;
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; audioService still refers to the old service until onDestroy.
            serviceBound = false;
        }
    };

    //==============================================================================================
    // audioCacheServiceConnection
    //==============================================================================================

    private boolean audioCacheBound;

    /**
     * On connection the cache service is stored and told which cache files to use: saveCacheKey
     * gets "audio_cache.dat" and loadIfNotMissing gets this activity's own cache file.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)(binder.serviceReference.get());
            audioCacheBound = true;

            audioCacheService.saveCacheKey("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio175478_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Also drops playlistLoadTask.
            audioCacheBound = false;
            playlistLoadTask = null;
        }
    };

    //==============================================================================================
    // blinkTimer runnable
    //==============================================================================================

    private boolean blinkVisible = false;

    /**
     * Each tick applies blinkVisible and then flips it; since it starts false, the first tick
     * hides the time and the next shows it. Every stop call is followed by forcing the view
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Ticks do nothing until the time view has been looked up.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //==============================================================================================
    // progressUpdater runnable
    //==============================================================================================

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs every second while playing: reads the service position and updates seek bar and
            // time.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // -1 from the service shows "0:00" and is passed to the seek bar as is.
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Reposts on the seek bar only while playing, so updates end once playback
                    // stops or pauses.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else {
                    // Without a seek bar only the time text is updated and the runnable reposts on
                    // the time view.
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                        setTimeText(formatTime(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }

            }
        }
    };

    //==============================================================================================
    // TrackInfoLoadTask
    //==============================================================================================

    final class TrackInfoLoadTask extends AsyncTask
    {
        /**
         * The activity whose playlist and cache and audio services are inspected; doInBackground
         * reads it on the worker thread.
         */
        Radio175478 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The task's result: true when any cache state changed, which makes onPostExecute
            // redraw the list.
            boolean playlistChanged = false;

            // if playlist found and cache service is bound
            if ((activity.playlist != null) &&
                    (activity.audioCacheService != null))
            {
                // When the network is unavailable, every existence test below fails, so downloaded
                // files are treated as missing.
                boolean allowCache = NetworkState.isAvailable();
                // Auto download decides whether queued items are started below.
                boolean downloadQueued = NetworkState.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Playback states are checked only when the service plays this list; otherwise
                    // AudioItem.empty() is the current item used for comparison.
                    boolean audioServiceIsPlayingThisPlaylist =
                            (activity.playlist.isSameAs(activity.audioService.getPlaylist()));

                    AudioItem audioServiceCurrentItem = (audioServiceIsPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    // Cancellation is checked before each item and ends the loop; null items are
                    // skipped.
                    for (int i = 0; i < count; i++)
                    {
                        if (this.isCancelled())
                            break;

                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem == null)
                            continue;
                        String uri = currentItem.uri;
                        boolean isCurrentItem = currentItem.isSameAs(audioServiceCurrentItem);
                        // Only uris the cache service knows about are checked.
                        boolean isCached = activity.audioCacheService.isCached(uri);

                        if (isCached)
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A downloaded flag with no file behind it is cleared and counts as a
                            // change.
                            if (cacheItem.downloaded)
                            {
                                boolean exists;
                                // The file counts as present only with network available, a
                                // non-empty file name and an existing file at the cache service's
                                // path.
                                if ((allowCache) &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                {
                                    exists = true;
                                }
                                else
                                {
                                    exists = false;
                                }

                                if (!exists)
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    playlistChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // file was downloaded; make sure it still exists
                                // before assuming so
                                boolean exists;
                                // State DOWNLOADED without the flag: the flag is set if the file
                                // is found, otherwise the state drops to NONE; either way the list
                                // is marked changed.
                                if ((allowCache) &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                {
                                    exists = true;
                                }
                                else
                                {
                                    exists = false;
                                }

                                if (exists)
                                    activity.audioCacheService.setDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                playlistChanged = true;
                            }

                            // state after the checks above
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items start downloading only with auto download on, and only
                            // when downloadable and not live streams.
                            if ((downloadQueued) &&
                                    (state == CacheItem.CacheState.QUEUED))
                            {
                                if ((currentItem.isDownloadable()) && (!currentItem.type.isLiveStream()))
                                    activity.audioCacheService.downloadFile(currentItem.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING))
                            {
                                // A PLAYING or STREAMING mark left on an item the service is not
                                // playing is reset to STOPPED.
                                if ((!audioServiceIsPlayingThisPlaylist) || (!isCurrentItem))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while it plays,
                        // PAUSED while paused.
                        if ((audioServiceIsPlayingThisPlaylist) && (isCurrentItem))
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setStatus(uri,
                                        (activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                playlistChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                }

                // without the audio service only the download states are checked
                else
                {
                    // Without the audio service only the download checks run; playback states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (this.isCancelled())
                            break;

                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem == null)
                            continue;
                        String uri = currentItem.uri;
                        boolean isCached = activity.audioCacheService.isCached(uri);

                        if (isCached)
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                boolean exists;
                                if ((allowCache) &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                {
                                    exists = true;
                                }
                                else
                                {
                                    exists = false;
                                }

                                if (!exists)
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    playlistChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // file was downloaded; make sure it still exists
                                // before assuming so
                                boolean exists;
                                if ((allowCache) &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                {
                                    exists = true;
                                }
                                else
                                {
                                    exists = false;
                                }

                                if (exists)
                                    activity.audioCacheService.setDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The boolean is boxed into the Object result that onPostExecute casts back.
            return playlistChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        //==========================================================================================
        // onPostExecute()
        //==========================================================================================

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task leaves the list as it is.
            Boolean downloadsFound = (Boolean)result;
            if (!this.isCancelled())
            {
                if (downloadsFound)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter audioAdapter = activity.recyclerView.getAdapter();
                        if (audioAdapter != null)
                            audioAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //==============================================================================================
    // onCreate()
    //==============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup order: broadcast manager, toolbar, controls, list, saved state, intent extras,
        // then the playlist source.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio175478_activity_title);

        // The music_controls stub is filled with the radio controls layout before the buttons are
        // looked up.
        ViewStub playerViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerViewStub != null)
        {
            playerViewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the ids defined in the inflated layout rather than giving its root the
            // stub's id.
            playerViewStub.setInflatedId(View.NO_ID);
            View controlView = playerViewStub.inflate();

            if (controlView == null)
                playerViewStub.setVisibility(View.GONE);
        }

        // Play, pause and stop are wired to onClick here.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Fixed size means adapter changes do not resize the RecyclerView itself; the layout
        // manager is kept for saving and restoring the position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        // The default station id is used in share text when no track text exists.
        if (genreId == -1)
            genreId = StationNames.getDefaultStationId(this);

        // restore saved track info state
        boolean haveTrackInfo = false;
        // State saved by onSaveInstanceState; haveTrackInfo ends true when the info dialog was
        // open or a lookup was pending.
        if (savedInstanceState != null)
        {
            boolean showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveTrackInfo = showingDialog;
            showingTrackInfo = showingDialog;

            // Key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending item lets the progress dialog's preparation start the lookup again after
            // recreation.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = (haveTrackInfo || (pendingTrackItem != null));

            // restore stored track info, which we'll use in case we have to reconstruct the dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Scroll offset for the description view, applied when the dialog is prepared.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Refresh state restored so onCreateOptionsMenu can show progress again.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get track to auto-play on load, if any
        boolean fromNotification = false;
        // Launch extras decide autoplay.
        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra counts only on first creation; after recreation it becomes
            // -1, so rotating does not restart playback.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent
                    .getBooleanExtra("fromNotification", false);
        }

        // we autoplay if and only if we've just been launched, and not started from the
        // notification
        autoPlayOnLoad = ((savedInstanceState == null) && (!fromNotification));

        // If the manager is already loading or expanding, no new request is sent; the pending
        // broadcast delivers the list.
        if (Radio175478_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Only on first creation is expandability computed here; after recreation the saved
            // flags are used.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio175478_track_types, R.array.Radio175478_track_files);

            // An expand in progress shows the refresh progress.
            if (Radio175478_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        else
        {
            // Expandable lists go through the manager; others are built here directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio175478_track_types, R.array.Radio175478_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // a stored playlist up to one day old is used unless track info was being shown
                loadPlaylist(((!showingTrackInfo) && (!haveTrackInfo)) ? 86400000L : 0L);
            }
            else
            {
                // A fixed list is built straight from the four resource arrays with saved shuffle
                // mode and no repeat, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.tag = "Radio175478/radio_playlist_3";
                expander = expander.addTracks(this, R.array.Radio175478_track_files,
                        R.array.Radio175478_track_titles,
                        R.array.Radio175478_track_descriptions,
                        R.array.Radio175478_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                // Also handles autoplay if the service is already connected.
                refreshList();
            }
        }


        // set volume controls to adjust media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is placed in contentAdLayout.
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // save existing rotation if we can
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when a display is returned.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 selects theme-derived colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    //==============================================================================================
    // onClick()
    //==============================================================================================

    @Override
    public void onClick(View view)
    {
        // Dispatches on the view id; ids not listed are ignored.
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play resends this list to the service with its current index, so playing from here
            // switches the service to this station list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = RADIO_PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // A null list sends index 0.
                intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                startService(intent);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop go to the service as actions without extras.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // While this list plays, previous and next go to the service; otherwise only the
            // list's current index moves and rows are redrawn.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // previous is called on the list itself, so nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null)
                    audioAdapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Advances with reason MANUAL.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null)
                    audioAdapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles based on the saved mode: SEQUENTIAL becomes SHUFFLE, anything else becomes
            // SEQUENTIAL, with a toast naming the result.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list it starts
            // from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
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

    //==============================================================================================
    // onContextItemSelected()
    //==============================================================================================

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 means an item
        // not created there.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        // Group 6 records the item and opens the progress dialog; onPrepareDialog starts the
        // lookup.
        if (groupId == 6)
        {
            // track info
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);
                if (track != null)
                {
                    // pendingTrackItem is what onPrepareDialog reads.
                    pendingTrackItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
        // Groups 1 to 3 need write-settings access first; with it, the storage permission step
        // runs, and without it the settings screen is requested.
        case 1:
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                    requestRingtonePermission(RINGTONE, position);
                else
                    requestWriteSettingsPermission(RINGTONE, position);
            }
            break;

        case 2:
            if (notificationSoundAllowed)
            {
                if (canWriteSettings())
                    requestRingtonePermission(NOTIFICATION, position);
                else
                    requestWriteSettingsPermission(NOTIFICATION, position);
            }
            break;

        case 3:
            if (alarmSoundAllowed)
            {
                if (canWriteSettings())
                    requestRingtonePermission(ALARM, position);
                else
                    requestWriteSettingsPermission(ALARM, position);
            }
            break;

        // Share sends the track's formatted text as plain text, with the station name as fallback.
        case 4:
            if (shareAllowed)
            {
                Intent share = null;
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        String nowPlaying = getNowPlayingText(track);
                        // Uses the station name only if the formatted text is empty.
                        String shareData = (nowPlaying.length() == 0) ?
                                getString(R.string.listening_to,
                                        StationNames.getStationName(this, genreId)) : nowPlaying;
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareData);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (share != null)
                    startActivity(share);
            }
            break;

        // Group 11 downloads a non-live, downloadable track and then plays it, using a
        // PendingIntent to AudioService built below.
        case 11:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);
                if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream()))
                {
                    // Fresh request codes keep each PendingIntent distinct; with flags 0 an
                    // existing PendingIntent equal apart from its extras would be reused with its
                    // old extras.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = track.title;
                    // The play intent carries index, player type, playlist id, manager prefix and
                    // title, so playback can start without this activity.
                    Intent playIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio175478_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty()))
                        playIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", title);
                    // A PendingIntent that reloads the stored playlist is attached as well.
                    Intent loadIntent = Radio175478_PlaylistManager.createLoadIntent(this,
                            "Radio175478_playlist.json");
                    playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    // The autoplay PendingIntent is built from the play intent with the first
                    // request code.
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null)
                    {
                        // download, then play
                        if (audioCacheService != null)
                        {
                            // With the cache service bound, the download is queued directly with
                            // the autoplay intent; otherwise a DOWNLOAD intent with AUTOPLAY true
                            // starts the service.
                            audioCacheService.enqueueDownload(track.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            // The fallback intent carries the uri, the autoplay flag and the
                            // autoplay intent as extras.
                            Intent downloadIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        sendAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                }
            }
            break;

        // Group 12 downloads without autoplay, directly or through a DOWNLOAD intent.
        case 12:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);
                if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream()))
                {
                    // Unbound cache service: the download is requested by intent with AUTOPLAY
                    // false.
                    if (audioCacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    else
                        audioCacheService.downloadFile(track.uri);
                }
            }
            break;

        // Group 13 cancels a download, but only when the cache service is bound.
        case 13:
            if ((playlist != null) && (audioCacheService != null))
            {
                AudioItem track = playlist.getItem(position);
                if (track != null)
                    audioCacheService.cancelDownload(track.uri);
            }
            break;

        // Groups 14 and 15 both play the selected track.
        case 14:
        case 15:
            playTrack(position);
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

        // Group 16 pauses only when the service plays this list and the chosen row is its current
        // track.
        case 16:
            if ((audioService != null) && (playlist != null) &&
                    (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
            {
                audioService.playerType = RADIO_PLAYER_TYPE;
                audioService.setResumePosition(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        // Group 17 stops under the same conditions.
        case 17:
            if ((audioService != null) && (playlist != null) &&
                    (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
            {
                audioService.playerType = RADIO_PLAYER_TYPE;
                audioService.setResumePosition(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Group 18 resets the stored playback position to 0; for the current track of this list
        // playback also stops.
        case 18:
            if ((audioService != null) && (playlist != null))
            {
                boolean changed = false;
                // The position is keyed by playlist.getKey(position) in the cache service; rows
                // are redrawn only when something changed.
                if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setResumePosition(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                        audioCacheService.setPlaybackPosition(playlist.getKey(position), 0);
                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    // Not the current track: only the stored position is reset, which needs the
                    // cache service bound.
                    audioCacheService.setPlaybackPosition(playlist.getKey(position), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                    if (audioAdapter != null)
                        audioAdapter.notifyDataSetChanged();
                }
            }
            break;

        // Group 19 deletes the cached file, directly or through a DELETE intent.
        case 19:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);
                if (track != null)
                {
                    if (audioCacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                    }
                    else
                        audioCacheService.deleteCachedFile(track.uri);
                }
            }
            break;

        // Groups not handled here go to the base class.
        default:
            return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports the event as consumed.
        return true;
    }

    //==============================================================================================
    // onCreateOptionsMenu()
    //==============================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The menu resource holds share, refresh, mode and stop items.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Pinned share icon, or the item is removed.
        if (shareIndicatorShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefreshAction is set; a progress request that
        // arrived before the menu existed is replayed now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshAction();
        }
        else
        {
            // Without the item, showRefreshAction falls back to refreshPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //==============================================================================================
    // onPrepareOptionsMenu()
    //==============================================================================================

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    //==============================================================================================
    // onOptionsItemSelected()
    //==============================================================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // handled decides whether the base class also sees the item.
        boolean handled = true;
        switch (menuItem.getItemId())
        {
        // Repeat choices require a list; without one the item goes to the base class.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else
                handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else
                handled = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else
                handled = false;
            break;

        // Shuffle choices change the mode silently, then report unhandled so the base class also
        // receives the item.
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                handled = false;
            }
            break;

        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                handled = false;
            }
            break;

            // Shows the no_current_track toast unconditionally.
            case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;

        // The list position is saved before re-expanding so the list returns to the same place.
        case R.id.refresh:
            // expand the playlist again
            saveListPosition();
            expandPlaylist();
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

        // Share text: the service's now-playing text wrapped in listening_to, plus the uri for url
        // tracks; failing that, the current list item's formatted text; failing that, the station
        // name.
        case R.id.share:
        {
            String shareData = "";
            // The service is preferred when it has a track, even from another list.
            if ((audioService != null) && (audioService.hasTrack()))
            {
                String nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        (!nowPlaying.equals(getString(R.string.no_track))))
                    shareData = getString(R.string.listening_to, nowPlaying);

                // Url tracks get their uri appended after a space.
                AudioItem currentTrack = audioService.getCurrentItem();
                if ((currentTrack != null) && (currentTrack.isUrl()))
                {
                    if (shareData.length() > 0)
                        shareData += ' ';
                    shareData += currentTrack.uri;
                }
            }
            else
            {
                // Without a service track, the list's current item is used when one is set.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    String nowPlaying = getNowPlayingText(currentTrack);
                    shareData = nowPlaying;
                }
            }
            // Empty text falls back to the station name for the default station id.
            if (shareData.length() == 0)
                shareData = getString(R.string.listening_to,
                        StationNames.getStationName(this, genreId));

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareData);
            startActivity(share);
            break;
        }

        default:
            handled = false;
            break;
        }

        // The base class is asked only when nothing here handled the item.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    //==============================================================================================
    // onCreateDialog()
    //==============================================================================================

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id)
        {
        // The info view is inflated per dialog creation and kept in trackInfoView for
        // onPrepareDialog and onSaveInstanceState.
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView);
            // Both OK and cancel clear showingTrackInfo so a later save does not restore the
            // dialog.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;
        // Indeterminate progress while the lookup runs; cancelling it cancels the task and removes
        // the dialog.
        case DIALOG_GETTING_TRACK_INFO:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Removal happens only when a task is pending, so the dialog is built and
                    // prepared again next time.
                    if (pendingTrackTask != null)
                    {
                        pendingTrackTask.cancel(true);
                        pendingTrackTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    //==============================================================================================
    // onPrepareDialog()
    //==============================================================================================

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // DIALOG_TRACK_INFO copies stored text into the views; DIALOG_GETTING_TRACK_INFO starts
        // the lookup.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // Filled only while the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo)
                break;
            if (trackInfoView == null)
                break;

            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // Missing or empty titles show track_has_no_title.
                textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }
            View rule_heading_line;
            View rule_line;
            TextView rule_text;

            // Each section's heading, rule line and text are shown together only when the value is
            // non-empty, otherwise all three are hidden; artist, album and year are empty for
            // stream lookups.
            rule_heading_line = trackInfoView.findViewById(R.id.artist_heading);
            rule_line = trackInfoView.findViewById(R.id.artist_line);
            rule_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (rule_heading_line != null)
                    rule_heading_line.setVisibility(View.VISIBLE);
                if (rule_line != null)
                    rule_line.setVisibility(View.VISIBLE);
                if (rule_text != null)
                {
                    rule_text.setText(trackInfoArtist);
                    rule_text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (rule_heading_line != null)
                    rule_heading_line.setVisibility(View.GONE);
                if (rule_line != null)
                    rule_line.setVisibility(View.GONE);
                if (rule_text != null)
                    rule_text.setVisibility(View.GONE);
            }

            rule_heading_line = trackInfoView.findViewById(R.id.album_heading);
            rule_line = trackInfoView.findViewById(R.id.album_line);
            rule_text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (rule_heading_line != null)
                    rule_heading_line.setVisibility(View.VISIBLE);
                if (rule_line != null)
                    rule_line.setVisibility(View.VISIBLE);
                if (rule_text != null)
                {
                    rule_text.setText(trackInfoAlbum);
                    rule_text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (rule_heading_line != null)
                    rule_heading_line.setVisibility(View.GONE);
                if (rule_line != null)
                    rule_line.setVisibility(View.GONE);
                if (rule_text != null)
                    rule_text.setVisibility(View.GONE);
            }

            rule_heading_line = trackInfoView.findViewById(R.id.year_heading);
            rule_line = trackInfoView.findViewById(R.id.year_line);
            rule_text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (rule_heading_line != null)
                    rule_heading_line.setVisibility(View.VISIBLE);
                if (rule_line != null)
                    rule_line.setVisibility(View.VISIBLE);
                if (rule_text != null)
                {
                    rule_text.setText(trackInfoYear);
                    rule_text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (rule_heading_line != null)
                    rule_heading_line.setVisibility(View.GONE);
                if (rule_line != null)
                    rule_line.setVisibility(View.GONE);
                if (rule_text != null)
                    rule_text.setVisibility(View.GONE);

            }
            rule_heading_line = trackInfoView.findViewById(R.id.shoutcast_heading);
            rule_line = trackInfoView.findViewById(R.id.shoutcast_line);
            rule_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            // The station status section appears only for stream lookups that returned a status.
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (rule_heading_line != null)
                    rule_heading_line.setVisibility(View.VISIBLE);
                if (rule_line != null)
                    rule_line.setVisibility(View.VISIBLE);
                if (rule_text != null)
                {
                    rule_text.setText(trackInfoShoutcast);
                    rule_text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (rule_heading_line != null)
                    rule_heading_line.setVisibility(View.GONE);
                if (rule_line != null)
                    rule_line.setVisibility(View.GONE);
                if (rule_text != null)
                    rule_text.setVisibility(View.GONE);
            }

            rule_heading_line = trackInfoView.findViewById(R.id.description_heading);
            rule_line = trackInfoView.findViewById(R.id.description_line);
            rule_text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (rule_heading_line != null)
                    rule_heading_line.setVisibility(View.VISIBLE);
                if (rule_line != null)
                    rule_line.setVisibility(View.VISIBLE);
                if (rule_text != null)
                {
                    rule_text.setText(trackInfoDescription);
                    rule_text.setVisibility(View.VISIBLE);
                    // Only when a description is shown is the saved scroll offset restored.
                    final ScrollView scrollView = (ScrollView)trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after layout, when the content has its height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (rule_heading_line != null)
                    rule_heading_line.setVisibility(View.GONE);
                if (rule_line != null)
                    rule_line.setVisibility(View.GONE);
                if (rule_text != null)
                    rule_text.setVisibility(View.GONE);
            }

            break;

        case DIALOG_GETTING_TRACK_INFO:

            // Preparing this dialog starts a lookup each time, including after recreation when the
            // item came from saved state.
            final AudioItem track = this.pendingTrackItem;
            // With no item there is nothing to fetch; removal is posted because it cannot happen
            // while the dialog is being prepared.
            if (track == null)
            {
                if (mainHandler != null)
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                break;
            }

            if (track.type.isLiveStream())
            {
                // live stream: query station info unless the uri is the last bad one
                if (isNewHtml(track.uri))
                {
                    // Live streams use StreamInfoTask on the uri, with a ResultHandler for the
                    // result.
                    pendingTrackItem = track;
                    StreamInfoTask loader = new StreamInfoTask(new ResultHandler(this, track));
                    pendingTrackTask = loader;
                    loader.execute(new String[] { track.uri });
                    break;
                }
                else
                {
                    // A stream that failed before skips the request and shows the info dialog with
                    // an empty status.
                    showTrackInfo(track, ShoutcastStatus.empty(), null);
                }
                break;
            }

            // Non-stream items use a ResultHandler with a file or remote lookup.
            pendingTrackItem = track;
            ResultHandler handler = new ResultHandler(this, track);

            // Assets are read through a file descriptor; other uris are fetched remotely.
            if (track.isAsset())
            {
                AssetInfoTask loader = new AssetInfoTask(handler);
                pendingTrackTask = loader;
                AssetFileDescriptor afd;
                try
                {
                    String fileName = track.uri;
                    // A non-empty playlist folder is prefixed. Example: folder "music" and uri
                    // "a.mp3" open "music/a.mp3".
                    String folder = (playlist != null) ? playlist.folder : null;
                    if ((folder != null) && (!"".equals(folder)))
                        fileName = folder + "/" + fileName;
                    // openFd throws IOException for a missing asset.
                    afd = getAssets().openFd(fileName);
                    loader.execute(new AssetFileDescriptor[] { afd });
                }
                catch (IOException exception)
                {
                    // The pending lookup is cleared and a toast names the track.
                    exception.printStackTrace();
                    pendingTrackTask = null;
                    pendingTrackItem = null;
                    if (mainHandler != null)
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio175478.this,
                                        getString(R.string.error_track_has_invalid_file) + ": " + track.title,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    break;
                }
            }
            else
            {
                // Non-asset uris go to RemoteInfoTask.
                RemoteInfoTask fetcher = new RemoteInfoTask(handler);
                pendingTrackTask = fetcher;
                fetcher.execute(new String[] { track.uri });
            }
            break;
        }
    }

    //==============================================================================================
    // ResultHandler handler
    //==============================================================================================

    class ResultHandler implements TrackInfoTask.Listener, StreamInfoTask.ResultListener
    {
        /**
         * Keeps the track the lookup was started for, so results are shown for that item.
         */
        AudioItem track;
        Radio175478 activity;

        /**
         * The activity and item are fixed at construction.
         */
        ResultHandler(Radio175478 _activity, AudioItem _track)
        {
            activity = _activity;
            track = _track;
        }

        @Override
        public void onResult(final ShoutcastStatus result)
        {
            // Stream status results open the info dialog with status only.
            activity.showTrackInfo(track, result, null);
        }

        @Override
        public void onTrackInfo(TrackInfo info)
        {
            // A null result goes through onError (toast, pending cleared) and showTrackInfo still
            // runs with null info, showing title and description.
            if (info == null)
                onError(track.uri, 0);
            activity.showTrackInfo(track, null, info);
        }

        @Override
        public void onError(String html, int error)
        {
            // Only HTTP status and bad page errors record the uri, so later lookups of that stream
            // skip the network request.
            if (error == StreamInfoTask.ERROR_HTTP_STATUS ||
                error == StreamInfoTask.ERROR_BAD_PAGE)
                activity.lastBadHtml = html;
            // Pending fields are cleared before the posted dialog removal and toast.
            activity.pendingTrackTask = null;
            activity.pendingTrackItem = null;
            if (activity.mainHandler == null)
                return;
            activity.mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Toast.makeText(activity,
                            getString(R.string.unable_to_retrieve_track_info, track.title),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    //==============================================================================================
    // onRequestPermissionsResult()
    //==============================================================================================

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // if the permission indicated by the request type was just granted,
        // try to set the ringtone again
        switch (requestCode)
        {
        // Request codes 1 to 3 are the pending types; an empty grant array leaves nothing set.
        case RINGTONE:
            // if request is canceled, the arrays are empty.
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                // pendingPermissionTrack is not saved in instance state; if it is -1 here,
                // setAsRingtone shows the could-not-get-item toast.
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case NOTIFICATION:
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case ALARM:
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            // Other request codes go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // we are no longer required to keep originally-requested state for saving ringtone
        pendingPermissionType = NO_TRACK;
        pendingPermissionTrack = NO_TRACK;
    }

    //==============================================================================================
    // onActivityResult()
    //==============================================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen resumes the storage step if both pending values
        // are still set.
        switch (requestCode)
        {
        case WRITE_SETTINGS_REQUEST_CODE:
            // if Settings.System.canWrite(this) returns true, user enabled permission,
            // so request original action type again if it had also been pending
            if (canWriteSettings())
            {
                // canWriteSettings is checked directly rather than the result code.
                if ((pendingPermissionType != NO_TRACK) &&
                        (pendingPermissionTrack != NO_TRACK))
                {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                // Without the permission the request is dropped.
                pendingPermissionType = NO_TRACK;
                pendingPermissionTrack = NO_TRACK;
            }
            break;
        }

        // The base class also sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //==============================================================================================
    // onBackPressed()
    //==============================================================================================

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //==============================================================================================
    // onUserLeaveHint()
    //==============================================================================================

    @Override
    protected void onUserLeaveHint()
    {
    }

    //==============================================================================================
    // onPause()
    //==============================================================================================

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position and player state are saved on every pause.
        saveListPosition();
        // Cleared here and set again only in onRetainCustomNonConfigurationInstance.
        activityRetained = false;
    }

    //==============================================================================================
    // onRestart()
    //==============================================================================================

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are synced again on restart.
        if (!playlistExpandable)
            return;

        // Ad state is reset before the list sync.
        AdManager.reset();

        // The manager's stored status picks the step: EXPANDED re-expands, SAVED reloads the
        // stored file.
        PlaylistStatus status = Radio175478_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED)
        {
            // Same maximum age as the normal load in onCreate.
            loadPlaylist(86400000L);
        }
    }

    //==============================================================================================
    // onRestoreInstanceState()
    //==============================================================================================

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    //==============================================================================================
    // onResume()
    //==============================================================================================

    @Override
    public void onResume()
    {
        super.onResume();
    }

    //==============================================================================================
    // onRetainCustomNonConfigurationInstance()
    //==============================================================================================

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set during teardown for a configuration change; onPause had already cleared it earlier
        // in that teardown.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //==============================================================================================
    // onSaveInstanceState()
    //==============================================================================================

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // A pending lookup item is saved so onCreate counts track info as present and
        // onPrepareDialog can rerun the lookup.
        if (pendingTrackItem != null)
            state.putParcelable("GettingTrackInfo", pendingTrackItem);

        // Key must match onCreate's read.
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise
        // onCreate reads the default 0.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh and expandability flags restore the menu state.
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The last title shown is restored by onCreate.
        state.putString("StatusText", statusText);
    }

    //==============================================================================================
    // list views
    //==============================================================================================

    protected RecyclerView recyclerView;
    /**
     * Kept for saving and restoring the first visible row.
     */
    protected LinearLayoutManager listLayoutManager;

    //==============================================================================================
    // setContentView()
    //==============================================================================================

    @Override
    protected void setContentView()
    {
        // audio_main supplies the recycler, controls stub and ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    //==============================================================================================
    // isParentReachable()
    //==============================================================================================

    @Override
    protected boolean isParentReachable()
    {
        // Reachability comes from the shared static resolver with the "material" key.
        return sharedActivityState.isReachable(this, "material");
    }

    //==============================================================================================
    // isDetailActivity()
    //==============================================================================================

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    //==============================================================================================
    // isToolbarEnabled()
    //==============================================================================================

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //==============================================================================================
    // getActivityTitleForAnalytics()
    //==============================================================================================

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio175478_activity_title);
    }

    //==============================================================================================
    // getActivityTypeForAnalytics()
    //==============================================================================================

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    //==============================================================================================
    // onToolbarSwatchReady()
    //==============================================================================================

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background color; the controls keep their current background.
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            LinearLayout stubView = (LinearLayout)findViewById(R.id.music_controls);
            if (stubView != null)
                stubView.setBackgroundColor(this.toolbarColor);
        }

        // The text color goes to applyToolbarTheme, where -1 falls back to theme colors.
        applyToolbarTheme(textColor);
    }

    //==============================================================================================
    // getParentClassNamesArray()
    //==============================================================================================

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //==============================================================================================
    // getHandleCustomWindowColor()
    //==============================================================================================

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
}
