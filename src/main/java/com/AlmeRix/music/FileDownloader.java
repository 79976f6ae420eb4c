package com.AlmeRix.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService handles one download intent at a time on a worker thread, so url, timestamp and
 * progressListener always describe the download in progress.
 */
public class FileDownloader extends IntentService {
    public static final String A_CANCEL = "com.example.music.FileDownloader.action.CANCEL";

    public static final String BC_DOWNLOADING = "com.example.music.FileDownloader.broadcast.DOWNLOADING";
    public static final String BC_DOWNLOADED = "com.example.music.FileDownloader.broadcast.DOWNLOADED";
    public static final String BC_CANCELLED = "com.example.music.FileDownloader.broadcast.CANCELLED";
    public static final String BC_ERROR = "com.example.music.FileDownloader.broadcast.ERROR";
    public static final String BC_PROGRESS = "com.example.music.FileDownloader.broadcast.PROGRESS";

    public static final String EX_FROM_URI = "com.example.music.extra.FROM_URI";
    public static final String EX_TO_PATH = "com.example.music.extra.TO_PATH";
    public static final String EX_TIMESTAMP = "com.example.music.extra.TIMESTAMP";
    public static final String EX_ACCEPT_HEADER = "com.example.music.extra.ACCEPT_HEADER";
    public static final String EX_UNACCEPTABLE_MIME_TYPES = "com.example.music.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EX_OVERWRITE = "com.example.music.extra.OVERWRITE";
    public static final String EX_ERROR_MESSAGE = "com.example.music.extra.ERROR_MESSAGE";
    public static final String EX_PROGRESS_BYTES = "com.example.music.extra.PROGRESS_BYTES";
    public static final String EX_TOTAL_BYTES = "com.example.music.extra.TOTAL_BYTES";

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    /** URL of the current download. */
    private volatile String url;
    /** Progress handler. */
    volatile ProgressReporter progressListener;

    /** Broadcast manager for local broadcasts. */
    LocalBroadcastManager broadcastManager;

    /***************************************************************************************
     * Constructor
     **************************************************************************************/

    public FileDownloader() {
        super("FileDownloader");
    }

    /***************************************************************************************
     * File downloader helper method. This method does the following: - Checks if parameters
     * are valid, i.e. there's a source URI and a target file (or directory) name. - Checks
     * if target already exists and overwrite flag is not set, in which case this method
     * returns the existing file. - Holds a wifi lock while downloading. - Downloads the
     * file, reporting progress via the ProgressReporter object. - Handles I/O errors and
     * returns null for them. - Releases wifi lock. - Sends broadcast messages
     **************************************************************************************/

