package com.TelviLia.musik.rapper.BonezMC;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on. For example, 0 gives "0:00" and 3,723,000 gives
     * "1:02:03". Negative times count as zero.
     */
    public static String format(long milliseconds) {
        long totalSeconds = Math.max(0L, milliseconds) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds / 60L) % 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
