package com.AlmeRix.music;

import android.os.Handler;

/**
 * Runs a blink step every intervalMillis until its task is removed from the handler.
 */
public class BlinkTimer {
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    public BlinkTimer(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
