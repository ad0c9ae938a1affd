/*
 * Holds the BSSID, SSID, level, frequency and link speed of the current access point, plus a
 * per-frequency count of the last scan. updateFromWifiInfo sets the connected BSSID, which
 * updateFromScan needs before it will take level and frequency from the matching scan entry. SSIDs
 * go through SsidFilter unless the caller asks for the raw value.
 */
package com.tm.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.util.SparseIntArray;

import java.util.List;

/**
 * Container for the last known Wifi scan state.
 */
public class WifiScanState {

    /**
     * Package-private, so other classes in this package read them directly.
     */
    String bssid, ssid;
    int level, frequency, linkSpeed;
    NetworkInfo.State networkState;
    long timestamp;
    SparseIntArray frequencyCounts;
    private long elapsedFirst = 0;
    private long elapsedSecond = 0;

    public WifiScanState() {
        bssid = "";
        ssid = null;
        level = 0;
        networkState = NetworkInfo.State.UNKNOWN;
        frequency = 0;
        linkSpeed = 0;

        frequencyCounts = new SparseIntArray();
    }

    public void reset() {
        bssid = "";
        ssid = "";
        level = 0;
        networkState = NetworkInfo.State.UNKNOWN;
        frequency = 0;
        linkSpeed = 0;

        frequencyCounts.clear();
        elapsedFirst = 0;
        elapsedSecond = 0;
    }

    /**
     * Returns false and changes nothing for a null info; otherwise link speed and BSSID are always
     * overwritten.
     */
    public boolean updateFromWifiInfo(WifiInfo info, boolean getSsidFromScanResult) {
        if (info == null) {
            return false;
        }

        linkSpeed = info.getLinkSpeed();

        bssid = info.getBSSID();
        if (getSsidFromScanResult) {
            ssid = info.getSSID();
        } else {
            ssid = SsidFilter.filterSsid(info.getSSID());
        }

        return true;
    }

    public void updateFromScan(List<ScanResult> scanResults,
            long elapsedFirst, long elapsedSecond,
            boolean getSsidFromScanResult) {

        // Skipped when no BSSID is known, scan results are null, or the two elapsed arguments
        // differ by 300000 or more. The arguments shadow the fields of the same name, which are
        // not read or set here.
        if (bssid == null || bssid.length() <= 0 || scanResults == null
                || ((elapsedFirst - elapsedSecond) >= 300000L)) {
            return;
        }

        frequencyCounts.clear();

        Integer count;
        for (ScanResult i : scanResults) {
            /* Update the count for the received channel freq */
            count = frequencyCounts.get(i.frequency);
            count++;
            frequencyCounts.put(i.frequency, count);

            /* Try to find the current AP */
            if (i.BSSID != null && i.BSSID.equals(bssid)) {
                frequency = i.frequency;
                level = i.level;
                if (getSsidFromScanResult) {
                    ssid = i.SSID;
                } else {
                    ssid = SsidFilter.filterSsid(i.SSID);
                }
            }
        }
    }

    public void setElapsedFirst(long elapsedFirst) {
        this.elapsedFirst = elapsedFirst;
    }

    /**
     * Values outside int range are reported as "0".
     */
    public String getElapsedFirst() {
        if (elapsedFirst > Integer.MAX_VALUE || elapsedFirst < Integer.MIN_VALUE) {
            return "0";
        }

        return Long.valueOf(elapsedFirst).toString();
    }

    public void setElapsedSecond(long elapsedSecond) {
        this.elapsedSecond = elapsedSecond;
    }

    /**
     * Same int-range guard as getElapsedFirst.
     */
    public String getElapsedSecond() {
        if (elapsedSecond > Integer.MAX_VALUE || elapsedSecond < Integer.MIN_VALUE) {
            return "0";
        }

        return Long.valueOf(elapsedSecond).toString();
    }
}
