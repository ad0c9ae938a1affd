/*
 * Supplies Wi-Fi byte counts from API 23 by asking DataUsageProvider for total usage between
 * successive refreshes, so each getter reports traffic since the previous getter call. The
 * constructor's refresh only records the start time. A null usage result keeps the last sample.
 * Calling both getters in turn makes the second one read only the short window since the first.
 */
package com.tm.wifi;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.tm.netstate.SystemStats;
import com.tm.traffic.trace.DataUsageProvider;

@RequiresApi(api = Build.VERSION_CODES.M)
public class ElapsedStateTracker implements WifiStatsSource {

    private long lastTimestamp = -1;
    private DataUsageProvider.UsageBucket currentSample = DataUsageProvider.UsageBucket.empty();

    private DataUsageProvider sampleStore = new DataUsageProvider();

    ElapsedStateTracker() {
        refresh();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public long getTxBytes() {
        refresh();
        return currentSample.getRxBytes();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public long getRxBytes() {
        refresh();
        return currentSample.getTxBytes();
    }

    private void refresh() {
        long timestamp = SystemStats.getCurrentTimeMillis();
        if (lastTimestamp >= 0) {
            DataUsageProvider.UsageBucket sample = sampleStore.getTotalUsage(lastTimestamp, timestamp);
            if (sample != null) {
                currentSample = sample;
            }
        }
        lastTimestamp = timestamp;
    }
}
