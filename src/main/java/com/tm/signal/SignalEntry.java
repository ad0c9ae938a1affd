package com.tm.signal;

/**
 * One stored row of the signal strength trace: the seconds spent at a signal level on a network
 * type (1 mobile GSM, 2 mobile LTE, 3 wifi GSM, 4 wifi LTE, 0 other), stamped when it was built.
 */
public class SignalEntry {

    public final long timestamp;
    public final int netType;
    public final int signalLevel;
    public final int durationSec;

    public SignalEntry(long timestamp, int netType, int signalLevel, int durationSec) {
        this.timestamp = timestamp;
        this.netType = netType;
        this.signalLevel = signalLevel;
        this.durationSec = durationSec;
    }
}
