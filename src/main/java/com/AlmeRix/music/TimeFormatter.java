/*
 * Turns a millisecond position into a clock string.
 */
package com.AlmeRix.music;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on. Example: 75000 gives "1:15".
     */
    public static String format(int millis) {
        // Negative input counts as zero, and integer division drops the remainder, so 1999 gives 1
        // second and 3725000 gives "1:02:05".
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
