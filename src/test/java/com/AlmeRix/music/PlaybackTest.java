/*
 * Robolectric tests that drive the Audio586581 screen and AudioService together. Each test starts
 * the activity, taps rows, presses controls, picks menu or context items and advances the main
 * looper, then checks both the service's player state and the screen's views. The helpers follow
 * each action with host.settle(), so the service and screen have caught up before anything is
 * asserted. ShadowMediaPlayer reports every source as 5000 ms long, which makes times such as 0:05
 * and the end of a track reachable by elapsing the looper.
 */
package com.AlmeRix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlaybackTest {
    /**
     * Created fresh for each test in open(); it supplies settle() and the AudioService instance
     * the tests inspect.
     */
    private Host host;
    private ActivityController<Audio586581> controller;
    private Audio586581 activity;
    private AudioService player;

    @Before
    public void open() {
        host = new Host();
        // five-second tracks, so that a second passes inside one
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The service is read only after start() has set up and settled the activity.
        controller = start(new Intent());
        activity = controller.get();
        player = host.service(AudioService.class);
    }

    private ActivityController<Audio586581> start(Intent intent) {
        // setup() takes the activity through create, start and resume before the host settles.
        ActivityController<Audio586581> controller = Robolectric.buildActivity(Audio586581.class, intent).setup();
        host.settle();
        return controller;
    }

    /**
     * getChildAt counts attached rows, so an index matches a track only while the list shows its
     * first rows.
     */
    private void tapRow(int index) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.settle();
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs the delayed tasks that fall
     * due, such as the per-second time updates and the pause blink.
     */
    private void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The group id picks the action and the item id is the track index. The tests expect group 14
     * to play, 15 to resume, 16 to pause, 17 to stop and 18 to restart or forget a position. The
     * result is whether the activity handled the item.
     */
    private boolean context(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        boolean handled = activity.onContextItemSelected(item);
        host.settle();
        return handled;
    }

    @Test
    public void aTappedRowPlaysWithItsTitleTotalTimeAndElapsedTimeEachSecond() throws Exception {
        tapRow(0);

        assertTrue(player.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        // The 5000 ms length from the media info provider is shown as 0:05.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        elapse(2000);
        assertEquals("0:02", text(R.id.time_current));

        // While playing, the service's foreground notification must open this activity with
        // fromNotification set.
        Notification notification = shadowOf(player).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio586581.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseBlinksTheElapsedTimeAndPlayResumesWhereItWas() {
        tapRow(0);
        elapse(1000);
        press(R.id.pause);

        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The elapsed time blinks every 500 ms while paused: hidden after the first 500 ms, shown
        // again after the next 500.
        elapse(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        press(R.id.play);
        assertTrue(player.isPlaying());
        // Resuming continues from the paused position, at least the 1000 ms elapsed before the
        // pause.
        assertTrue(player.getCurrentPosition() >= 1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void anotherRowChosenWhilePausedPlaysThatRow() {
        tapRow(0);
        press(R.id.pause);
        tapRow(1);
        assertTrue(player.isPlaying());
        assertEquals("Tone B", player.getCurrentItem().title);
    }

    @Test
    public void aTrackLeftPartWayStartsWhereItWasUntilGroup18ForgetsIt() {
        tapRow(0);
        elapse(2000);
        press(R.id.pause);
        tapRow(1);
        tapRow(0);
        assertTrue(player.getCurrentPosition() >= 2000);

        tapRow(1);
        // Group 18 on track 0, sent while track 1 plays, clears that saved position, so the next
        // tap starts near zero.
        assertTrue(context(18, 0));
        tapRow(0);
        assertTrue(player.getCurrentPosition() < 1000);
    }

    @Test
    public void nextAndPreviousGoThroughThePlayerInEachMode() throws Exception {
        tapRow(0);
        press(R.id.next);
        assertEquals("Tone B", player.getCurrentItem().title);
        press(R.id.prev);
        assertEquals("Tone A", player.getCurrentItem().title);

        press(R.id.indicator_shuffle);
        // The screen's playlist and the service's must hold the same shuffle order.
        Playlist screenList = PlaylistTest.playlistOf(activity);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylistMode());
        assertEquals(screenList.shuffleOrder, player.getPlaylist().shuffleOrder);
        int position = player.getPlaylist().shuffleOrder.indexOf(player.getPlaylist().getCurrentIndex());
        press(R.id.next);
        // In shuffle, next plays the track that follows the current one in shuffleOrder, not in
        // list order.
        assertEquals(player.getPlaylist().getItem(player.getPlaylist().shuffleOrder.get(position + 1)), player.getCurrentItem());
        assertTrue(player.isPlaying());
    }

    @Test
    public void modesAreSetByIndicatorsAndMenuKeptAndFollowedAtATracksEnd() throws Exception {
        press(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        press(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        press(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        // repeat one: the track starts again at its end
        tapRow(1);
        // 5000 ms reaches the end of the five-second track; with repeat one, Tone B is still
        // current and playing.
        elapse(5000);
        assertEquals("Tone B", player.getCurrentItem().title);
        assertTrue(player.isPlaying());

        press(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        tapRow(3);
        // Row 3's end wraps around to Tone A under repeat all, which makes it the last track.
        elapse(5000);
        assertEquals("Tone A", player.getCurrentItem().title);

        // the menu sets repeat off: the last track's end stops
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_off));
        tapRow(3);
        elapse(5000);
        assertTrue(player.isStopped());

        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on));
        // a new screen shows the kept modes, offline too
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Audio586581 next = start(new Intent()).get();
        // With shuffle kept on, the new screen's shuffle indicator carries this tint.
        assertEquals(new PorterDuffColorFilter(0xDFFFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) next.findViewById(R.id.indicator_shuffle)).getColorFilter());
        shadowOf(next).getOptionsMenu();
        next.onPrepareOptionsMenu(shadowOf(next).getOptionsMenu());
        assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.repeat_mode_off).isChecked());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, PlaylistTest.playlistOf(next).playlistMode);
    }

    @Test
    public void seekBarSeeksAndStopFromTheMenuStops() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 3000 ms shows as
        // 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals(3000, player.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
        host.settle();
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // After stopping, the elapsed time is reset to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void contextActionsPlayPauseStopAndRestartTheChosenTrack() {
        assertTrue(context(14, 2));
        assertEquals("Tone C", player.getCurrentItem().title);
        assertTrue(context(16, 2));
        assertTrue(player.isPaused());
        assertTrue(context(15, 2));
        assertTrue(player.isPlaying());
        elapse(2000);
        assertTrue(context(18, 2));
        assertTrue(player.getCurrentPosition() < 1000);
        assertTrue(context(17, 2));
        assertTrue(player.isStopped());
    }

    @Test
    public void rotationKeepsTheStatusTextRefreshProgressAndPlayback() {
        tapRow(1);
        // The status is written into the manager's preferences before recreate, so the new screen
        // opens with the refresh action view expanded.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        // the manager is expanding when the screen turns
        activity.getSharedPreferences("com.AlmeRix.music.Audio586581.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();

        activity = controller.recreate().get();

        assertTrue(android.support.v4.view.MenuItemCompat.isActionViewExpanded(
                shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
        host.settle();
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(player.isPlaying());
        assertEquals("Tone B", player.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Once the host settles, the expanded refresh view must have collapsed again.
        assertFalse(android.support.v4.view.MenuItemCompat.isActionViewExpanded(
                shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
    }

    @Test
    public void theLaunchIntentsAutoPlayTrackIsPlayed() {
        // AutoPlayTrack is a track index: 2 plays Tone C.
        Audio586581 auto = start(new Intent().putExtra("AutoPlayTrack", 2)).get();
        assertTrue(player.isPlaying());
        assertEquals("Tone C", player.getCurrentItem().title);
        assertEquals(View.VISIBLE, auto.findViewById(R.id.pause).getVisibility());

        // offline the list is ready when the player connects: a turned screen does not ask again
        shadowOf((ConnectivityManager) auto.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<Audio586581> offline = start(new Intent().putExtra("AutoPlayTrack", 2));
        // Going back from Tone C to Tone B, then turning the screen, must not re-apply the launch
        // intent's track 2.
        offline.get().findViewById(R.id.prev).performClick();
        host.settle();
        offline.recreate();
        host.settle();
        assertEquals("Tone B", player.getCurrentItem().title);
    }

    @Test
    public void aScreenStoppedBeforeThePlayerConnectsLetsGoOfTheBinding() {
        // Count taken before, so only the connection released by this stopped activity is checked.
        int unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();
        // The activity is stopped without resume or settling, before the service connection comes
        // in.
        Robolectric.buildActivity(Audio586581.class, new Intent()).create().start().stop();
        assertEquals(unbound + 1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void aPlayRequestForAnUnheldPlaylistLoadsItFirst() {
        Context app = RuntimeEnvironment.getApplication();
        String id = player.getPlaylist().id;
        // With no playlist held, the service must use the load intent to bring back the playlist
        // with this id, then play index 1 (Tone B).
        player.setPlaylist(null);
        Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.ExampleDev.music.extra.TRACK_INDEX", 1);
        play.putExtra("com.ExampleDev.music.extra.PLAYLIST_ID", id);
        play.putExtra("com.ExampleDev.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio586581_PlaylistManager.getLoadIntent(app, "Audio586581_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        host.settle();

        assertEquals(id, player.getPlaylist().id);
        assertTrue(player.isPlaying());
        assertEquals("Tone B", player.getCurrentItem().title);

        // a playlist its manager can't load ends the request with an error
        player.setPlaylist(null);
        // Deleting the stored playlist makes loading fail; the title and the manager prefix go
        // into the error the service broadcasts.
        app.deleteFile("Audio586581_playlist.json");
        play.putExtra("com.ExampleDev.music.extra.TITLE", "Wanted");
        play.putExtra("com.ExampleDev.music.extra.PLAYLIST_MANAGER_PREFIX", Audio586581_PlaylistManager.getPrefix());
        final List<String> errors = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.ExampleDev.music.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.ExampleDev.music.extra.ERROR_MESSAGE"));
            }
        }, filter);
        app.startService(play);
        host.settle();
        assertTrue(player.isStopped());
        // Exactly one error broadcast is expected, carrying the requested title.
        assertEquals(Arrays.asList(activity.getString(R.string.error_playing_track, "Wanted")), errors);
    }

    @Test
    public void aFailingStreamIsRetriedThenItsErrorReachesTheTitle() {
        // Only the stream source of row 3 fails, 10 ms in; the other tracks play as usual.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
            if (source.equals(org.robolectric.shadows.util.DataSource.toDataSource("http://radio.example.com:8000/stream"))) {
                info.scheduleErrorAtOffset(10, 1, 0);
            }
            return info;
        });
        tapRow(3);
        elapse(100);

        // After 100 ms the failing stream has been tried 3 times, the player is stopped and the
        // error has replaced the track title.
        assertEquals(3, player.retryCount);
        assertTrue(player.isStopped());
        assertEquals(activity.getString(R.string.error_playing_track, "Example Radio"), text(R.id.track_title));
    }
}
