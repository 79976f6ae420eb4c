/*
 * Each intent is handled on the IntentService worker thread, one at a time. onStartCommand enters
 * the foreground before super queues the intent. onHandleIntent then fetches the map that
 * AudioCacheService holds under the file name, writes it with write, leaves the foreground and
 * broadcasts the result. write is also used by AudioCacheUpdater.
 */
package com.AlmeRix.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file in the app's files, and
 * broadcasts SAVED, CANCELLED or ERROR with the file name. Started with startForegroundService,
 * it runs in the foreground while it writes.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set from onDestroy on the main thread and read on the worker thread, hence volatile; it is
     * tested once, before writing.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start request, before super hands the intent to the worker; this
        // notification id is also used by AudioCacheUpdater.
        startForeground(R.id.audio_download_notification, workerNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    static android.app.Notification workerNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name, or when writing throws.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The notification is removed before the result is broadcast.
        stopForeground(true);
        Intent broadcast = new Intent("com.example.music.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.music.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            // Closing flushes the buffered stream; without it the end of the data might never
            // reach the file.
            out.close();
        }
    }
}
