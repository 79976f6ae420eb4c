/*
 * Drives the sound-setting and share actions of the track list's context menu through the running
 * activity, with Robolectric shadows controlling the write-settings app op, the storage
 * permission, external storage and telephony. launch sets those conditions and then starts the
 * activity through a Host. menu opens a row's context menu and keeps the dialog in the menu field,
 * which pick then clicks by title. answer reads and presses the permission dialog, and
 * assertDefault checks both the stored bytes and the media flag behind a default sound URI.
 */
package com.AlmeRix.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RingtoneTest {
    /**
     * Asset folder holding the tone files that assertDefault compares against.
     */
    private static final String TONES = "Audio586581/playlist_1025467_872899_586581/";
    private static final String RINGTONE = "Set as ringtone";
    private static final String NOTIFICATION = "Set as notification sound";
    private static final String ALARM = "Set as alarm sound";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Activity activity;
    /**
     * The context menu dialog last opened by menu; pick relies on menu having just set it.
     */
    private AlertDialog menu;

    /**
     * Access and permission are set before the activity starts, and storage is mounted so the
     * storage checks pass unless a test changes it.
     */
    private void launch(int writeSettings, boolean storage) throws Exception {
        // write-settings access is the WRITE_SETTINGS app op that the system settings screen toggles
        writeSettings(writeSettings);
        if (storage) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = host.launch();
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Long-presses a row and returns the titles of the context menu it opens. */
    private List<String> menu(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).showContextMenu();
        // The context menu shows as a platform AlertDialog whose list items are the MenuItem
        // objects read below.
        menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void pick(int row, String title) {
        // Choosing by title keeps tests independent of item positions, which shift when the
        // ringtone item is left out.
        int index = menu(row).indexOf(title);
        shadowOf(menu).clickOnItem(index);
        host.settle();
    }

    /** The message of the permission dialog showing now, after pressing its button. */
    private String answer(int button) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the click, since pressing a dialog button closes it.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        host.settle();
        return message;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1 at end of stream, then closes the
        // stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private void assertDefault(int type, String flag, String tone) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The default URI must give back the exact bytes of the asset, and the row behind it must
        // have the type's flag column set to 1.
        assertArrayEquals(read(app.getAssets().open(TONES + tone)), read(app.getContentResolver().openInputStream(uri)));
        Cursor row = app.getContentResolver().query(uri, new String[]{flag}, null, null, null);
        row.moveToFirst();
        assertEquals(1, row.getInt(0));
        row.close();
    }

    private String sent() {
        // The next started activity must be a plain-text ACTION_SEND; its EXTRA_TEXT is what the
        // tests compare.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void eachSoundTypeChosenFromATracksMenuBecomesTheDefault() throws Exception {
        launch(AppOpsManager.MODE_ALLOWED, true);

        // Rows 0, 1 and 2 hold Tone A, B and C, one per sound type.
        pick(0, RINGTONE);
        pick(1, NOTIFICATION);
        pick(2, ALARM);

        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "tone_a.wav");
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "tone_b.wav");
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "tone_c.wav");
    }

    @Test
    public void writeSettingsAccessThenStoragePermissionAreAskedForBeforeTheSoundIsSet() throws Exception {
        launch(AppOpsManager.MODE_ERRORED, false);

        // Without the app op, the first step is a dialog asking for write-settings access.
        pick(1, NOTIFICATION);
        assertEquals("Permission to modify system settings is needed to set the sound.", answer(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The positive button opens the system write-settings screen for this package with request
        // code 50.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.AlmeRix.music", settings.intent.getData().toString());
        assertEquals(50, settings.requestCode);

        // Access is granted before the result comes back, so the activity goes on to request
        // storage, with code 2 for a direct request.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted and the result delivered, the notification sound is set from
        // row 1's file.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "tone_b.wav");
    }

    @Test
    public void deniedAccessOrPermissionSetsNothing() throws Exception {
        launch(AppOpsManager.MODE_ERRORED, false);

        // the settings screen comes back without access: the request ends there
        pick(2, ALARM);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Returning from settings with access still refused ends the request without a permission
        // request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // with access, a storage permission refused before is explained first, then denied again
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the rationale flag set, the storage request comes after an explanation dialog and
        // uses code 3.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(2, ALARM);
        assertEquals("Storage permission is needed to save the file.", answer(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();

        // The denied permission leaves no default alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamMissingStorageAndPhonelessRingtoneAreRefusedWithTheirMessages() throws Exception {
        launch(AppOpsManager.MODE_ALLOWED, true);

        // Row 3 is the live stream, refused as a notification sound with a toast.
        pick(3, NOTIFICATION);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // A read-only mount counts as no external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        pick(0, ALARM);
        assertEquals("No external storage: unable to set alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // a device without a phone is not offered the ringtone; one that loses it while the menu
        // is open is told why
        int ringtone = menu(0).indexOf(RINGTONE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(menu).clickOnItem(ringtone);
        host.settle();
        assertEquals("A ringtone can't be set on a device without a phone", ShadowToast.getTextOfLatestToast());
        assertFalse(menu(0).contains(RINGTONE));

        // None of the refused requests set a default ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharesFromTheMenuAndATracksMenuSendTheScreensText() throws Exception {
        launch(AppOpsManager.MODE_ALLOWED, true);

        // With nothing playing, the toolbar share sends only the screen's title.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Music", sent());
        pick(0, "Share");
        assertEquals("Listening to Tone A", sent());
        pick(3, "Share");
        // For the live stream the shared text adds the stream's uri after its title.
        assertEquals("Listening to Example Radio http://radio.example.com:8000/stream", sent());

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(3).performClick();
        host.settle();
        // After tapping row 3 the toolbar share sends the current track's text instead of the
        // screen title.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Example Radio http://radio.example.com:8000/stream", sent());
    }
}
