/*
 * Foreground media service that drives one MediaPlayer through a Playlist. onStartCommand turns
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT intents into calls on the player, and startTrack builds a
 * new player for each track and prepares it asynchronously; onPrepared then seeks to any saved
 * position and starts playback. Every state or track change goes out as a local broadcast and is
 * mirrored into the playlist's playerState. A PLAY for a playlist not held here parks the request
 * and fires the station's load PendingIntent. Playback resumes when a playlist manager calls
 * onPlaylistLoaded or onPlaylistExpanded, which reach the instance through runningService and hop
 * to the main thread.
 */
package com.ixlevan.jabarradios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started and bound service that plays a station's playlist with MediaPlayer, in the playlist's
 * shuffle and repeat modes, and tells the stations about it through local broadcasts:
 * STATE_CHANGED (STATE, the name of a PlaybackState; PLAYER_TYPE), NOW_PLAYING_TEXT_CHANGED
 * (NOW_PLAYING_TEXT), POSITION_CHANGED (SEEK_POSITION, in milliseconds), TRACK_CHANGED
 * (TRACK_INDEX) and ERROR (ERROR_MESSAGE). A notification shows while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    static final String ACTION_START = "com.ixlevan.jabarradios.audio.action.START";
    static final String ACTION_PLAY = "com.ixlevan.jabarradios.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.ixlevan.jabarradios.audio.action.PAUSE";
    static final String ACTION_STOP = "com.ixlevan.jabarradios.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.ixlevan.jabarradios.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.ixlevan.jabarradios.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.ixlevan.jabarradios.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.ixlevan.jabarradios.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.ixlevan.jabarradios.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlevan.jabarradios.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.ixlevan.jabarradios.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlevan.jabarradios.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.ixlevan.jabarradios.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlevan.jabarradios.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.ixlevan.jabarradios.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.jabarradios.extra.ERROR_MESSAGE";

    static final String STATE_CHANGED = "com.ixlevan.jabarradios.broadcast.STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = "com.ixlevan.jabarradios.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = "com.ixlevan.jabarradios.broadcast.POSITION_CHANGED";
    static final String TRACK_CHANGED = "com.ixlevan.jabarradios.broadcast.TRACK_CHANGED";
    static final String ERROR = "com.ixlevan.jabarradios.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "com.ixlevan.jabarradios.audio";
    private static final int NOTIFICATION_ID = 1754;

    /** The running instance, which the playlist managers' calls on their worker threads reach. */
    private static volatile AudioService runningService;

    /** The kind of player the station asked for, sent back with every state change. */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** Whether a track played again starts where it was stopped. */
    private boolean resumePosition = true;
    /**
     * stoppedItem and stoppedPosition are recorded by stopPlayback and used up by the next
     * startTrack, which clears stoppedItem whether or not it resumed.
     */
    private AudioItem stoppedItem;
    private int stoppedPosition;
    /**
     * Milliseconds that onPrepared seeks to before starting; 0 means the start of the track.
     */
    private int startPosition;

    /** A PLAY for a playlist that was not here waits for it to be loaded. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null.
     */
    private int pendingTrackIndex;
    private BroadcastReceiver pendingLoadReceiver;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private Handler handler;

    /** Called by a playlist manager when it has loaded a playlist from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /** Called by a playlist manager when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist playlist) {
        final AudioService service = runningService;
        if (service != null && playlist != null) {
            // Posting to the main-thread handler runs playPendingTrack on the same thread as
            // onStartCommand, whatever thread the manager called from.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPendingTrack(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        // Notification channels exist only from API 26; below that, NotificationCompat ignores the
        // channel id. Low importance posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Set last, after handler exists, because deliverPlaylist uses service.handler.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 when absent; play() then picks the current track or track 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: with playlist "a" held, a PLAY for "b" loads "b" first, while a PLAY for
            // "a" or with no id plays at once from the playlist already here.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadPlaylistThenPlay(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous() and next() move the playlist's current index themselves; playIndex
                // only starts the track they return.
                playIndex(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playIndex(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // Not restarted after being killed, since a restart would bring no intent to act on.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so managers stop posting to this instance. Runnables already queued still
        // run, but with pendingPlaylistId cleared they play nothing.
        runningService = null;
        clearPendingTrack();
        releasePlayer();
        state = PlaybackState.Stopped;
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes over the network rather than from the app. */
    public boolean isStreaming() {
        // Live streams and remote files both count; assets do not.
        return currentItem != null && currentItem.isUrl();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The track last started, or null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the current track (its uri when it has none), or "" before any. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in the current track in milliseconds, or -1 when nothing is playing or paused. */
    public int getCurrentPosition() {
        // Preparing and Stopped give -1 because the player has not started yet or has been
        // released.
        if (mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    public void setResumePosition(boolean resumePosition) {
        this.resumePosition = resumePosition;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist the new mode is not kept anywhere.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Stops the player, keeping the current track and where it stopped. */
    public void stopPlayback() {
        // A position is saved only for a started, non-live track, so a live stream never resumes
        // at an old offset.
        if (mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                && currentItem != null && !currentItem.type.isLiveStream()) {
            stoppedItem = currentItem;
            stoppedPosition = mediaPlayer.getCurrentPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // stopSelf ends the started state; while clients are bound, the service keeps running.
        stopSelf();
    }

    /** Plays the track at index; an invalid index plays the current track, or the first one. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index 7 in a 5-track list with current index 2 plays track 2; with no valid
            // current index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // Only a paused player on the same index and the same track resumes in place; anything
        // else starts over through startTrack.
        if (state == PlaybackState.Paused && mediaPlayer != null && playlist.isCurrentIndex(index)
                && AudioItem.areSame(item, currentItem)) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            showNotification();
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(index);
    }

    /** Plays the track that previous or next moved to; -1 (a list end with repeat off) changes nothing. */
    private void playIndex(int index) {
        if (index != -1) {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // The old player is released before a new one is made, so two never play at once; late
        // callbacks from it are also dropped by the player != mediaPlayer checks.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        // Example: a track stopped at 42000 ms and played again with resumePosition true starts at
        // 42000; any other track, or resumePosition false, starts at 0.
        startPosition = resumePosition && AudioItem.areSame(item, stoppedItem) ? stoppedPosition : 0;
        stoppedItem = null;
        currentItem = item;
        // TRACK_CHANGED goes out before preparing, so listeners learn the index even if
        // setDataSource then fails.
        Intent trackIntent = new Intent(TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        sendLocalBroadcast(trackIntent);
        setNowPlayingText(item.title.length() > 0 ? item.title : item.uri);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with an empty folder
                // the uri is used as it is.
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The caller may close the descriptor once setDataSource has returned, because the
                // player keeps its own reference.
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            // Returns at once; onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            failPlayback();
        }
    }

    /**
     * Pause works only while Playing; during Preparing the call is ignored.
     */
    private void pause() {
        if (state == PlaybackState.Playing && mediaPlayer != null) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
            showNotification();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Drops callbacks from a player that has already been replaced or released.
        if (player != mediaPlayer) {
            return;
        }
        if (startPosition > 0) {
            // The seek happens before start, and POSITION_CHANGED tells stations where playback
            // begins.
            player.seekTo(startPosition);
            Intent intent = new Intent(POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, startPosition);
            sendLocalBroadcast(intent);
        }
        player.start();
        setState(PlaybackState.Playing);
        showNotification();
    }

    /** A finished track is followed by the next one as the modes say, or playback stops at the end. */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        // -1 means the playlist has nothing to follow this track, either because none is loaded or
        // because the modes end playback here.
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index != -1) {
            startTrack(index);
        } else {
            // Released first, so a finished track is not resumed at its end.
            releasePlayer();
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            failPlayback();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void failPlayback() {
        // The error names the track by its title, by its uri when it has no title, or by "" when
        // no track has started.
        String title = currentItem != null ? (currentItem.title.length() > 0 ? currentItem.title : currentItem.uri) : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Unlike stopPlayback, the service is not stopped and the current track stays, so a new
        // PLAY can retry.
        stopForeground(true);
        broadcastError(getString(R.string.audio_service_unable_to_play, title));
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Asks the playlist's manager (through the PLAY intent's PLAYLIST_LOAD_INTENT) to load it, and
     * plays the track when it arrives through onPlaylistLoaded; the manager's NOT_LOADED or ERROR
     * broadcast (under PLAYLIST_MANAGER_PREFIX) drops the request.
     */
    private void loadPlaylistThenPlay(Intent intent, String playlistId, int index) {
        // A newer request replaces any older pending one together with its receiver.
        clearPendingTrack();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // Without a prefix no failure broadcast is heard, and the request waits until it is
            // replaced or its playlist arrives.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast's content is not checked: any of these actions from this
                    // manager drops the pending request.
                    clearPendingTrack();
                    broadcastError(getString(R.string.audio_service_playlist_not_loaded));
                }
            };
            broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        }
        // With no load intent nothing asks for the playlist, and the request waits for a manager
        // to deliver it on its own.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPendingTrack();
                broadcastError(getString(R.string.audio_service_playlist_not_loaded));
            }
        }
    }

    private void playPendingTrack(Playlist loaded) {
        // Deliveries of other playlists, or arriving after the request was dropped, are ignored;
        // only here does a delivered playlist replace the current one.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingTrackIndex;
            clearPendingTrack();
            playlist = loaded;
            play(index);
        }
    }

    private void clearPendingTrack() {
        pendingPlaylistId = null;
        if (pendingLoadReceiver != null) {
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Every state change is also written into the playlist's playerState.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(STATE_CHANGED);
        // Sent as name() so receivers can turn it back with PlaybackState.valueOf.
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendLocalBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // Every broadcast this service sends carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * In the foreground while playing; paused, the notification stays and can be swiped away. A tap
     * opens the station that owns the playlist.
     */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(state == PlaybackState.Playing);
        // Without an owner class name the notification opens nothing when tapped.
        if (playlist != null && playlist.ownerClassName.length() > 0) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
            // SINGLE_TOP hands the intent to an existing top instance instead of creating another
            // one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE exists only from API 23.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        Notification notification = builder.build();
        // While Playing, the service runs in the foreground with an ongoing notification;
        // otherwise stopForeground(false) leaves the notification posted but dismissable, and
        // notify refreshes it with the pause icon.
        if (state == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}
