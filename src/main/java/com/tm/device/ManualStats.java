/*
 * Accumulates received and transmitted byte counts for the Wi-Fi and mobile interfaces, using -1
 * to mean that no value has been added yet.
 */
package com.tm.device;

/**
 * Byte counters for the Wi-Fi and mobile interfaces.
 * Default values to -1 to indicate not set state
 *
 */
public class ManualStats {

    public long wifiRx;
    public long wifiTx;
    public long mobileRx;
    public long mobileTx;

    public ManualStats() {
        reset();
    }

    public void reset() {
        wifiRx = -1;
        wifiTx = -1;
        mobileRx = -1;
        mobileTx = -1;
    }

    public void addWifi(long rx, long tx) {
        // Negative inputs are ignored. The first non-negative value replaces -1 and later ones are
        // summed, so adding 100 and then 50 gives 150, while adding -1 keeps the previous value.
        if (rx >= 0) {
            if (wifiRx >= 0) {
                wifiRx += rx;
            }
            else {
                wifiRx = rx;
            }
        }

        if (tx >= 0) {
            if (wifiTx >= 0) {
                wifiTx += tx;
            }
            else {
                wifiTx = tx;
            }
        }
    }

    /**
     * The mobile counters follow the same rules as addWifi.
     */
    public void addMobile(long rx, long tx) {
        if (rx >= 0) {
            if (mobileRx >= 0) {
                mobileRx += rx;
            }
            else {
                mobileRx = rx;
            }
        }

        if (tx >= 0) {
            if (mobileTx >= 0) {
                mobileTx += tx;
            }
            else {
                mobileTx = tx;
            }
        }
    }

    public long getWifiRx() {
        // The getters report an unset counter as 0, so the totals never include the -1 marker.
        return wifiRx >= 0 ? wifiRx : 0;
    }

    public long getWifiTx() {
        return wifiTx >= 0 ? wifiTx : 0;
    }

    public long getMobileRx() {
        return mobileRx >= 0 ? mobileRx : 0;
    }

    public long getMobileTx() {
        return mobileTx >= 0 ? mobileTx : 0;
    }

    public long getTotalRx() {
        return getWifiRx() + getMobileRx();
    }

    public long getTotalTx() {
        return getWifiTx() + getMobileTx();
    }
}
