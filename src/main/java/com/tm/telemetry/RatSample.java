package com.tm.telemetry;

import com.tm.network.NetworkTypes;

/**
 * The time spent on one radio access technology during one day.
 */
public class RatSample {

    /**
     * The start of the day (DateUtils.startOfDay).
     */
    public final long timestamp;

    /**
     * Milliseconds on the technology during the day.
     */
    public final long duration;

    private final int rat;

    RatSample(long timestamp, int rat, long duration) {
        this.timestamp = timestamp;
        this.rat = rat;
        this.duration = duration;
    }

    public NetworkTypes.NetworkClass getNetworkType() {
        return NetworkTypes.getNetworkClassForCode(rat);
    }
}
