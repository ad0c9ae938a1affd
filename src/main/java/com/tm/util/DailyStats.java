/*
 * Builds one TreeMap entry per calendar day, starting at the start of the from day and stopping
 * before to. Each entry is keyed by that day's start in milliseconds and filled from a map indexed
 * by day of year, using an empty TrafficCounter for days without data.
 */
package com.tm.util;

import com.tm.telemetry.TrafficCounter;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class DailyStats {

    public static TreeMap<Long, TrafficCounter> fillDailyBuckets(Map<Integer, TrafficCounter> dailyStats, long from, long to) {

        TreeMap<Long, TrafficCounter> data = new TreeMap<>();

        long timeCursor = DateUtils.startOfDay(from);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeCursor);

        while (timeCursor < to) {

            // The lookup uses only the day of year, so days exactly one calendar year apart read
            // the same entry.
            int day = cal.get(Calendar.DAY_OF_YEAR);
            TrafficCounter traffic = dailyStats.get(day);

            data.put(cal.getTimeInMillis(), traffic != null ? traffic : new TrafficCounter());

            // Advancing through Calendar keeps every key at the same local time of day, even when
            // a day is not 24 hours long.
            cal.add(Calendar.DAY_OF_YEAR, 1);
            timeCursor = cal.getTimeInMillis();
        }
        return data;
    }
}
