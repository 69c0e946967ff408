/*
 * An activity that shows a radio station playlist, plays its tracks through a bound AudioService
 * and keeps its controls in step with that service's local broadcasts. onCreate inflates the
 * controls and restores saved state. It then either builds the playlist straight from resource
 * arrays or asks Radio175481_PlaylistManager to load or expand it, and the manager answers through
 * PlaylistManagerReceiver, which swaps in the new list and syncs it with the service. onStart
 * binds the service and registers three local receivers, and onStop saves an expandable playlist,
 * unbinds and unregisters them, so every start is paired with a stop. Context menu and options
 * choices lead to playback, share, cache, track info and ringtone actions; ringtones pass through
 * a permission chain whose pending request and item index are kept in two fields.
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
 * Serves as click listener for its own play, pause and stop buttons, and as the item click and
 * context menu listener that PlaylistAdapter calls for each row. All three roles are passed as
 * this when refreshPlaylistView builds the adapter.
 */
public class Radio175481 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean Debug = true;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static ParentActivityResolver parentResolver = new ParentActivityResolver();

    /**
     * Background colour from the toolbar swatch. It is set only when onToolbarSwatchReady gets a
     * value other than -1, and is then painted onto the music controls bar.
     */
    private int swatchColor;
    /**
     * Tint for the play, pause and stop icons and for the title and time text. applyAccentColor
     * replaces this starting value with the swatch accent or, when given -1, with a colour
     * contrasting the toolbar theme's primary colour.
     */
    private int accentColor = -536870913;
    /**
     * Accent as adjusted against the toolbar background. applyAccentColor first copies accentColor
     * into it and adjusts it only when the theme defines a toolbar theme.
     */
    private int toolbarAccentColor = -536870913;

    /**
     * Gates for the ringtone, notification and alarm entries. Each gate is checked both when
     * onCreateItemContextMenu adds the entry and again when onContextItemSelected handles the
     * choice.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    /**
     * shareOptionEnabled gates the share entry of the row context menu; shareItemVisible decides
     * whether onCreateOptionsMenu keeps or removes the toolbar share action.
     */
    private boolean shareOptionEnabled = true;
    private boolean shareItemVisible = true;

    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, is saved with
     * the instance state, and is compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the main thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Set from the binder in audioConnection. serviceBindRequested stops onStart from asking to
     * bind again while a bind is still pending, and onStop clears both flags together after
     * unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Display rotation read at the end of onCreate; -1 means it was not read because no display
     * was returned.
     */
    private int lastRotation = -1;

    /**
     * Set by cacheConnection once bound. While it is null, the cache actions in
     * onContextItemSelected fall back to sending intents that start AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each receiver is registered in onStart only while its field is null and is set back to null
     * in onStop, so none is registered twice across start and stop cycles.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheSyncTask metadataTask;

    /**
     * Content view of the track info dialog, inflated when dialog 2 is first created.
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog. showTrackInfo sets them, onPrepareDialog shows them, and
     * they are saved and restored with the instance state so the dialog can be refilled after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while dialog 3 is up. It is saved as a parcelable, and when
     * one is present after recreation onCreate loads the playlist with a zero age limit instead of
     * one day.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the cancel listener of dialog 3 can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream address that isNewHtml treats as already seen; a live item whose uri equals it
     * skips the network fetch. volatile makes writes to it visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need the playlist manager to expand them; the playlist is then
     * loaded, expanded and saved through the manager rather than built in place.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both service and playlist are ready. It is set only on a
     * fresh launch not opened from a notification, and cleared after the first attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingInstance;

    /**
     * startProgressWhenReady holds a refresh spinner request made before the options menu exists,
     * and onCreateOptionsMenu acts on it once refreshMenuItem is found. needRefreshAction decides
     * whether the refresh entry is kept in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog should be on screen; its OK button and its cancel listener
     * both clear it.
     */
    boolean showingTrackInfo;

    /**
     * Which request, 1 ringtone, 2 notification or 3 alarm, and which playlist index wait on a
     * permission step; -1 in both means none. They carry the choice across the settings screen
     * round trip and the runtime permission callback.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionGroup = -1;

    /**
     * Station id used for fallback share text; -1 means none chosen, and onCreate then asks
     * StationNames for the default.
     */
    int appNameResId = -1;

    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace its text instead of
     * stacking new toasts.
     */
    private Toast toast = null;

    /**
     * Playlist shown in the list. It is replaced when the manager delivers a loaded or expanded
     * list, and by the service's own instance when audioConnection finds the two are the same.
     */
    private Playlist playlist;
    private CacheStatusHelper metadataLoader;

    /**
     * Chooses the accent then tints the control views. A value of -1 means no swatch accent: the
     * contrast of the toolbar theme's primary colour is used when a toolbar theme exists, else
     * accentColor keeps its previous value. Each view is looked up afresh and skipped if the
     * layout lacks it.
     */
    private void applyAccentColor(int swatchColor) {

        if ( swatchColor == -1 ) {

            final int toolbarTheme = ThemeUtils.getAttrResourceId(Radio175481.this, R.attr.toolbar_theme);

            if ( toolbarTheme != 0 ) {

                accentColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(Radio175481.this, toolbarTheme));
            }
        }
        else {

            accentColor = swatchColor;
        }

        // Starts equal to the accent and is adjusted against the toolbar background only when a
        // toolbar theme is defined below.
        this.toolbarAccentColor = this.accentColor;

        final int toolbarTheme = ThemeUtils.getAttrResourceId(Radio175481.this, R.attr.toolbar_theme);

        if ( toolbarTheme != 0 ) {

            toolbarAccentColor = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(Radio175481.this, toolbarTheme), accentColor);
        }

        final ImageView play = (ImageView)findViewById(R.id.play);

        if ( play != null ) {

            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView)findViewById(R.id.pause);

        if ( pause != null ) {

            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if ( trackTitle != null ) {

            trackTitle.setTextColor(accentColor);
        }

        final TextView currentTimeText = (TextView)findViewById(R.id.time_current);

        if ( currentTimeText != null ) {

            currentTimeText.setTextColor(accentColor);
        }

        final ImageView stop = (ImageView)findViewById(R.id.stop);

        if ( stop != null ) {

            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio175481_activity_title);
    }

    /**
     * Lower-cases the type label and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {

        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of screens that may act as this one's parent, read from the
        // activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called with the toolbar's swatch colours. A background of -1 leaves the controls bar as it
     * is, and the accent is passed straight on, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {

        if ( backgroundColor != -1 ) {

            swatchColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if ( layout != null ) {

                layout.setBackgroundColor(swatchColor);
            }
        }

        applyAccentColor(accentColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Any storage state other than MEDIA_MOUNTED, including read-only media, counts as not
     * mounted, so setRingtone refuses with a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Shows the banner in the same content ad layout that onCreate fills, once the base class
        // signals a delayed load.
        AdManager.showBanner(Radio175481.this, (LinearLayout) Radio175481.this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this reports true and the
     * chain goes straight to the storage step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending pair, then asks the user to open the system write-settings screen for
     * this package. OK launches it with request code 50, whose return lands in onActivityResult;
     * Cancel, any other button or dismissing clears the pending pair so no stale request survives.
     */
    private void requestWriteSettingsPermission(int request, int groupId) {
        pendingPermissionRequest = request;
        pendingPermissionGroup = groupId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionGroup = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.jabarradios"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionGroup = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermissionRequest = -1;
                        pendingPermissionGroup = -1;
                    }
                });
    }

    /**
     * Storage step of the ringtone chain. Without the grant it requests it, through a rationale
     * dialog first when the platform advises one, and the answer arrives in
     * onRequestPermissionsResult under the same code. With the grant already held it sets the
     * sound at once. Example: request 2 with index 5 and the grant held sets item 5 as the
     * notification sound.
     */
    private void requestStoragePermission(int request, int groupId) {
        pendingPermissionRequest = request;
        pendingPermissionGroup = groupId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionGroup = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio175481.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);

                                        // Result is received in onRequestPermissionsResult().
                                        break;
                                    }
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionGroup = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingPermissionRequest = -1;
                                pendingPermissionGroup = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio175481.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);

                // Result is received in onRequestPermissionsResult().
            }
        } else {
            // Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm. Any other
            // code sets nothing but still clears the pending pair below.
            switch (request) {
                case 1:
                    setRingtone(groupId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(groupId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(groupId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionGroup = -1;
        }
    }

    /**
     * Context entries carry the action in their group id and the playlist index in their item id;
     * an item id of -1 goes straight to the base class. Groups 11 to 19 are handled alongside the
     * groups that onCreateItemContextMenu adds. Each handled group returns true even when its
     * checks end with nothing done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        // Copied to locals so every branch works with one snapshot of the two service references.
        final AudioService audioService = this.audioService;
        final AudioCacheService cacheService = this.cacheService;

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one chain: the write-settings step first when
            // that permission is missing, otherwise straight to the storage step, keyed by the row
            // index.
            case 1: {
                if (ringtoneOptionEnabled) {
                    int itemIndex = item.getItemId();

                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationOptionEnabled) {
                    int itemIndex = item.getItemId();

                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmOptionEnabled) {
                    int itemIndex = item.getItemId();

                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                return true;
            }
            case 4: {
                if (shareOptionEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        int itemIndex = item.getItemId();
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String shareText = buildListeningText(audioItem);
                            // Falls back to a sentence naming the station when the built text is
                            // empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getStationName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Radio175481.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio175481.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Track info: stores the item and shows dialog 3, whose onPrepareDialog starts the
            // fetch for pendingItem.
            case 6: {
                final int itemIndex = item.getItemId();
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        pendingItem = currentItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Download then play. Only items that are downloadable and not live streams qualify. A
            // PLAY intent for AudioService, carrying the index, player type 3, playlist id,
            // manager prefix, title and a pending LOAD of the saved playlist, is wrapped in a
            // PendingIntent and handed to the cache as the autoplay action.
            case 11: {

                if ( playlist != null ) {

                    final int itemIndex = item.getItemId();
                    final AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // A fresh request code per PendingIntent keeps it distinct:
                            // PendingIntents with the same code and an equal intent, extras aside,
                            // would be reused instead of created.
                            final int downloadRequestCode = RequestCodes.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = audioItem.title;

                            final Intent playIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX", Radio175481_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", title);
                            }

                            final Intent loadIntent = Radio175481_PlaylistManager.createLoadIntent(this, "Radio175481_playlist.json");
                            playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            final PendingIntent resultIntent = PendingIntent.getService(Radio175481.this, downloadRequestCode, playIntent, 0);

                            if ( resultIntent != null ) {

                                // With the cache service bound the download is queued directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY true, which starts the service.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, resultIntent);
                                } else {
                                    final Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", resultIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {

                                Toast.makeText(Radio175481.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                return true;
            }
            // Download only: the same eligibility checks as group 11, with AUTOPLAY false and no
            // follow-up intent.
            case 12: {

                if ( playlist != null ) {

                    final int itemIndex = item.getItemId();
                    final AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }

                return true;
            }
            // Cancelling a download needs the bound cache service; without it this branch does
            // nothing.
            case 13: {

                if (playlist != null) {
                    if (cacheService != null) {

                        final int itemIndex = item.getItemId();
                        final AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }

                return true;
            }
            // Both groups play the chosen index in the same way as a row tap.
            case 14:
            case 15: {

                int itemIndex = item.getItemId();
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause, stop and clear act only when the service's playlist is this one and the
            // chosen index is its current index, found through isSameAs and isCurrentIndex. Player
            // type 3 and resume position false are set on the service before the action is sent.
            case 16: {

                if (audioService != null && playlist != null) {

                    boolean playing = playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
                    final int itemIndex = item.getItemId();
                    boolean current = playing ? playlist.isCurrentIndex(itemIndex) : false;
                    if (current) {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playing = playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
                    final int itemIndex = item.getItemId();
                    boolean current = playing ? playlist.isCurrentIndex(itemIndex) : false;
                    if (current) {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                return true;
            }
            // Stops playback when the item is current, and resets its cache size to 0 by the
            // playlist key when the cache service is bound. The list is redrawn only if something
            // changed, so a non-current item with no cache service changes nothing.
            case 18: {

                if (audioService != null && playlist != null) {
                    boolean playing = playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
                    final int itemIndex = item.getItemId();
                    boolean current = playing ? playlist.isCurrentIndex(itemIndex) : false;
                    boolean changed = false;
                    if (current) {
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                        audioService.stopPlayback();
                        changed = true;
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getKey(itemIndex), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getKey(itemIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if ( adapter != null ) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }
            // Deletes the cached file for any item, live or not, directly when the cache service
            // is bound or through a DELETE intent otherwise.
            case 19: {

                if ( playlist != null ) {

                    final int itemIndex = item.getItemId();
                    final AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }

                return true;
            }
            default: {

                break;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here: the broadcast manager is fetched before onStart registers receivers, the
     * controls stub is inflated before the buttons are looked up, and the layout manager is set
     * before any playlist is shown, because refreshPlaylistView restores the scroll position
     * through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(Radio175481.this);

        setToolbarTitle(R.string.Radio175481_activity_title);

        final ViewStub vs = (ViewStub) findViewById(R.id.music_controls);

        if ( vs != null ) {

            // If the stub is absent, the button lookups below just return null and those buttons
            // are skipped.
            vs.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID lets the inflated layout keep its own id.
            vs.setInflatedId(View.NO_ID);

            final View contentView = vs.inflate();

            if ( contentView == null ) {

                vs.setVisibility(View.GONE);
            }
        }

        // The button fields are still null on first create; they are filled here and also looked
        // up lazily by updatePlayButtons.
        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            playButton.setOnClickListener(Radio175481.this);
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            pauseButton.setOnClickListener(Radio175481.this);
        }

        if (stopButton == null) {

            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {

            stopButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size tells the recycler that adapter changes never alter its own bounds, so row
        // updates skip a relayout of the list view.
        playlistView.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(Radio175481.this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if ( appNameResId == -1 ) {
            appNameResId = StationNames.getDefaultStationId(Radio175481.this);
        }

        // Check whether we're recreating a previously destroyed instance
        if ( savedInstanceState != null ) {

            // Restore value of members from saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key is paired with the one written in onSaveInstanceState; renaming either side
            // alone loses the value on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0 because onSaveInstanceState writes the offset only while the info
            // dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the last title back on screen at once, before the service reconnects and sends
            // new text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;

        if ( intent != null ) {
            // The launching intent's AutoPlayTrack counts only on a fresh start; after recreation
            // it is -1 so a restored screen does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is meant only for a fresh launch not opened from a
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle this activity starts the work itself; when it is already
        // loading or expanding, the screen waits for its broadcast and only restores the refresh
        // state.
        if ( !Radio175481_PlaylistManager.isLoadingOrExpanding(this) ) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio175481_track_types, R.array.Radio175481_track_files);

            if ( playlistExpandable ) {

                needRefreshAction = true;

                // 86400000 ms is one day, the age limit handed to the manager's LOAD. It drops to
                // 0 when the info dialog is open or a fetch was pending at save time.
                startPlaylistLoad(!showingTrackInfo && pendingItem == null ? 86400000L : 0L);
            }
            else {

                // Non-expandable tracks are built in place from the four resource arrays with
                // automatic source, the saved shuffle mode and repeat off, then shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.tag = "Radio175481/radio_playlist_6";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio175481_track_files, R.array.Radio175481_track_titles, R.array.Radio175481_track_descriptions, R.array.Radio175481_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else {

            // After recreation the saved flags are kept; only a fresh start recomputes them from
            // the arrays.
            if ( savedInstanceState == null ) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Radio175481_track_types, R.array.Radio175481_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh spinner, or leaves a request for onCreateOptionsMenu when the menu
            // is not built yet.
            if ( Radio175481_PlaylistManager.isExpanding(this) ) {

                startRefreshProgress();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch has arrived yet, so the toolbar theme chooses the accent.
        applyAccentColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown while
     * info is fetched. Each is created once and then reused, and onPrepareDialog refreshes it
     * before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {

                final LayoutInflater inflater = LayoutInflater.from(Radio175481.this);

                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Radio175481.this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();

                break;
            }
            case 3: {

                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running task, drops the pending item
                // and removes the dialog so the next show builds a new one. With no task set
                // nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Binds the audio service and registers the three local receivers. The bind intent carries the
     * START action and player type 3, and BIND_AUTO_CREATE creates the service when it is not
     * running. refreshPlaybackUi then updates the controls from whatever audioService reference is
     * already held.
     */
    @Override
    public void onStart() {

        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(Radio175481.this);

        // Guards against binding twice; onStop clears both flags only after unbinding.
        if ( !serviceBound && !serviceBindRequested ) {

            serviceBindRequested = true;

            final Intent serviceIntent = new Intent("com.ixlevan.jabarradios.audio.action.START", null, Radio175481.this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if ( audioReceiver == null ) {

            // Local broadcasts from the audio service: state, now playing text, position, track
            // change and error.
            final IntentFilter changedFilter = new IntentFilter("com.ixlevan.jabarradios.broadcast.STATE_CHANGED");
            changedFilter.addAction("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            changedFilter.addAction("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED");
            changedFilter.addAction("com.ixlevan.jabarradios.broadcast.TRACK_CHANGED");
            changedFilter.addAction("com.ixlevan.jabarradios.broadcast.ERROR");
            changedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if ( audioReceiver != null ) broadcastManager.registerReceiver(audioReceiver, changedFilter);
        }

        if ( ringtoneReceiver == null ) {

            final IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if ( ringtoneReceiver != null ) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if ( playlistReceiver == null ) {

            // Outcomes of the playlist manager: loaded, not loaded, saved, expanded and error.
            final IntentFilter playlistFilter = new IntentFilter("com.ixlevan.jabarradios.Radio175481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.jabarradios.Radio175481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.jabarradios.Radio175481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.jabarradios.Radio175481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.jabarradios.Radio175481.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if ( playlistReceiver != null ) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, hiding heading, divider and text of any empty
     * field. Dialog 3 starts the fetch for pendingItem: a stream info task for a live item with a
     * new address, an asset reader for bundled files, otherwise a remote reader. When an item is
     * pending, each path reaches showTrackInfo, directly or once its task calls back.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    String title;
                    // An empty or missing title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                // Each field block has a heading, a divider line and a text view, which are shown
                // or hidden together by whether the field is empty.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View albumLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine2 = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine2 != null) albumLine2.setVisibility(View.VISIBLE);

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine2 != null) albumLine2.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would measure against the old content.
                        // trackInfoScrollY comes from saved state after recreation and is 0 after
                        // showTrackInfo.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            final ScrollView scrollView = scroller;

                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }

            }
        } else if (id == 3) {

            final AudioItem currentItem = pendingItem;

            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {

                    // A live address equal to lastBadHtml skips the network fetch and shows the
                    // info with no stream status.
                    if (isNewHtml(currentItem.uri)) {

                        pendingItem = currentItem;

                        final Radio175481TrackInfoCallback callback = new Radio175481TrackInfoCallback() {

                            @Override
                            public void trackInfoReceived(AudioItem item, ShoutcastStatus resultInfo) {

                                // A null result posts the failure runnable, yet the info is still
                                // shown from the item's own title and description.
                                if (resultInfo == null) {
                                    handler.post(new Radio175481TrackInfoFailedRunnable(Radio175481.this));
                                }
                                showTrackInfo(currentItem, resultInfo, null);
                            }
                        };

                        final StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(currentItem.uri);

                        // Returns at once; the progress dialog stays up until the callback runs
                        // showTrackInfo.
                        return;
                    } else {

                        showTrackInfo(currentItem, ShoutcastStatus.empty(), null);
                    }
                } else {

                    pendingItem = currentItem;

                    final Radio175481TrackInfoCallback callback = new Radio175481TrackInfoCallback() {

                        @Override
                        public void trackInfoReceived(final AudioItem item, final ShoutcastStatus info) {

                            if (info == null) {
                                handler.post(new Radio175481TrackInfoFailedRunnable(Radio175481.this));
                            }
                            showTrackInfo(currentItem, info, trackInfo);
                        }
                    };

                    // Bundled files are opened through the asset manager, prefixed by the
                    // playlist's folder when one is set: folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3".
                    if (currentItem.isAsset()) {

                        final AssetInfoTask assetLoader = new AssetInfoTask(callback);
                        pendingTask = assetLoader;

                        try {
                            String completePath = currentItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                completePath = assetFolder + "/" + completePath;
                            }

                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(completePath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        removeDialog(3);
                                        showTrackInfo(currentItem, ShoutcastStatus.empty(), null);
                                    }

                                });
                            }
                        }
                    } else {

                        final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(currentItem.uri);
                    }
                }
            } else {

                // No pending item: the progress dialog is closed and an error toast shown, again
                // posted after this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            removeDialog(3);
                            Toast.makeText(Radio175481.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list scroll position and play state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Finishes the storage step for request codes 1 to 3, using the row index held in
     * pendingPermissionGroup; other codes go to the base class. An empty result array, as from a
     * cancelled request, sets nothing. The pending pair is cleared in every case afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, which comes
                // from a cancelled request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionGroup, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionGroup = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the track info, dialog and refresh state under the keys onCreate reads back. The
     * scroll offset is read from the live dialog view only while it is showing; otherwise no
     * offset is written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

    /**
     * Keeps or removes the share and refresh entries. When refresh stays, its item is kept for the
     * spinner and a spinner request made before the menu existed is honoured here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareItemVisible) {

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


        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {

            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the share sentence for an item: its title, then artist, album and year in brackets,
     * comma-joined with empty parts skipped, then the uri for url items; without a title the uri
     * alone is used. For title "Song", artist "A", no album and year "1999" it gives "Song (A,
     * 1999)". The result is always wrapped in the listening_to string, even when empty.
     */
    private String buildListeningText(final AudioItem item) {

        String listeningText = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                // Set here but overwritten below from the bracketed title in both branches.
                listeningText = title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // The bracket is added only when at least one of the three parts is present, so a
                // bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";

                    if (hasArtist) {

                        title += artist;

                        if (hasAlbum) {

                            title += ", " + album;

                            if (hasYear) {

                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {

                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {

                        title += album;

                        if (hasYear) {

                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {

                        title += year;
                    }

                    title += ")";
                }

                // For url items the uri follows after a space, as in "Song (A)" then a space and
                // the uri.
                if (item.isUrl()) {

                    listeningText = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {

                    listeningText = title;
                }
            }
            else {

                title = item.uri;

                if (title != null && title.length() > 0) {

                    listeningText = item.uri;
                }
            }
        }

        listeningText = getString(R.string.listening_to, listeningText);

        return listeningText;
    }

    /**
     * Handles repeat, shuffle, share, stop, go-to-track and refresh entries; anything unhandled
     * goes to the base class. The repeat entries report unhandled when no playlist exists, and the
     * shuffle entries always report false, so the base class sees those too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;
            }
            // While the service has a track, the text comes from its now playing text, ignoring
            // the no_track placeholder, followed by the item's uri when it is a url. Otherwise the
            // playlist's current item is used if one is set. When nothing is found the station
            // name fills in.
            case R.id.share: {

                final AudioService audioService = this.audioService;
                String listeningText = "";

                boolean playing = audioService != null ? audioService.hasTrack() : false;

                if (playing) {

                    String currentTitle = audioService.getNowPlayingText();

                    if (currentTitle != null && currentTitle.length() > 0) {

                        if (!currentTitle.equals(getString(R.string.no_track))) {

                            listeningText = getString(R.string.listening_to, currentTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrl()) {

                        if (listeningText.length() > 0) {

                            listeningText += " ";
                        }

                        listeningText += currentItem.uri;
                    }
                } else {

                    if (playlist != null && playlist.getCurrentIndex() != -1) {

                        AudioItem currentItem = playlist.getCurrentItem();

                        listeningText = buildListeningText(currentItem);
                    }
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, StationNames.getStationName(Radio175481.this, appNameResId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);

                handled = true;
                startActivity(intent);
                break;
            }
            case R.id.stop: {

                final AudioService audioService = Radio175481.this.audioService;

                if (audioService != null) {

                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            }
            // Only ever shows the no_current_track toast.
            case R.id.goto_current_track: {

                Toast.makeText(Radio175481.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            // Saves the scroll position first, because the expanded playlist replaces the adapter
            // contents and refreshPlaylistView scrolls back to the saved row.
            case R.id.refresh: {

                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            default: {

                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be
     * separate objects, and stores its name under PLAYLIST_MODE, which getPlaylistMode reads
     * first. commit writes synchronously so the next read sees it. A null or empty toastFormat
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newValue, String toastFormat) {

        if (playlist != null) {

            playlist.shuffleMode = newValue;
        }

        final AudioService audioService = this.audioService;
        Playlist serviceList = null;

        if (audioService != null) {

            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {

            serviceList.shuffleMode = newValue;
        }

        final SharedPreferences sharedPrefs = getPrefs();

        if (sharedPrefs != null) {

            final SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", newValue.name());
                editor.commit();
            }
        }

        if (toastFormat != null && toastFormat.length() > 0) {

            showToast(toastFormat);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat, except the service is told through setRepeatMode
     * and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newValue, String toastFormat) {

        final AudioService audioService = this.audioService;

        if (audioService != null) {

            audioService.setRepeatMode(newValue);
        }

        if (playlist != null) {

            playlist.repeatMode = newValue;
        }

        final SharedPreferences sharedPrefs = getPrefs();

        if (sharedPrefs != null) {

            final SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", newValue.name());
                editor.commit();
            }
        }

        if (toastFormat != null && toastFormat.length() > 0) {

            showToast(toastFormat);
        }
    }

    /**
     * Shows only non-empty text, through the one reused Toast created on first use.
     */
    private void showToast(String string) {

        if (string != null && string.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(Radio175481.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * On return to a stopped screen with an expandable playlist, the manager's saved status
     * decides: EXPANDED runs the expansion again, SAVED reloads the file with the one-day limit,
     * and any other status does nothing. AdManager.reset runs first in both cases.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.reset();

            final PlaylistStatus managerStatus = Radio175481_PlaylistManager.readStatus(Radio175481.this);

            if (managerStatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (managerStatus == PlaylistStatus.SAVED) {

                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds and unregisters. The title and seek bar
     * references are dropped so they are found again from the layout, and the refresh spinner is
     * collapsed.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio175481_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        if (metadataTask != null) {

            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceBound) {

            unbindService(audioConnection);

            serviceBound = false;
            serviceBindRequested = false;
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

        stopRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Toggles the current time label to make it blink while paused.
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            // The label takes the current timeVisible value before it flips, so visibility
            // alternates on each tick while the timer runs.
            if (currentTimeView != null) {

                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);

                timeVisible = !timeVisible;
            }
        }

    });

    /**
     * Brings the controls in line with the service, but only when it is on this screen's playlist.
     * The title is set only while the title view is unfound, such as after playTrack or onStop
     * dropped it. A position of -1 shows 0:00. While playing it schedules progressUpdater one
     * second out, which keeps rescheduling itself.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            final AudioService audioService = this.audioService;

            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                if (trackTitleView == null) {

                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition != -1) {
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {

                    if (currentTimeView != null) {

                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Once a second while the service reports playing, sets the seek bar and time from the current
     * position and posts itself again; it stops rescheduling as soon as the service is not
     * playing. Without a seek bar only the time text changes.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            final AudioService audioService = Radio175481.this.audioService;

            if (audioService != null) {

                if (seekBar != null) {

                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {

                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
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

    /**
     * Clears the pending fetch, then on the main thread closes the progress dialog, fills the info
     * fields and shows dialog 2. With a real stream status the title gains the stream title after
     * a blank line, and the status block lists online state, listeners, peak, maximum and bitrate,
     * one per line.
     */
    private void showTrackInfo(final AudioItem currentItem, final ShoutcastStatus info, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(3);

                    String shoutcast;

                    // ShoutcastStatus.empty() is compared by identity as the "no metadata" marker. Only
                    // a real result adds listener and bitrate lines.
                    if (info != null && info != ShoutcastStatus.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = currentItem.title + newline + newline + info.getTitle();
                        } else {
                            trackInfoTitle = currentItem.title;
                        }

                        // A status of 0 reads as offline; any other value as online.
                        String online = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

                        shoutcast = online + newline
                                + currentListeners + newline
                                + peakListeners + newline
                                + maxListeners + newline
                                + bitrate;
                    } else {

                        trackInfoTitle = currentItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from a file's info; without one they are
                    // blanked, which hides their rows in onPrepareDialog.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    trackInfoDescription = currentItem.description;

                    // The scroll offset restarts at the top for each newly shown item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(currentItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null address other than lastBadHtml; null never counts as new.
     */
    private boolean isNewHtml(String html) {

        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A missing telephony service counts as having a phone, so only a device reporting
     * PHONE_TYPE_NONE is excluded. The ringtone entry is hidden and refused on such devices, while
     * notification and alarm sounds are still allowed.
     */
    private boolean hasPhoneService() {

        TelephonyManager tm = (TelephonyManager) Radio175481.this.getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    // type = RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
    private void setRingtone(int itemIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // and a phone when the type is ringtone, each failing with its own toast. When all pass,
        // SetRingtoneService is started with the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem audioItem = null;

                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

                            Intent intent = new Intent(Radio175481.this, SetRingtoneService.class);

                            intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {

                            Toast.makeText(Radio175481.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {

                        String typeName = getRingtoneTypeName(ringtoneType);

                        Toast.makeText(Radio175481.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                } else {

                    Toast.makeText(Radio175481.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(Radio175481.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            String typeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(Radio175481.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time label lazily, so callers work before the layout is searched and after onStop.
     */
    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {

            currentTimeView.setText(str);
        }
    }

    /**
     * Marks the index as current, then, when the adapter has an item there and the service is
     * known, hands the playlist to the service and sends it a PLAY intent with the index. Dropping
     * the title view makes refreshPlaybackUi set the new title. If the service is not bound the
     * same intent is used to bind; otherwise the controls refresh at once.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(itemIndex) : null;

        if (audioItem != null) {

            final AudioService audioService = this.audioService;

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setResumePosition(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, Radio175481.this, audioService.getClass());
                intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", itemIndex);

                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;

                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the text in statusText even when no title view exists, so it is saved and can be
     * shown later.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {

            trackTitleView.setText(message);
        }
    }

    /**
     * The playlist travels to the manager through its static loaded-playlist slot rather than in
     * the intent, so the slot is set before the SAVE into Radio175481_playlist.json is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175481.PlaylistManager.action.SAVE", null, Radio175481.this, Radio175481_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175481_playlist.json");

        Radio175481_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant now holds and a request
     * is pending, the chain moves on to the storage step; otherwise the pending pair is cleared.
     * The result code is not consulted, only the actual grant.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionGroup != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionGroup);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionGroup = -1;
                }
                break;
            }
            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On connect it stores the service and refreshes the controls, and restarts the blink when
     * paused on this playlist. It then reconciles playlists: a service list that isSameAs this one
     * replaces it, and an empty or missing service list is given this screen's list. Autoplay then
     * runs once: the intent's track if one was given, else track 0 when autoPlayPending is set.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            final AudioService audioService = Radio175481.this.audioService;

            if (audioService != null && isPlayingThisPlaylist()) {

                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if ( playlist != null ) {

                if (audioService != null) {

                    final Playlist serviceList = audioService.getPlaylist();

                    if (serviceList != null && serviceList.size() != 0) {

                        if ( playlist.isSameAs(serviceList) ) {

                            // Adopting the service's instance means current index and state are
                            // shared with the service rather than held in two copies.
                            playlist = serviceList;
                            audioService.playerType = 3;
                            audioService.setResumePosition(false);

                            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                            if (adapter != null) {

                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setResumePosition(false);
                    }

                    // Autoplay needs a stopped service, or one paused on another playlist. A
                    // service paused on this same playlist blocks it, so returning to a paused
                    // radio does not restart it.
                    final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                    if ( autoPlayTrack >= 0 ) {

                        if (canAutoPlay) {

                            playTrack(autoPlayTrack);
                        }

                        // Cleared even when canAutoPlay was false, so autoplay is tried only once
                        // per launch.
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if ( autoPlayPending ) {

                        if (canAutoPlay) {

                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }

    };

    /**
     * On connect it stores the cache service and tells it the key and data files to use; on
     * disconnect it clears the bound flag and metadataLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.saveCacheKey("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio175481_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;

            metadataLoader = null;
        }

    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service is on this
     * screen's playlist; broadcasts about other playlists are ignored. Every state change ends
     * with a list redraw so the row indicators follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {

                return;
            }

            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant for valueOf.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    // Playing: refresh the controls, show pause, and stop the blink with the time
                    // label left visible.
                    case Playing: {

                        refreshPlaybackUi();
                        updatePlayButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    // Preparing: show the new title, show pause, stop the blink and reset seek bar
                    // and time to 0 for the track about to start.
                    case Preparing: {

                        final AudioService audioService = Radio175481.this.audioService;

                        if ( audioService != null ) {

                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinkTimer != null) {

                            if (currentTimeView != null) {

                                blinkTimer.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    // Paused: show play and start the blink of the time label.
                    case Paused: {

                        updatePlayButtons(false);

                        if (blinkTimer != null) {

                            blinkTimer.start();
                        }
                        break;
                    }

                    // Stopped: reset seek bar and time, show play, stop the blink with the label
                    // visible, and blank the title unless it already shows no_track.
                    case Stopped: {

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {

                // The position defaults to 0 when the extra is missing.
                int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);

                if (seekBar != null) {

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {

                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String newTitle = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While stopped, a real text is blanked unless no_track
                // is showing, matching the Stopped case above.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }

                setTrackTitle(newTitle);
            } else if ("com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {

                "com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * LOADED and EXPANDED swap in the manager's playlist with repeat off and the saved shuffle
     * mode, sync it with the service and redraw the list. LOADED also saves the list back and
     * refreshes the controls; NOT_LOADED falls back to expanding; EXPANDED and an ERROR_EXPANDING
     * status stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlevan.jabarradios.Radio175481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the swap: true when the service has no playlist yet or its
                // playlist isSameAs the old one, in which case the service is handed the new list
                // below.
                boolean autoplaying = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist serviceList = Radio175481_PlaylistManager.getLoadedPlaylist();

                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (autoplaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if ( audioService != null && isPlayingThisPlaylist() ) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlevan.jabarradios.Radio175481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
            } else if ("com.ixlevan.jabarradios.Radio175481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean autoplaying = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist serviceList = Radio175481_PlaylistManager.getLoadedPlaylist();

                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (autoplaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.ixlevan.jabarradios.Radio175481.PlaylistManager.broadcast.ERROR".equals(action)) {

                // STATUS must name a PlaylistStatus; only ERROR_EXPANDING acts, by stopping the
                // spinner.
                final String status = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");

                if (status != null) {

                    final PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);

                    switch (loadStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

    }

    // Keeps the current track of a newly loaded playlist in line with what the service is playing.
    private void syncWithServicePlaylist(Playlist newList) {

        // When the service's list is the same as the new one but no longer matches the old, the
        // new list's current index is taken from the service's current item, if the service list's
        // own index no longer points at that item. The service's state is copied into the new
        // list, and the service then adopts it.
        final AudioService audioService = this.audioService;

        if ( audioService != null && newList != null ) {

            final Playlist listInService = audioService.getPlaylist();

            if (listInService != null) {

                // Called right before the matches and isSameAs tests below, keeping that order.
                Playlist.prepareComparison();

                if (!listInService.matches(playlist)) {

                    if (!listInService.isSameAs(newList)) {
                        return;
                    }

                    int currentIndex = listInService.getCurrentIndex();

                    // Example: the service list's index 3 holds a different item than
                    // getCurrentItem. That item is then searched in newList, by object first and
                    // by uri second; found at 5, index 5 becomes current.
                    if (currentIndex == -1 || !AudioItem.areSame(listInService.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {

                            currentIndex = newList.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newList's current index unchanged.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * View references found lazily; onStop clears seekBar and trackTitleView so they are looked up
     * again from the layout.
     */
    protected LinearLayoutManager playlistLayoutManager;
    protected RecyclerView playlistView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Blink phase for the time label, flipped on each blinkTimer tick.
     */
    private boolean timeVisible = false;

    /**
     * Negative indexes are ignored; any other index plays the row.
     */
    @Override
    public void onItemClick(int itemIndex) {

        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the entries whose group ids onContextItemSelected switches on, each with the row index
     * as item id. Track info is offered only when the item exists, and the ringtone entry also
     * needs a phone. An invalid index or no playlist gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {

        if (playlist != null && playlist.isValidIndex(itemIndex)) {

            AudioItem audioItem = playlist.getItem(itemIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneOptionEnabled && hasPhoneService()) {
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationOptionEnabled) {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmOptionEnabled) {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareOptionEnabled) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Pause and stop send the matching action. Prev and next go through the service while it is on
     * this playlist, else only move this list's current index and redraw. The shuffle and repeat
     * indicators change modes with a toast.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                final AudioService audioService = this.audioService;
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {

                final AudioService audioService = this.audioService;

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {

                final AudioService audioService = this.audioService;

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {

                // isPlayingThisPlaylist returning true guarantees audioService is non-null below.
                if (isPlayingThisPlaylist()) {

                    final AudioService audioService = this.audioService;

                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {

                    if (playlist != null) {

                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {

                        Toast.makeText(Radio175481.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {

                if (isPlayingThisPlaylist()) {

                    final AudioService audioService = this.audioService;

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {

                    if (playlist != null) {

                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {

                        Toast.makeText(Radio175481.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getPlaylistMode reports.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or null mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case ALL_TRACKS: {

                        setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Pause shows and play hides only when playing and the service is on this playlist; in every
     * other case play shows and pause hides.
     */
    private void updatePlayButtons(boolean isPlaying) {

        final boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (thisPlaylist) {

                playButton.setVisibility(View.GONE);
            } else {

                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (thisPlaylist) {

                pauseButton.setVisibility(View.VISIBLE);
            } else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh action view as a spinner when the menu item exists; before the menu is
     * built it sets startProgressWhenReady for onCreateOptionsMenu instead.
     */
    private void startRefreshProgress() {
        if ( refreshMenuItem != null ) {

            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else {

            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the request flag, so a menu built later does not start a spinner that was
     * already stopped.
     */
    private void stopRefreshProgress() {

        if ( refreshMenuItem != null ) {

            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Puts a playlist built from a tagged expander, with automatic source, saved shuffle and
     * repeat off, into the manager's slot, then asks the manager to expand the four track arrays
     * and save the result. The answer reaches PlaylistManagerReceiver as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175481.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio175481_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio175481.this);

        expander.tag = "Radio175481/radio_playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio175481_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175481_track_files);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175481_track_titles);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175481_track_descriptions);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175481_track_types);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175481_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Asks the manager to load Radio175481_playlist.json with the given age limit in milliseconds;
     * the outcome reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175481.PlaylistManager.action.LOAD", null, Radio175481.this, Radio175481_PlaylistManager.class);

        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175481_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);

        startService(intent);
    }

    /**
     * Track from the launching intent to play once; -1 means none. Whichever of audioConnection or
     * refreshPlaylistView first finds both playlist and service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * In the background, reconciles the cache service's records with the playlist and the files on
     * disk and reports whether any record changed; onPostExecute then redraws the list. It reads
     * the activity's fields through its activity reference.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Radio175481 activity;

        @Override
        protected final Boolean doInBackground(Object[] args) {

            boolean dirty = false;

            if ( activity.playlist != null && activity.cacheService != null ) {

                boolean validNet = NetworkState.isAvailable();
                boolean validBackgroundDownload = NetworkState.isAutoDownloadEnabled();

                if ( activity.audioService != null ) {

                    // The service is on this playlist; otherwise currentItem is the empty item so
                    // no row counts as current.
                    boolean autoplaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = autoplaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();

                    for ( int itemIndex = 0; itemIndex < listSize; ++itemIndex ) {

                        if ( isCancelled() ) {

                            return Boolean.valueOf(dirty);
                        }

                        AudioItem audioItem = activity.playlist.getItem(itemIndex);

                        if ( audioItem != null ) {

                            String filename = audioItem.uri;

                            boolean itemCurrent = audioItem.isSameAs(currentItem);
                            boolean isCached = activity.cacheService.isCached(filename);

                            if ( isCached ) {

                                CacheItem cacheItem = activity.cacheService.getItem(filename);

                                if (cacheItem.downloaded) {

                                    // A downloaded entry is unmarked when the network is
                                    // unavailable, the file name is empty or the file is gone from
                                    // the cache folder.
                                    boolean networkRemoval = !validNet || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (networkRemoval) {

                                        activity.cacheService.setDownloaded(filename, false);

                                        dirty = true;
                                    }
                                } else {
                                    // An entry in DOWNLOADED state but not flagged is flagged
                                    // again when the network is up and the file exists, else reset
                                    // to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean offLineValidation = validNet && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (offLineValidation) {

                                            activity.cacheService.setDownloaded(filename, true);
                                        } else {

                                            activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                        }

                                        dirty = true;
                                    }
                                }

                                CacheItem.CacheState currentStatus = cacheItem.state;

                                // Queued entries start downloading only when background download
                                // is allowed and the item is a downloadable non-live file. PLAYING
                                // or STREAMING entries that are not the service's current item are
                                // set STOPPED.
                                if (validBackgroundDownload && currentStatus == CacheItem.CacheState.QUEUED) {

                                    boolean canDownload = audioItem.isDownloadable() && !audioItem.type.isLiveStream();

                                    if (canDownload) {

                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING) {
                                    if (!autoplaying || !itemCurrent) {

                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);

                                        dirty = true;
                                    }
                                }
                            }

                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched in any other
                            // state.
                            if (autoplaying && itemCurrent) {

                                CacheItem.CacheState itemState = null;

                                if (activity.audioService.isPlaying()) {
                                    itemState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    itemState = CacheItem.CacheState.PAUSED;
                                }

                                if ( itemState != null ) {

                                    activity.cacheService.setStatus(filename, itemState);

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without the audio service only the downloaded flags are checked; play states
                    // are left as they are.
                    int listSize = activity.playlist.size();

                    for (int itemIndex = 0; itemIndex < listSize; ++itemIndex) {

                        if (isCancelled()) {
                            return Boolean.valueOf(dirty);
                        }

                        AudioItem audioItem = activity.playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            String filename = audioItem.uri;

                            // Uncached items are skipped entirely; only entries the cache already
                            // knows are revisited.
                            if (activity.cacheService.isCached(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);

                                if (cacheItem.downloaded) {
                                    boolean networkRemoval = !validNet || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!networkRemoval) {

                                        continue;
                                    }

                                    activity.cacheService.setDownloaded(filename, false);

                                    dirty = true;
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean offLineValidation = validNet && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (offLineValidation) {

                                            activity.cacheService.setDownloaded(filename, true);
                                        } else {

                                            activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                        }

                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {

                if ( activity.playlist != null ) {

                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return Boolean.valueOf(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {

            // A cancelled task, or one that changed nothing, leaves the list as it is.
            boolean dirty = result.booleanValue();

            if ( !this.isCancelled() && dirty ) {

                if ( activity.playlistView != null ) {

                    final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                    if ( adapter != null ) {

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Creates the adapter on first use, with this activity as item click and context listener, or
     * swaps the playlist into the existing one. It then scrolls to the saved row and, when the
     * service is known, runs pending autoplay in the same way as audioConnection.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {

            int rowId = R.layout.audio_list_row_radio175481;

            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowId));
        } else {

            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if ( adapter != null ) {

                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        boolean resetAutoplay = false;

        if ( playlist != null && audioService != null ) {

            if (autoPlayTrack >= 0) {

                boolean autoplaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !autoplaying)) {

                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is consumed here, and autoPlayPending is cleared through
                // resetAutoplay after either branch runs.
                autoPlayTrack = -1;
                resetAutoplay = true;
            } else if (autoPlayPending) {

                boolean autoplaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !autoplaying)) {

                    playTrack(0);
                }

                resetAutoplay = true;
            }
        }

        if ( resetAutoplay ) autoPlayPending = false;
    }

    /**
     * The saved PLAYLIST_MODE wins; then the playlist's mode, then the service's, then SEQUENTIAL.
     * The saved string must be a ShuffleMode name for valueOf.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);

        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
     * preferences that keep the list position.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);

            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state name and current index.
     */
    private void saveListPosition() {
        if (playlistLayoutManager != null) {

            int firstCompletelyVisibleIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            int firstVisibleIndex = firstCompletelyVisibleIndex != -1 ? firstCompletelyVisibleIndex : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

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
     * True only when service and playlist both exist and isSameAs matches them. Broadcast
     * handling, autoplay checks, the prev and next buttons and the play button state depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        final AudioService audioService = this.audioService;

        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
}
