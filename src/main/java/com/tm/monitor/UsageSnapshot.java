package com.tm.monitor;

import com.tm.cell.CellState;

/**
 * One connection set-up test as ConnectionSetupTest records it: the time, the network and the
 * result (retries: the test's error code, 0 when the connection was set up).
 */
public class UsageSnapshot {

    public long timestamp;
    public String carrier;
    public int errorCount;
    public CellState stats;
    public int sampleCount;
    public long duration;
    public int wifiCount;
    public String deviceId;
    public int signal;
    public int rssi;
    public int networkCount;
    public int dropCount;
    public int retries;
    public int cellCount;
    public int phoneType;
    public String deviceModel;
    /**
     * The network type, NetworkTypes.RadioType.WIFI's code on Wi-Fi.
     */
    public int quality;
}
