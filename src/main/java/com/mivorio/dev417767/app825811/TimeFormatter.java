/*
 * Formats playback times as minutes and seconds; negative input shows 0:00, and minutes are never
 * carried into hours.
 */
package com.mivorio.dev417767.app825811;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds: 65000 gives "1:05".
     */
    static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
