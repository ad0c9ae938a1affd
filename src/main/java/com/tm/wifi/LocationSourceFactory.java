/*
 * Builds the WifiCollector from an ElapsedStateTracker on API 23 and above, and from the given
 * AppDataCollector below that.
 */
package com.tm.wifi;

import com.tm.traffic.trace.AppDataCollector;

public class LocationSourceFactory {

    public static WifiCollector create(AppDataCollector source) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return WifiCollector.getInstance(new ElapsedStateTracker());
        } else {
            return WifiCollector.getInstance(source);
        }
    }
}
