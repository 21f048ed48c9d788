/*
 * Formats milliseconds as clock-style or one-decimal text, always with ASCII digits because of
 * Locale.US.
 */
package com.calvinia.muscle.editor.util;

import java.util.Locale;

public class TimeFormatUtils {

    /**
     * Formats a time in milliseconds as minutes and seconds, for example 65,400 ms gives "01:05"
     * with padMinutes and "1:05" without. Hours are folded into the minutes; negative times read 0.
     */
    public static String format(long ms, boolean padMinutes) {
        // The time is truncated to whole seconds, so 59,999 ms gives "0:59", not "1:00".
        long totalSeconds = Math.max(0L, ms) / 1000L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.US, padMinutes ? "%02d:%02d" : "%d:%02d", minutes, seconds);
    }

    /**
     * A duration in seconds with one decimal, for example 15,250 ms gives "15.3s".
     */
    public static String formatDuration(long ms) {
        // Rounding happens in the format call, not in the division.
        return String.format(Locale.US, "%.1fs", Math.max(0L, ms) / 1000f);
    }
}
