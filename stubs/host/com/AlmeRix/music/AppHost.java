package com.AlmeRix.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The start command's entry (README): launches the app under Robolectric with Host playing the
 * OS, taps the row given by -Dapp.tap and the buttons given by -Dapp.press (ids such as
 * play,pause,next,prev,indicator_shuffle,indicator_repeat), and prints the screen after each step.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppHost {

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
    }

    private static void step(Host host, Activity activity, String what) {
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        host.settle();
        System.out.println("after " + what + ":\n" + Host.screenText(activity));
    }
}
