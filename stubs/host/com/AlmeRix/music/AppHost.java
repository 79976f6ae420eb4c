/*
 * Drives one run step by step: each action is followed by step, which settles the Host, waits,
 * prints the screen, and then prints only what is new since the last step. The static shownDialog,
 * shownRequest and shownSounds remember what was already printed, and the toast is reset once
 * shown. When allow is set, step answers a new permission request or a write-settings screen, then
 * calls itself again to print the outcome.
 */
package com.AlmeRix.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The start command's entry (README): launches the app under Robolectric with Host playing the
 * OS (with AutoPlayTrack from -Dapp.autoplay), taps the row given by -Dapp.tap, presses the buttons
 * given by -Dapp.press (ids such as play,pause,next,prev,indicator_shuffle,indicator_repeat), drags
 * the seek bar to -Dapp.seek, picks the options-menu items given by -Dapp.menu, long-presses the row
 * given by -Dapp.hold, runs the track context actions given by -Dapp.context as group:track (such as
 * 6:0 for row 0's track info), then with -Dapp.rotate=true turns the screen and sends it to the
 * background and back. After each step -Dapp.wait milliseconds pass, then it prints the screen, with
 * a showing dialog, a started activity, a permission asked for, a default sound that changed and the
 * latest toast. With
 * -Dapp.allow=true a permission request is allowed and the write-settings screen comes back with
 * access on.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppHost {
    private static Dialog shownDialog;
    private static ShadowActivity.PermissionsRequest shownRequest;
    private static final Map<Integer, Uri> shownSounds = new HashMap<Integer, Uri>();
    private static final boolean allow = Boolean.getBoolean("app.allow");
    private static final long waitMillis = Long.parseLong(System.getProperty("app.wait", "400"));

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Bundle extras = new Bundle();
        String autoplay = System.getProperty("app.autoplay", "");
        if (autoplay.length() > 0) {
            extras.putInt("AutoPlayTrack", Integer.parseInt(autoplay));
        }
        Activity activity = host.launch(extras);
        System.out.println(Host.screenText(activity));
        String tap = System.getProperty("app.tap", "");
        if (tap.length() > 0) {
            row(activity, tap).performClick();
            step(host, activity, "tap row " + tap);
        }
        for (String press : System.getProperty("app.press", "").split(",")) {
            if (press.length() > 0) {
                activity.findViewById(id(activity, press)).performClick();
                step(host, activity, "press " + press);
            }
        }
        String seek = System.getProperty("app.seek", "");
        if (seek.length() > 0) {
            SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, Integer.parseInt(seek), true);
            step(host, activity, "seek to " + seek);
        }
        for (String menu : System.getProperty("app.menu", "").split(",")) {
            if (menu.length() > 0) {
                shadowOf(activity).getOptionsMenu().performIdentifierAction(id(activity, menu), 0);
                step(host, activity, "menu " + menu);
            }
        }
        String hold = System.getProperty("app.hold", "");
        if (hold.length() > 0) {
            row(activity, hold).performLongClick();
            step(host, activity, "hold row " + hold);
        }
        for (String action : System.getProperty("app.context", "").split(",")) {
            if (action.length() > 0) {
                RoboMenuItem item = new RoboMenuItem(Integer.parseInt(action.split(":")[1]));
                item.setGroupId(Integer.parseInt(action.split(":")[0]));
                activity.onContextItemSelected(item);
                step(host, activity, "context action " + action);
            }
        }
        if (Boolean.getBoolean("app.rotate")) {
            activity = host.rotate();
            step(host, activity, "rotation");
            host.restart();
            step(host, activity, "leaving and coming back");
        }
    }

    private static View row(Activity activity, String index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(Integer.parseInt(index)).itemView;
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static void step(Host host, Activity activity, String what) {
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
        host.settle();
        System.out.println("after " + what + ":\n" + Host.screenText(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
            shownDialog = dialog;
            System.out.println("dialog:" + texts(dialog.getWindow().getDecorView()) + "\n");
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started activity: " + started.getAction() + " " + started.getExtras() + "\n");
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Compared by identity, so the same request object is reported and answered only once
        // across steps.
        boolean newRequest = asked != null && asked != shownRequest;
        if (newRequest) {
            shownRequest = asked;
            System.out.println("permission asked: " + String.join(",", asked.requestedPermissions)
                    + " (request " + asked.requestCode + ")\n");
        }
        String[] soundNames = {"ringtone", "notification sound", "alarm sound"};
        int[] soundTypes = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < soundTypes.length; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, soundTypes[i]);
            // Map.put returns the previous URI, so a sound prints on its first sighting and
            // whenever it differs from the last one printed.
            if (sound != null && !sound.equals(shownSounds.put(soundTypes[i], sound))) {
                System.out.println("default " + soundNames[i] + ": " + sound + "\n");
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "\n");
            ShadowToast.reset();
        }
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        if (allow && newRequest) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            // all zeros: PERMISSION_GRANTED for each
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
            step(host, activity, "allowing " + String.join(",", asked.requestedPermissions));
        } else if (allow && forResult != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(forResult.intent.getAction())) {
            Context app = RuntimeEnvironment.getApplication();
            shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                    AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, null);
            step(host, activity, "write-settings access on");
        }
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return " " + ((TextView) view).getText();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
