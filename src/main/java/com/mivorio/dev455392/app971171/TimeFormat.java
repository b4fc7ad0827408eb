/*
 * Formats a count of milliseconds as minutes and zero-padded seconds. Minutes do not wrap into
 * hours, so 3723000 gives "62:03".
 */
package com.mivorio.dev455392.app971171;

public final class TimeFormat {
    private TimeFormat() {}

    /**
     * Milliseconds as "m:ss", for example 75000 gives "1:15". Negative values give "0:00".
     */
    public static String format(int millis) {
        int seconds = (millis > 0) ? millis / 1000 : 0;
        int secs = seconds % 60;
        return (seconds / 60) + ":" + (secs < 10 ? "0" : "") + secs;
    }
}
