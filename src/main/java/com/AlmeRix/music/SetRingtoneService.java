/*
 * Handles each intent in turn on the IntentService worker thread. It reads the AudioItem, its
 * asset folder and a RingtoneManager sound type, and picks the matching public folder. It then
 * registers the track in MediaStore with that type's flags and makes the resulting Uri the type's
 * default sound. Before Q the file is written first and inserted by path; from Q on the row is
 * inserted first and the audio is streamed into its Uri. Any IOException or RuntimeException,
 * including a missing item, ends in an ERROR broadcast.
 */
package com.AlmeRix.music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared folder of a sound type (ringtones, notifications or alarms),
 * adds it to the MediaStore as that type and makes it the type's default sound. Broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the intent's extra keys and both result actions, for example BASE +
     * "RINGTONE_SET".
     */
    private static final String BASE = "com.ExampleDev.music.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(BASE + "AUDIO_ITEM");
        String folder = intent.getStringExtra(BASE + "AUDIO_FOLDER");
        // With no type extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(BASE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the MediaStore insert returns a Uri and the default is set.
        String result = "ERROR";
        try {
            // Any type other than alarm or notification, such as TYPE_ALL, is filed under the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                            Environment.DIRECTORY_RINGTONES;
            // The file keeps the URI's last path segment, for example ".../tracks/song.mp3" gives
            // "song.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            File target = null;
            ContentValues values = new ContentValues();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q on, MediaStore takes no file path: it files the track by folder and name,
                // and the audio is written through the Uri it returns.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is not checked; if the folder cannot be made, the
                // FileOutputStream constructor throws and the broadcast is ERROR.
                dir.mkdirs();
                target = new File(dir, name);
                copy(item, folder, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the name's extension, so "song.mp3" gives audio/mpeg; an
            // unknown extension puts null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name)));
            // For the three named types exactly one of these flags is true, which files the track
            // under that sound type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A null Uri skips setting the default, so the result stays ERROR.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                if (target == null) {
                    // From Q on, target is still null here, so the audio is written only after the
                    // row exists.
                    copy(item, folder, getContentResolver().openOutputStream(uri));
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BASE + result);
        // Receivers only match if their filter also lists CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies an asset from the playlist's folder, else the audio cache's downloaded copy, else the
     * track's URL, to out.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        InputStream in;
        // Only a non-asset track is looked up in the audio cache; an asset is always read from the
        // APK.
        String cachedPath = item.isAsset() ? null : AudioCacheService.getCachedPath(item.uri);
        // An asset is found under the folder when one is given, for example folder "tones" and uri
        // "a.mp3" give "tones/a.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (cachedPath != null) {
            in = new FileInputStream(cachedPath);
        } else {
            in = new URL(item.uri).openStream();
        }
        // Copies in 8 KB chunks until read reports end of stream (-1).
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed whether the copy finished or threw, output first.
            out.close();
            in.close();
        }
    }
}
