package com.sydeZa;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the player's time views: m:ss, or h:mm:ss from one hour up.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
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
