/*
 * Holds one battery sample with chainable setters that ignore out-of-range input, so the defaults
 * (level 0, unknown status, scale 100) survive bad values.
 */
package com.ixvoza.netperform.data;

import android.os.BatteryManager;

public class BatteryUsageInfo {

    private long timestamp = 0;

    private int level = 0;

    private int status = BatteryManager.BATTERY_STATUS_UNKNOWN;

    private int scale = 100;

    public int getLevel() {
        return level;
    }

    public BatteryUsageInfo setLevel(int level) {
        // Negative levels are dropped, e.g. setLevel(-1) keeps the previous level.
        if (level >= 0) {
            this.level = level;
        }

        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public BatteryUsageInfo setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public BatteryUsageInfo setStatus(int status) {
        // Zero or negative status keeps the previous value, BATTERY_STATUS_UNKNOWN by default.
        if (status > 0) {
            this.status = status;
        }

        return this;
    }

    public int getScale() {
        return scale;
    }

    public BatteryUsageInfo setScale(int scale) {
        // Non-positive values are ignored, so scale always stays at least 1.
        if (scale > 0) {
            this.scale = scale;
        }

        return this;
    }
}
