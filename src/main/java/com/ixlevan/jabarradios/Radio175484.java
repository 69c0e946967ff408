/*
 * Runs a radio playlist screen: it lists the station tracks in a RecyclerView, binds to
 * AudioService, and drives play, pause, stop, previous, next, shuffle and repeat through service
 * intents. The playlist is either built directly from resource arrays or obtained from
 * Radio175484_PlaylistManager, a service that loads, expands and saves a JSON file and replies
 * with local broadcasts; PlaylistManagerReceiver adopts the result, and syncServicePlaylist
 * carries the service's position into it. AudioServiceReceiver and a one-second progressUpdater
 * keep the title, time, seekbar and play/pause buttons current, but only while the service holds
 * this activity's playlist. Long-press menus open a track info dialog filled by background tasks,
 * build share text, or set a ringtone after a write-settings and storage permission chain.
 * Receivers and the service binding last from onStart to onStop, and shuffle and repeat choices
 * persist in shared preferences.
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
 * The activity handles clicks on the transport buttons and also serves as the row click and row
 * context-menu listener of PlaylistAdapter, which is why refreshPlaylistAdapter passes this three
 * times to the adapter constructor.
 */
public class Radio175484 extends AndromoActivity
        implements View.OnClickListener,PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * A value of -1 means no station has been chosen yet; onCreate then replaces it with
     * StationNames.getDefaultStationId. The station name is used as the share text whenever no
     * track text can be built.
     */
    int sourceId = -1;
    private static boolean defaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentActivityResolver navigationHelper =
            new AndromoActivity.ParentActivityResolver();
    /**
     * Holds the last toolbar swatch passed to onToolbarSwatchReady; the music controls strip is
     * painted with it. A swatch of -1 leaves it unchanged.
     */
    private int swatchColor;

    /**
     * Registered with the local broadcast manager in onStart and removed in onStop, so playlist
     * results that arrive while the activity is stopped are not seen here. A PLAYLIST_SAVED
     * broadcast passes the filter but matches none of the branches below, so it changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.Radio175484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares against
                // the old playlist. It is true when the service has no playlist yet or holds the
                // same playlist this screen showed, and in either case the service is pointed at
                // the new instance below.
                boolean isPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A freshly loaded playlist always starts with repeat OFF, whatever REPEAT_MODE
                // setRepeatMode stored, while shuffle is restored from preferences through
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Get the playlist that we loaded
                Playlist loadedPlaylist = Radio175484_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current index and player state are copied onto the new
                    // playlist before the adapter displays it, so the highlighted row and the
                    // service agree.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Queue a save of the updated playlist
                    savePlaylist();

                    // Points the service again at the instance now held in the field, so that
                    // later index changes on this screen and in the service act on one object.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A Paused broadcast only arrives when the state changes, so after a reload
                    // during a pause the blinking time must be restarted here, or the time would
                    // stay steady.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlevan.jabarradios.Radio175484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.ixlevan.jabarradios.Radio175484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the PLAYLIST_LOADED branch but skips savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding, and skips the
                // UI refresh. It always collapses the refresh spinner, even when no playlist was
                // produced.
                boolean isPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Get the playlist that we loaded
                Playlist loadedPlaylist = Radio175484_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ixlevan.jabarradios.Radio175484.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException on an unknown name. Only ERROR_EXPANDING stops the
                // refresh spinner, and every other status is ignored.
                String statusCode = intent.getStringExtra("com.ixlevan.jabarradios.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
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

    // Save the current playback state of the service to the loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. If the service has no playlist,
        // the new one is simply handed over. If the service's playlist matches the activity's
        // field, only the player state is copied. If it is neither matching nor the same playlist,
        // the method returns without touching the service. Otherwise the service's current item is
        // located in the new playlist and made its current index.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Playlist.prepareComparison is called immediately before each matches check, so a
                // change to this method has to keep that order.
                Playlist.prepareComparison();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's playlist has index 4 but its item is not the
                    // service's current item, or the index is -1; the service's current item is
                    // then searched for in newPlaylist, first as an item and then by URI. If it
                    // sits at position 2, trackIndex becomes 2.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // With no current item in the service, -1 is used, and the
                            // isValidIndex check below then keeps newPlaylist's own index.
                            trackIndex = -1;
                        }
                    }
                    // An item not found in the new playlist (index -1) leaves the new playlist's
                    // current index unchanged instead of setting an invalid one.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state copied here is what saveListPosition later writes under
                // "playerState".
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop. Every broadcast is dropped unless the
     * service holds this activity's playlist, so playback of another playlist never changes these
     * controls. TRACK_CHANGED passes the filter but has no branch here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ixlevan.jabarradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.jabarradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 0);
                // A missing STATE extra or a name that is not a PlaybackState constant makes
                // valueOf throw, so the service must always send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seekbar and time to zero and shows the play button. The
                    // seekbar is looked up again because onStop clears the cached reference.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it currently shows the "no track"
                        // message, so that message survives a stop while real track text does not.
                        if (statusText != null && !statusText.equals(
                                Radio175484.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button right
                    // away, before audio starts, and zeroes the progress shown for the previous
                    // track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Playing goes through updatePlaybackUi, which also schedules progressUpdater,
                    // and makes sure the time text is visible and not blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused starts the blink timer; the next Stopped, Preparing or Playing state
                    // stops it and forces the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Refresh the rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.jabarradios.broadcast.POSITION_CHANGED".equals(action)) {
                // Update a seekbar
                if (progressBar != null) {
                    // The SEEK_POSITION extra defaults to 0 and is formatted with TimeFormatter.
                    // The seekbar is updated only when a reference is cached; otherwise only the
                    // time text changes.
                    int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // Update a simple time text
                    int position = intent.getIntExtra("com.ixlevan.jabarradios.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT");
                // A null or empty text is replaced by the "no track" message.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While the service is stopped, a new text is blanked unless the title shows
                    // the "no track" message. Example: stopped with title "Song A", a
                    // NOW_PLAYING_TEXT_CHANGED of "Song B" leaves an empty title.
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(
                                Radio175484.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.jabarradios.broadcast.ERROR".equals(action)) {
                // A service error is shown in the title slot; a missing message leaves the current
                // title.
                String errorMessage = intent.getStringExtra("com.ixlevan.jabarradios.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Looks up the time view lazily because it lives in the layout inflated from the controls
     * stub; if the view is absent the text is silently dropped.
     */
    private void setTimeText(String s) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(s);
        }
    }


    /**
     * Reconciles cache records with the playlist on a background thread: pinned or downloaded
     * entries are reset when the network is offline or the cached file is missing, queued items
     * are downloaded, and when a service is bound the current track's play state is written. It
     * returns whether any record changed, and onPostExecute redraws the list in that case. The
     * activity field must be assigned before execute, because doInBackground dereferences it
     * immediately.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio175484 activity;

        @Override
        protected Boolean doInBackground(Void... nothing) {
            boolean itemsChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network state is read once, so a whole pass uses the same online and
                // auto-download values even if connectivity changes during the loop.
                boolean networkIsOnline = NetworkState.isAvailable();
                boolean networkMayCache = NetworkState.isAutoDownloadEnabled();
                String url;
                CacheItem cacheItem;
                if (activity.audioService != null) {
                    boolean isPlaylistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // comparison target. The later checks also require isPlaylistCurrent, so no
                    // row of this playlist is treated as the playing track.
                    AudioItem currentAudioItem = isPlaylistCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every item so that cancel(true) from onStop ends a
                    // long pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentAudioItem);
                            // If an item had a cache item, see if we need to reset the pinned status
                            if (activity.cacheService.isCached(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // If the item was pinned, and can no longer be cached, reset the pinned status
                                    boolean reset = !(networkIsOnline && fileExists(activity.cacheService, cacheItem));
                                    if (reset) {
                                        activity.cacheService.setDownloaded(url, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the item was downloaded, but can no longer be cached, reset the state
                                    boolean reset = !(networkIsOnline && fileExists(activity.cacheService, cacheItem));
                                    // A DOWNLOADED entry is either marked downloaded again (online
                                    // with the file present) or returned to state NONE; both
                                    // outcomes count as a change.
                                    if (!reset) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                // Queue an item if the caching conditions are met
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is downloaded only when auto-download is allowed
                                // and the item is downloadable and not a live stream; otherwise it
                                // stays queued for a later pass.
                                if (networkMayCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Any entry still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED, so that only one
                                    // row shows an active state.
                                    if (!isPlaylistCurrent || !isCurrentTrack) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                            // Update the playback state of the current track item
                            if (isPlaylistCurrent && isCurrentTrack) {
                                CacheItem.CacheState cacheState;
                                // For the current track, state comes from the service: playing
                                // gives STREAMING or PLAYING depending on isStreaming, paused
                                // gives PAUSED, and any other state skips the item with continue,
                                // leaving its record unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setStatus(url, cacheState);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service, only the pinned and downloaded checks run; nothing
                    // is queued for download and no play state is written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            // If an item had a cache item, see if we need to reset the pinned or downloaded status
                            if (activity.cacheService.isCached(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // If the item was pinned, and can no longer be cached, reset the pinned status
                                    boolean hasFile = false;
                                    if (networkIsOnline && fileExists(activity.cacheService, cacheItem)) {
                                        hasFile = true;
                                    }
                                    if (!hasFile) {
                                        activity.cacheService.setDownloaded(url, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the item was downloaded, and can no longer be cached, reset the downloaded state
                                    boolean hasFile = false;
                                    if (networkIsOnline && fileExists(activity.cacheService, cacheItem)) {
                                        hasFile = true;
                                    }
                                    if (hasFile) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(itemsChanged);
        }

        /**
         * Returns false for a null service or item or for a null or empty file name, so an entry
         * without a stored file never counts as cached. Otherwise it checks the path returned by
         * getFilePath on disk.
         */
        private boolean fileExists(
                AudioCacheService cacheService, CacheItem cacheItem) {
            if (cacheService == null || cacheItem == null ||
                    cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
                return false;
            }

            File file = new File(cacheService.getFilePath(cacheItem.fileName));
            return file.exists();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean itemsChanged) {
            // Nothing is redrawn after cancellation or when the pass changed nothing, so a no-op
            // pass costs no list rebind.
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called when a track info lookup finishes. It clears the task and pending item at once, then
     * does the dialog work in a runnable posted to the handler: it removes the progress dialog,
     * fills the trackInfo fields and shows DIALOG_TRACK_INFO. Artist, album and year are cleared,
     * so onPrepareDialog hides those sections for this dialog.
     */
    void showTrackInfo(AudioItem item, ShoutcastStatus status) {

        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String infoText = "";

                    // With no status, or the empty status, only the item title and description are
                    // shown. Otherwise the title gets two line breaks and the stream title
                    // appended, when the stream title is not empty.
                    if( status == null || status == ShoutcastStatus.empty() ) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");

                        String title;
                        if( status.getTitle().length() > 0 ) {
                            title = item.title + newLine + newLine + status.getTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;

                        StringBuilder sb = new StringBuilder();
                        int state = status.status;
                        // A status of 0 selects the offline text, and any other value selects the
                        // online text. The listener, peak, maximum and bitrate lines follow, each
                        // on its own line, with no separator after the last.
                        int statusId = state == 0? R.string.metadata_status_offline : R.string.metadata_status_online;
                        sb.append( getString(statusId) ).append(newLine);
                        sb.append( getString(R.string.metadata_current_listeners, status.currentListeners,
                                status.uniqueListeners) ).append(newLine);
                        sb.append( getString(R.string.metadata_peak_listeners, status.peakListeners) ).append(newLine);
                        sb.append( getString(R.string.metadata_max_listeners, status.maxListeners) ).append(newLine);
                        sb.append( getString(R.string.metadata_bitrate, status.bitrate) );

                        infoText = sb.toString();
                    }

                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll position is reset so a new dialog opens at the top instead of at
                    // the offset saved for the previous track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * These fields hold the content of the track info dialog between onPrepareDialog calls.
     * onSaveInstanceState writes them and onCreate reads them back, so an open dialog shows the
     * same text after recreation.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. A non-null value means the progress dialog is in
     * flight; it is saved as a parcelable so the lookup restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A stream URI equal to this value skips the network lookup and shows empty stream info. It is
     * volatile so that a write from another thread is seen on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set from Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * is loaded or expanded through the manager, saved in onStop and reloaded in onRestart,
     * instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch not started from a notification; it triggers playback of track 0
     * once both the playlist and the service are available.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the menu keeps the refresh item at all; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;

    // The pending request, kept until the permission request is answered
    private int pendingPermissionCode = -1;
    /**
     * Together with pendingPermissionCode, this survives the trip through the permission dialogs
     * and the settings screen; -1 in either field means no ringtone request is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Saves the request, then checks WRITE_EXTERNAL_STORAGE. If the permission is missing and a
     * rationale is due, an explanation dialog asks first; if no rationale is due, the system
     * request starts directly. Either way the answer arrives in onRequestPermissionsResult. If the
     * permission is already granted, the sound is set now and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int permissionCode, int trackIndex) {

        // Save this in case we have to call this method again
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingPermissionCode is used as the request code, so
                                // onRequestPermissionsResult can tell whether a ringtone,
                                // notification or alarm sound was asked for.
                                ActivityCompat.requestPermissions(Radio175484.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            }
        } else {
            // Permission already granted
            switch (permissionCode) {
                // Request codes map to RingtoneManager types; any other code sets nothing but
                // still clears the pending values below.
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Radio175484_playlist.json, passing maxAge as
     * MAX_AGE_MILLISECS. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175484.PlaylistManager.action.LOAD",
                null, this, Radio175484_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175484_playlist.json");
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps, which fire no button.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Kept apart from the runtime permission codes 1 to 3, so onActivityResult can recognise the
     * return from the settings screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Runs when the user returns from the write-settings screen. If writing is now allowed and a
     * request is pending, the flow continues to the storage permission step; if not, the pending
     * request is dropped. Every result is still passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (Radio175484.this.canWriteSettings()) {
                // Track index 0 is valid here; only the -1 sentinel means nothing is pending.
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * screen and the outcome returns through onActivityResult; Cancel, back or any other button
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(final int permissionCode,
                                                final int trackIndex) {

        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The "package:" URI makes the system screen open directly on this
                        // application's entry.
                        Uri uri = Uri.parse("package:com.ixlevan.jabarradios");
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, uri);
                        Radio175484.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The playlist on screen. It is null until built or loaded, is replaced by each manager
     * broadcast, and on service connect may become the service's own instance.
     */
    private Playlist playlist;
    private CacheStatusHelper cacheSession;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private SeekBar progressBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * The caller's flag is combined with isCurrentPlaylistPlaying, so while the service plays a
     * different playlist this screen always shows play. Exactly one of play and pause is visible
     * whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null URI that differs from lastBadHtml; a null URI returns false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * One Toast is reused so that quick repeated taps on shuffle or repeat replace the message
     * instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored. The toast is created with empty text on first use and
     * then retargeted with setText.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast == null)
            return;
        toast.setText(message);
        toast.show();
    }

    // Blinks the time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility: a tick with blinkVisible true shows the time, the next
            // hides it. Without a time view nothing flips.
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * statusText is stored even when the title view is missing, so it can be saved in the instance
     * state and compared with the "no track" message by the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starting values only; applyToolbarColor overwrites both in onCreate and again whenever a
     * toolbar swatch arrives.
     */
    private int textColor = -0x20000001;
    private int accentColor = -0x20000001;

    /**
     * A textColor of -1 means derive one: the toolbar theme's primary color is passed to
     * getContrastingColor. Without a toolbar theme the stored text color stays as it was. The
     * accent color is then adjusted against the toolbar background, and play, pause, stop, title
     * and time are tinted with the text color.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getContrastingColor(
                        ThemeUtils.getPrimaryColor(this, toolbarThemeId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // With no toolbar theme the accent simply equals the text color.
        int accentColor = this.textColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.adjustForBackground(
                    ThemeUtils.getPrimaryColor(this, toolbarThemeId),
                    this.textColor);
        }
        this.accentColor = accentColor;

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid track index, not a
     * live stream, and telephony when the type is a ringtone. The first check that fails shows a
     * long toast and stops. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the type, and it does the work.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem trackItem = getCurrentItem(trackIndex);
        if (trackItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (trackItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only TYPE_RINGTONE needs a phone radio; notification and alarm sounds can be set on
        // Wi-Fi-only devices.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_ITEM", trackItem);
        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Returns the display name used in the error toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist from an expander with tag, automatic source, saved shuffle mode and repeat
     * OFF, but without adding tracks, and stores it as the manager's loaded playlist before the
     * service starts. The EXPAND intent then carries the four resource array ids, and the refresh
     * spinner is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175484.PlaylistManager.action.EXPAND",
                null, context, Radio175484_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.tag = "Radio175484/radio_playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio175484_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio175484_track_files);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio175484_track_titles);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio175484_track_descriptions);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio175484_track_types);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175484_playlist.json");
        // Asks the manager to write the expanded result to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private boolean blinkVisible = false;

    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * A track index from the launching intent's AutoPlayTrack extra on a fresh launch, -1
     * otherwise. Whichever of onServiceConnected and refreshPlaylistAdapter first sees both a
     * playlist and a service consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean playerBound;
    /**
     * Also used by playTrack, which binds with the play intent when the onStart bind has not
     * finished.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference; the steps below check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            playerBound = true;
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist. If the service already holds the same
                // playlist, the activity takes the service's instance so both share one object and
                // the adapter shows the service's index. A different, non-empty playlist in the
                // service is left alone.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Auto-play is allowed when the service is stopped, or paused on another playlist.
                // Example: paused on this same playlist gives false, so a returning user keeps the
                // paused track instead of restarting it.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent wins over auto-play of track 0. Both requests
                // are cleared here whether or not playback started, so they never fire twice.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };
    /**
     * Set when a bind starts and cleared when onStop unbinds, so onStart does not bind twice while
     * a connection is pending.
     */
    private boolean playerBindRequested;

    /**
     * Moves the playlist cursor, then needs both the adapter's item at that index and a bound
     * service; without either, only the cursor moves. The service is given this playlist and a
     * play intent carrying TRACK_INDEX. The adapter is read from recyclerView, which onCreate
     * sets.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePosition(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(
                    action,
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi fetch the view again
            // and write the service's now-playing text, since that method only sets the title when
            // this reference is null.
            titleView = null;
            if (!playerBound) {
                playerBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. When the service has a track, it sets
     * the title when no title view is cached yet, shows the position (a position of -1 shows
     * "0:00"), and while playing schedules progressUpdater one second later. The buttons always
     * follow the service's playing flag.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Call this one second from now
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private final Handler handler = new Handler();
    /**
     * Polls the service once per second while it is playing and stops rescheduling when playback
     * ends, so a paused or stopped track stops the polling. A position of -1 is passed to the
     * seekbar as is, and the time text shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        progressBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Call this one second from now
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The last title given to setTrackTitle; saved and restored as StatusText.
     */
    private String statusText;

    /**
     * "mounted" is the value Environment.getExternalStorageState returns when external storage can
     * be read and written.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE with
     * a synchronous commit. A null or empty toast text skips the message, which is how the options
     * menu sets modes without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * then stores it under PLAYLIST_MODE, where getPlaylistMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Creates the adapter on first use, or hands the current playlist to the existing one, then
     * restores the saved scroll position. If both a playlist and a service exist, a pending
     * auto-play request is carried out under the same stopped-or-paused-elsewhere rule as in
     * onServiceConnected. Without a service nothing is cleared, so the request waits for the
     * connection.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        // Attach a new adapter, or refresh the playlist data of the attached one
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_radio175484));
        } else {
            // Sync the playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Start the player with the updated playlist for a track specified in the intent,
        // or for the start of the playlist
        if (playlist != null && audioService != null) {
            boolean autoPlay = false;
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // isSameAs here is true when the service already holds this playlist; auto-play
                // then needs the service to be stopped.
                boolean newPlaylist = playlist.isSameAs(currentPlaylist);
                autoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !newPlaylist);
                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean newPlaylist = playlist.isSameAs(currentPlaylist);
                autoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !newPlaylist);
                if (autoPlay) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing to clear, so the method ends here.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * The preferences file shared by the audio screens, holding PLAYLIST_MODE and REPEAT_MODE;
     * scroll and track position go to the activity's own preferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE name wins; an unknown stored name makes valueOf throw. Without a
     * stored value the mode comes from the playlist, then the service, then SEQUENTIAL. Example:
     * nothing saved, no playlist, no service gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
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
     * True whenever the service holds this activity's playlist, even while paused or stopped; most
     * UI updates are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Negative indices are ignored; any other index is passed to playTrack, which checks it
     * against the adapter.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) return;

        playTrack(trackIndex);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected decodes. Track info needs a non-null item, the ringtone entry also
     * needs telephony, and the other entries follow their flags. With the flags as initialised
     * below, only track info and share appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio175484_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent is reachable when navigationHelper reports it so for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(
                this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Play gives the service this playlist and starts the current index, or 0 without a playlist.
     * Previous and next go to the service when it holds this playlist, and otherwise move only the
     * local cursor and redraw the rows. Shuffle toggles the saved mode, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Without a playlist the play request starts index 0; with one it uses the
                // playlist's current index as is.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                this.startService(intent);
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
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                this.startService(intent);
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
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the playlist field, so it flips whatever
            // getPlaylistMode reports.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String toast = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, toast);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toast = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, toast);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat is read from the playlist. Without one it counts as OFF, so the first tap
            // asks for ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String toast = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, toast);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toast = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, toast);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    toast = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, toast);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Feature switches for the row context menu; they are checked again in onContextItemSelected
     * before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * These codes travel with runtime permission requests and come back in
     * onRequestPermissionsResult; they stay distinct from REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    // Callback when the user responds to a permission request
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty results array, which the system returns when the request is interrupted, counts
        // as a denial. The track comes from pendingTrackIndex, and the pending values are cleared
        // after every result, including codes handed to super.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                // If request is granted, set the ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                // If request is granted, set the notification sound
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST_CODE:
                // If request is granted, set the alarm sound
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The playlist is stored in the manager before the SAVE intent is sent, since the intent
     * itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.jabarradios.Radio175484.PlaylistManager.action.SAVE",
                null, this, Radio175484_PlaylistManager.class);
        intent.putExtra("com.ixlevan.jabarradios.PlaylistManager.extra.FILENAME", "Radio175484_playlist.json");
        Radio175484_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 means a menu item not built by onCreateItemContextMenu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {

            // Track info sets pendingTrackItem and shows the progress dialog; onPrepareDialog then
            // starts the matching lookup task.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // The sound actions first need write-settings access; without it the settings flow
            // runs and returns through onActivityResult, which then asks for storage permission
            // through setRingtoneWithPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (Radio175484.this.canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
                    } else {
                        Radio175484.this.requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE,
                                trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (Radio175484.this.canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
                    } else {
                        Radio175484.this.requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE,
                                trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (Radio175484.this.canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSION_REQUEST_CODE, trackIndex);
                    } else {
                        Radio175484.this.requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                }
                break;

            // Shares the row's track text as plain text; when that text is empty, "listening to"
            // the station name is used instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String nowPlaying = buildNowPlayingText(trackItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        StationNames.getStationName(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download, then play. The play intent and a playlist load intent are each wrapped in
            // a PendingIntent with a fresh RequestCodes.next() code, so neither is merged with an
            // earlier PendingIntent. The bound cache service queues the download; otherwise a
            // DOWNLOAD intent carries the same play intent.
            case 11: {
                // A missing playlist still counts as handled, so the menu event is not passed on.
                if (playlist == null)
                    return true;
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    PendingIntent handler = null;
                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlistToSave = playlist;
                        String trackTitle = trackItem.title;

                        Intent intent = new Intent(
                                "com.ixlevan.jabarradios.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.ixlevan.jabarradios.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
                        if (playlistToSave != null) {
                            intent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_ID", playlistToSave.id);
                        }
                        intent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio175484_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.ixlevan.jabarradios.extra.TITLE", trackTitle);
                        }

                        Intent loadPlaylistIntent = Radio175484_PlaylistManager.loadIntent(this,
                                "Radio175484_playlist.json");
                        intent.putExtra("com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadPlaylistIntent, 0));

                        handler = PendingIntent.getService(this, requestCode,
                                intent, 0);
                        if (handler != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(trackItem.uri, false, true, handler);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY_INTENT", handler);
                                this.startService(downloadIntent);
                            }
                            // Analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Download only. Live streams and items that are not downloadable are skipped, and
            // AUTOPLAY false keeps the service from starting playback afterwards.
            case 12: {
                if (playlist == null)
                    return true;
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadTrackIntent = new Intent(
                                    "com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadTrackIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", trackItem.uri);
                            downloadTrackIntent.putExtra("com.ixlevan.jabarradios.extra.AUTOPLAY", false);
                            startService(downloadTrackIntent);
                        } else {
                            cacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
            }
            break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19: {
                if (playlist == null)
                    return true;
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    if (cacheService == null) {
                        Intent deleteTrackIntent = new Intent(
                                "com.ixlevan.jabarradios.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteTrackIntent.putExtra("com.ixlevan.jabarradios.extra.FROM_URI", trackItem.uri);
                        startService(deleteTrackIntent);
                    } else {
                        cacheService.deleteCachedFile(trackItem.uri);
                    }
                }
            }
            break;

            // Cancelling a download needs the bound cache service; without it the event is
            // consumed with no effect.
            case 13: {
                if (playlist == null || cacheService == null)
                    return true;
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    cacheService.cancelDownload(trackItem.uri);
                }
            }
            break;

            case 14:
            case 15: {
                playTrack(trackIndex);
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Pause applies only when the service holds this playlist and this row is its current
            // index; any other row is ignored.
            case 16: {
                if (audioService == null || playlist == null)
                    return true;
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                if (isPlaying) {
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(
                            action,
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
            }
            break;

            // Stop follows the same rule as pause: only the current row of this playlist reaches
            // the service.
            case 17: {
                if (audioService == null || playlist == null)
                    return true;
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                if (isPlaying) {
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(
                            action,
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
            }
            break;

            // Restart from the beginning: if this row is playing, playback stops and the saved
            // position resets to 0; otherwise only the saved position is reset. Without a cache
            // service a row that is not playing changes nothing and the list is not redrawn.
            case 18: {
                if (audioService == null || playlist == null)
                    return true;
                boolean changed = false;
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                if (isPlaying) {
                    audioService.playerType = 3;
                    audioService.setResumePosition(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getKey(trackIndex), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setPlaybackPosition(playlist.getKey(trackIndex), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio175484_activity_title);

        // The controls layout is inflated into the stub. View.NO_ID keeps the stub's own id off
        // the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the stub's own id off the inflated layout; a null inflation hides the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The controls must be inflated first, because these buttons live inside the layout the
        // stub just inflated.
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

        // Size of the RecyclerView does not change
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; many methods read recyclerView without a null
        // check.
        recyclerView.setHasFixedSize(true);

        // Use the linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (sourceId == -1) {
            sourceId = StationNames.getDefaultStationId(this);
        }

        boolean trackInfoPending = false;
        // Restores the dialog, title and refresh state. A restored pending item also counts as
        // pending track info, which changes the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // Only a fresh launch honours the AutoPlayTrack extra, so recreating the activity does
            // not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from a notification gives false, so tapping a playback
        // notification never restarts the stream.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Load or build the playlist, unless the playlist manager is already loading it
        if (!Radio175484_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio175484_track_types,
                    R.array.Radio175484_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A normal start accepts a saved file up to 86400000 milliseconds (24 hours) old;
                // with a track info dialog open or pending, 0 is passed instead.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays, and the adapter is filled at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.tag = "Radio175484/radio_playlist_9";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Radio175484_track_files,
                        R.array.Radio175484_track_titles,
                        R.array.Radio175484_track_descriptions,
                        R.array.Radio175484_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = this.getClass().getName();
                this.playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flags, whereas a
            // recreated activity keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio175484_track_types,
                        R.array.Radio175484_track_files);
            }
            if (Radio175484_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, containerLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to derive the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    void clearTrackInfo() {
        trackInfoTask = null;
    }

    void prepareTrackInfo() {
        pendingTrackItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Returns null for a missing playlist or an invalid index, so callers need only one null
     * check.
     */
    private AudioItem getCurrentItem(int trackIndex) {
        AudioItem trackItem = playlist != null && playlist.isValidIndex(trackIndex) ?
                playlist.getItem(trackIndex) : null;
        return trackItem;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The spinner is shown through the refresh item's action view; before the menu exists, the
     * request is kept in refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean isPending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            isPending = false;
        }
        refreshPending = isPending;
    }

    /**
     * Also clears any pending request, so the spinner is not replayed when the menu is next
     * created.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    private boolean showShareAction = true;

    /**
     * Shows share as an action with its icon, keeps the refresh item only when needRefreshAction
     * is set, and replays a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // The refreshItem field must be assigned before this call, or showRefreshAction would
            // just set the pending flag again.
            if (refreshPending) {
                showRefreshAction();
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
     * The shuffle entries set handled to false after applying the mode, so super still receives
     * them. The repeat entries do nothing and fall through to super when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;

            case R.id.share:
                String nowPlaying = "";

                // With a service track, the share text is "listening to" plus the now-playing
                // title, unless that title is empty or the "no track" message, followed by the
                // item's URI after a space for URL items.
                if (audioService != null && audioService.hasTrack()) {
                    // Audio track
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += trackItem.uri;
                    }
                } else {
                    // Without a service track, the text is built from the playlist's current item,
                    // and only when it has a current index.
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem trackItem = playlist.getCurrentItem();
                            nowPlaying = buildNowPlayingText(trackItem);
                        }
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            StationNames.getStationName(this, sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    this.startService(new Intent(action, null, this, audioService.getClass()));
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode1 = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode1, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the list returns to the same place when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the references. Unbinding the service and
     * unregistering the receivers happen in onStop.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed. The manager's stored status decides how: EXPANDED
     * expands again, SAVED reloads the file accepting 24 hours of age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio175484_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
     * preferences, along with the playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                // position 0 if no completely visible items are available
                firstPosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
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
     * Scrolls to the stored row, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Managed dialogs are created once per id and then reused, so the content is filled in
     * onPrepareDialog on every show. The track info view is kept in trackInfoView for that
     * purpose.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and clears the pending item;
                // without a running task, this listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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

    /**
     * For the info dialog, the title always shows (with a fallback text), and each optional
     * section shows its heading, rule and text only when its string is non-empty. For the progress
     * dialog, the lookup is chosen by item kind: a live stream, an asset, or a remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // After recreation the dialog may be prepared while not marked as showing; its
                // views are then left as they are.
                if(!showingTrackInfo || trackInfoView == null ) {
                    return;
                }

                TextView sendTextView;

                sendTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(sendTextView != null) {
                    sendTextView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                    getString(R.string.track_has_no_title) );
                }

                View trackInfoHeading;
                View trackInfoLine;

                trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                sendTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if(sendTextView != null) {
                        sendTextView.setText(trackInfoArtist);
                        sendTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if(sendTextView != null) {
                        sendTextView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                sendTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if(sendTextView != null) {
                        sendTextView.setText(trackInfoAlbum);
                        sendTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if(sendTextView != null) {
                        sendTextView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                sendTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if(sendTextView != null) {
                        sendTextView.setText(trackInfoYear);
                        sendTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if(sendTextView != null) {
                        sendTextView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                sendTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if( trackInfoShoutcast != null && trackInfoShoutcast. length() > 0 ) {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if(sendTextView != null) {
                        sendTextView.setText(trackInfoShoutcast);
                        sendTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackInfoHeading != null){
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if(sendTextView != null) {
                        sendTextView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                sendTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if(sendTextView != null) {
                        sendTextView.setText(trackInfoDescription);
                        sendTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Scrolling is posted so it runs after the dialog's layout pass, when
                            // the scroll view knows its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if(sendTextView != null) {
                        sendTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if( pendingTrackItem != null ) {

                    final AudioItem trackItem = pendingTrackItem;

                    // Live streams query stream status with StreamInfoTask, unless the URI equals
                    // lastBadHtml, in which case the empty status is shown at once without a
                    // network request.
                    if(trackItem.type.isLiveStream()) {

                        boolean newStream = isNewHtml( trackItem.uri );
                        if(newStream) {
                            // The pending item stays set while the task runs, so
                            // onSaveInstanceState can save it and the lookup restarts after
                            // recreation.
                            pendingTrackItem = trackItem;

                            final StreamInfoTask task = new StreamInfoTask(
                                    new TrackInfoLoaderListener(Radio175484.this, trackItem)
                            );
                            trackInfoTask = task;

                            task.execute(trackItem.uri);
                            return;
                        }

                        // This stream gave no info before
                        showTrackInfo( trackItem, ShoutcastStatus.empty() );
                        return;
                    }

                    pendingTrackItem = trackItem;
                    final TrackInfoTask.Listener task = new TrackInfoLoadedCallback(Radio175484.this, trackItem);
                    if(trackItem.isAsset()) {
                        final AssetInfoTask futureInfo = new AssetInfoTask(task);
                        trackInfoTask = futureInfo;
                        try {
                            String audioUrl = trackItem.uri;
                            // Asset paths are prefixed with the playlist folder. Example: folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty folder
                            // uses the URI alone.
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                audioUrl = folder + "/" + audioUrl;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(audioUrl);
                            futureInfo.execute(assetFd);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo( trackItem, ShoutcastStatus.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is treated as remote, and RemoteInfoTask reads its info from
                    // the URI.
                    RemoteInfoTask futureInfo = new RemoteInfoTask(task);
                    trackInfoTask = futureInfo;
                    futureInfo.execute(trackItem.uri);
                    return;
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted runnable, after the current prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and the parentheses when all
     * three are empty, and appends the URI for URL items. Example: title "Song", artist "Band",
     * year "1999", no album gives "Song (Band, 1999)". Without a title, the URI alone is used. The
     * result is always wrapped in the listening_to string, even when empty.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String description =  "";
        if(trackItem != null){
            String title = trackItem.title;
            if(title != null && title.length() > 0){
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasAlbum || hasArtist || hasYear){
                    title += " (";
                    if(hasAlbum){
                        title += album;
                        if(hasArtist){
                            title += ", " + artist;
                        }

                        if(hasYear){
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if(hasYear){
                            title += ", " + year;
                        }
                    }

                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if(trackItem.isUrl()){
                    if(title.length() > 0){
                        title += " ";
                    }
                    title += trackItem.uri;
                }

                description = title;
            } else {
                String url = trackItem.uri;
                if(url != null && url.length() > 0){
                    description = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.jabarradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Before Android M, write-settings access needs no separate grant, so the check returns true.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        } else {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is read live from its scroll
     * view only while the dialog shows; otherwise TrackInfoScrollY is not written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null){
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once, then registers the audio, ringtone and playlist receivers, each
     * only when not already registered, so a repeated onStart never registers twice.
     * updatePlaybackUi returns early until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Use the saved stream player mode
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;

            // Bind to the service
            Intent serviceIntent = new Intent(
                    "com.ixlevan.jabarradios.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.ixlevan.jabarradios.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.jabarradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.Radio175484.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.jabarradios.Radio175484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.jabarradios.Radio175484.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.jabarradios.Radio175484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.jabarradios.Radio175484.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    private CacheSyncTask cacheTask;
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving, so two
        // saves to the same file never overlap.
        if (playlistExpandable && !Radio175484_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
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
        // The cached title view and seekbar are dropped, so after restart they are looked up again
        // and updatePlaybackUi rewrites the title.
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 keeps the current background; the text color is then applied through
     * applyToolbarColor, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set by playerConnection on connect and cleared in onDestroy; nearly every playback path
     * checks it for null first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * On connect it stores the cache key file name and loads the Radio175484 cache file; on
     * disconnect it clears the bound flag and the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.saveCacheKey("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio175484_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Local broadcasts from the services are received through this manager; it is set in onCreate,
     * before onStart registers the receivers.
     */
    private LocalBroadcastManager broadcastManager;

}
