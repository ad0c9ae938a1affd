/*
 * Holds byte counters for one uid, split into mobile and Wi-Fi receive and transmit, plus fixed
 * system-app and foreground flags. Counters start at zero and grow through addSample, addSnapshot,
 * addAll and the add methods. subtractAll can drive them below zero, and clampNegative floors them
 * back to zero. AppDataRecorder builds one per uid when it merges usage buckets.
 */
package com.tm.traffic.trace;

public class AppTraffic {
    private final int uid;
    private final boolean systemApp;
    private long mobileRx;
    private long mobileTx;
    private long wifiRx;
    private long wifiTx;
    private boolean foreground;

    public AppTraffic(int uid, boolean isSystemApp, boolean foreground) {
        this.uid = uid;
        this.systemApp = isSystemApp;
        this.mobileRx = 0L;
        this.mobileTx = 0L;
        this.wifiRx = 0L;
        this.wifiTx = 0L;
        this.foreground = foreground;
    }

    public int getUid() {
        return this.uid;
    }

    public boolean isSystemApp() {
        return this.systemApp;
    }

    /**
     * The sample's isMobile flag picks the pair; its getters report negative byte counts as 0, so
     * a sample never lowers a counter.
     */
    void addSample(TrafficSample info) {
        if (info.isMobile) {
            this.mobileRx += info.getRxBytes();
            this.mobileTx += info.getTxBytes();
        } else {
            this.wifiRx += info.getRxBytes();
            this.wifiTx += info.getTxBytes();
        }
    }

    /**
     * Copies the four counters only; uid, system flag and foreground flag keep their own values.
     */
    public void copyFrom(AppTraffic stat) {
        this.mobileRx = stat.mobileRx;
        this.mobileTx = stat.mobileTx;
        this.wifiRx = stat.wifiRx;
        this.wifiTx = stat.wifiTx;
    }

    void addAll(AppTraffic stat) {
        this.mobileRx += stat.mobileRx;
        this.mobileTx += stat.mobileTx;
        this.wifiRx += stat.wifiRx;
        this.wifiTx += stat.wifiTx;
    }

    /**
     * Can leave negative counters: mobileRx 100 minus 150 gives -50 until clampNegative runs.
     */
    void subtractAll(AppTraffic uidStats) {
        this.mobileRx -= uidStats.mobileRx;
        this.mobileTx -= uidStats.mobileTx;
        this.wifiRx -= uidStats.wifiRx;
        this.wifiTx -= uidStats.wifiTx;
    }

    void addSnapshot(TrafficSnapshot appSnapshot) {
        this.mobileRx += appSnapshot.mobileRx;
        this.mobileTx += appSnapshot.mobileTx;
        this.wifiRx += appSnapshot.wifiRx;
        this.wifiTx += appSnapshot.wifiTx;
    }


    void clampNegative() {
        if (mobileRx < 0L)
            mobileRx = 0L;
        if (mobileTx < 0L)
            mobileTx = 0L;
        if (wifiRx < 0L)
            wifiRx = 0L;
        if (wifiTx < 0L)
            wifiTx = 0L;
    }

    public long getMobileRx() {
        return mobileRx;
    }

    public void addMobileRx(long rx) {
        mobileRx += rx;
    }

    public long getMobileTx() {
        return mobileTx;
    }

    public void addMobileTx(long tx) {
        mobileTx += tx;
    }

    public long getWifiRx() {
        return wifiRx;
    }

    public void addWifiRx(long rx) {
        wifiRx += rx;
    }

    public long getWifiTx() {
        return wifiTx;
    }

    public void addWifiTx(long tx) {
        wifiTx += tx;
    }

    /**
     * Receive plus transmit; getMobileTotal does the same for mobile.
     */
    public long getWifiTotal() {
        return wifiRx + wifiTx;
    }

    public long getMobileTotal() {
        return mobileRx + mobileTx;
    }

}
