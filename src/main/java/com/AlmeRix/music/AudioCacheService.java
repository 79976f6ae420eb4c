/*
 * Keeps one active AudioCacheMap per running service and a static registry of maps keyed by cache
 * filename, and drives the worker services FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater through intents. onCreate registers four local-broadcast receivers that turn
 * the workers' results into map updates and into AudioCache broadcasts for the rest of the app.
 * download() is the only place that raises activeDownloads and starts the foreground notification.
 * Each terminal download event lowers the count, and at zero the service saves if lastModifiedTime
 * is newer than lastSavedTime, then leaves the foreground. savingFilename and loadingFilename
 * allow one save and one load in flight, and pendingFilename is loaded once a save ends.
 */
package com.AlmeRix.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that manages the shared {@link AudioCacheMap} for all audio tracks.
 *
 * Coordinates per-file state tracking, cache persistence through worker services
 * (downloader, saver, loader, updater) and local broadcast communication.
 * Extends {@link Service} and implements {@link AudioCacheController}.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Handles results from AudioCacheUpdater, which records a finished download in a cache file
     * other than the active one. A missing or empty KEY extra makes every action a no-op.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A SAVED result re-sends the autoplay intent carried in the extras and always
            // broadcasts DOWNLOADED. Only a key still pending here also ends one counted download.
            if ("com.example.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.music.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false);
                    // A cancelled PendingIntent is ignored so that the rest of the bookkeeping
                    // still runs.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cx) {
                                // no op
                            }
                        }
                    }

                    // Keys that never went through this instance's pending set were not counted in
                    // activeDownloads. For those keys the SAVED case only broadcasts, and the
                    // CANCELLED and ERROR cases do nothing.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is replaced by null; isPending treats null as empty
                                // and addPending recreates it.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        // With one download counted, the count goes from 1 to 0, so changes are
                        // saved and the notification is removed. At 0 already, -1 is clamped back
                        // to 0 and the same steps run.
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // A cancelled update broadcasts nothing and only releases the pending key and its
            // count.
            if ("com.example.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // An error is handled like a cancel: no broadcast, only the pending key and the count
            // are released.
            if ("com.example.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. A result is only acted on when its FILENAME equals
     * savingFilename, so results for a save this instance did not start, or started before
     * onCreate reset the field, are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                // A SAVED result moves lastSavedTime up to when the save began, not to now.
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made while the save ran are newer than its start, so they stay unsaved.
                    lastSavedTime = saveStartedTime;
                    broadcastSaved(filename);
                    // Clearing savingFilename lets the next startSave for the same name go ahead,
                    // since startSave skips a name equal to it.
                    savingFilename = "";
                    // A load held back during the save starts only once the save has ended,
                    // whatever its outcome.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            // On CANCELLED lastSavedTime is left as it was, so hasUnsavedChanges stays true and
            // the next saveIfChanged tries again.
            if ("com.example.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            // On ERROR lastSavedTime is also left as it was, so the unsaved state is kept for a
            // later retry.
            if ("com.example.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. In MERGE_AND_DELETE mode a loaded file is folded into
     * the active file and removed; otherwise the loaded file becomes the active one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // merge the loaded map into the active one, then delete its file
                    boolean merged = false;
                    // Merging the active file into itself is skipped. A file whose map is not in
                    // the registry leaves merged false, and nothing is broadcast.
                    if (filename != null && filename.length() > 0) {
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // The active map is passed to the loaded map's merge before the
                                // loaded map replaces it. Comparing references avoids merging a
                                // map into itself.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // The combined map is registered under the active file name, so
                                // later saves of currentFilename write it.
                                putCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs as a task, and its result is
                                // ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // do nothing
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // The merged file is flagged in SharedPreferences, so isNotFound
                                // reports it from now on.
                                markNotFound(AudioCacheService.this, filename);
                                // Drops the registry entry under the old name; the same map object
                                // stays registered under currentFilename.
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                    }
                    if (merged) {
                        // Marks the merge as an unsaved change, so the next saveIfChanged writes
                        // the combined map.
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename != null && filename.length() > 0
                        && (filename.equals(currentFilename) || filename.equals(loadingFilename))) {
                    // A loaded file other than the active one becomes active without taking in the
                    // active file's entries.
                    setActiveFile(filename, filename.equals(currentFilename));
                    // The load that pendingFilename was waiting for has finished, so the wait is
                    // dropped.
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    lastModifiedTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared after setActiveFile, so a startLoad that setActiveFile makes for
                    // this same name is skipped as already loading.
                    loadingFilename = "";
                }
                return;
            }
            if ("com.example.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                // A cancel for a name other than the one loading is stale and is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only flagged as not found. Otherwise an error is
                // reported, but only for the file being loaded.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.example.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are dropped without any broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * {@link BroadcastReceiver} that handles download lifecycle events from {@link FileDownloader}.
     *
     * Handles DOWNLOADING (status: DOWNLOADING), PROGRESS (notification update),
     * DOWNLOADED (status: DOWNLOADED, item flag set, autoplay intent sent),
     * CANCELLED (status: CANCELLED), and ERROR (status: ERROR).
     *
     * When a download for another cache file completes, it dispatches {@link AudioCacheUpdater}
     * to record it in that file's cache map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * The DOWNLOADING branch has no return, so it falls through the checks that follow. None
         * of them match, because each compares against a different action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while this cache file was active, because
            // download() tags each request with currentFilename. Events from other cache files are
            // only handled if the active map still tracks the key, or for a cancel or an error if
            // the key is still pending.
            boolean ownedCurrent = filename != null && filename.equals(currentFilename);
            if ("com.example.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromPath = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    // Reads cacheMap without a null check; it is only null after onDestroy, and
                    // onDestroy unregisters this receiver first.
                    if (ownedCurrent || cacheMap.isTracked(fromPath)) {
                        String toPath = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADING);
                        // Adds the key to the pending set but leaves activeDownloads alone; the
                        // count only rises in download().
                        addPending(fromPath);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.music.extra.FROM_URI", fromPath);
                        downloadingIntent.putExtra("com.example.music.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.example.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromPath = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (ownedCurrent || cacheMap.isTracked(fromPath)) {
                        String toPath = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        // The flag is set before the status, so anything reacting to the
                        // DOWNLOADED status already sees the item flagged.
                        cacheMap.setItemFlag(fromPath, true);
                        cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cx) {
                                    // no op
                                }
                            }
                        }

                        // Both values are read before the key is removed from the pending set,
                        // because removing it would make isPending false.
                        boolean pendingItem = isPending(fromPath);
                        // A download tagged with the active file, or one still pending here, ends
                        // one counted download. A tracked but unpending download from another file
                        // does not.
                        boolean finished = ownedCurrent || pendingItem;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromPath, toPath);
                        if (finished) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file, so let the updater record it there
                    if (!ownedCurrent) {
                        String path = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        // Needs a non-empty cache filename, URI and target path; a download
                        // without a cache file tag is not forwarded.
                        if (filename != null && !filename.isEmpty() && fromPath != null &&
                                !fromPath.isEmpty() && path != null && !path.isEmpty()) {
                            Intent serviceIntent = new Intent("com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all extras of the downloader's intent, including AUTOPLAY
                                // and AUTOPLAY_INTENT, into the updater request; the explicit
                                // extras after it then override their keys.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.example.music.extra.KEY", fromPath);
                            serviceIntent.putExtra("com.example.music.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this,
                                    serviceIntent);
                        }
                    }
                }
                return;
            }
            if ("com.example.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromPath = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (ownedCurrent || cacheMap.isTracked(fromPath)) {
                        long cur = intent.getLongExtra("com.example.music.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.example.music.extra.TOTAL_BYTES", 0);

                        // show only the file name part of the target path
                        String toPath = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        // Keeps only the last path segment. For example, "/music/a.mp3" gives
                        // "a.mp3", "C:\x\b.mp3" gives "b.mp3" because no '/' is found, and "c.mp3"
                        // stays as it is.
                        if (toPath == null) {
                            toPath = "";
                        } else {
                            int ix = toPath.lastIndexOf('/');
                            if (ix < 0) {
                                ix = toPath.lastIndexOf('\\');
                            }
                            if (ix >= 0) {
                                toPath = toPath.substring(ix + 1);
                            }
                        }
                        // Uses the same id as the foreground notification from download(), so
                        // progress replaces that notification in place. The byte counts are cast
                        // to int for the progress bar.
                        Notification progress = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) max, (int) cur, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, progress);
                    }
                }
                return;
            }
            if ("com.example.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    // a download still counted here ends here too, whichever file is active now
                    if (ownedCurrent || cacheMap.isTracked(fromPath) || isPending(fromPath)) {
                        cacheMap.setStatus(fromPath, CacheItem.Status.CANCELLED);
                        boolean pendingItem = isPending(fromPath);
                        boolean finished = ownedCurrent || pendingItem;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (finished) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.example.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    // a download still counted here ends here too, whichever file is active now
                    if (ownedCurrent || cacheMap.isTracked(fromPath) || isPending(fromPath)) {
                        cacheMap.setStatus(fromPath, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.example.music.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE goes out as the FILE extra of an AudioCache
                        // ERROR broadcast. Otherwise broadcastError sends the same action with an
                        // empty FILE.
                        if (message != null && message.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.music.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.music.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean pendingItem = isPending(fromPath);
                        boolean finished = ownedCurrent || pendingItem;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (finished) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the SharedPreferences file that holds the not-found flags.
     */
    private static final String FILE_NOT_FOUND_CACHE = "AudioCacheService";

    /**
     * Builds the preference key for one cache file; for example, "a.cache" gives
     * "notfound_a.cache".
     */
    private static final String notFoundTag(String filename) {
        return "notfound_" + filename;
    }

    /**
     * Shared by every service instance and the static helpers, and kept after onDestroy. It stays
     * null until the first putCache; a ConcurrentHashMap is used because ConcurrentHashMap rejects
     * null keys and values, and the callers check for those.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null cache removes the entry for filename, and a null or empty filename is ignored.
     * Registering again under the same name replaces the earlier map.
     */
    static public void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    static public AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before any putCache, or when the name is not
        // registered.
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * The downloaded copy of fromURI that any registered cache map holds, or null.
     */
    static String getCachedPath(String fromURI) {
        if (caches != null && fromURI != null) {
            // Walks every registered map in the registry's iteration order and returns the first
            // path that its map reports cached and that exists on disk. Which map wins among
            // several is therefore not fixed.
            for (AudioCacheMap map : caches.values()) {
                String path = map.getFilePath(fromURI);
                if (map.isCached(fromURI) && new File(path).exists()) {
                    return path;
                }
            }
        }
        return null;
    }

    static boolean isNotFound(Context context, String filename) {
        // Expects a non-null filename. An empty name, or one never marked, reports false.
        if (filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    FILE_NOT_FOUND_CACHE, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                return sharedPref.getBoolean(notFoundTag(filename), false);
            }
        }
        return false;
    }

    /**
     * Sets the not-found flag for filename; this class only ever writes true and never clears it.
     * apply() writes to disk asynchronously, but reads in this process see the new value at once.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    FILE_NOT_FOUND_CACHE, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean(notFoundTag(filename), true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Wall-clock time of the last status change, load or merge; hasUnsavedChanges compares it with
     * lastSavedTime.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    /**
     * Set when a save is started; a SAVED result copies it into lastSavedTime.
     */
    private long saveStartedTime;
    private NotificationManager notificationManager;
    /**
     * Built on first use and shared by the foreground and progress notifications, so a text set
     * for one stays until it is overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a queued or running download, or null when there are none.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download() calls still waiting for a terminal event; every decrement clamps it at
     * zero.
     */
    private int activeDownloads;

    /**
     * Both values are wall-clock milliseconds. Status changes and loads set lastModifiedTime, and
     * SAVED results set lastSavedTime to when that save started. With a modification at 1000 and a
     * save at 900, this returns true.
     */
    private boolean hasUnsavedChanges() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Saves the active map under currentFilename. startSave ignores it when currentFilename is
     * empty or a save of that name is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * This delegate and the ones below forward to the active map. While cacheMap is null, as it is
     * after onDestroy, they do nothing or return a neutral value: an empty item, false or "".
     */
    public final void setItemFlag(String fromURI, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(fromURI, flag);
        }
    }

    public final CacheItem getItem(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromURI);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromURI);
        }
        return false;
    }

    public final boolean isCached(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromURI);
        }
        return false;
    }

    public final String getFilePath(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromURI);
        }
        return "";
    }

    public final void setProgress(
            String fromURI,
            int progress
    ) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromURI, progress);
        }
    }

    public final void setStatus(String fromURI, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromURI, status);
        }
    }

    /**
     * Optional outside observer, called after the status broadcast has been sent.
     */
    private AudioCacheController.StatusListener listener;


    /**
     * Attached to every map this service makes active, so any status change marks unsaved work,
     * broadcasts STATUS_CHANGE and then informs listener.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastModifiedTime = System.currentTimeMillis();
            broadcastChange(filename, status);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * A successful delete is broadcast as DELETED. A failed one is broadcast as an ERROR that
     * carries the formatted "unable to delete" message and the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String filename, String path, boolean success) {
            if (success == true) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // constructed with the delete listener declared above
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    /**
     * broadcastManager must be set before the receivers below are registered, and the
     * "audio_cache" channel must exist before getNotificationBuilder posts on Android O and later.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A low-importance channel with no badge, lights or vibration, hidden on the lock screen.
        // Recreating a channel with the same id on each onCreate is allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel importantChannel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            importantChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            importantChannel.setShowBadge(false);
            importantChannel.enableLights(false);
            importantChannel.enableVibration(false);
            notificationManager.createNotificationChannel(importantChannel);
        }

        // Swaps the shared EMPTY sentinel, or a missing map, for a real map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // The field initializer passes only the delete listener, so the status listener is
        // attached here.
        cacheMap.statusListener = statusListener;

        // register for broadcasts from the worker services
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so a result left over from an earlier save cannot
                // match.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so only loads started by this instance are
                // accepted.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Name of the cache file whose load is in flight, or "" when none is; startLoad and the loader
     * receiver compare against it.
     */
    private String loadingFilename;
    /**
     * Name of the cache file being saved, or "" when none is; one save per name runs at a time.
     */
    private String savingFilename;
    /**
     * A file to load after the running save ends; the save receiver and startLoad clear it.
     */
    private String pendingFilename = "";

    /**
     * Dispatches on the intent action. Returns START_NOT_STICKY, so the system does not recreate
     * the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.example.music.AudioCache.action.START")) {

            // no op that just keeps the service alive

        } else if (action.equals("com.example.music.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
            // With no FILENAME extra the active file is used. If that is empty too, startSave does
            // nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save happens only when changes are newer than the last
            // completed save; without it, the save always runs.
            boolean onlyIfUpdated = intent.getBooleanExtra("com.example.music.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfUpdated || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.example.music.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
            // Falls back to the active file in the same way. startLoad ignores an empty name or a
            // name already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoad(filename);

        } else if (action.equals("com.ExampleDev.music.AudioCache.action.DOWNLOAD")) {
            String fromPath = intent.getStringExtra("com.example.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false);
            // The optional autoplay PendingIntent is handed on to the downloader together with the
            // other flags.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
            download(fromPath, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.music.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.example.music.extra.FROM_URI");
            delete(fromURI);
        }

        // Unknown actions fall through to this return without any effect.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for clients that bind again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker result can change the map during
        // shutdown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged keeps a save of the same name that is
            // still running from blocking this final save.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is set to null. startSave registers the map under
        // currentFilename, so the saver can still reach it after this instance is gone.
        saveIfChanged();
        // the map may outlive this instance, so drop its listeners
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns true when the URI is already pending, already cached, or queued. Returns false for a
     * missing map, an empty URI or no network. Only non-pending calls raise activeDownloads.
     */
    public final boolean download(String fromPath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // already queued or downloading
        if (isPending(fromPath)) {
            return true;
        } else {
            Notification progress = getNotificationBuilder()
                    .setContentText("")
                    .build();
            activeDownloads += 1;
            // The foreground notification is started before any check, and every early exit below
            // lowers the count again. For a cached file the count goes from 0 to 1 and back to 0,
            // which saves and removes the notification.
            startForeground(R.id.audio_download_notification, progress);
        }

        if (cacheMap != null) {
            if (fromPath != null && fromPath.length() > 0) {
                // Without overwrite, a cached entry whose file still exists is only marked READY
                // and announced as ALREADY_IN_CACHE. No download starts.
                if (!overwrite && cacheMap.isCached(fromPath)) {
                    String cachePath = cacheMap.getFilePath(fromPath);
                    if (new File(cachePath).exists()) {
                        cacheMap.setStatus(fromPath, CacheItem.Status.READY);
                        final Intent intent = new Intent();
                        intent.setAction("com.example.music.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.music.extra.FROM_URI", fromPath);
                        intent.putExtra("com.example.music.extra.TO_PATH", cachePath);
                        broadcastManager.sendBroadcast(intent);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return true;
                    }
                }
                if (NetworkUtils.isAvailable()) {
                    cacheMap.setStatus(fromPath, CacheItem.Status.QUEUED);
                    // Creates the map's directory in case the downloader is about to write the
                    // first file into it.
                    new File(cacheMap.getDirectory()).mkdirs();
                    String tempPath = cacheMap.getTempPath(fromPath);
                    // Points the entry at a temporary path first, so the getFilePath call below
                    // passes that temporary path as TO_PATH.
                    cacheMap.setPath(fromPath, tempPath);

                    // issue the enqueue
                    Intent service = new Intent(AudioCacheService.this, FileDownloader.class);
                    service.putExtra("com.example.music.extra.FROM_URI", fromPath);
                    service.putExtra("com.example.music.extra.TO_PATH", cacheMap.getFilePath(fromPath));
                    service.putExtra("com.example.music.extra.ACCEPT_HEADER", "audio/*");
                    service.putExtra("com.example.music.extra.AUTOPLAY", autoplay);
                    // Tags the request with the active file. The downloader receiver compares this
                    // tag with currentFilename to decide whether it owns the request.
                    service.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    long timestamp = System.currentTimeMillis();

                    service.putExtra("com.example.music.extra.TIMESTAMP", timestamp);
                    if (autoplayIntent != null) {
                        service.putExtra("com.example.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    service.putExtra("com.example.music.extra.OVERWRITE", overwrite);

                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    // The downloader is told to reject text/html responses.
                    service.putStringArrayListExtra("com.example.music.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                    startService(service);
                    // Marked pending after the request is sent. The DOWNLOADING broadcast adds the
                    // same key again, and the set ignores the duplicate.
                    addPending(fromPath);
                    return true;
                }
            }
        }
        // Reached with no map, an empty URI or no network. Undoes the count raised above in the
        // same way a finished download would.
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean downloadSimple(String fromPath) {
        return download(fromPath, false, false, null);
    }

    public final boolean delete(String fromPath) {
        // Only acts on a cached URI while the network is reported available; otherwise it returns
        // false.
        if (cacheMap != null && fromPath != null && fromPath.length() > 0 && NetworkUtils.isAvailable() &&
                cacheMap.isCached(fromPath)) {
            String path = cacheMap.getFilePath(fromPath);
            if (path != null && path.length() > 0) {
                // When the file exists, the flag and status are reset only after the delete
                // succeeds. The callback reads cacheMap when it runs, so it uses whatever map is
                // active at that time.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success == true) {
                                cacheMap.setItemFlag(fromPath, false);
                                cacheMap.setStatus(fromPath, CacheItem.Status.READY);
                                broadcastDeleted(fromPath, path);
                            } else {
                                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already gone, so the entry is reset right away. An empty path
                // returns true with no change.
                cacheMap.setItemFlag(fromPath, false);
                cacheMap.setStatus(fromPath, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers in this process get
     * them. CATEGORY_DEFAULT matches the category the filters here add.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FROM_URI", fromURI);
        intent.putExtra("com.example.music.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FROM_URI", fromURI);
        intent.putExtra("com.example.music.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * "" until setActiveFile runs. It names the file that saves write and that downloads are
     * tagged with.
     */
    String currentFilename = "";

    /**
     * Makes filename's registered map the active one, attaching this service's listeners. With
     * mergeAndDelete, the current map is passed to that map's merge when the two are different
     * objects.
     */
    final void setActiveFile(String filename, boolean mergeAndDelete) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // no map in memory yet: register an empty one and load it from disk
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            startLoad(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (mergeAndDelete && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }

        // Set last, so the merge above still sees the previous active map in cacheMap.
        currentFilename = filename;
    }


    private FileDownloaderReceiver downloaderReceiver;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE, for failures that carry no message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastChange(String fromURI, CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name.
        intent.putExtra("com.example.music.extra.STATUS", status.name());
        intent.putExtra("com.example.music.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromURI, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.music.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String fromURI) {
        // Safe for a null set or a null URI; both give false.
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    private void addPending(String fromURI) {
        if (pendingDownloads == null) {
            // Created on demand and set back to null whenever it empties.
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromURI);
    }


    /**
     * Saves the active map under any name, not only currentFilename, registering it under that
     * name as well.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Detaches this service's listeners from the map of filename. The map stays registered, so a
     * save started before still finds it.
     */
    final void unloadCache(String filename) {
        // Only the listeners are cleared, so status changes on that map no longer mark unsaved
        // work or send broadcasts.
        AudioCacheMap map = getCacheMap(filename);
        if (map != null) {
            map.statusListener = null;
            map.deleteListener = null;
        }
    }

    final void startLoad(String filename) {
        // Only one load is tracked. Starting "b" while "a" loads replaces loadingFilename, so a
        // later result for "a" is ignored unless "a" is the active file.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.example.music.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loader);
            // The waiting load is now running, so it is no longer held.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }

        }
    }

    private void startSave(String filename, AudioCacheMap map) {
        // A null map or an empty name does nothing.
        if (filename != null && filename.length() > 0 && map != null) {
            // A second save of a name already saving is skipped. Changes made meanwhile remain
            // unsaved until a later saveIfChanged.
            if (!filename.equals(savingFilename)) {

                Intent saver = new Intent(this, AudioCacheSaver.class);

                // Puts the map in the registry under this name before the saver starts.
                putCache(filename, map);

                saver.putExtra("com.example.music.extra.FILENAME", filename);
                savingFilename = filename;
                // Taken just before the save starts. Changes stamped after it stay newer than
                // lastSavedTime once SAVED arrives.
                saveStartedTime = System.currentTimeMillis();
                android.support.v4.content.ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once on the "audio_cache" channel. It is ongoing and alerts only once, so repeated
        // progress updates do not alert again.
        if (notificationBuilder == null) {
            String ticker = "";

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker(ticker)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }
}
