/*
 * Shows one radio station's playlist in a RecyclerView, with play, pause and stop controls that
 * talk to a bound AudioService through start intents and direct calls. The playlist is either
 * built at once from resource arrays or, when those arrays make it expandable, loaded, expanded
 * and saved by the Radio175487_PlaylistManager service, which answers through local broadcasts
 * handled by PlaylistManagerReceiver. The fields playlist, audioService and audioCacheService are
 * shared by the UI handlers, the service connections, the broadcast receivers and CacheSyncTask.
 * onStart binds the audio service and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters them. Row context menus lead to sharing, cache downloads, ringtone
 * setting through a permission flow, and a track info dialog filled by background tasks.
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
import android.text.format.DateUtils;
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
 * Handles the control buttons through onClick and the playlist rows through the adapter's click
 * and context-menu callbacks, so each row tap and long press ends up in onItemClick,
 * onCreateItemContextMenu and onContextItemSelected below.
 */
public class Radio175487 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Builds the share text for one item. Only the non-empty fields among artist, album and year
     * go inside the brackets, in that order and separated by commas. For example, a title of
     * "Song" with an empty artist, album "LP" and year "1999" gives "Song (LP, 1999)". A URL item
     * then gets a space and its uri appended. The result is always passed through the listening_to
     * format string, including when the item is null.
     */
    private String getListeningToText(AudioItem audioItem) {
        String listeningTo = "";

        // A null item leaves the text empty, so only the formatted resource string is returned.
        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackDetails = audioItem.year;

                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasDetails = (trackDetails != null && trackDetails.length() > 0);

                // The brackets are added only when at least one of artist, album or year has text.
                // A bare title is used unchanged.
                if (hasArtist || hasAlbum || hasDetails) {
                    listeningTo = trackTitle + " (";

                    if (hasArtist) {
                        listeningTo += trackArtist;

                        if (hasAlbum) {
                            listeningTo += ", " + trackAlbum;
                        }

                        if (hasDetails) {
                            listeningTo += ", " + trackDetails;
                        }
                    }
                    else if (hasAlbum) {
                        listeningTo += trackAlbum;

                        if (hasDetails) {
                            listeningTo += ", " + trackDetails;
                        }
                    }
                    else if (hasDetails) {
                        listeningTo += trackDetails;
                    }

                    listeningTo += ")";
                }
                else {
                    listeningTo = trackTitle;
                }

                // Items whose uri is a URL get the address appended after a space, so the shared
                // text carries a link to the stream or file.
                if (audioItem.isUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }

                    listeningTo += audioItem.uri;
                }
            }
            else {
                // With no title, the uri alone is used. If the uri is also empty, the text stays
                // empty.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }
        }

        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    /**
     * Dispatches on the tapped view's id. Play, pause and stop are sent to the audio service as
     * start intents. Previous and next go to the service only when this activity's playlist is the
     * one the service holds; otherwise they just move the local cursor. The shuffle and repeat
     * indicators cycle modes through setShuffleMode and setRepeatMode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist and player type 3 before the intent, so
                    // the PLAY action runs against this list and not one left over from another
                    // screen.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Without a playlist, index 0 is sent. With one, its current index is sent, so
                    // play resumes from the selected row.
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    String eventName = Radio175487.getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds a different list or none, pressing previous must not
                // start playback. Only the local selection moves, and the adapter is redrawn so
                // the highlighted row follows.
                if (isCurrentPlaylistPlaying()) {
                    Intent playPreviousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playPreviousIntent);
                }
                else  {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent playNextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playNextIntent);
                }
                else  {
                    // Same rule as previous: only the local cursor advances, with
                    // AdvanceReason.MANUAL, and no intent is sent.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between two modes. Any mode other than SEQUENTIAL, including SHUFFLE,
                // switches back to SEQUENTIAL, and the choice is saved to preferences inside
                // setShuffleMode.
                Playlist.ShuffleMode currentMode = getPlaybackMode();

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
                // cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (currentMode) {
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
            }
        }
    }

    /**
     * The item id carries the playlist row position and the group id carries the action, matching
     * the menu.add calls in onCreateItemContextMenu. An item id of -1, and groups 0 or unknown, go
     * to the superclass. Every handled group returns true, even when its guard conditions skip the
     * work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();

        if (itemId != -1) {
            handled = true;

            // Handle context menu item selections here.
            Intent intent;

            switch (item.getGroupId()) {
                case 1: // Set as ringtone.
                    if (ringtoneMenuEnabled) {
                        // From Android M on, changing system sounds needs the separate
                        // write-settings grant, so that is checked first; when it is missing, the
                        // user is sent to the settings screen and onActivityResult resumes the
                        // flow. Storage permission is then checked in applySoundWithPermission.
                        // Older versions go straight to the storage check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                applySoundWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
                            }
                        }
                        else {
                            applySoundWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
                        }
                    }
                    break;

                case 2: // Set as notification sound.
                    if (notificationMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                applySoundWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                            }
                        }
                        else {
                            applySoundWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;

                case 3: // Set alarm sound.
                    if (alarmMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                applySoundWithPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, itemId);
                            }
                        }
                        else {
                            applySoundWithPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, itemId);
                        }
                    }
                    break;

                case 4: // Share.
                    if (shareMenuEnabled) {
                        // The intent stays null on any failure, so at most one toast is shown and
                        // no chooser is started.
                        intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                String listeningTo = getListeningToText(audioItem);

                                // If the item produced no text, the station name for themeColor is
                                // shared instead.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // Show track info.
                    // The item is stored before the progress dialog is shown, because
                    // onPrepareDialog reads trackInfoItem to decide which fetch task to start.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                // Builds a PLAY intent for this row, wraps it as a PendingIntent and hands it to
                // the cache service as the intent to fire for autoplay, together with a
                // PendingIntent that reloads the playlist from its JSON file.
                case 11: // Download and play the media file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            boolean isPodcast = audioItem.isDownloadable();

                            // Only downloadable items that are not live streams can be downloaded;
                            // anything else is silently ignored.
                            if (isPodcast && !audioItem.type.isLiveStream()) {
                                // PendingIntent.getService with flags 0 returns an existing
                                // PendingIntent with the same intent and request code unchanged,
                                // old extras included. The play intent and the playlist-load
                                // intent therefore each get their own code from
                                // RequestCodes.next().
                                int requestCode = RequestCodes.next();
                                Playlist audioItemList = playlist;
                                String audioItemTitle = audioItem.title;
                                Intent playIntent = new Intent("com.ixlevan.jabarradios.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);

                                if (audioItemList != null) {
                                    playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", audioItemList.id);
                                }

                                playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX", Radio175487_PlaylistManager.getActionPrefix());

                                if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                                    playIntent.putExtra("com.ixlevan.jabarradios.extra.TITLE", audioItemTitle);
                                }

                                Intent loadPlaylistIntent = Radio175487_PlaylistManager.createLoadIntent(this, "Radio175487_playlist.json");
                                playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                                PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (playTrackIntent != null) {
                                    // When the cache service is bound, it is called directly.
                                    // Otherwise it is started with a DOWNLOAD intent carrying the
                                    // same uri, autoplay flag and play intent as extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true, playTrackIntent);
                                    }
                                    else {
                                        Intent startIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                        startIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                                        startIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", playTrackIntent);
                                        startService(startIntent);
                                    }

                                    Radio175487.getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12: // Download media file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            boolean isPodcast = audioItem.isDownloadable();

                            if (isPodcast && !audioItem.type.isLiveStream()) {
                                // A plain download with AUTOPLAY false, either through the bound
                                // cache service or through a DOWNLOAD start intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                                else {
                                    Intent startIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13: // Cancel queued download of media file.
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no start-intent path here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // Play streaming media file.
                case 15: // Play cached media file.
                    playTrack(itemId);

                    Radio175487.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause streaming media file.
                    // Pause acts only when the row belongs to the list the service holds and is
                    // that list's current index; a pause on any other row does nothing.
                    if (audioService != null && playlist != null) {
                        Playlist currentList = audioService.getPlaylist();
                        boolean sameList = playlist.isSameAs(currentList);
                        boolean trackPlaying = sameList && playlist.isCurrentIndex(itemId);

                        if (trackPlaying) {
                            audioService.playerType = 3;
                            audioService.setResumePosition(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // Stop streaming media file.
                    if (audioService != null && playlist != null) {
                        Playlist currentList = audioService.getPlaylist();
                        boolean sameList = playlist.isSameAs(currentList);
                        boolean trackPlaying = sameList && playlist.isCurrentIndex(itemId);

                        if (trackPlaying) {
                            audioService.playerType = 3;
                            audioService.setResumePosition(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18: // Delete media file from cache.
                    // For the row that is playing, playback is stopped and its saved playback
                    // position for the row's key is reset to 0. For any other row, only the
                    // position is reset, and only when the cache service is bound. The list is
                    // redrawn in both cases.
                    if (audioService != null && playlist != null) {
                        Playlist currentList = audioService.getPlaylist();
                        boolean sameList = playlist.isSameAs(currentList);
                        boolean trackPlaying = sameList && playlist.isCurrentIndex(itemId);

                        if (trackPlaying) {
                            audioService.playerType = 3;
                            audioService.setResumePosition(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getKey(itemId), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else if (audioCacheService != null) {
                            // Not the playing row: only the stored position is cleared, so the
                            // next play of this row starts from the beginning.
                            audioCacheService.setPlaybackPosition(playlist.getKey(itemId), 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Remove selected file from disk cache.
                    // Deletes the cached file directly through the bound cache service, or else
                    // through a DELETE start intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Group 0 and any group not listed fall through to the superclass handler.
                case 0:
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Order matters here. Views and the RecyclerView must exist before the playlist is built,
     * because refreshPlaylistAdapter attaches the adapter to recyclerView. Saved state is restored
     * before the playlist decision, because showingTrackInfo and trackInfoPending change the
     * maximum age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio175487_activity_title);

        // The control strip is inflated from radio_controls into the stub. NO_ID as the inflated
        // id lets the inflated root keep the id from its own layout. If inflation returns null,
        // the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();

            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Initialize UI.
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

        // recyclerView is used without a null check here and in several handlers, so audio_main
        // must contain the recycler id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset station; the default station id is used for share text and the theme.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultStationId(this);
        }

        boolean trackInfoPending = false;

        // On recreation, restore the track info dialog fields, the status line and the menu flags
        // that onSaveInstanceState wrote under the PARAM_ keys.
        if (savedInstanceState != null) {
            // restore view state
            showingTrackInfo = savedInstanceState.getBoolean(PARAM_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PARAM_LAST_BAD_HTML);

            // A non-null item here means a track info fetch was running when the activity went
            // away. It forces a fresh playlist load below, because maxAgeMillis becomes 0.
            trackInfoItem = savedInstanceState.getParcelable(PARAM_TRACK_INFO_ITEM);

            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(PARAM_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PARAM_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PARAM_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PARAM_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PARAM_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PARAM_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PARAM_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(PARAM_STATUS_TEXT);

            // The status text is written back to the title view, and setTrackTitle also stores it
            // again for the next save.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(PARAM_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(PARAM_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PARAM_PLAYLIST_IS_EXPANDABLE);
        }

        Intent startIntent = getIntent();
        boolean startedFromNotification = false;

        if (startIntent != null) {
            // The track to auto-play is taken from the intent only on a fresh start. After a
            // rotation it stays -1, so the same track is not started again.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            startedFromNotification = startIntent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);
        }

        // Should we switch to a specific track when the playlist is loaded?
        autoPlayFirst = (savedInstanceState == null && !startedFromNotification);

        // When the playlist manager is idle, decide between an expandable playlist (loaded or
        // expanded by the manager) and a fixed one built right here. When it is busy, only the
        // flags are set and its broadcast supplies the list.
        if (!Radio175487_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check if the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio175487_track_types, R.array.Radio175487_track_files);

            if (playlistExpandable) {
                // Flag to refresh playlist.
                refreshNeeded = true;

                // Load the saved playlist (if any).
                // If it is old enough, expand it again.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0;
                // The maximum age is one day (86,400,000 ms) normally, and 0 when the track info
                // dialog is showing or a fetch was pending.
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Create the playlist.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // This id must equal the one in expandPlaylist, because Playlist.isSameAs and the
                // saved file are keyed to it.
                playlistExpander.tag = "Radio175487/radio_playlist_12";
                // addTracks returns the expander, so the result is reassigned before the remaining
                // fields are set on it.
                playlistExpander = playlistExpander.addTracks(this, R.array.Radio175487_track_files, R.array.Radio175487_track_titles, R.array.Radio175487_track_descriptions, R.array.Radio175487_track_types);

                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaybackMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = this.getClass().getName();
                // The built playlist goes straight to the adapter. refreshPlaylistAdapter also
                // scrolls to the saved row and may auto-play if the service is already bound.
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // Flag the first time through
            // that the playlist is expandable.
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation, playlistExpandable and refreshNeeded
                // were already restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio175487_track_types, R.array.Radio175487_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If a playlist expansion is already running,
            // show the refresh progress animation
            // until the next playlist state changed broadcast is received.
            if (Radio175487_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, this only sets progressPending, and
                // onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        }

        // Volume keys control the STREAM_MUSIC stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout. onDelayedAdLoad repeats this for ads that load
        // later.
        AdManager.showBanner(this, contentAdLayout);

        // The rotation is stored once at creation and stays -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tint from the toolbar theme, before any swatch
        // color is known.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs used by showDialog. The track info dialog clears
     * showingTrackInfo when closed by OK or cancel. The progress dialog cancels the running fetch
     * when the user backs out.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can find its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogObject, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogObject) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                // Cancelling clears the task and item and removes the dialog, so the next
                // showDialog builds a new instance instead of reusing this one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running (for example after a failed asset open), cancelling
                        // only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    /**
     * The share action is forced onto the toolbar when enabled and removed otherwise. The refresh
     * item is kept only when the playlist can be refreshed, and a refresh animation requested
     * before the menu existed (progressPending) is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);

            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is the handle the animation helpers use; it is nulled when the item is
        // removed so they fall back to the pending flag.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Places the banner again once a delayed ad is ready, in the same layout used by onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);
    }

    /**
     * The fetch task is cancelled and the item and service references are dropped before the
     * superclass runs, so a late task result finds no pending item.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * eventLogged works as the "handled" result: items that set it return true without relying on
     * the superclass. The shuffle items leave it false, so they also reach
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventLogged = false;

        // Handle item selection.
        switch (item.getItemId()) {
            // The scroll position is saved first so the list can return to the same row after the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                String eventName = Radio175487.getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();

                eventLogged = true;
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventLogged = true;
                break;
            }

            case R.id.share: {
                String listeningTo = "";

                // Prefers the service's now-playing text, except when it is empty or equals the
                // no_track placeholder. A URL item's address is then appended, separated by a
                // space.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        boolean hasUri = currentItem.isUrl();

                        if (hasUri) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }

                            listeningTo += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded service track, the playlist's current row is described
                    // instead.
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }

                // As a last resort, the station name for themeColor is shared.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                eventLogged = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventLogged = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventLogged = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventLogged = true;
                }
                break;

            // Stop is sent only when the service is bound, but the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                eventLogged = true;
                break;
        }

        // Unhandled items, and handled ones reported false, are offered to the superclass.
        eventLogged = (eventLogged || super.onOptionsItemSelected(item));
        return eventLogged;
    }

    /**
     * The list position and player state are saved on every pause so restoreListPosition can
     * return there. configChanging is reset here after being set in
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configChanging = false;
    }

    /**
     * For the info dialog, copies the stored track fields into the views: each field's heading,
     * rule and text are shown together when it has text and hidden together when it is empty. For
     * the progress dialog, starts the task that fetches the info, chosen by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The dialog may be prepared when it is not meant to be showing or before its view
                // exists; then nothing is filled.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // Update title.
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    String trackTitle;

                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle = trackInfoTitle;
                    }
                    else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }

                    titleTextView.setText(trackTitle);
                }

                // Update artist.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, Shoutcast and description all follow the same pattern:
                // heading, line and text are VISIBLE together or GONE together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Update album.
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Update year.
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Update Shoutcast.
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Update description.
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll view is looked up only when a description exists, because
                        // that is the only section long enough to restore a scroll offset for.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                AudioItem audioItem = trackInfoItem;

                // With no item there is nothing to fetch. The dialog is removed through a posted
                // runnable, after the current prepare call returns.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }

                    break;
                }

                // Live streams fetch stream status instead of file tags. A uri equal to
                // lastBadHtml skips the network call and shows the info with an empty status.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        StreamInfoTask.ResultListener streamInfoTaskListener =
                                new Radio175487StreamInfoListener(this, audioItem);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoTaskListener);
                        // The task is stored so cancelling the progress dialog or destroying the
                        // activity can cancel it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, ShoutcastStatus.empty());
                    }

                    break;
                }

                trackInfoItem = audioItem;

                TrackInfoTask.Listener trackInfoTaskListener =
                        new Radio175487TrackInfoListener(this, audioItem);

                // Asset items are read from the APK. A playlist folder is prefixed, so folder
                // "music" and uri "a.mp3" open "music/a.mp3"; an empty or null folder uses the uri
                // as given.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskListener);
                    trackInfoTask = assetInfoTask;

                    try {
                        String filename = audioItem.uri;
                        String directory = playlist != null ? playlist.folder : null;

                        if (directory != null && !"".equals(directory)) {
                            filename = directory + "/" + filename;
                        }

                        AssetFileDescriptor file = this.getAssets().openFd(filename);

                        AssetFileDescriptor[] params = new AssetFileDescriptor[1];
                        params[0] = file;
                        assetInfoTask.execute(params);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            });
                        }
                    }

                    break;
                }

                // Every other item (neither live stream nor asset) is read remotely from its uri.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoTaskListener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to a sound type and applies it to the track stored in
     * pendingTrackIndex. Denied or empty results do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both pending values are cleared for every request code, whether or not it was handled
        // here.
        permissionRequestCode = -1;
        pendingTrackIndex =  -1;
    }

    /**
     * When coming back to the activity, an expandable playlist is refreshed according to the
     * status the manager last recorded: EXPANDED expands again, SAVED reloads with a one-day
     * maximum age, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand the playlist if necessary.
        if (playlistExpandable) {
            // The ad state is reset before the playlist is refreshed.
            AdManager.reset();

            PlaylistStatus playlistStatus = Radio175487_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores. The info dialog's scroll offset is read live from its
     * view only while the dialog shows; otherwise the key is skipped, and onCreate then reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        if (trackInfoItem != null) {
            // The item is written only while a fetch is pending, since onCreate treats its
            // presence as "fetch in progress".
            outState.putParcelable(PARAM_TRACK_INFO_ITEM, trackInfoItem);
        }

        outState.putString(PARAM_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(PARAM_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PARAM_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(PARAM_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PARAM_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PARAM_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PARAM_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PARAM_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PARAM_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PARAM_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(PARAM_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PARAM_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(PARAM_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the audio service once (serviceBindRequested stops a second
     * bind while the first is still connecting), registers the three local receivers if they are
     * not already registered, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed. audioServiceConnection
            // then stores the reference and syncs the playlist.
            Intent playIntent = new Intent("com.ixlevan.jabarradios.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service state, now-playing, position, track and error broadcasts all go to one receiver,
        // which ignores them unless this activity's list is the one in the service.
        if (audioServiceReceiver == null) {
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
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The playlist manager's load, save, expand and error results arrive here; without this
        // receiver a loadPlaylist or expandPlaylist call would never update the screen.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.jabarradios.Radio175487.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175487.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.jabarradios.Radio175487.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the bind completes, so on a cold start audioService is still null and
        // nothing changes until onServiceConnected calls it again.
        updatePlayerUi();
    }

    /**
     * Undoes onStart in reverse. An expandable playlist is saved unless the manager is already
     * saving or expanding. The cache sync is cancelled, the service is unbound and the receivers
     * are unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio175487_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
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

        // Clearing the cached views forces the next lookup, and setting trackTitleView to null
        // makes updatePlayerUi fetch the now-playing title again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
        // When the user hits the Home button, we do not stop playing the audio.
    }

    /**
     * Before Android M there is no per-app write-settings grant, so the answer is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Stores the request code and track first, because the permission result and the rationale
     * dialog callbacks read them back later. Asks for external storage permission when it is
     * missing, showing a confirm dialog first if Android asks for a rationale. When it is already
     * granted, the sound is applied at once and both pending values are cleared.
     */
    private void applySoundWithPermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Permission not previously granted.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // OK requests the permission with the stored code; Cancel or dismissing the dialog
                // clears both pending values so a later result cannot apply a stale track.
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        ActivityCompat.requestPermissions(Radio175487.this, permissions, Radio175487.this.permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio175487.this.permissionRequestCode = -1;
                                        Radio175487.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio175487.this.permissionRequestCode = -1;
                                Radio175487.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
            }
        } else {
            // Permission has already been granted
            switch (permissionRequestCode) {
                // Each request code maps to its RingtoneManager type; any other code applies
                // nothing.
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode =  -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request, then explains the need. OK opens the system screen that grants
     * this package write-settings access, and onActivityResult picks the flow up again under
     * CODE_WRITE_SETTINGS_PERMISSION. Cancel or dismissing clears the pending values.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
        String message;
        this.permissionRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;
        message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings page for this app rather
                                // than the general list.
                                Uri packageUri = Uri.parse("package:com.ixlevan.jabarradios");
                                intent.setData(packageUri);
                                Radio175487.this.startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio175487.this.permissionRequestCode = -1;
                                Radio175487.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio175487.this.permissionRequestCode = -1;
                        Radio175487.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request code for the write-settings screen; onActivityResult matches on it.
     */
    static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for showDialog and removeDialog; they must stay distinct from any dialog id the
     * superclass uses.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request codes for the storage permission. Each also selects the sound type applied
     * afterwards.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate. Renaming
     * one makes older saved bundles lose that value.
     */
    private static final String PARAM_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PARAM_LAST_BAD_HTML = "LastBad7Html";
    private static final String PARAM_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String PARAM_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PARAM_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PARAM_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PARAM_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PARAM_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PARAM_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PARAM_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PARAM_STATUS_TEXT = "StatusText";
    private static final String PARAM_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PARAM_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PARAM_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extras: the track to auto-play on a fresh start, and whether the activity was opened
     * from the playback notification, which turns off auto-play of the first track.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_STARTED_FROM_NOTIFICATION = "fromNotification";

    /**
     * After the write-settings screen closes, the sound flow continues only if access is now
     * granted and a request is still pending. Without access, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // -1 in either field means the request was already cancelled or finished, so
                    // nothing is applied.
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        applySoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    permissionRequestCode =  -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                // Ignore other requestCode values.
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports a phone radio unless the telephony service says PHONE_TYPE_NONE. A device with no
     * TelephonyManager counts as having one.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasService;
    }

    /**
     * Lowercases the activity type, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A row tap plays that row. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        Radio175487.getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids here must match the cases in onContextItemSelected, and the row position is passed
     * as the item id. The ringtone entry also needs a phone radio, since setTrackAsSound rejects
     * ringtones on devices without one.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; without one, the generic
                // header is used and only the enabled sound and share entries are added.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Uses the toolbar title as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio175487_activity_title);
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

    /**
     * Checks through the shared static resolver whether a parent screen can be reached, using the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A real swatch color (not -1) tints the control strip background, and the swatch's text color
     * then becomes the tint for the control icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is not older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175487.PlaylistManager.action.LOAD", null, this,
                Radio175487_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175487_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a fresh expansion from the resource arrays. The expander's settings are handed to the
     * manager through setCurrentPlaylist before the service starts, so the service finds them when
     * the intent arrives. Its tag must equal the one used in onCreate, since isSameAs and the
     * saved file depend on it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175487.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio175487_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.tag = "Radio175487/radio_playlist_12";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio175487_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175487_track_files);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175487_track_titles);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175487_track_descriptions);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175487_track_types);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175487_playlist.json");
        // The manager saves the result after expanding, so the EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * The playlist travels to the manager through the static setCurrentPlaylist, not through the
     * intent, so it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175487.PlaylistManager.action.SAVE", null, this,
                Radio175487_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175487_playlist.json");
        Radio175487_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and swaps in the playlist later, then scrolls to the saved
     * row. With the service bound, it auto-plays once: an explicit track from the intent wins;
     * otherwise track 0 on a fresh start.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio175487));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so this reads "stopped, or paused on a different
                // list". A service paused on this same list is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed, whether or not it played, so later refreshes do
                // not retry it.
                autoPlayTrack = -1;
            }
            else {
                // Returning here keeps autoPlayFirst unchanged, so the service connection callback
                // can still try the first track.
                if (!autoPlayFirst) {
                    return;
                }

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            // Reached after either branch, so each auto-play chance is used at most once per bound
            // refresh.
            autoPlayFirst = false;
        }
    }

    // Makes the loaded playlist the audio service's playlist, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Without a service or a new list, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.prepareComparison();

                // When the service's list already matches the current one, no index work is needed
                // and only the player state is copied.
                if (!audioPlaylist.matches(playlist)) {
                    // A list with a different identity is never handed to the service, so playback
                    // of another station continues untouched.
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentTrack = audioPlaylist.getCurrentIndex();

                    // The service's own index is kept only if it still points at the item the
                    // service is playing. Otherwise the item is searched for in the new list,
                    // first as an item and then by uri. For example, if the service plays uri "x"
                    // and the new list holds "x" at row 4, row 4 becomes current.
                    if (currentTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();

                        if (currentTrackItem != null) {
                            currentTrack = newPlaylist.indexOf(currentTrackItem);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new list's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes on the service's playback state, so the rows show the playing
                // or paused indicator right away.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Selects the row, then plays it only if the adapter has an item at that index and the service
     * is bound. The service gets this playlist, player type 3 and no resume position before the
     * PLAY intent is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Without an adapter item or service, only the selection changes and nothing plays.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePosition(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Nulling the cached title view makes updatePlayerUi fetch the new track's now-playing
            // text.
            trackTitleView = null;

            // If the connection has dropped, binding again with the same intent and returning lets
            // onServiceConnected refresh the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    /**
     * Drops the reference to the finished fetch task.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * Clears the pending item so a saved bundle no longer reports a fetch in progress.
     */
    void prepareTrackInfo() {
        trackInfoItem = null;
    }

    /**
     * Resets the remembered scroll so new info opens at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending task and item immediately, then posts the UI work to the handler: the
     * progress dialog is removed, the fields are filled, the scroll is reset and the info dialog
     * is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus shoutcastStatus) {
        trackInfoTask = null;
        trackInfoItem = null;

        // The handler is a final field created with the activity, so the post runs on the
        // activity's thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    updateTrackInfo(audioItem, shoutcastStatus);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. With a real stream status, the item title is
     * followed by a blank line and the stream title, and the Shoutcast section lists online state,
     * listeners, peak, maximum and bitrate, one per line. Without one, only the item title is
     * used.
     */
    private void updateTrackInfo(AudioItem audioItem, ShoutcastStatus shoutcastStatus) {
        String shoutcastText;

        if (shoutcastStatus != null && shoutcastStatus != ShoutcastStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // An empty stream title leaves just the item title, with no blank line added.
            trackInfoTitle = shoutcastStatus.getTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + shoutcastStatus.getTitle()
                    : audioItem.title;

            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastStatus.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastStatus.currentListeners), Integer.valueOf(shoutcastStatus.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastStatus.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastStatus.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastStatus.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked, so their sections are hidden; only title, Shoutcast
        // and description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True for any non-null uri other than the one stored as lastBadHtml. A null uri counts as not
     * new.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The same click listener serves both buttons, and callers tell them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Writes the mode to the local list and to the service's list, which can be a different
     * object, then saves its enum name under PLAYLIST_MODE so getPlaybackMode and later playlist
     * builds pick it up. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // commit writes synchronously, so the value is on disk before the next read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service first, then the local list, and stores the enum name under REPEAT_MODE
     * in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();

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
     * One Toast is reused, so quick taps replace its text instead of queuing several toasts.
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

    /**
     * Play and pause are mutually exclusive. Pause shows only when playing is true and this
     * activity's list is the service's list; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                // Returning here skips the line that hides pause.
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks in this order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone radio. The first failed check shows its toast and stops.
     * When all pass, SetRingtoneService is started with the item, its folder and the type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;

                // An invalid index becomes a null item, so it gets the "could not get selected
                // item" toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Gives the display name for a RingtoneManager type, used inside error toasts.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;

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
                // Only the three types above are valid; any other value throws.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(resId);
    }

    /**
     * The view is looked up once and cached. Until the layout has the view, calls do nothing.
     */
    private void setTimeText(String text) {
        if (timeTextView == null) {
            timeTextView = (TextView) findViewById(R.id.time_current);
        }

        if (timeTextView != null) {
            timeTextView.setText(text);
        }
    }

    /**
     * statusText is always updated, even when the view is missing, because onSaveInstanceState and
     * the state handlers read it.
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
     * Shuffle and repeat modes live in this private, named preferences file, separate from the
     * activity's own getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE, then the loaded playlist's mode, then the
     * service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);

        if (savedMode != null) {
            // valueOf throws IllegalArgumentException if the stored name is not an enum constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index, in
     * the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // With no fully visible row (for example an empty list), row 0 is saved.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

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
     * Blinking may have left the time view invisible, so it is forced visible after the timer
     * stops.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeTextView != null) {
            blinkTimer.stop();
            timeTextView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Sets the seek bar to 0 if the view exists and shows "0:00" in the time view.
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

    /**
     * True when both sides exist and hold the same list by identity, whether or not audio is
     * actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Compares the storage state with MEDIA_MOUNTED; read-only media does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * remembered in progressPending, which onCreateOptionsMenu honours and onSaveInstanceState
     * keeps.
     */
    private void startRefreshAnimation() {
        boolean pending;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }

        progressPending = pending;
    }

    /**
     * Collapses the refresh action if present and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Acts only when the service holds this activity's list. It shows the title if not yet shown,
     * the elapsed time, and the play or pause button. While playing, it schedules progressUpdater
     * to run in 1000 ms.
     */
    private void updatePlayerUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // The title is set only when the view is not cached yet, so a title already
                    // shown (for example an error message) is not overwritten.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                // A position of -1 means no known position and shows "0:00".
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeTextView != null) {
                    timeTextView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Formats a position with TimeFormatter for the time view.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Returns a fixed value; it is passed to setResumePosition when the service connects.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isProgressTextEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean initialized = true;
    private static AndromoActivity.ParentActivityResolver parentChecker = new AndromoActivity.ParentActivityResolver();
    private int swatchColor;
    /**
     * -1 until onCreate replaces it with the default station id; used to pick the station name for
     * sharing.
     */
    int themeColor = -1;

    /**
     * Last text set on the title line; saved across recreation and compared with the no_track
     * string by the receivers.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheStatusHelper pendingAction;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured on save and applied by a posted scroll when the
     * dialog is refilled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null exactly while a track info fetch is pending; this field is what onCreate uses to
     * detect an interrupted fetch.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a stream whose status lookup should be skipped. volatile makes a write from another
     * thread visible to the activity's thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh start not opened from the notification; cleared once the first track
     * has had its chance to auto-play.
     */
    private boolean autoPlayFirst;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the menu lacks a refresh item; the animation helpers then use progressPending.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Whether the refresh item belongs in the menu; true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the dialog is closed by OK or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It may be replaced by the service's own list object when
     * their identities match, so later edits reach the service too.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeTextView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The request code and row of a pending sound request; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean showShareAction = true;
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the activity's thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to play once the list and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Background pass over every playlist row that brings the cache service's records in line with
     * the files on disk and with the player. It returns whether anything changed, and
     * onPostExecute then redraws the list. activity starts out null and must be assigned before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio175487 activity = null;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheUpdateNeeded = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isWiFi = NetworkState.isAvailable();
                boolean isConnected = NetworkState.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Rows only count as current when the service plays this same list; otherwise
                    // AudioItem.empty() is compared against each row.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // The loop checks for cancellation at each row, so onStop's cancel(true) stops
                    // it between rows.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // Get the current cache state for the URI.
                            // If the state is wrong for the current conditions,
                            // change it.

                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean permanent = true;
                                    boolean fileExists = false;

                                    // The file is checked only when isWiFi is true and a file name
                                    // is recorded; fileExists starts false.
                                    if (isWiFi && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }

                                    // A missing file clears the downloaded flag and counts as a
                                    // change, so the row stops showing as downloaded.
                                    permanent = fileExists;

                                    if (!permanent) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        cacheUpdateNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in the DOWNLOADED state is confirmed as downloaded
                                    // when its file exists, or reset to NONE when it does not;
                                    // either way the list is redrawn.
                                    boolean cached = true;
                                    boolean fileExists = false;

                                    if (isWiFi && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }

                                    cached = fileExists;

                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    cacheUpdateNeeded = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued row starts downloading when isConnected is true, but
                                // only if it is downloadable and not a live stream.
                                if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrentItem)) {
                                    // A row still marked PLAYING or STREAMING that the player is
                                    // no longer on is moved to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheUpdateNeeded = true;
                                }
                            }

                            // If the item is the current audio item,
                            // then its state must always be STREAMING, PLAYING, OR PAUSED.

                            if (sameList && isCurrentItem) {
                                // The player's row is set to STREAMING or PLAYING while playing,
                                // or to PAUSED when paused. A stopped player skips the row and
                                // leaves its state as it is.
                                boolean playerPlaying = activity.audioService.isPlaying();
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;

                                if (playerPlaying) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(uri, state);
                                cacheUpdateNeeded = true;
                            }
                        }
                    }
                }
                else {
                    // With no service bound, only the disk checks run; no row can be current, and
                    // queued rows are not started.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // Get the current cache state for the URI.
                            // If the state is wrong for the current conditions,
                            // change it.

                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean permanent = true;
                                    boolean fileExists = false;

                                    if (isWiFi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }

                                    permanent = fileExists;

                                    if (!permanent) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        cacheUpdateNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = true;
                                    boolean fileExists = false;

                                    if (isWiFi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }

                                    cached = fileExists;

                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    cacheUpdateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(cacheUpdateNeeded);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Redraws only when the task was not cancelled and at least one record changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheUpdateNeeded = (Boolean) result;

            if (!isCancelled() && cacheUpdateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Radio175487.CacheSyncTask cacheSyncTask;
    /**
     * Tint values used until applyThemeColors replaces them.
     */
    private int tintColor = 0xdfffffff;
    private int secondaryTintColor = 0xdfffffff;

    /**
     * -1 derives the tint by taking the contrasting color of the toolbar theme's primary color. If
     * the theme attribute resolves to 0, the previous tint is kept. The tint is then applied with
     * SRC_IN to the play, pause and stop icons, which keeps each icon's shape and replaces its
     * color, and as the text color of the title and time views.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                tintColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, theme));
                this.tintColor = tintColor;
            }
        }
        else {
            this.tintColor = tintColor;
        }

        // The secondary tint starts as the main tint and is adjusted for the toolbar background
        // when a theme exists.
        secondaryTintColor = this.tintColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            secondaryTintColor = ThemeUtils.adjustForBackground(ThemeUtils.getPrimaryColor(this, theme), this.tintColor);
        }

        ImageView playPauseView = (ImageView) findViewById(R.id.play);

        if (playPauseView != null) {
            playPauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        playPauseView = (ImageView) findViewById(R.id.pause);

        if (playPauseView != null) {
            playPauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_title);

        if (trackTextView != null) {
            trackTextView.setTextColor(this.tintColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);

        if (timeTextView != null) {
            timeTextView.setTextColor(this.tintColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null) {
            stopView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set only by cacheServiceConnection; every cache action above falls back to start intents
     * while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect;
     * serviceBindRequested covers the gap between bindService and the callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * On connect, stores the service and refreshes the controls. If the service already holds a
     * non-empty list with this list's identity, the activity adopts that exact object. If the
     * service's list is null or empty, the service is given this one. Then the same one-time
     * auto-play rules as refreshPlaylistAdapter apply.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio175487.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio175487.this.serviceBound = true;
            isProgressTextEnabled();
            updatePlayerUi();

            // A service paused on this list starts the time display blinking right away.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object means the current index and player state
                        // shown in the list are the live ones.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePosition(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePosition(isCacheEnabled());
                }

                isCacheEnabled();

                // Same precedence as in refreshPlaylistAdapter: stopped, or paused on a different
                // list.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());

                // A requested track takes priority and also uses up the first-track chance, so
                // only one auto-play happens.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }

                if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio175487.this.serviceBound = false;
        }
    };

    /**
     * Stores the cache service and has it save the cache key and load this station's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio175487.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio175487.this.cacheServiceBound = true;

            audioCacheService.saveCacheKey("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio175487_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio175487.this.cacheServiceBound = false;
            pendingAction = null;
            isCacheEnabled();
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible. With no time view, the tick
        // does nothing and blinkOn does not change.
        @Override
        public void run() {
            if (timeTextView != null) {
                if (blinkOn) {
                    timeTextView.setVisibility(View.VISIBLE);
                }
                else {
                    timeTextView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once per second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the service is playing, so pausing or
            // stopping ends the loop. With a seek bar, both the bar and the time are updated;
            // without one, only the time.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 is still passed to the seek bar, but the time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                    return;
                }

                isProgressTextEnabled();
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    setTimeText(formatTime(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeTextView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * These flags gate both the menu entries and the handlers for groups 1 to 3, so both places
     * must be kept in step.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart for the two SetRingtoneService results; it checks the action and takes
     * no further step for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Success.
            }
            else if ("com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action)) {
                // Error.
            }
        }
    }

    /**
     * Gates both the share entry in the context menu and the share handler in group 4.
     */
    private boolean shareMenuEnabled = true;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Applies the playlist manager's results. A loaded list becomes the current one, gets repeat
     * OFF and the saved shuffle mode, is synced with the service, shown and saved again.
     * NOT_LOADED starts an expansion. EXPANDED is handled like LOADED but without saving, and
     * stops the spinner. ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.jabarradios.Radio175487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Set the current playlist, then check if it is the same as
                // the playlist being used by the audio service.
                // If so, mark the new playlist as being loaded by the audio service.

                boolean audioServiceListChanged =
                    (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist)));

                // The repeat mode is reset to the default (OFF) on each load, while the shuffle
                // mode keeps the saved preference.
                Playlist.RepeatMode youTubeRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode youTubeShuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio175487_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The service check above compared against the previous playlist, so it has to
                    // run before this assignment replaces it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = youTubeRepeatMode;
                    playlist.shuffleMode = youTubeShuffleMode;

                    // Synchronize playlist and audioService playlist and currentTrackIndex.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();
                    // Writes the list back through the manager, which refreshes the saved copy.
                    savePlaylist();

                    // If the same playlist is loaded on the audio service,
                    // mark the audio service playlist as loaded.

                    if (audioServiceListChanged) {
                        // The service gets this list when it held none, or held the one that was
                        // just replaced.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekEnabled();
                    isProgressTextEnabled();
                    updatePlayerUi();

                    // The paused blink starts again, since a reload rebuilds the controls' state.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    isCacheEnabled();
                }
            }
            else if ("com.ixlevan.jabarradios.Radio175487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved list is replaced by a fresh expansion, which also
                // starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.ixlevan.jabarradios.Radio175487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Set the current playlist, then check if it is the same as
                // the playlist being used by the audio service.
                // If so, mark the new playlist as being loaded by the audio service.
                boolean playlistsMatch = (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist)));

                // Same steps as PLAYLIST_LOADED, except that no save is requested; expandPlaylist
                // already asked the manager to save after expanding.
                Playlist.RepeatMode youTubeRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode youTubeShuffleMode = getPlaybackMode();

                Playlist loadedPlaylist = Radio175487_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = youTubeRepeatMode;
                    playlist.shuffleMode = youTubeShuffleMode;

                    // Synchronize playlist and audioService playlist and currentTrackIndex.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    // If the same playlist is loaded on the audio service,
                    // mark the audio service playlist as loaded.
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                // Stops the spinner even when no list was produced.
                stopRefreshAnimation();
            }
            else if ("com.ixlevan.jabarradios.Radio175487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlevan.jabarradios.Radio175487.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws if the name is
                // unknown.
                String statusText = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Updates the controls from the service's broadcasts, but only while the service holds this
     * activity's list; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf below throws if the STATE extra is missing or names no PlaybackState.
                String state = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets progress to 0.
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

                    // Stopped resets progress, shows play and clears the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the whole player UI, which restarts the one-second
                    // progress loop.
                    case Playing:
                        isSeekEnabled();
                        isProgressTextEnabled();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar when present and always updates the time text from the
                // SEEK_POSITION extra (0 if absent).
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }

                isProgressTextEnabled();
                int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }

            if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows the no_track string. Real text is blanked when the
                // service is stopped and the current title is something other than no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // TRACK_CHANGED matches no branch and changes nothing; only ERROR shows its message on
            // the title line, and only when the message is non-null.
            if (!"com.ixlevan.jabarradios.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
