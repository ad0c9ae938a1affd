/*
 * Callback for NetPerformData.requestBatteryUsage, which passes each converted battery sample in
 * an ascending TreeMap.
 */
package com.ixvoza.netperform.data;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.TreeMap;

public interface BatteryRequestListener {

    @MainThread
    void onRequestFinished(@NonNull TreeMap<Long, BatteryUsageInfo> batteryHistory);
}
