/*
 * Rejects a time range unless both ends are positive and stop is later than start.
 */
package com.tm.monitor;

public class TimestampValidator {

    static void checkTimestamps(long start, long stop) {
        String msg = "";

        if (start <= 0) {
            msg += "start timestamp have to be in a positive range; ";
        }
        if (stop <= 0) {
            msg += "stop timestamp have to be in a positive range; ";
        }
        if (stop <= start) {
            msg += "stop timestamp should be bigger than the start timestamp; ";
        }

        // Every failed rule adds its text, so start 0 and stop 0 report all three.
        if (msg.length() > 1) {
            throw new IllegalArgumentException("Invalid timestamps " + msg);
        }
    }
}
