package com.AlmeRix.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start command's entry (README): launches the app under Robolectric with Host playing the
 * OS, taps the row given by -Dapp.tap and the buttons given by -Dapp.press (ids such as
 * play,pause,next,prev,indicator_shuffle,indicator_repeat), then runs the track context actions given
 * by -Dapp.context as group:track (such as 6:0 for row 0's track info), and prints the screen, with a
 * showing dialog and the latest toast, after each step.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppHost {
    private static Dialog shownDialog;
    private static ShadowActivity.PermissionsRequest shownRequest;

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity activity = host.launch();
        System.out.println(Host.screenText(activity));
        String tap = System.getProperty("app.tap", "");
        if (tap.length() > 0) {
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            list.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
            step(host, activity, "tap row " + tap);
        }
        for (String press : System.getProperty("app.press", "").split(",")) {
            if (press.length() > 0) {
                activity.findViewById(activity.getResources().getIdentifier(press, "id", activity.getPackageName())).performClick();
                step(host, activity, "press " + press);
            }
        }
        for (String action : System.getProperty("app.context", "").split(",")) {
            if (action.length() > 0) {
                RoboMenuItem item = new RoboMenuItem(Integer.parseInt(action.split(":")[1]));
                item.setGroupId(Integer.parseInt(action.split(":")[0]));
                activity.onContextItemSelected(item);
                step(host, activity, "context action " + action);
            }
        }
    }

    private static void step(Host host, Activity activity, String what) {
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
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
        if (asked != null && asked != shownRequest) {
            shownRequest = asked;
            System.out.println("permission asked: " + String.join(",", asked.requestedPermissions)
                    + " (request " + asked.requestCode + ")\n");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "\n");
            ShadowToast.reset();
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
