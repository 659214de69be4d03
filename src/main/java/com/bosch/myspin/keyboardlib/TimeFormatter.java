/*
 * Turns milliseconds into a clock string using whole seconds and drops the remainder. For example,
 * 3,725,000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds and the text 1:02:05; 65,000
 * ms gives 1:05.
 */
package com.bosch.myspin.keyboardlib;

import java.util.Locale;

/**
 * Formats play times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
