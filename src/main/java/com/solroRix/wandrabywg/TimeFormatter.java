package com.solroRix.wandrabywg;

/**
 * Formats play positions and durations.
 */
public class TimeFormatter {

    /**
     * @return "m:ss" for the milliseconds ms (minutes are not wrapped into hours); 0 gives "0:00"
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
