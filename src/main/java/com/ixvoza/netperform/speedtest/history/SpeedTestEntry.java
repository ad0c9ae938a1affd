/*
 * Read-only view over one stored SpeedTestResult, used by the history and its comparator. Each
 * getter reads one field of the wrapped record and converts only where the type or unit differs.
 * Within the package, getRecord hands the record itself back so the history can store or remove
 * it.
 */
package com.ixvoza.netperform.speedtest.history;

import android.support.annotation.NonNull;

import com.tm.netstate.SystemStats;
import com.tm.v.speedtest.SpeedTestResult;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

public class SpeedTestEntry {
    private SpeedTestResult record;

    /**
     * A new entry wraps a fresh record stamped with SystemStats.getCurrentTimeMillis().
     */
    public SpeedTestEntry() {
        record = new SpeedTestResult(SystemStats.getCurrentTimeMillis());
    }

    /**
     * Package-private, so only code in this package wraps existing records; the record is held by
     * reference, not copied.
     */
    SpeedTestEntry(@NonNull SpeedTestResult _entry) {
        record = _entry;
    }

    public int getDownlinkThroughput() {
        return record.getPingCount();
    }

    public int getUplinkThroughput() {
        return record.getSampleCount();
    }

    public ThroughputCalculationMethod getThroughputCalculationMethod() {
        return (record.getCalculationMethod());
    }

    public enum NetworkType {
        MOBILE(0), WIFI(1);

        private int value = 0;

        NetworkType(int val) {
            this.value = val;
        }

        int getValue() {
            return value;
        }

        /**
         * Any value other than 0, e.g. 5, maps to WIFI.
         */
        private static NetworkType fromInteger(int i) {
            switch (i) {
                case 0:
                    return MOBILE;
                case 1:
                default:
                    return WIFI;
            }
        }
    }

    public NetworkType getNetworkType() {
        return NetworkType.fromInteger(record.getConnectionPort());
    }

    public int getNetworkSubType() {
        return record.getConnectionRetries();
    }

    public String getNetworkProvider() {
        return record.getConnectionHost();
    }

    public long getTime() {
        return record.getTestTimestamp();
    }

    public double getLongitude() {
        return record.getPingLatency();
    }

    public double getLatitude() {
        return record.getJitterValue();
    }

    /**
     * Zero in either coordinate counts as no location, so a point exactly on the equator or the
     * prime meridian reads as missing.
     */
    public boolean hasLocation() {
        return (record.getJitterValue() != 0 && record.getPingLatency() != 0);
    }

    public double getICMPPingMin() {
        return record.getDownloadThroughput();
    }

    public double getHttpPingMin() {
        return record.getUploadThroughput();
    }

    public double getPingMin() {
        return record.getMinThroughput();
    }

    public double getWebsiteLoadingTimeSeconds() {
        // The stored value is in milliseconds; a count of zero or below gives 0, and e.g. 2500
        // gives 2.5 after division by a float.
        return (record.getFailureCount() <= 0) ? 0 : record.getFailureCount() / 1000.0f;
    }

    SpeedTestResult getRecord() {
        return record;
    }
}
