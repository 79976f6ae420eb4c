/*
 * Runs Robolectric tests of AudioCacheService, FileDownloader and the playlist screen against a
 * loopback HttpServer that serves a 3 MB patterned body. Each test launches the screen through
 * Host, or starts a service directly, issues context-menu picks or service intents and lets Host
 * settle the work. It then checks the recorded local broadcasts, the progress reports, the files
 * on external storage, the request count, Wi-Fi locks and notifications. The request path chooses
 * the server's answer: .html gives text/html, /missing gives 404, /slow waits for the downloader
 * to stop itself and /cut ends halfway.
 */
package com.AlmeRix.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * 3 << 20 is 3,145,728 bytes, large enough for more than one 2 MB progress step.
     */
    private static final byte[] BODY = new byte[3 << 20];
    /**
     * Order matters: menu(group, n) addresses track n, so 0 is song, 1 other, 2 slow, 3 page.html,
     * 4 missing, 5 more and 6 cut.
     */
    private static final String[] TRACKS = {"song.mp3", "other.mp3", "slow.mp3", "page.html", "missing.mp3", "more.mp3", "cut.mp3"};
    /**
     * Prefix of the cache's intent actions, for example AC + "action.LOAD_CACHE".
     */
    private static final String AC = "com.example.music.AudioCache.";

    static {
        for (int i = 0; i < BODY.length; i++) {
            // A repeating pattern of 251 values, so a shifted, truncated or duplicated copy fails
            // assertArrayEquals.
            BODY[i] = (byte) (i % 251);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private final List<Long> progress = new ArrayList<Long>();
    private final List<String> accepts = new ArrayList<String>();
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Released once a /slow request reaches the server, which shows the download is under way.
     */
    private final CountDownLatch reached = new CountDownLatch(1);
    /**
     * volatile because the server thread polls it while the test thread sets it.
     */
    private volatile FileDownloader slowDownloader;
    private Notification lastProgress;
    private HttpServer server;
    private String base;
    private Host host;
    private Activity activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // the registry of cache maps is static, so a map from an earlier test would be reused
        AudioCacheService.putCache("audio_cache.dat", null);
        // The same reset for the second cache file name the tests use.
        AudioCacheService.putCache("Audio586581_cache.dat", null);
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Runs on the server's thread; hits counts every request so tests can show a file came
        // from the cache.
        hits.incrementAndGet();
        accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith(".html")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 means a chunked body, and none is written before the exchange is
            // closed.
            exchange.sendResponseHeaders(200, 0);
        } else if (path.startsWith("/missing")) {
            // -1 means no body at all.
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed length lets the downloader know the total size for progress.
            exchange.sendResponseHeaders(200, BODY.length);
            if (path.startsWith("/slow")) {
                reached.countDown();
                // hold the body back until the downloader has taken the cancel
                for (int i = 0; i < 1000 && !shadowOf(slowDownloader).isStoppedBySelf(); i++) {
                    // Waits at most 1000 × 10 ms, which is 10 seconds, before sending the body
                    // anyway.
                    sleep(10);
                }
            }
            try (OutputStream out = exchange.getResponseBody()) {
                // a broken transfer: half the body, then the connection ends
                out.write(BODY, 0, path.startsWith("/cut") ? BODY.length / 2 : BODY.length);
            }
        }
        exchange.close();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns an interruption into an unchecked failure.
            throw new IllegalStateException(e);
        }
    }

    /** Records the cache's broadcasts as "ACTION name [STATUS]" and the downloader's progress. */
    private void record() {
        // One receiver takes both the downloader's progress and every cache action listed below.
        IntentFilter filter = new IntentFilter(FileDownloader.BC_PROGRESS);
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(AC + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, for example AC + "broadcast.SAVED" gives
                // "SAVED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (intent.getAction().equals(FileDownloader.BC_PROGRESS)) {
                    progress.add(intent.getLongExtra(FileDownloader.EX_PROGRESS_BYTES, -1));
                    // Snapshot of the download notification at the moment of each progress report.
                    lastProgress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    return;
                }
                // The name comes from FROM_URI, else FILE, else FILENAME; each recorded broadcast
                // is expected to carry one of them.
                String name = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (name == null) {
                    name = intent.getStringExtra("com.example.music.extra.FILE");
                }
                if (name == null) {
                    name = intent.getStringExtra("com.example.music.extra.FILENAME");
                }
                String status = intent.getStringExtra("com.example.music.extra.STATUS");
                // base is stripped, so events read like "DOWNLOADED song.mp3".
                events.add(action + " " + name.replace(base, "") + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** Launches the screen and hands it a playlist of TRACKS on the loopback server. */
    private void launchWithUrls() throws Exception {
        activity = host.launch();
        String[] files = new String[TRACKS.length];
        String[] types = new String[TRACKS.length];
        for (int i = 0; i < TRACKS.length; i++) {
            files[i] = base + TRACKS[i];
            // Every track is typed URL, so each is fetched from the loopback server.
            types[i] = "URL";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("downloads", "Downloads");
        expander.setTracks(files, TRACKS, TRACKS, types);
        // Installs the playlist, then announces it so the screen shows it.
        Audio586581_PlaylistManager.setPlaylist(expander.build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.ExampleDev.music.Audio586581.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
        cache = host.service(AudioCacheService.class);
        // Recording starts only after settling, so broadcasts made during launch are not in
        // events.
        record();
    }

    private void click(int group, int track) {
        // The item id is the track index and the group picks the action; in these tests 11
        // downloads and plays, 12 downloads, 13 cancels, 18 forgets the resume position and 19
        // deletes.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private void menu(int group, int track) {
        click(group, track);
        // click alone leaves the started services pending, which the cancel and error tests rely
        // on to run them by hand.
        host.settle();
    }

    private void start(Intent intent) {
        app.startService(intent);
        host.settle();
    }

    private static File cacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache");
    }

    private int wifiLocks() {
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    @Test
    public void downloadFromTheMenuFillsTheCacheWithProgressThenSavesTheMap() throws Exception {
        launchWithUrls();
        menu(12, 0);

        String song = base + "song.mp3";
        // One pick yields the status steps QUEUED, DOWNLOADING and DOWNLOADED around the two
        // action broadcasts, then a save of the default map file.
        assertEquals(Arrays.asList("STATUS_CHANGE song.mp3 QUEUED", "STATUS_CHANGE song.mp3 DOWNLOADING",
                "DOWNLOADING song.mp3", "STATUS_CHANGE song.mp3 DOWNLOADED", "DOWNLOADED song.mp3",
                "SAVED audio_cache.dat"), events);
        assertTrue(cache.isCached(song));
        File file = new File(cache.getFilePath(song));
        assertEquals(cacheDir(), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // Exactly one request was made, and it asked only for audio.
        assertEquals(Arrays.asList("audio/*"), accepts);
        // a 3 MB file is reported in 2 MB steps and once at the end, each shown in the notification
        assertEquals(2, progress.size());
        // The first report falls between 2 MB (2,097,152) and the full 3,145,728 bytes.
        assertTrue(progress.get(0) >= 2 << 20 && progress.get(0) < BODY.length);
        assertEquals(BODY.length, (long) progress.get(1));
        assertEquals(BODY.length, lastProgress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(BODY.length, lastProgress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file.getName(), lastProgress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once finished, the Wi-Fi lock is released and the progress notification removed.
        assertEquals(0, wifiLocks());
        assertEquals(null, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlayStartsThePlayerOnTheDownloadedFile() throws Exception {
        launchWithUrls();
        // Group 11 on track 1, other.mp3.
        menu(11, 1);

        assertTrue(cache.isCached(base + "other.mp3"));
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(base + "other.mp3", player.getCurrentItem().uri);
        // Playback comes from the downloaded file, not a stream.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cachedTrackIsAnsweredWithoutTheNetwork() throws Exception {
        launchWithUrls();
        menu(12, 0);
        String song = base + "song.mp3";
        events.clear();
        // Drops the network so that only a cache hit can answer.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        menu(12, 0);
        // (a save follows unless the last one came in the same millisecond)
        assertEquals(Arrays.asList("STATUS_CHANGE song.mp3 READY", "ALREADY_IN_CACHE song.mp3"), events.subList(0, 2));
        // Still the single request from the first download.
        assertEquals(1, hits.get());

        // once its file is gone the track needs the network again, and there is none
        assertTrue(new File(cache.getFilePath(song)).delete());
        events.clear();
        menu(12, 0);
        // With no file and no network, the pick yields no broadcast and no request.
        assertEquals(Arrays.asList(), events);
        assertEquals(1, hits.get());
    }

    @Test
    public void cancelFromTheMenuStopsTheRunningDownload() throws Exception {
        launchWithUrls();
        // Takes the downloader instance so its start command can be driven by hand.
        slowDownloader = host.service(FileDownloader.class);
        click(12, 2);
        // the download runs on the downloader's worker while the test goes on
        slowDownloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 100);
        // Waits up to 10 seconds for the server to see the /slow request.
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        // One Wi-Fi lock is held while the transfer runs.
        assertEquals(1, wifiLocks());

        // Group 13 cancels track 2, slow.mp3.
        click(13, 2);
        host.settle();

        String slow = base + "slow.mp3";
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
        assertFalse(cache.isCached(slow));
        // The partly written file is removed as well.
        assertFalse(new File(cache.getFilePath(slow)).exists());
        assertFalse(events.toString(), events.toString().contains("ERROR"));
        assertEquals(0, wifiLocks());
    }

    @Test
    public void downloadIntentWithOverwriteFetchesACachedTrackAgain() throws Exception {
        String song = base + "song.mp3";
        // Starts the cache service directly, without the screen or a playlist.
        Intent download = new Intent("com.ExampleDev.music.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("com.example.music.extra.FROM_URI", song);
        start(download);
        File file = new File(host.service(AudioCacheService.class).getFilePath(song));
        // Replaces the file with one byte, so a fresh fetch can be told apart from the cached
        // copy.
        Files.write(file.toPath(), new byte[]{7});

        start(new Intent(download).putExtra("com.example.music.extra.OVERWRITE", true));
        // The overwrite intent made a second request although the track was cached.
        assertEquals(2, hits.get());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusedTypeAndFailedFetchEndInError() throws Exception {
        launchWithUrls();
        // Picks page.html, missing.mp3 and cut.mp3 in turn.
        menu(12, 3);
        menu(12, 4);
        menu(12, 6);

        for (String track : new String[]{"page.html", "missing.mp3", "cut.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, cache.getItem(base + track).status);
            assertFalse(new File(cache.getFilePath(base + track)).exists());
        }
        assertTrue(events.contains("ERROR Unacceptable MIME type text/html for page.html"));
        assertTrue(events.contains("ERROR HTTP 404 for missing.mp3"));

        // a fetch that fails after another cache file became active is still counted out, so the
        // track can be asked for again
        click(12, 4);
        // Holds back the started fetch so it runs only after the switch below.
        Intent fetch = shadowOf(app).getNextStartedService();
        // Writes an empty map under another name, then loads it, making it the active cache file.
        AudioCacheSaver.write(app, "other.dat", new AudioCacheMap(null));
        start(new Intent(AC + "action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.example.music.extra.FILENAME", "other.dat"));
        start(fetch);
        click(12, 4);
        // The second pick starts the downloader again instead of being ignored.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deleteFromTheMenuRemovesTheDownloadedFile() throws Exception {
        launchWithUrls();
        menu(12, 0);
        String song = base + "song.mp3";
        File file = new File(cache.getFilePath(song));
        events.clear();

        // Group 19 deletes track 0.
        menu(19, 0);
        assertFalse(file.exists());
        assertFalse(cache.isCached(song));
        assertEquals(Arrays.asList("STATUS_CHANGE song.mp3 READY", "DELETED song.mp3"), events);
    }

    @Test
    public void cacheMapIsSavedAndLoadedBack() throws Exception {
        launchWithUrls();
        menu(12, 0);
        String song = base + "song.mp3";
        // Stores a resume position of 4321 ms, then saves the map.
        cache.setProgress(song, 4321);
        start(new Intent(AC + "action.SAVE_CACHE", null, app, AudioCacheService.class));

        // forgetting the resume position changes only the map in memory
        menu(18, 0);
        // The in-memory change is not saved, so loading must bring 4321 back.
        assertEquals(0, cache.getItem(song).progress);

        events.clear();
        // Without a FILENAME extra, audio_cache.dat is loaded.
        start(new Intent(AC + "action.LOAD_CACHE", null, app, AudioCacheService.class));
        assertEquals(Arrays.asList("LOADED audio_cache.dat"), events);
        assertEquals(4321, cache.getItem(song).progress);
        assertTrue(cache.isCached(song));

        // another file, once loaded, is the active one, and it can be loaded again
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(base + "other.mp3", CacheItem.Status.CANCELLED);
        AudioCacheSaver.write(app, "other.dat", other);
        Intent load = new Intent(AC + "action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.example.music.extra.FILENAME", "other.dat");
        start(load);
        // Loading the same file twice broadcasts LOADED both times.
        start(load);
        assertEquals(Arrays.asList("LOADED audio_cache.dat", "LOADED other.dat", "LOADED other.dat"), events);
        // The newly loaded map replaced the old one, so song is no longer known.
        assertFalse(cache.isTracked(song));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(base + "other.mp3").status);
    }

    @Test
    public void olderCacheFileIsMergedInAndDeleted() throws Exception {
        String older = base + "older.mp3";
        // Builds an old-name map file whose entry is flagged, DOWNLOADED and points at a real
        // file.
        File file = new File(cacheDir(), "older.mp3");
        cacheDir().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(older, file.getPath());
        map.setItemFlag(older, true);
        map.setStatus(older, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(app, "Audio586581_cache.dat", map);
        record();

        // Launching merges the old map into the active one.
        activity = host.launch();
        cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached(older));
        assertEquals(file.getPath(), cache.getFilePath(older));
        assertTrue(file.exists());
        // The old map file is deleted, and isNotFound then reports it missing.
        assertFalse(app.getFileStreamPath("Audio586581_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio586581_cache.dat"));
        assertTrue(events.contains("LOADED Audio586581_cache.dat"));
    }

    @Test
    public void downloadUnderAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        record();
        String song = base + "song.mp3";
        File to = new File(cacheDir(), "elsewhere.mp3");
        // Downloads straight through FileDownloader, recording into other.dat instead of the
        // active map.
        start(new Intent(app, FileDownloader.class).putExtra(FileDownloader.EX_FROM_URI, song)
                .putExtra(FileDownloader.EX_TO_PATH, to.getPath())
                .putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", "other.dat"));

        AudioCacheMap other;
        // Reads other.dat back from app storage to check what the downloader recorded.
        try (DataInputStream in = new DataInputStream(app.openFileInput("other.dat"))) {
            other = AudioCacheMap.read(in);
        }
        assertTrue(other.isCached(song));
        assertEquals(to.getPath(), other.getFilePath(song));
        // The active map stays untouched.
        assertFalse(host.service(AudioCacheService.class).isTracked(song));
        assertEquals(Arrays.asList("DOWNLOADED song.mp3"), events);
    }

    @Test
    public void downloaderNamesTheFileFromTheUrlAndKeepsAnExistingOneUnlessOverwriting() throws Exception {
        File dir = cacheDir();
        dir.mkdirs();
        // EX_TO_PATH is a directory, so the file is named from the URL's last segment.
        Intent intent = new Intent(app, FileDownloader.class).putExtra(FileDownloader.EX_FROM_URI, base + "named.mp3")
                .putExtra(FileDownloader.EX_TO_PATH, dir.getPath());
        start(intent);
        File named = new File(dir, "named.mp3");
        assertArrayEquals(BODY, Files.readAllBytes(named.toPath()));

        Files.write(named.toPath(), new byte[]{7});
        // With EX_OVERWRITE false the existing file is kept and no request is made.
        start(new Intent(intent).putExtra(FileDownloader.EX_OVERWRITE, false));
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(named.toPath()));
        assertEquals(1, hits.get());

        // Without the extra, an existing file is fetched again and replaced.
        start(intent);
        assertArrayEquals(BODY, Files.readAllBytes(named.toPath()));
        assertEquals(2, hits.get());
    }

    @Test
    public void cacheSyncRepairsEntriesWhenTheScreenComesBack() throws Exception {
        // Reports external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launchWithUrls();
        menu(12, 0);
        menu(12, 1);
        String song = base + "song.mp3";
        String other = base + "other.mp3";
        String more = base + "more.mp3";
        assertTrue(new File(cache.getFilePath(song)).delete());
        // Sets up four stale entries: a deleted file, a cleared flag on a present file, a queued
        // track and a track marked PLAYING.
        cache.setItemFlag(other, false);
        cache.setStatus(more, CacheItem.Status.QUEUED);
        cache.setStatus(base + "page.html", CacheItem.Status.PLAYING);

        host.restart();
        // a missing file loses its flag, a present one gets it back, a queued track is fetched
        // and a track the player is not on stops playing
        assertFalse(cache.isCached(song));
        assertTrue(cache.isCached(other));
        assertTrue(cache.isCached(more));
        assertTrue(new File(cache.getFilePath(more)).exists());
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(base + "page.html").status);

        // a DOWNLOADED entry without flag or file goes back to NONE
        host.restart();
        // The second restart moves the entry left without flag or file back to NONE.
        assertEquals(CacheItem.Status.NONE, cache.getItem(song).status);
    }
}
