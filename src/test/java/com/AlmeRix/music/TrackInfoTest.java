/*
 * Drives the music activity under Robolectric, with Host settling its started services and
 * dialogs. Each test picks the track-info context action (group 6, item id equal to the track's
 * playlist index) and compares the dialog's title and visible rows with expected text. The stream
 * track's address is pointed at a loopback HttpServer that records every request's path and
 * User-Agent, so tests can count fetches. File tracks get their tags from
 * ShadowMediaMetadataRetriever, keyed by DataSource. Every test makes a new Host before launching,
 * and stopServer runs after each test.
 */
package com.AlmeRix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A track's info, asked for through its context menu: a live stream's Shoutcast status from a
 * server on loopback, a file's tags, failures, cancelling and recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Playlist index of the track treated as the live stream; launch replaces its uri with the
     * loopback address.
     */
    private static final int STREAM = 3;
    /**
     * Each row lists heading, line and text view ids; shown() takes the text view's visibility as
     * the row's and requires the other two to match it.
     */
    private static final int[][] ROWS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};
    /**
     * Body of every loopback answer; SHOWN_STATUS expects its fields 12, 30, 100, 9 and 128 back
     * as listeners, peak, max, unique listeners and bitrate, plus the song.
     */
    private static final String STATUS = "<html><body>12,1,30,100,9,128,Some Band - Some Song</body></html>";
    /**
     * Traced through shown(): the title view holds the station name, a blank line and the song,
     * the Stream row's text spans several lines, and the artist, album and year rows are hidden.
     */
    private static final String SHOWN_STATUS = "Example Radio\n\nSome Band - Some Song\n"
            + "Stream: Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps\n"
            + "Description: A live stream";

    /**
     * Synchronized because the server's handler adds from its own threads while the test thread
     * reads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Stays null in tests that never call serve, which stopServer checks.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        // Drops the file descriptor transform that several tests install, so it does not carry
        // into the next test.
        DataSource.reset();
    }

    /** Starts a loopback server answering every request so; returns a stream address on it. */
    private String serve(int code, String body) throws Exception {
        // Port 0 lets the system choose a free port, read back below for the address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Context "/" matches every path, so the request the app derives from the /stream address
        // is answered and recorded as well.
        server.createContext("/", exchange -> {
            // Recorded as path plus User-Agent, for example "/7.html Mozilla/5.0" in the first
            // test.
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            // ISO_8859_1 gives one byte per character here, so bytes.length is the exact
            // Content-Length sent next.
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Builds the activity itself rather than through Host.launch, so the caller keeps the
     * controller for recreate.
     */
    private static ActivityController<Audio586581> launch(Host host, String streamUri) throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<Audio586581> controller = Robolectric.buildActivity(Audio586581.class, launch).setup();
        // Runs the services started during setup, so the playlist exists before track() reads it.
        host.settle();
        if (streamUri != null) {
            // Set after settling, so the info fetch goes to the loopback server and not to the
            // stream's own address.
            track(controller.get(), STREAM).uri = streamUri;
        }
        return controller;
    }

    /**
     * Reads the activity's private playlist by reflection; a renamed field makes this throw
     * NoSuchFieldException.
     */
    private static AudioItem track(Audio586581 activity, int index) throws Exception {
        Field field = Audio586581.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return ((Playlist) field.get(activity)).getItem(index);
    }

    private static void askInfo(Audio586581 activity, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        // Group 6 selects the track-info action; the item id from the constructor selects the
        // track.
        item.setGroupId(6);
        // True means the activity handled the item.
        assertTrue(activity.onContextItemSelected(item));
    }

    private static void idle() {
        // The fetch itself already ran on the calling thread, because Host runs AsyncTasks through
        // Runnable::run; idling delivers its result posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The info dialog's title and its shown rows; a row's heading, line and text show together. */
    private static String shown(Dialog dialog) {
        // Fails at once if the dialog was dismissed instead of showing info.
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int[] row : ROWS) {
            // The text view's visibility decides the row; a row with only some of its three views
            // visible fails the asserts.
            int visibility = dialog.findViewById(row[2]).getVisibility();
            assertEquals(visibility, dialog.findViewById(row[0]).getVisibility());
            assertEquals(visibility, dialog.findViewById(row[1]).getVisibility());
            if (visibility == View.VISIBLE) {
                text.append('\n').append(((TextView) dialog.findViewById(row[0])).getText()).append(": ")
                        .append(((TextView) dialog.findViewById(row[2])).getText());
            }
        }
        // Turns the platform line separator into \n so the expected strings compare the same on
        // every system.
        return text.toString().replace(System.getProperty("line.separator"), "\n");
    }

    private static DataSource asset(Activity activity, String name) throws Exception {
        // openFd returns the package's descriptor with the asset's offset and length; with a
        // "package@" + offset transform, this key matches what the app hands the retriever for the
        // same asset.
        try (AssetFileDescriptor afd = activity.getAssets().openFd("Audio586581/playlist_1025467_872899_586581/" + name)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    @Test
    public void liveStreamShowsTheStatusLineItsServerAnswersIn7Html() throws Exception {
        Host host = new Host();
        Audio586581 activity = launch(host, serve(200, STATUS)).get();

        askInfo(activity, STREAM);
        // The result is still queued on the main looper, so the progress dialog is the latest
        // until idle runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        idle();

        // Exactly one request: the app asked for /7.html, not /stream, with a browser User-Agent.
        assertEquals(Collections.singletonList("/7.html Mozilla/5.0"), requests);
        assertFalse(progress.isShowing());
        assertEquals(SHOWN_STATUS, shown(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void fileTracksShowTheirTagsAndHideTheEmptyRows() throws Exception {
        Host host = new Host();
        Audio586581 activity = launch(host, null).get();
        // the retriever's file descriptors are told apart by where the asset starts in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // tone_b.wav is track 1's asset; only title, artist and year are given, so the album row
        // must stay hidden.
        DataSource toneB = asset(activity, "tone_b.wav");
        ShadowMediaMetadataRetriever.addMetadata(toneB, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone B");
        ShadowMediaMetadataRetriever.addMetadata(toneB, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(toneB, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        askInfo(activity, 1);
        idle();
        // The title comes from the tag, and the description comes from the playlist ("A 554 Hz
        // tone").
        assertEquals("Tone B\nArtist: Tone Maker\nYear: 2020\nDescription: A 554 Hz tone",
                shown(ShadowDialog.getLatestDialog()));

        // a remote file is read from its address; a track without a title says so
        AudioItem remote = track(activity, 0);
        // An empty title makes the dialog show "Track has no title" instead.
        remote.title = "";
        remote.uri = "http://127.0.0.1:9/remote.mp3";
        remote.trackType = AudioItem.TrackType.URL;
        // The shadow keys this metadata by the exact string, so the app must give remote.uri to
        // the retriever unchanged.
        ShadowMediaMetadataRetriever.addMetadata(remote.uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");
        askInfo(activity, 0);
        idle();
        assertEquals("Track has no title\nAlbum: Far Away\nDescription: A 440 Hz tone", shown(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void failedFetchShowsAnErrorAndTheSameStreamIsNotAskedAgain() throws Exception {
        Host host = new Host();
        // A 404 from the server must end in the error toast.
        Audio586581 activity = launch(host, serve(404, "Not found")).get();

        askInfo(activity, STREAM);
        idle();
        assertEquals("Error getting track info", ShadowToast.getTextOfLatestToast());
        // The progress dialog is dismissed and no info dialog takes its place.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, requests.size());

        ShadowToast.reset();
        // Asking again for the same stream makes no new request and shows no toast; the dialog has
        // only the playlist's title and description.
        askInfo(activity, STREAM);
        idle();
        assertEquals(1, requests.size());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Example Radio\nDescription: A live stream", shown(ShadowDialog.getLatestDialog()));

        // a file whose tags can't be read
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // addException makes the retriever throw for track 2's asset, which should give the same
        // error toast as a failed fetch.
        ShadowMediaMetadataRetriever.addException(asset(activity, "tone_c.wav"), new IllegalArgumentException());
        askInfo(activity, 2);
        idle();
        assertEquals("Error getting track info", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        Host host = new Host();
        Audio586581 activity = launch(host, serve(200, STATUS)).get();
        // the fetch waits as if it were still on the network
        List<Runnable> fetches = new ArrayList<Runnable>();
        // Queues each AsyncTask's runnable instead of running it, so the fetch has not started
        // when the dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);

        askInfo(activity, STREAM);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling must cancel the task; otherwise running the queued runnable would still send
        // a request to the server.
        progress.cancel();
        idle();
        // A cancelled task's queued runnable skips its work, which keeps requests empty.
        fetches.forEach(Runnable::run);
        idle();

        assertTrue(requests.isEmpty());
        assertFalse(progress.isShowing());
        // No info dialog opened after the cancel, and no error toast was shown either.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoDialogAndUnfinishedFetchComeBackAfterRecreation() throws Exception {
        Host host = new Host();
        ActivityController<Audio586581> controller = launch(host, serve(200, STATUS));
        askInfo(controller.get(), STREAM);
        idle();
        Dialog before = ShadowDialog.getLatestDialog();

        // The dialog is already showing when the activity is recreated.
        controller.recreate();
        host.settle();
        // Host's managed dialogs rebuild it as a new instance with the same content.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals(SHOWN_STATUS, shown(ShadowDialog.getLatestDialog()));
        // The recreated screen reuses the result it already had and makes no second request.
        assertEquals(1, requests.size());

        // recreated while an asset's tags are read: the new screen reads them again before its
        // playlist has arrived from the playlist manager
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(asset(controller.get(), "tone_b.wav"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // The tag read's result is not yet delivered when recreate runs, so the new activity must
        // read the tags itself.
        askInfo(controller.get(), 1);
        controller.recreate();
        host.settle();
        assertEquals("Tone B\nAlbum: Tones\nDescription: A 554 Hz tone", shown(ShadowDialog.getLatestDialog()));
    }
}
