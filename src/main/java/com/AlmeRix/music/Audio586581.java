/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls. It drives the bound AudioService by sending it intents, and reflects the service's
 * state from the local broadcasts that AudioServiceReceiver catches. The playlist is either built
 * at once from four string-array resources in onCreate, or obtained from
 * Audio586581_PlaylistManager through LOAD, EXPAND and SAVE intents whose results return to
 * PlaylistManagerReceiver and are merged into the service by syncServicePlaylist. onStart binds
 * the audio and cache services and registers the receivers, and onStop undoes each step; every
 * cache connection starts a CacheSyncTask that reconciles cache entries with files on disk and
 * with the playing track. A per-track context menu sets ringtones after a settings and storage
 * permission flow, shares tracks, fetches track info into managed dialogs, and starts, cancels or
 * deletes downloads.
 */
package com.AlmeRix.music;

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
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons and as the adapter's track-click and
 * context-menu listener. updatePlaylistAdapter passes this activity into the PlaylistAdapter, so
 * row taps reach onTrackClicked and long presses reach onCreateTrackContextMenu.
 */
public class Audio586581 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Static, so one instance is shared by every instance of this screen. In this file it is
     * consulted only by isParentReachable, to test for the "material" theme.
     */
    private static AndromoActivity.ThemeChecker andromoHelper = new AndromoActivity.ThemeChecker();
    /**
     * Stays -1 until onCreate finds this class among the activity_000_classes entries, and stays
     * -1 if no entry matches. The share paths pass it to ActivityNames.getTitle to build a
     * fallback message.
     */
    int activityIndex = -1;
    /**
     * True while the track-info dialog (id 2) should show its fields. It is set by showTrackInfo
     * and cleared by the dialog's OK button or by cancel. It is saved across recreation, and a
     * restored true value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata fetch, if any. Cancelling the progress dialog and onDestroy both cancel
     * it and set it to null; showTrackInfo and clearTrackState also null it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * The track whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to choose a fetch task, and parcelled in onSaveInstanceState so that a
     * recreated screen can restart the fetch.
     */
    AudioItem gettingInfoItem;
    /**
     * Holds the uri of the last live stream whose fetch returned no metadata, so isNewBadHtml lets
     * a repeat request skip the network and open the dialog with empty metadata. It is written
     * inside the fetch listener's onReady; volatile makes a write from another thread visible to
     * later reads.
     */
    volatile String lastBadHtml;
    /**
     * These six fields, together with trackInfoScrollY, are the content of dialog 2.
     * onPrepareDialog copies them into the inflated view, and they are kept in the saved state so
     * that a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from
     * the live view, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 so a new
     * result starts at the top.
     */
    int trackInfoScrollY;

    /**
     * Pending ringtone request: type 1 means ringtone, 2 notification and 3 alarm, and -1 means
     * nothing is pending; the track index is held beside it. The type also serves as the
     * runtime-permission request code, which is how onRequestPermissionsResult recovers it. Every
     * end of the flow resets both values to -1.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;
    private static boolean defaultEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows and controls. It is null until it is built in onCreate or arrives
     * from the playlist manager, and it may be replaced by the service's own instance when
     * onServiceConnected finds the two are the same.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast created on first use by showToast and updated with setText for each later
     * message, rather than a new Toast per call.
     */
    private Toast toast = null;
    /**
     * The refresh action item; null before the options menu exists or when onCreateOptionsMenu
     * removes it because needsRefresh is false.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Both colours are overwritten by applyThemeColor, which onCreate calls; the shuffle and
     * repeat indicators use primaryColor for an active mode and secondaryColor for an inactive
     * one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int swatchColor;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy;
     * onServiceDisconnected leaves it as is. Most paths that talk to the service check it for null
     * first.
     */
    private AudioService audioService;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives. onStart skips a new bind while either is true, and onStop unbinds when either is
     * true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private AudioCacheService audioCacheService;
    private AudioCacheController cacheConnectionTask;
    private boolean cacheServiceBound = false;
    /**
     * The three receivers are created and registered in onStart only when the field is null, and
     * unregistered and nulled in onStop, so each start registers one of each.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A new task is started on every cache-service connection; onStop cancels it so its
     * onPostExecute does not touch a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to tell a placeholder from a real title.
     */
    private String statusText;
    /**
     * Flipped on every blink tick; the tick applies the current value before flipping it.
     */
    private boolean statusTextVisible = false;
    private final Handler handler = new Handler();
    /**
     * True when the refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation then, and startRefreshAnimation clears the flag. It
     * is saved under "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Decides whether the refresh action stays in the options menu. It is set in onCreate from
     * Playlist.isExpandable and restored from saved state.
     */
    private boolean needsRefresh;
    /**
     * True when the playlist comes from the playlist manager rather than from fixed resources. It
     * gates savePlaylist in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are ready.
     * onCreate resets it, and updatePlaylistAdapter and onServiceConnected clear it once they have
     * acted on it.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set while a non-configuration instance is being retained, and cleared in onPause.
     */
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * Besides the rule stated in onCreate, the value is reset to -1 by whichever of
     * updatePlaylistAdapter or onServiceConnected acts on it first, so a requested track starts at
     * most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Blinks the elapsed time while playback is paused
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is cached lazily by setCurrentTime, so a tick that comes before the
            // view is found does nothing. With the flag starting false, the first tick hides the
            // time and the next one shows it again.
            if (currentTimeView != null) {
                if (statusTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusTextVisible = !statusTextVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the elapsed time once a second while playing
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            // Needs both the service and the seek bar. onStop nulls seekBar, which ends the loop
            // on its next tick even if the service keeps playing.
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; the time label then shows "0:00"
                // instead of a formatted value.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                // The runnable reposts itself every 1000 ms only while the service is playing.
                // After a pause or stop the loop ends by itself, and refreshPlaybackUi starts it
                // again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Receives state, position, now playing text and error broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All service broadcasts are ignored unless the service is playing this screen's
            // playlist. Playback started from another playlist therefore leaves these controls
            // untouched.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.ExampleDev.music.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ExampleDev.music.extra.STATE");
                intent.getIntExtra("com.ExampleDev.music.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws on a name that is not a State constant and on a null extra,
                // so a STATE_CHANGED broadcast must carry a valid state name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Playing: {
                        // refreshPlaybackUi sets the seek bar's maximum to the new track's
                        // duration and restarts the once-a-second progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Stopped: {
                        // onStop nulls seekBar, so a Stopped broadcast that arrives after a
                        // restart looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no_track placeholder. For example, "Song A" becomes "", while "No track"
                        // stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // While a track prepares, the title switches to the service's now-playing text
                    // and the pause button is shown, so the user can interrupt loading.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // The elapsed time starts blinking while paused; the Playing, Stopped and
                        // Preparing branches each stop the blink.
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }
                // Every state change re-binds all rows, so the list follows the new playback
                // state. recyclerView is dereferenced without a check, which relies on onCreate
                // having found it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ExampleDev.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar's maximum, which
                    // refreshPlaybackUi sets from getDuration, and it is also formatted for the
                    // time label.
                    int seekPosition = intent.getIntExtra("com.ExampleDev.music.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.ExampleDev.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String defaultText = getString(R.string.no_track);
                String nowPlayingText = intent.getStringExtra("com.ExampleDev.music.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string. A real text is
                // replaced by "" when the service is stopped and the title already shows something
                // other than the placeholder; for example, a late "Song B" after stopping leaves
                // the title blank.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = defaultText;
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.ExampleDev.music.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ExampleDev.music.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.ExampleDev.music.extra.ERROR_MESSAGE");
                // The service's error message takes the title slot; a broadcast without the
                // message extra changes nothing.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ExampleDev.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ExampleDev.music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches, with the package prefix added, to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the helper finds the "material" theme on
        // this activity.
        return andromoHelper.hasTheme(Audio586581.this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio586581_activity_title);

        // The controls layout is inflated into the stub when the stub is present. View.NO_ID as
        // the inflated id leaves the inflated root with the id from its own layout instead of one
        // taken from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields and every lookup is null-checked, so a layout that
        // lacks some control still builds; updatePlayPauseButtons repeats the lookup if these are
        // still null.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in later methods, so the layout must
        // contain it. setHasFixedSize tells it that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            // Find the position of this activity in the list of activity classes
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                // Entries are stored without the package, so the prefix is added before comparing.
                // For example, with package "p" an entry "Foo" matches a class named "p.Foo"; the
                // first match wins.
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // refreshPlaylist becomes true when the screen is rebuilt with the info dialog open or
        // with a fetch pending; the playlist load below then passes a max age of 0 instead of
        // 86400000.
        boolean refreshPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refreshPlaylist = showingTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState character for
            // character, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingInfoItem != null) {
                refreshPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects and
            // refreshPlaybackUi may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the refresh-menu state: a pending animation, whether the
            // refresh item is shown, and whether the playlist is expandable.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A value of 0 or more is played once the playlist
            // and the service are both ready. A recreated screen does not ask for it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;
        // When the manager is not running, an expandable playlist is loaded from its saved file
        // and a fixed one is built here from resources. When the manager is running, its result
        // arrives later through PlaylistManagerReceiver.
        if (!Audio586581_PlaylistManager.isRunning(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needsRefresh = true;
                // A normal start accepts a saved file up to 86400000 ms (24 hours) old; a restore
                // with a dialog or fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !refreshPlaylist ? 86400000L : 0L);
            } else {
                // A fixed playlist comes from four parallel string arrays (files, titles,
                // descriptions, types), with the shuffle and repeat modes read from the stored
                // preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio586581/playlist_1025467_872899_586581";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.FIXED;
                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio586581_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio586581_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio586581_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio586581_track_types);
                expander.setTracks(trackFiles, trackTitles, trackDescriptions, types);
                expander.updateType = Playlist.UpdateType.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                // audioService is always null at this point because binding begins in onStart, so
                // this call only installs the adapter and scroll position; autoplay waits for
                // onServiceConnected.
                updatePlaylistAdapter();
            }
        } else {
            // On recreation both flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needsRefresh = playlistExpandable;
            }
            // An expansion already under way gets its spinner back. startRefreshAnimation defers
            // through progressRunning because the menu does not exist yet.
            if (Audio586581_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor derive both colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the ad again into the same layout once the base class signals a delayed load.
        AdLoader.load(this, contentAdLayout);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument. The
        // cancel listener covers Back or a tap outside, which call neither button.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener);
        // Cancel button
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsAndSet(final int type, int trackIndex) {
        // The pending type and track are stored before the dialog opens, because the flow resumes
        // in onActivityResult, which has only the fields to go on.
        permissionRequestType = type;
        permissionRequestTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user can let this package write system
                        // settings; request code 50 is the one onActivityResult checks.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    private void requestStoragePermissionAndSet(final int type, int trackIndex) {
        // The pending values are stored first so that onRequestPermissionsResult can read the
        // track after the system permission prompt returns.
        permissionRequestType = type;
        permissionRequestTrack = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first and its OK button issues the request; otherwise the request goes out at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio586581.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With storage permission already granted the ringtone is set at once. For example,
            // type 2 with track 5 sets track 5 as the notification sound, and the pending values
            // are then cleared.
            switch (type) {
                case 1:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 returns from the write-settings screen. The result code is not used;
        // canWriteSettings is asked again instead, and the flow continues only while both pending
        // values are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    requestStoragePermissionAndSet(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }

        // Passed to the base class in every case, so it can handle request codes other than 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as request codes. A denial or an empty result
        // array only clears the pending values.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handled by the base class.
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // Dialog title
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both OK and cancel clear the flag, so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case 3: {
                // Dialog 3 is an indeterminate wait shown while a metadata fetch runs;
                // onPrepareDialog starts that fetch.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingInfoItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // builds a new one and onPrepareDialog starts a fresh fetch.
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        // Ids other than 2 and 3 go to the base class.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each of five sections (artist, album, year, stream stats, description)
        // shows its heading, divider and text only when its field is non-empty, and hides all
        // three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string instead
                    // of hiding the section.
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistLine = trackInfoView.findViewById(R.id.artist_heading);
                View vertLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumLine = trackInfoView.findViewById(R.id.album_heading);
                vertLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearLine = trackInfoView.findViewById(R.id.year_heading);
                vertLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                vertLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionLine = trackInfoView.findViewById(R.id.description_heading);
                vertLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the description has been laid
                        // out; scrolling before layout would have no height to scroll within.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (vertLine != null) {
                        vertLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for gettingInfoItem, choosing the task by track kind: live
            // stream, packaged asset or remote file.
            final AudioItem item = gettingInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network and opens the
                    // info dialog with empty metadata. For example, after stream "S" failed once,
                    // asking for "S" again opens the dialog at once, while any other uri is
                    // fetched.
                    if (isNewBadHtml(item.uri)) {
                        gettingInfoItem = item;
                        TrackInfoTask.Listener infoTaskListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onReady(final TrackMetadata result) {
                                // The handler was created together with the activity, on the main
                                // thread, so the dialog is removed there whatever thread runs
                                // onReady.
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                                if (result == null) {
                                    // A null result marks this uri as bad, so the next request for
                                    // the same stream goes straight to the empty dialog.
                                    lastBadHtml = item.uri;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(Audio586581.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                } else {
                                    // showTrackInfo posts its own dialog work to the handler.
                                    showTrackInfo(item, result);
                                }
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(infoTaskListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingInfoItem = item;
                    // Local and remote tracks share one listener; a successful result goes to a
                    // new Audio586581_MetadataListener built for this item instead of to
                    // showTrackInfo.
                    final TrackInfoTask.Listener infoTaskListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onReady(final TrackMetadata result) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                            if (result == null) {
                                lastBadHtml = item.uri;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(Audio586581.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } else {
                                new Audio586581_MetadataListener(Audio586581.this, item).onReady(result);
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoTaskListener);
                        infoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            // Asset tracks are opened relative to the playlist folder when it is
                            // set. For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                            // A fetch restored with its dialog can run before the playlist has
                            // arrived; the screen's playlist folder is used then.
                            String assetFolderPath = playlist != null ? playlist.folder : "Audio586581/playlist_1025467_872899_586581";
                            if (assetFolderPath != null && !"".equals(assetFolderPath)) {
                                assetPath = assetFolderPath + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch below then drops the fetch state, removes the
                            // wait dialog and shows an error toast.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            gettingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio586581.this, R.string.error_unable_to_open_local_file, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote tracks are fetched by uri in the background.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoTaskListener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item, for example a dialog restored without a saved item, the wait
                // dialog is removed and an error toast is shown instead.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio586581.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml; null returns false.
     * With lastBadHtml "a", the value "a" gives false and "b" gives true.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null) {
            String bad = lastBadHtml;
            if (!html.equals(bad)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears the fetch state on the calling thread, then builds the dialog text on the main thread
     * through the handler. Artist, album and year are always blanked here, and the description
     * comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        gettingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // Metadata is compared by reference with TrackMetadata.empty(); a null or
                    // empty result leaves only the item's title and an empty stream block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String br = System.getProperty( "line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // The song title follows the item title after a blank line. For
                            // example, title "Radio" and song "Tune" give "Radio", an empty line,
                            // then "Tune", using the platform line separator.
                            trackInfoTitle = item.title + br + br + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block has five lines: online or offline (status non-zero
                        // means online), current and unique listeners, peak, maximum and bitrate,
                        // each formatted from a string resource.
                        shoutcastInfo = getString(metadata.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // fields only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the info fetch, as showTrackInfo does before it shows a result.
     */
    static void clearTrackState(Audio586581 activity) {
        activity.infoTask = null;
        activity.gettingInfoItem = null;
    }

    /**
     * A new result opens scrolled to the top.
     */
    static void resetTrackInfoView(Audio586581 activity) {
        activity.trackInfoScrollY = 0;
    }

    private void showToast(String text) {
        // Null or empty text is ignored. The one Toast is reused, so a new message updates its
        // text instead of creating another Toast.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored as "listIndex" and restored by
            // updatePlaylistAdapter; with no fully visible row, for example an empty list, 0 is
            // stored.
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == RecyclerView.NO_POSITION) {
                topItem = 0;
            }

            // getPreferences uses this activity's own file, separate from the named file getPrefs
            // uses for the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
                    if (playlist != null) {
                        // The player state name and the current index are written only when a
                        // playlist exists; commit writes synchronously and its result is not
                        // checked.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the stored shuffle mode; any mode other than
        // SEQUENTIAL checks "on".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                menuItem = submenu.findItem(shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at "off", so a repeat mode outside the three cases still checks a valid
                // item.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon when enabled, and removed from the menu
        // otherwise.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while needsRefresh is true. Keeping the item in
        // refreshMenuItem is what lets a deferred animation, or a later one, expand it.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            // The list position and player state are saved before the expansion replaces the
            // playlist.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            result = true;
        } else if (itemId == R.id.share) {
            String message = "";
            // A loaded track gives "listening to" plus the now-playing text, unless that text is
            // the no_track placeholder, and then the track uri when the item allows sharing it.
            // For example, title "Song" with uri U gives the formatted "Song" followed by a space
            // and U.
            if (audioService != null && audioService.isTrackLoaded()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.shouldShareUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            } else {
                // Without a loaded track, the playlist's current item is described by
                // buildNowPlayingText, and the activity's title is the last fallback.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        ActivityNames.getTitle(Audio586581.this, activityIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

            result = true;
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat changes are made only when a playlist exists. The shuffle items below leave
            // result false, so they are offered to the base class as well.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        } else if (itemId == R.id.goto_current_track) {
            // This item only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                // The service is stopped by sending its own stop action to its class through
                // startService.
                startService(new Intent(audioService.getStopAction(), null,
                        Audio586581.this, audioService.getClass()));
            }
            result = true;
        }

        // Items not handled above, or handled without setting result, go to the base class.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        // The mode is applied to the local playlist and then to the service's playlist, which may
        // be a different object; SHUFFLE makes the local list reshuffle first.
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist srvPlaylist = null;
        if (audioService != null) {
            srvPlaylist = audioService.getPlaylist();
        }

        if (srvPlaylist != null) {
            srvPlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean useIndices = false;
                // Reuse the shuffle order of the local playlist when it fits the service's playlist
                if (playlist != null && playlist.shuffleOrder != null &&
                        (srvPlaylist.items == null || srvPlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() == srvPlaylist.items.size())) {
                    srvPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    useIndices = true;
                }
                if (!useIndices) {
                    srvPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the key getShuffleMode reads, so the mode outlives this screen;
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        // SHUFFLE keeps the current drawable and uses primaryColor; SEQUENTIAL or any other mode
        // sets the shuffle icon and uses secondaryColor.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = primaryColor;
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service gets the mode through its setter and the local playlist through its field;
        // the mode is then stored under the key getRepeatMode reads.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = primaryColor;
            // OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the repeat icon; the filter applied after the switch sets the final
            // colour.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so saved state and the placeholder
        // checks still see the latest title. onStop and playTrack null trackTitleView, which
        // forces a fresh lookup here.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        // Looked up lazily; onStop does not clear this field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void startRefreshAnimation() {
        // With the menu item present, its action view is expanded at once; otherwise
        // progressRunning asks onCreateOptionsMenu to do it once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            // Start the animation once the menu item exists
            progressRunning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels a deferred start, so the animation cannot appear once the work it stands
        // for has ended.
        progressRunning = false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the caller says playing and the service is playing this
        // screen's playlist; exactly one of the two buttons is visible once both are found.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local index moves even when nothing can be played yet, so the list selection
            // follows the tap.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        }
        // Nothing is sent unless the adapter's playlist has an item at this index and the service
        // is connected.
        if (item != null && audioService != null) {
            // The service receives this playlist before the play intent, so TRACK_INDEX refers to
            // this list; the retry count and stop-after-track are reset for the new track.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setStopAfterTrack(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio586581.this, audioService.getClass());
            intent.putExtra("com.ExampleDev.music.extra.TRACK_INDEX", trackIndex);
            // Sending the play action through startService keeps the service running apart from
            // the binding, which onStop releases.
            startService(intent);
            // Cleared so that setTrackTitle looks the view up again.
            trackTitleView = null;
            // A connection that has not arrived yet is bound again so that onServiceConnected
            // refreshes the UI; when already bound, the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio586581.this, audioService.getClass());
                // Plays the playlist's current index, or index 0 when there is no playlist, with
                // player type 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ExampleDev.music.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ExampleDev.music.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        Audio586581.this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Audio586581.this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // isPlaylistPlaying guarantees a connected service; when it is playing this playlist
            // the service changes track, otherwise only the local selection moves and the rows are
            // redrawn.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        Audio586581.this, audioService.getClass()));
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
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null,
                        Audio586581.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; for
            // example, pressing it while ONE_TRACK is active selects ALL_TRACKS.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.ExampleDev.music.Audio586581.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio586581_PlaylistManager.class);

        // A playlist holding only the path and the stored modes is placed in the manager through
        // its static setter before the EXPAND intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio586581/playlist_1025467_872899_586581";
        expander.updateType = Playlist.UpdateType.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio586581_PlaylistManager.setPlaylist(expander.build());
        // The manager receives resource ids for the four track arrays, the file name to write and
        // a request to save after expanding.
        intent.putExtra("com.ExampleDev.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586581_track_files);
        intent.putExtra("com.ExampleDev.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586581_track_titles);
        intent.putExtra("com.ExampleDev.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586581_track_descriptions);
        intent.putExtra("com.ExampleDev.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586581_track_types);
        intent.putExtra("com.ExampleDev.music.PlaylistManager.extra.FILENAME", "Audio586581_playlist.json");
        intent.putExtra("com.ExampleDev.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read the saved file, passing maxAge in milliseconds. The answer
        // arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
        // the playlist instead.
        Intent intent = new Intent("com.ExampleDev.music.Audio586581.PlaylistManager.action.LOAD",
                null, Audio586581.this, Audio586581_PlaylistManager.class);
        intent.putExtra("com.ExampleDev.music.PlaylistManager.extra.FILENAME", "Audio586581_playlist.json");
        intent.putExtra("com.ExampleDev.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaybackState, or to row 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist, and the request is consumed either way. For example, autoPlayTrack 3 while
            // the service is paused on this same playlist is dropped, leaving the paused track
            // untouched.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingPlaylistRefresh) {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Without autoplay or a pending refresh the method ends here, leaving
                // pendingPlaylistRefresh as it was.
                return;
            }

            pendingPlaylistRefresh = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named file, shared by every instance of this class and separate from the per-activity
        // file getPreferences returns.
        return getSharedPreferences("com.ExampleDev.music.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a PlaylistMode constant makes valueOf throw. Because
            // getString has a non-null default, the fallbacks below apply only when getPrefs
            // returns null.
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistMode.valueOf(shuffleName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The same rules as getShuffleMode apply: an unknown name throws, and the fallbacks
            // run only without preferences.
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            // A titled item gets a bracketed suffix built from album, artist and year, skipping
            // the empty ones. For example, title "T" with album "A", no artist and year "Y" gives
            // "T (A, Y)".
            if (item.title != null && item.title.length() > 0) {
                trackTitle = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                }

                // The uri is appended after a space when the item allows sharing it.
                if (item.shouldShareUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // An untitled item is described by its uri alone, and an item with neither gives
                // an empty name inside the listening_to text.
                if (item.uri != null && item.uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; serviceRef.get() may return null, and the checks
            // on audioService below allow for that.
            ServiceBinder playerBinder = (ServiceBinder) binder;
            audioService = (AudioService) playerBinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A service already paused on this playlist starts the blink, because no Paused
            // broadcast will come to start it.
            if (audioService != null && isPlaylistPlaying()) {
                AudioService.State state = audioService.getState();
                if (state == AudioService.State.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();
                // When the service already holds the same playlist, the screen adopts the
                // service's instance so both see one current index; when the service holds none or
                // an empty one, it is given this screen's playlist.
                if (srvPlaylist != null && srvPlaylist.size() != 0) {
                    boolean same = playlist.isSame(srvPlaylist);
                    if (same) {
                        playlist = srvPlaylist;
                        audioService.retryCount = 0;
                        audioService.setStopAfterTrack(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(srvPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStopAfterTrack(false);
                }

                // Here a requested track plays whatever the service state is, unlike in
                // updatePlaylistAdapter; afterwards both the request and the pending refresh are
                // cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // The indicators are redrawn after binding because getShuffleMode and getRepeatMode
            // may fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Switch the service over to the shared cache file
            AudioCacheService service = audioCacheService;
            // Makes "audio_cache.dat" the service's active file. Any other loaded file is saved
            // and unloaded first, and when no file name is set yet the true flag is passed
            // instead.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (service.cacheMap != null) {
                    if (!cacheFilename.equals(service.currentFilename)) {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.setActiveFile(cacheFilename, true);
                        } else {
                            service.saveCache(service.currentFilename);
                            service.unloadCache(service.currentFilename);
                            service.setActiveFile(cacheFilename, false);
                        }
                    }
                } else {
                    service.setActiveFile(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            // The activity's own cache file is merged into the shared one and then deleted
            // (MERGE_AND_DELETE). The merge is skipped if it already happened, or if the activity
            // file is the one the service currently uses.
            String activityCacheFilename = "Audio586581_cache.dat";
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.isNotFound(service, activityCacheFilename)
                    && !activityCacheFilename.equals(service.currentFilename)) {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.example.music.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.example.music.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }

            // A new sync task runs on each connection; it reads this activity's fields through its
            // activity reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio586581.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheConnectionTask = null;
        }
    };

    private boolean isPlaylistPlaying() {
        // Needs a connected service and a local playlist, and compares the two lists with
        // Playlist.isSame.
        return audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when the view is not cached, no title
                // is set, or it shows the no_track placeholder, so an error text already shown is
                // not overwritten.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String currentTime;
                // A position of -1 shows "0:00" with the bar at 0; a duration of -1 likewise shows
                // "0:00" as the total.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // The progress loop starts only while playing; progressRunnable reposts itself
                // each second from then on.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service still plays this playlist;
                    // the time label follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Without this playlist playing, the controls reset to an idle state: bar disabled,
            // times "0:00", placeholder title, no blink, and the rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            BlinkTimer timer = blinkHelper;
            // The running flag stops a second post while a blink is already scheduled; the first
            // toggle comes after intervalMillis.
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Nothing happens until the time view has been cached; otherwise the pending blink is
        // removed and the time is left visible.
        if (blinkHelper != null && currentTimeView != null) {
            BlinkTimer timer = blinkHelper;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs in the background against the activity's current playlist and cache service, and
     * reports whether any cache entry changed so that onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio586581 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean modified = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = false;
                String extStorageState = Environment.getExternalStorageState();
                // A read-only mount counts as available because the task only checks whether files
                // exist.
                if (Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
                    storageAvailable = true;
                }
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in as the
                    // current one, so the current-track test below has an item to compare.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // The current track is matched by normalized uri, ignoring case.
                            boolean isCurrentItem = item.uri != null && currentItem != null &&
                                    currentItem.uri != null &&
                                    AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked downloaded whose file cannot be found is
                                // unflagged; storage being unavailable or the entry having no file
                                // name counts as not found.
                                if (cacheItem.downloaded) {
                                    boolean present = false;
                                    if (storageAvailable && activity.audioCacheService != null &&
                                            cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));
                                        if (file.exists()) {
                                            present = true;
                                        }
                                    }

                                    if (!present) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    // An entry with status DOWNLOADED but no flag is flagged when
                                    // its file exists and reset to status NONE when it does not.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean present = false;
                                        if (storageAvailable && activity.audioCacheService != null &&
                                                cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(uri));
                                            if (file.exists()) {
                                                present = true;
                                            }
                                        }

                                        if (present) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }

                                        modified = true;
                                    }
                                }

                                CacheItem.Status cacheState = cacheItem.status;
                                // Queued entries are downloaded only while downloads are allowed,
                                // and only for downloadable tracks that are not live streams.
                                if (downloadAllowed && cacheState == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if (cacheState == CacheItem.Status.PLAYING ||
                                        cacheState == CacheItem.Status.STREAMING) {
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);

                                        modified = true;
                                    }
                                }
                            }
                            // This block sits outside the isTracked check, so the current track
                            // gets PLAYING, STREAMING or PAUSED whether or not the cache tracked
                            // it before.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }

                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);

                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no downloads start and no
                    // playback statuses change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean present = false;
                                    if (storageAvailable && activity.audioCacheService != null &&
                                            cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));
                                        if (file.exists()) {
                                            present = true;
                                        }
                                    }

                                    if (!present) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean present = false;
                                        if (storageAvailable && activity.audioCacheService != null &&
                                                cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(uri));
                                            if (file.exists()) {
                                                present = true;
                                            }
                                        }

                                        if (present) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }

                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(modified);
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // A cancelled task, as onStop makes it, leaves the list alone.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586581_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's grant, which canWrite reports;
        // older versions return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void setRingtoneForItem(int trackIndex, final int ringtoneType) {
        // Needs external storage mounted for writing (a read-only mount fails this test) and a
        // valid track index; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    // Live streams cannot become a sound, and a ringtone is refused on devices
                    // without a phone radio.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(Audio586581.this, getString(
                                        R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio586581.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService, which does the work in the background.
                    Intent intent = new Intent(Audio586581.this, SetRingtoneService.class);
                    intent.putExtra("com.ExampleDev.music.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ExampleDev.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ExampleDev.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio586581.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio586581.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio586581.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int id;
        // Accepts only the three RingtoneManager types and throws for any other; every caller in
        // this class passes one of them.
        switch (type) {
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private boolean hasPhoneService() {
        TelephonyManager t = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
        return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName() {
        String activityType = "Audio";
        activityType = activityType.toLowerCase();

        return activityType + "_event";
    }

    @Override
    public void onTrackClicked(int trackIndex) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item's id carries the track index and its group id the action, as
        // onCreateTrackContextMenu sets them. A case that breaks without acting still reaches the
        // final return true, so the base class sees only unknown groups and id -1.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 ask for the write-settings grant first when it is missing, then
                // for storage, and finally set the ringtone, notification or alarm sound.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(1, trackIndex);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(2, trackIndex);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(3, trackIndex);
                        }
                        return true;
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ActivityNames.getTitle(Audio586581.this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio586581.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Group 6 stores the item and shows the wait dialog, whose onPrepareDialog starts
                // the fetch; it returns true even when no item exists.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();

                            gettingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }

                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart act only when the service plays this playlist
                        // and this row is its current track.
                        boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (isSamePlaylist) {
                            audioService.retryCount = 0;
                            audioService.setStopAfterTrack(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, Audio586581.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (isSamePlaylist) {
                            audioService.retryCount = 0;
                            audioService.setStopAfterTrack(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, Audio586581.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        boolean refreshUi = false;
                        if (isSamePlaylist) {
                            audioService.retryCount = 0;
                            audioService.setStopAfterTrack(false);

                            // Restart seeks the current track to 0. For any other track, only the
                            // cached progress is reset, and that needs the cache service to be
                            // bound.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                            }
                            refreshUi = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                                refreshUi = true;
                            }
                        }
                        if (refreshUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodeGenerator, because PendingIntents that differ only in
                            // extras would otherwise resolve to the same one and share its extras.
                            int requestCode = RequestCodeGenerator.next();
                            String trackTitle = audioItem.title;
                            Intent serviceIntent = new Intent("com.ExampleDev.music.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.ExampleDev.music.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.ExampleDev.music.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.ExampleDev.music.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            String filename = "Audio586581_playlist.json";
                            serviceIntent.putExtra("com.ExampleDev.music.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio586581_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                serviceIntent.putExtra("com.ExampleDev.music.extra.TITLE", trackTitle);
                            }
                            // The play intent carries a pending load intent, so the service can
                            // reload this playlist from its file before it plays the downloaded
                            // track.
                            Intent loadIntent = Audio586581_PlaylistManager.getLoadIntent(this, filename);
                            PendingIntent playlistLoad = PendingIntent.getService(this,
                                    RequestCodeGenerator.next(), loadIntent, 0);
                            serviceIntent.putExtra("com.ExampleDev.music.extra.PLAYLIST_LOAD_INTENT", playlistLoad);
                            PendingIntent playerPending = PendingIntent.getService(this,
                                    requestCode, serviceIntent, 0);
                            if (playerPending != null) {
                                // A bound cache service is asked directly to download and then
                                // autoplay; otherwise a DOWNLOAD intent carries the same request
                                // to the service class.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false,
                                            true, playerPending);
                                } else {
                                    Intent cacheIntent = new Intent("com.ExampleDev.music.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.example.music.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.example.music.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.example.music.extra.AUTOPLAY_INTENT", playerPending);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                                return true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Group 12 downloads without autoplay, for downloadable tracks that are not live
                // streams.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadSimple(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.ExampleDev.music.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.music.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.example.music.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    break;
                }

                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            AudioCacheService service = audioCacheService;
                            String uri = audioItem.uri;
                            // A cancel is sent only for entries that are QUEUED or DOWNLOADING;
                            // the request carries the uri, the current time and the cache file
                            // name.
                            if (service.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.Status state = service.cacheMap.getItem(uri).status;
                                if (state == CacheItem.Status.QUEUED ||
                                        state == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.example.music.FileDownloader.action.CANCEL", null,
                                            service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.example.music.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.example.music.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFilename);
                                    service.startService(cancelIntent);

                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    // Groups 14 and 15 both play the track; the break reaches the final return
                    // true.
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Group 19 deletes the cached copy directly when the cache service is
                            // bound, or through a DELETE intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.example.music.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.music.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index builds no menu. The item id is always the track index, and the group
        // ids match the cases in onContextItemSelected.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; the ringtone entry also needs a
            // phone radio.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is saved only while a fetch is pending; onCreate treats its presence as a
        // reason to reload the playlist with max age 0.
        if (gettingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewContainer != null) {
                trackInfoScrollY = scrollViewContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start, so a setting changed elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with player type 0; BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ExampleDev.music.audio.action.START", null,
                    Audio586581.this, AudioService.class);
            intent.putExtra("com.ExampleDev.music.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound again whenever it is not bound, because onStop unbinds it.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Receivers are registered with the LocalBroadcastManager, so they receive only
            // broadcasts sent inside this app's process.
            IntentFilter intentFilter = new IntentFilter("com.ExampleDev.music.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ExampleDev.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ExampleDev.music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ExampleDev.music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ExampleDev.music.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ExampleDev.music.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ExampleDev.music.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ExampleDev.music.Audio586581.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ExampleDev.music.Audio586581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ExampleDev.music.Audio586581.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ExampleDev.music.Audio586581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ExampleDev.music.Audio586581.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // At the first start the service is usually not connected yet, so this shows the idle
        // state until onServiceConnected refreshes it.
        refreshPlaybackUi();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchDarkColor, int swatchColor) {
        // A dark swatch other than -1 colours the controls bar; the light swatch becomes the
        // primary colour, and -1 there falls back to the theme.
        if (swatchDarkColor != -1) {
            this.swatchColor = swatchDarkColor;
            LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(swatchColor);
    }

    private void applyThemeColor(int usePrimaryColor) {
        // With -1 the primary colour is derived from the toolbar theme's text colour; when that
        // theme cannot be resolved the previous primaryColor is kept.
        if (usePrimaryColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int darkTextColor = ThemeUtils.getThemeTextColor(this, theme);
                usePrimaryColor = ThemeUtils.toPrimaryColor(darkTextColor);
                primaryColor = usePrimaryColor;
            }
        } else {
            primaryColor = usePrimaryColor;
        }

        // secondaryColor equals primaryColor unless the toolbar theme resolves and yields a
        // separate secondary shade.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int darkTextColor = ThemeUtils.getThemeTextColor(this, theme);
            secondaryColor = ThemeUtils.toSecondaryColor(darkTextColor, primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // the indicators take the colour of the kept modes
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: it is expanded again when the
        // manager reports EXPANDED, and reloaded from a file at most 24 hours old when it reports
        // SAVED.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio586581_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless a save is already running.
        if (playlistExpandable && !Audio586581_PlaylistManager.isSaveInProgress(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, so a connection that has not arrived yet
        // is released as well.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next start looks them up again and the progress loop ends on
        // its next tick.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and player state each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled and the service reference dropped, so a late result or
        // broadcast finds no service to call.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track if it is still present
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds no playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                Playlist current = playlist;
                boolean equal = true;
                // The two playlists count as equal when they are the same object or all ten listed
                // fields match; only a difference leads to the index recovery below.
                if (current != audioPlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.areEqual(audioPlaylist.path, current.path)
                                || !ObjectUtils.areEqual(audioPlaylist.id, current.id)
                                || !ObjectUtils.areEqual(audioPlaylist.className, current.className)
                                || !ObjectUtils.areEqual(audioPlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(audioPlaylist.playlistMode, current.playlistMode)
                                || !ObjectUtils.areEqual(audioPlaylist.updateType, current.updateType)
                                || !ObjectUtils.areEqual(audioPlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(audioPlaylist.expandState, current.expandState)
                                || !ObjectUtils.areEqual(audioPlaylist.items, current.items)
                                || !ObjectUtils.areEqual(audioPlaylist.shuffleOrder, current.shuffleOrder)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    // When the service plays a playlist other than the new one, it is left
                    // untouched.
                    if (!audioPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // When the service's index no longer points at its current item, the item is
                    // searched in the new list, first by equals and then by case-insensitive uri.
                    // For example, a track at index 4 that moved to 6 becomes index 6; when it
                    // cannot be found, no index is set.
                    if (currentIndex == -1 ||
                            !AudioItem.matches(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        int foundIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (newPlaylist.items != null && currentItem != null) {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    AudioItem testItem = newPlaylist.items.get(i);
                                    if (currentItem.equals(testItem)) {
                                        foundIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (foundIndex == -1) {
                                String currentUri = currentItem.uri;
                                if (newPlaylist.items != null && currentUri != null) {
                                    int count = newPlaylist.items.size();
                                    for (int i = 0; i < count; i++) {
                                        AudioItem testItem = newPlaylist.items.get(i);
                                        if (currentUri.equalsIgnoreCase(testItem.uri)) {
                                            foundIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        currentIndex = foundIndex;
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's state even when the old playlists matched.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ExampleDev.music.Audio586581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one this screen had.
                boolean playlistOriginal = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist srvPlaylist = Audio586581_PlaylistManager.getPlaylist();
                if (srvPlaylist != null) {
                    playlist = srvPlaylist;
                    // The stored modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the list back through the manager once the stored modes have been
                    // applied.
                    savePlaylist();

                    if (playlistOriginal) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.ExampleDev.music.Audio586581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.ExampleDev.music.Audio586581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistOriginal = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist srvPlaylist = Audio586581_PlaylistManager.getPlaylist();
                if (srvPlaylist != null) {
                    playlist = srvPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The expand branch does not save here, because the EXPAND intent already
                    // asked the manager to save after expanding.
                    if (playlistOriginal) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                }

                stopRefreshAnimation();
            } else if ("com.ExampleDev.music.Audio586581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ExampleDev.music.Audio586581.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ExampleDev.music.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING changes the
                    // UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        default:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

     private void savePlaylist() {
        // The playlist is placed in the manager through its static setter before the SAVE intent
        // that names the file is sent.
        Intent intent = new Intent("com.ExampleDev.music.Audio586581.PlaylistManager.action.SAVE",
                null, Audio586581.this, Audio586581_PlaylistManager.class);
        intent.putExtra("com.ExampleDev.music.PlaylistManager.extra.FILENAME", "Audio586581_playlist.json");
        Audio586581_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
}