    private File downloadFile(final String fromFile, final String toFile, String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        // Make sure we have a valid source and target
        if (fromFile == null || toFile == null)
            return null;

        // Create file reference. If target is a directory, try to get
        // filename.
        File file = new File(toFile);
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromFile, null, null);
            // IllegalArgumentException is not caught below, so it leaves onHandleIntent without an
            // error broadcast.
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }

        // If already existing and overwrite not set ... return
        if (!overwrite && file.exists())
            return file;

        // Create wifi lock
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            // Lock wifi
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    // If the lock is unsupported, the download continues without it.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Download
            String absolutePath = file.getAbsolutePath();

            // Broadcast download starting
            Intent intent = new Intent();
            intent.setAction(FileDownloader.BC_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Original extras go in first so that the FROM_URI and TO_PATH put next override any
            // caller values.
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra(EX_FROM_URI, fromFile);
            intent.putExtra(EX_TO_PATH, absolutePath);
            broadcastManager.sendBroadcast(intent);

            // Download file
            progressListener = new ProgressReporter(fromFile, new Intent(originalIntent));
            // a cancel taken before this reporter existed flagged only the service
            if (cancelled)
                progressListener.cancelled = true;
            DownloadHelper.download(fromFile, file, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (final IOException e) {
            e.printStackTrace();
            // Return null to signal the error
            file = null;

            // Send broadcast informing we have an error
            broadcastError(fromFile, e.getMessage(), originalIntent);
        } finally {
            // Unlock wifi if we locked it
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    /***************************************************************************************
     * Internal method for broadcasting cancellation
     **************************************************************************************/

    private void broadcastCancelled(String fromFile, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BC_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EX_FROM_URI, fromFile);

        broadcastManager.sendBroadcast(intent);
    }

    /***************************************************************************************
     * Internal method for broadcasting an error
     **************************************************************************************/

    private void broadcastError(String fromFile, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BC_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EX_FROM_URI, fromFile);
        intent.putExtra(EX_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent);
    }

    /***************************************************************************************
     * Create file downloader service
     **************************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();

        // Create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /***************************************************************************************
     * Cleanup when shutting down
     **************************************************************************************/

    @Override
    public void onDestroy() {

        // Cancel existing downloads
        cancelled = true;
        // Set before super.onDestroy so a download still running stops sending progress.
        if (progressListener != null)
            progressListener.cancelled = true;

        // Proceed with cleanup
        super.onDestroy();
    }

    /***************************************************************************************
     * Intent handler
     **************************************************************************************/

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; its queued intent does nothing here.
        if (A_CANCEL.equals(intent.getAction()))
            return;

        // Extract intent extras, i.e. download parameters.
        url = intent.getStringExtra(EX_FROM_URI);
        // A missing timestamp becomes 0, which makes any cancel request pass the timestamp check.
        timestamp = intent.getLongExtra(EX_TIMESTAMP, 0);
        String toFile = intent.getStringExtra(EX_TO_PATH);
        String acceptHeader = intent.getStringExtra(EX_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EX_UNACCEPTABLE_MIME_TYPES);
        // Existing files are replaced unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra(EX_OVERWRITE, true);

        // Make sure parameters are valid
        if (url == null || toFile == null) {
            // Broadcast an error message
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download & save file
        File file = downloadFile(url, toFile, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Check if cancelled
        if (cancelled) {
            broadcastCancelled(url, intent);
            return;
        }

        // Broadcast download finished. A null file means an error, which has
        // already been broadcast.
        if (file != null) {
            String fromFile = FileDownloader.this.url;
            String path = file.getAbsolutePath();
            Intent i = new Intent();
            i.setAction(FileDownloader.BC_DOWNLOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                i.putExtras(intent.getExtras());
            i.putExtra(FileDownloader.EX_FROM_URI, fromFile);
            i.putExtra(FileDownloader.EX_TO_PATH, path);
            broadcastManager.sendBroadcast(i);
        }

    }

    /**
     * Cancel requests are acted on here, on the main thread, because a queued intent would only
     * reach onHandleIntent after the running download finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(A_CANCEL)) {
                // Cancel download. Only handle if the intent URL/timestamp match
                // what we're processing, or if no URL is given.
                String fromFile = intent.getStringExtra(EX_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EX_TIMESTAMP, 0);
                boolean timestampMatches = true;
                // A zero on either side disables the check. Only a cancel stamped older than the
                // current download is ignored: current 200, cancel 100 is ignored; cancel 300 or 0
                // applies.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
                    timestampMatches = false;
                }
                // A missing URL cancels whatever is running; an empty URL never matches.
                if (fromFile == null || (fromFile.length() > 0 && fromFile.equals(url) && timestampMatches)) {

                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    // This reports the URL being downloaded, not the one in the cancel intent.
                    // onHandleIntent broadcasts CANCELLED again once the download returns.
                    broadcastCancelled(url, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressReporter implements DownloadHelper.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Example: a 100 MB total gives 5 MB steps, and a 10 MB total gives 2 MB. Before
         * setTotalBytes the total is 0, so the step is 2 MB.
         */
        @Override
        public final int getStepSize() {
            // 5% or 2MB, whichever is largest
            return Math.max((int) (totalBytes * .05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long numBytes) {
            if (!cancelled) {
                // Broadcast download progress
                Intent intent = new Intent();
                intent.setAction(FileDownloader.BC_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EX_FROM_URI, fromUri);
                intent.putExtra(EX_PROGRESS_BYTES, numBytes);
                intent.putExtra(EX_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            // Returning true tells the download helper that the transfer was cancelled. Progress
            // broadcasts stop once it is set.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }
}
