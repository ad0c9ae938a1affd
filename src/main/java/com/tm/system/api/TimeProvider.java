package com.tm.system.api;

import java.util.Date;

/**
 * Measure intervals with getElapsedRealtime or getUptimeMillis; getCurrentTimeMillis follows the
 * settable system clock and can jump backwards or forwards.
 */
public interface TimeProvider {

    /**
     * Timestamp in milliseconds since epoch of 1970.
     *
     * @return wallclock time in millis
     */
    long getCurrentTimeMillis();

    /**
     * Get the elapsed time in milliseconds since device boot.
     * This time includes sleep time of the device.
     *
     * @return elapsed time in millis
     */
    long getElapsedRealtime();

    /**
     * Get the actual uptime, not counting time spent in sleep and deep sleep of the device.
     *
     * @return uptime in millis
     */
    long getUptimeMillis();

    /**
     * A monotonic time in nanoseconds; only the difference between two values means anything.
     *
     * @return time in nanos
     */
    long getNanoTime();

    /**
     * Get a Date instance which is set to the current device date and time.
     *
     * @return a Date instance at the current device date and time
     */
    Date getDate();
}
