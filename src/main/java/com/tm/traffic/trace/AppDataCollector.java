/*
 * Declares the operations every app traffic collector offers: uid updates, restoring from a
 * DataHelper, counter resets, usage queries from a start date, JSON output, flags and enable
 * switches, and stopping. It also carries the WifiStatsSource and DataCollector contracts.
 */
package com.tm.traffic.trace;

import com.tm.telemetry.TrafficCounter;
import com.tm.util.DataCollector;
import com.tm.util.DataHelper;
import com.tm.wifi.WifiStatsSource;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Collects the traffic data of the applications and writes it as JSON.
 */
public interface AppDataCollector extends WifiStatsSource, DataCollector {

    void reset();

    void updateUids(ArrayList<Integer> foregroundUids, long timeStamp, boolean isMobile);

    void restoreFromDatabase(DataHelper dataSource);

    void resetCounters();

    TrafficCounter queryUsage(Calendar startDate);

    void appendJson(StringBuilder result);

    void stop();

    void setFlag(int flag, boolean value);

    void setEnabled(boolean value);
}
