package com.tm.monitor;

import android.net.TrafficStats;

/**
 * Reads the byte counters that the platform keeps for one uid since boot. A counter the platform
 * does not supply for the uid reads as 0 or less.
 */
public class UidTrafficReader {

    /**
     * @param ts the time of the reading, given by the caller
     */
    public static long getRxBytes(int uid, long ts) {
        return TrafficStats.getUidRxBytes(uid);
    }

    public static long getTxBytes(int uid, long ts) {
        return TrafficStats.getUidTxBytes(uid);
    }
}
