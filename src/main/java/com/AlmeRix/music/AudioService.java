/*
 * Takes commands in onStartCommand. A play request naming a playlist the service does not hold is
 * parked in pendingPlaylistId and pendingTrackIndex while the playlist's load intent is sent. The
 * static playlistLoaded and playlistExpanded hooks then reach the running service through
 * instance, on the main thread. startTrack builds a new MediaPlayer for each track and prepares it
 * asynchronously, and onPrepared seeks to any kept position and starts playback. Positions go to
 * the bound AudioCacheService, and every state change passes through setState, which copies it
 * into the playlist and broadcasts it.
 */
package com.AlmeRix.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
 * Plays a playlist's tracks with a MediaPlayer: assets from the playlist's folder, downloaded
 * copies from the audio cache, anything else streamed from its URL. Takes its commands as intents
 * and reports state, position, now-playing text, track changes and errors as local broadcasts.
 * Where a track that is not a live stream is left part-way, its position is kept in the running
 * audio cache's entry for it, and the track starts there when it is played again.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Clients read these through the get...Action methods below.
     */
    private static final String ACTION_BASE = "com.ExampleDev.music.audio.action.";
    private static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    private static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    private static final String ACTION_STOP = ACTION_BASE + "STOP";
    private static final String ACTION_NEXT = ACTION_BASE + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_BASE + "PREVIOUS";
    private static final String EXTRA_BASE = "com.ExampleDev.music.extra.";
    private static final String BROADCAST_BASE = "com.ExampleDev.music.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * A stream that errors is restarted while retryCount is below 3, so up to three retries before
     * the error is reported.
     */
    private static final int MAX_RETRIES = 3;

    /** The running service, for the playlist manager's static calls. */
    private static AudioService instance;

    /** Failed attempts at the current stream; cleared by clients starting a track. */
    public int retryCount;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only when the data source is a URL with no cached copy; onError retries only in that
     * case.
     */
    private boolean streaming;
    private boolean stopAfterTrack;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Non-null while a play request waits for its playlist to load.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no track was named, and play keeps the playlist's current index.
     */
    private int pendingTrackIndex = -1;
    /**
     * Taken from the last PLAY intent that carried it, and sent with every state broadcast.
     */
    private int playerType;
    private BroadcastReceiver loadFailureReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder, and the service object is read from its
            // serviceRef.
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // the screen runs the audio cache; this only joins it while it runs
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public void onDestroy() {
        // A load-failure receiver is still registered only while its playlist has not loaded or
        // failed.
        if (loadFailureReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailureReceiver);
        }
        unbindService(cacheConnection);
        releasePlayer();
        // Cleared only if no newer instance has taken the slot.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder for this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action, and nothing is done.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_BASE + "TRACK_INDEX", -1);
            // Without the extra, the earlier player type is kept.
            playerType = intent.getIntExtra(EXTRA_BASE + "PLAYER_TYPE", playerType);
            String playlistId = intent.getStringExtra(EXTRA_BASE + "PLAYLIST_ID");
            // Waits for a load when the request names a playlist and either none is held or the
            // held one has another id.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // the playlist is not here yet: have it loaded, and play once it arrives
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                String title = intent.getStringExtra(EXTRA_BASE + "TITLE");
                if (title != null) {
                    // The title is shown at once, before the playlist arrives.
                    setNowPlayingText(title);
                }
                String managerPrefix = intent.getStringExtra(EXTRA_BASE + "PLAYLIST_MANAGER_PREFIX");
                if (managerPrefix != null) {
                    listenForLoadFailure(managerPrefix);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_BASE + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the pending request, so nothing plays.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                // No playlist id, or the held playlist's id: play at once.
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The track restarts only when next reports that the playlist moved.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Drops a pending play request, with an error, when its playlist manager cannot load the
     * playlist.
     */
    private void listenForLoadFailure(String managerPrefix) {
        // Only one failure receiver is kept; a newer request replaces the earlier one.
        if (loadFailureReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailureReceiver);
        }
        loadFailureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters itself, so the receiver handles one broadcast only.
                broadcastManager.unregisterReceiver(this);
                loadFailureReceiver = null;
                if (pendingPlaylistId != null) {
                    pendingPlaylistId = null;
                    // The error names the title shown for the pending request, through a
                    // placeholder item.
                    fail(new AudioItem("", nowPlayingText, "", AudioItem.TrackType.URL));
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadFailureReceiver, filter);
    }

    /**
     * Called by the playlist manager, on its worker thread, with a playlist it loaded.
     */
    static void playlistLoaded(final Playlist loaded) {
        // Posted to the main thread, where every other method of the service reads and writes
        // these fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // No running service, or nothing loaded: the playlist is dropped.
                if (service == null || loaded == null) {
                    return;
                }
                // The awaited playlist starts at the pending index; any other is offered to adopt.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                } else {
                    service.adopt(loaded);
                }
            }
        });
    }

    /**
     * Called by the playlist manager, on its worker thread, with a playlist it expanded.
     */
    static void playlistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded != null) {
                    service.adopt(expanded);
                }
            }
        });
    }

    /**
     * Takes a new copy of the playlist being played, keeping the track and the modes.
     */
    private void adopt(Playlist newPlaylist) {
        // Ignored when nothing is playing, when it is the same object, or when isSame says it is a
        // different playlist.
        if (playlist == null || playlist == newPlaylist || !playlist.isSame(newPlaylist)) {
            return;
        }
        if (currentItem != null) {
            // Points the new copy at the item being played; if no item matches, its own current
            // index stays.
            for (int i = 0; i < newPlaylist.size(); i++) {
                if (AudioItem.matches(newPlaylist.getItem(i), currentItem)) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
        }
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.playlistMode = playlist.playlistMode;
        setPlaylist(newPlaylist);
    }

    private void play(int trackIndex) {
        if (playlist == null) {
            return;
        }
        // the screen may already have moved the playlist's index: resume only the track the player holds
        if (state == State.Paused && player != null &&
                (trackIndex == -1 || AudioItem.matches(playlist.getItem(trackIndex), currentItem))) {
            player.start();
            setState(State.Playing);
            return;
        }
        // An invalid index leaves the current index as it was.
        if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
        }
        // No current item: nothing is started.
        if (playlist.getCurrentItem() != null) {
            startTrack();
        }
    }

    private void startTrack() {
        // Must run before currentItem is replaced, since keepPosition stores under the current
        // item's uri.
        if (isTrackLoaded()) {
            keepPosition(player.getCurrentPosition());
        }
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        // Falls back to the uri when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        sendLocal(new Intent(BROADCAST_BASE + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A null result means no downloaded copy is known.
            String cachedPath = item.isAsset() ? null : AudioCacheService.getCachedPath(item.uri);
            if (item.isAsset()) {
                String assetPath = item.uri;
                // The playlist folder prefixes the asset name: folder "songs" and uri "a.mp3" open
                // "songs/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    assetPath = playlist.folder + "/" + assetPath;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer leaves closing the descriptor to the caller, and allows it once
                // setDataSource returns.
                afd.close();
                streaming = false;
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // Preparing is broadcast before prepareAsync; onPrepared moves on to Playing.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Uses the kept position only when the cache is bound and the track is not a live stream;
        // a kept value of 90000 starts playback at 1:30.
        int kept = audioCache != null && !currentItem.trackType.isLiveStream() ?
                audioCache.getItem(currentItem.uri).progress : 0;
        if (kept > 0) {
            mp.seekTo(kept);
        }
        mp.start();
        setState(State.Playing);
        // The service goes foreground only once playback has begun.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // played to its end: the next play starts at the beginning
        releasePlayer();
        keepPosition(0);
        // stopAfterTrack stops after the current track even when the playlist could advance.
        if (!stopAfterTrack && playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // For example, with retryCount at 2, a stream error retries and raises it to 3; the next
        // error calls fail.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack();
        } else {
            fail(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        Intent intent = new Intent(BROADCAST_BASE + "ERROR");
        // The message names the item's title, or nothing when there is no item.
        intent.putExtra(EXTRA_BASE + "ERROR_MESSAGE", getString(R.string.error_playing_track,
                item != null ? item.title : ""));
        sendLocal(intent);
    }

    private void pause() {
        // Only a playing track pauses; the position is kept at once, so a later start of the same
        // track begins there.
        if (state == State.Playing && player != null) {
            player.pause();
            keepPosition(player.getCurrentPosition());
            setState(State.Paused);
        }
    }

    private void stop() {
        // The position is read before releasePlayer, while the player still exists.
        if (isTrackLoaded()) {
            keepPosition(player.getCurrentPosition());
        }
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
    }

    /**
     * Keeps where the current track was left in the audio cache, unless it is a live stream.
     */
    private void keepPosition(int millis) {
        // Stored under the track's uri, the same key that onPrepared reads.
        if (audioCache != null && currentItem != null && !currentItem.trackType.isLiveStream()) {
            audioCache.setProgress(currentItem.uri, millis);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Notification buildNotification() {
        Intent intent = new Intent();
        // Opens the playlist's screen when its class is known; SINGLE_TOP reuses that screen when
        // it is already on top.
        if (playlist != null && playlist.className != null) {
            intent.setComponent(new ComponentName(this, playlist.className));
        }
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void setState(State newState) {
        state = newState;
        // Keeps the playlist's copy of the state in step with the service.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_BASE + "STATE_CHANGED");
        intent.putExtra(EXTRA_BASE + "STATE", newState.name());
        intent.putExtra(EXTRA_BASE + "PLAYER_TYPE", playerType);
        sendLocal(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", text);
        sendLocal(intent);
    }

    private void sendLocal(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Preparing does not count, so position and duration read -1 until onPrepared has run.
     */
    public boolean isTrackLoaded() {
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isTrackLoaded()) {
            // The broadcast carries the requested position, not one read back from the player.
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_BASE + "POSITION_CHANGED");
            intent.putExtra(EXTRA_BASE + "SEEK_POSITION", millis);
            sendLocal(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // A new playlist takes the service's present state.
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat is OFF and the mode SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is not stored.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setStopAfterTrack(boolean stopAfterTrack) {
        this.stopAfterTrack = stopAfterTrack;
    }

    /**
     * Clients use these to build the intents that onStartCommand accepts.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
