package net.mivorio.dev24266.app205691;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int milliseconds) {
        int totalSeconds = Math.max(0, milliseconds) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
