/*
 * Exercises the playlist flow of the Audio586581 screen under Robolectric: the manager service
 * that loads, expands and saves the list, the Playlist model with its loader and expander, cursor
 * and repeat rules, and the list's rows and context menu. Activity tests start through open, which
 * clears the recorded broadcasts and launches the activity, then call settle on a Host before
 * asserting. recordManagerBroadcasts must be registered before the work whose broadcasts a test
 * checks. Several tests read the activity's own playlist object through playlistOf.
 */
package com.AlmeRix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fixed width and height qualifiers give each run the same screen configuration, so the rows
 * the tests click and read are laid out the same way every time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlaylistTest {
    /**
     * Name of the saved playlist in the app's private files directory; tests check it with
     * getFileStreamPath and rewrite it in place.
     */
    static final String FILENAME = "Audio586581_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recorded manager broadcasts in arrival order, each as the action suffix with ":STATUS"
     * appended when the intent carries a status.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    /**
     * Reads the playlist the activity itself holds through reflection; getDeclaredField finds only
     * a field declared on Audio586581 itself, not an inherited one.
     */
    static Playlist playlistOf(Audio586581 activity) throws Exception {
        Field field = Audio586581.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(activity);
    }

    /**
     * Registers one receiver for the five manager actions, each built from the manager's prefix;
     * it is not unregistered, so it keeps recording for the rest of the test.
     */
    private void recordManagerBroadcasts() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio586581_PlaylistManager.getPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.ExampleDev.music.PlaylistManager.extra.STATUS");
                // The greedy pattern strips everything up to the last dot, so an action ending in
                // broadcast.PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as
                // PLAYLIST_NOT_LOADED:NOT_FOUND, and one without a status as the bare suffix.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private ActivityController<Audio586581> open(Host host) {
        // Clearing first means the list holds only what this launch sends, which lets tests
        // compare it whole with assertEquals.
        broadcasts.clear();
        ActivityController<Audio586581> controller = Robolectric.buildActivity(Audio586581.class).setup();
        // setup takes the activity through create, start and resume; settle then runs before any
        // assertion on the list or the saved file.
        host.settle();
        return controller;
    }

    /**
     * Ages the saved file by setting savedAt to now minus ageMillis and renames its first item, so
     * a test can tell a loaded file, which shows firstTitle, from a rebuilt list, which shows Tone
     * A again.
     */
    private void rewriteSavedPlaylist(long ageMillis, String firstTitle) throws Exception {
        File file = app.getFileStreamPath(FILENAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("savedAt", System.currentTimeMillis() - ageMillis);
        json.getJSONArray("items").getJSONObject(0).put("title", firstTitle);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startLoadsAFreshSavedPlaylistAndExpandsAMissingOrStaleOne() throws Exception {
        Host host = new Host();
        recordManagerBroadcasts();

        ActivityController<Audio586581> first = open(host);
        // With no file yet the manager reports NOT_FOUND, then expands and saves, which produces
        // the file checked next.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertTrue(app.getFileStreamPath(FILENAME).exists());
        assertEquals(4, playlistOf(first.get()).size());
        // Tearing down and settling ends this instance's work before the next launch, while the
        // saved file stays on disk.
        first.pause().stop().destroy();
        host.settle();

        // One hour, 60 × 60 × 1000 = 3,600,000 ms, is young enough for the file to be loaded as
        // is.
        rewriteSavedPlaylist(60 * 60 * 1000L, "Saved Tone");
        ActivityController<Audio586581> second = open(host);
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals("Saved Tone", playlistOf(second.get()).getItem(0).title);
        assertEquals(PlaylistStatus.SAVED, Audio586581_PlaylistManager.getStatus(second.get()));
        second.pause().stop().destroy();
        host.settle();

        // Two days, 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, is old enough for the file to be
        // reported STALE and replaced.
        rewriteSavedPlaylist(2 * 24 * 60 * 60 * 1000L, "Stale Tone");
        ActivityController<Audio586581> third = open(host);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // Tone A rather than Stale Tone shows the stale file's contents were not used.
        assertEquals("Tone A", playlistOf(third.get()).getItem(0).title);

        // on restart a saved playlist is reloaded, an expanded one expanded again
        third.pause().stop();
        host.settle();
        // Clearing before each restart makes get(0) the first broadcast of that restart.
        broadcasts.clear();
        third.restart();
        host.settle();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        third.pause().stop();
        host.settle();
        // Overwriting the stored STATUS with EXPANDED makes the next restart take the expand path
        // instead of loading; commit writes synchronously, so the restart reads the new value.
        app.getSharedPreferences("com.AlmeRix.music.Audio586581.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        broadcasts.clear();
        third.restart();
        host.settle();
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0));
    }

    @Test
    public void managerReportsCancelledAndFailedWorkAsErrors() {
        recordManagerBroadcasts();
        String prefix = Audio586581_PlaylistManager.getPrefix();
        // The service is created directly and its handler called on this thread, so each intent is
        // handled before the next is sent.
        Audio586581_PlaylistManager manager = Robolectric.buildService(Audio586581_PlaylistManager.class).create().get();
        // The playlist is held statically by the manager; with it cleared, EXPAND and SAVE each
        // end in an ERROR broadcast.
        Audio586581_PlaylistManager.setPlaylist(null);
        manager.onHandleIntent(new Intent(prefix + "action.EXPAND"));
        manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra("com.ExampleDev.music.PlaylistManager.extra.FILENAME", FILENAME));
        // CANCEL goes through onStartCommand rather than onHandleIntent, and the load handled
        // after it is reported as CANCELLED_LOADING.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audio586581_PlaylistManager.getLoadIntent(app, FILENAME));
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so the
        // looper is idled for the receiver to record them.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING", "ERROR:CANCELLED_LOADING"), broadcasts);
        // The stored status follows the last reported outcome.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio586581_PlaylistManager.getStatus(manager));
    }

    @Test
    public void offlineTheListIsBuiltAsItIsWithoutTheManager() throws Exception {
        // No active network: the list is built from its entries without expanding or saving, so it
        // stays FIXED, no file is written and the refresh item is absent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host host = new Host();
        Audio586581 activity = open(host).get();
        Playlist playlist = playlistOf(activity);
        assertEquals(Playlist.PlaylistExpander.ExpandState.FIXED, playlist.expandState);
        assertEquals(4, playlist.size());
        assertEquals("Audio586581/playlist_1025467_872899_586581", playlist.folder);
        assertFalse(app.getFileStreamPath(FILENAME).exists());
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void refreshExpandsUpdatesTheListAndSavesShowingProgressMeanwhile() throws Exception {
        Host host = new Host();
        Audio586581 activity = open(host).get();
        // Registered after open, so startup broadcasts are left out and only the refresh's
        // EXPANDED and SAVED appear.
        recordManagerBroadcasts();
        Playlist before = playlistOf(activity);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        activity.onOptionsItemSelected(refresh);
        // The refresh item's expanded action view marks work in progress; it collapses again once
        // the work has settled.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.settle();

        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        Playlist after = playlistOf(activity);
        // Refresh installs a new Playlist object whose content isSame as the old one, and the
        // adapter is switched to that new object.
        assertTrue(after != before && after.isSame(before));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(after, ((PlaylistAdapter) list.getAdapter()).playlist);
        assertEquals(Audio586581.class.getName(), after.className);
    }

    @Test
    public void savedPlaylistLoadsBackEqualAndAMissingFileIsNotFound() throws Exception {
        // Builds a playlist from parallel arrays of uris, titles, descriptions and track type
        // names, then changes an artist, the shuffle order and the current index after build, so
        // the round trip covers state set both ways.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "some/path";
        expander.className = "a.Class";
        expander.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.setTracks(new String[]{"a.wav", "http://h/b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", ""}, new String[]{"ASSET", "URL"});
        Playlist playlist = expander.build();
        playlist.items.get(1).artist = "Artist";
        playlist.shuffle();
        playlist.setCurrentIndex(1);

        // write serializes into the private file; load reads it back by name, and the Playlist
        // constructor rebuilds from the loader.
        DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", Context.MODE_PRIVATE));
        new Playlist.PlaylistLoader(playlist).write(out);
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        Playlist loaded = new Playlist(loader, app);

        // savedAtMillis is stamped at write time, here within ten seconds of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.savedAtMillis) < 10000);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(1, loaded.getCurrentIndex());
        // The expander's path comes back as the playlist id.
        assertEquals("some/path", loaded.id);
        assertEquals("a.Class", loaded.className);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        try {
            // A missing file surfaces as FileNotFoundException rather than as an empty loader.
            new Playlist.PlaylistLoader().load(app, "missing.json");
            throw new AssertionError("expected FileNotFoundException");
        } catch (FileNotFoundException expected) {
            // the manager reports it as NOT_FOUND
        }
    }

    @Test
    public void expandingReplacesRemotePlaylistEntriesByTheirTracks() throws Exception {
        // Binding port 0 lets the system pick a free port, read back from getAddress for the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .pls get a one-entry PLS body; any other path gets an M3U body with
            // one titled relative entry and one untitled absolute entry.
            String body = exchange.getRequestURI().getPath().endsWith(".pls")
                    ? "[playlist]\nFile1=http://radio.example.com/live\nTitle1=Live One\nNumberOfEntries=1\n"
                    : "#EXTM3U\n#EXTINF:-1,Song One\none.mp3\nhttp://other.example.com/two.mp3\n";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
            Playlist playlist = new Playlist.PlaylistExpander("id", "title").expand(
                    new String[]{"a.wav", base + "songs.m3u", base + "radio.pls"}, new String[]{"A", "Songs", "Radio"},
                    new String[]{"", "from m3u", "from pls"}, new String[]{"ASSET", "URL", "LIVE_STREAM"}).toPlaylist();

            // 1 asset + 2 entries from the M3U + 1 from the PLS = 4 items, with the list entries
            // themselves gone.
            assertEquals(4, playlist.size());
            assertEquals("a.wav", playlist.getItem(0).uri);
            // The relative one.mp3 is resolved against the list's own folder, and its EXTINF title
            // replaces Songs.
            assertEquals(base + "one.mp3", playlist.getItem(1).uri);
            assertEquals("Song One", playlist.getItem(1).title);
            // The absolute entry has no EXTINF line, so it keeps the parent entry's title Songs
            // and the URL type.
            assertEquals("Songs", playlist.getItem(2).title);
            assertEquals(AudioItem.TrackType.URL, playlist.getItem(2).trackType);
            assertEquals("Live One", playlist.getItem(3).title);
            // The PLS entry takes its Title1 value and the live-stream type of the entry it
            // replaced.
            assertTrue(playlist.getItem(3).trackType.isLiveStream());
            assertEquals(Playlist.PlaylistExpander.ExpandState.EXPANDED, playlist.expandState);
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void nextAndPreviousFollowThePlaylistAndRepeatModes() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "t").expand(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).toPlaylist();
        // From a fresh list the first manual next lands on 0, and previous from 0 wraps to the
        // last index, 2.
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        // at the end a track's end stops with repeat off, a user's next wraps
        assertFalse(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // With ONE_TRACK an automatic advance replays the current track, so the index stays 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With ALL_TRACKS an automatic advance from the last index, 2, wraps to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // In shuffle mode moves follow shuffleOrder: with [2, 0, 1] and current 2, next gives 0
        // then 1, and previous steps back to 0.
        playlist.shuffleOrder = new ArrayList<Integer>(Arrays.asList(2, 0, 1));
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        // Reshuffling keeps the current item, here 0, at the front and keeps all three indices.
        playlist.shuffle();
        assertEquals(Integer.valueOf(0), playlist.shuffleOrder.get(0));
        assertEquals(3, playlist.shuffleOrder.size());
    }

    @Test
    public void listCursorMovesWhileThePlayerHoldsAnotherPlaylist() throws Exception {
        Host host = new Host();
        Audio586581 activity = open(host).get();
        // The player is handed a different playlist, so the buttons below move only this list's
        // cursor.
        host.service(AudioService.class).setPlaylist(new Playlist.PlaylistExpander("other", "o").toPlaylist());
        Playlist playlist = playlistOf(activity);

        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.prev).performClick();
        host.settle();

        // Next, next, previous gives 0, 1, then 0 again; the player stays stopped and the row at
        // the cursor is drawn bold.
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(host.service(AudioService.class).isPlaying());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        TextView title = (TextView) list.getChildAt(0).findViewById(R.id.track_row_title);
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
    }

    @Test
    public void tappingARowReachesThePlayer() throws Exception {
        Host host = new Host();
        Audio586581 activity = open(host).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);

        // Tapping row 1 starts the player on Tone B with a playlist that isSame as the activity's.
        list.getChildAt(1).performClick();
        host.settle();

        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Tone B", player.getCurrentItem().title);
        assertTrue(player.getPlaylist().isSame(playlistOf(activity)));
    }

    @Test
    public void aRowsContextMenuOffersTheTrackActions() throws Exception {
        Host host = new Host();
        Audio586581 activity = open(host).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);

        // The menu is built into a ContextMenuBuilder so its header and items can be read
        // directly.
        list.getChildAt(2).createContextMenu(menu);

        assertEquals("Tone C", menu.getHeaderTitle().toString());
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every item's id is 2, the same as the pressed row; the group id tells the actions
            // apart.
            assertEquals(2, item.getItemId());
            items.add(item.getGroupId() + " " + item.getTitle());
        }
        // Group ids map to actions in display order: 6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share.
        assertEquals(Arrays.asList("6 " + activity.getString(R.string.audio_context_menu_track_info),
                "1 " + activity.getString(R.string.audio_context_menu_ringtone),
                "2 " + activity.getString(R.string.audio_context_menu_notification_sound),
                "3 " + activity.getString(R.string.audio_context_menu_alarm_sound),
                "4 " + activity.getString(R.string.audio_context_menu_share)), items);
    }

    @Test
    public void audioItemsSurviveParcelsAndMatchByNormalizedUri() {
        AudioItem item = new AudioItem("http://Host/a/", "T", "D", AudioItem.TrackType.URL);
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is rewound to 0 before
        // reading.
        parcel.setDataPosition(0);
        assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
        // matches compares normalized uris: host case, a trailing slash, title and description all
        // differ, and still they match; null does not match.
        assertTrue(AudioItem.matches(item, new AudioItem("http://host/a", "other", "", AudioItem.TrackType.URL)));
        assertFalse(AudioItem.matches(item, null));
        // A URL item shares its uri and is downloadable; an asset item does not share its uri.
        assertTrue(item.shouldShareUri() && item.isDownloadable());
        assertFalse(new AudioItem("a.wav", "", "", AudioItem.TrackType.ASSET).shouldShareUri());
    }
}
