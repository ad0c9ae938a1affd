/*
 * Keeps per-day traffic totals keyed by day of year, refreshed from AppDataCollector for today and
 * yesterday, and sums or exports them for time ranges. Each putDay replaces that day's entry and
 * then prunes keys outside a window running from 60 days ago to 30 days ahead. As a DataCollector,
 * isReady refreshes and copies the map into snapshot, process hands snapshot to DataHelper, and
 * release clears it, so process relies on isReady having run first. Keys carry no year, so ranges
 * that cross the new year are handled by wrap-around.
 */
package com.tm.traffic.trace;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.tm.netstate.SystemStats;
import com.tm.telemetry.TrafficCounter;
import com.tm.util.DailyStats;
import com.tm.util.DataCollector;
import com.tm.util.DataHelper;
import com.tm.util.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class TotalTrafficHistory implements DataCollector {
	/**
	 * Concurrent map from day of year (1 to 366) to that day's counters.
	 */
	private final ConcurrentSkipListMap<Integer, TrafficCounter> dailyTotals = new ConcurrentSkipListMap<>();
	/**
	 * Copy of dailyTotals taken in isReady and passed to DataHelper in process.
	 */
	@NonNull
	private TreeMap<Integer, TrafficCounter> snapshot = new TreeMap<>();
	/**
	 * Shared scratch calendar that updateDailyTotals and pruneOldDays both move.
	 */
	private final Calendar calendar = new GregorianCalendar();
    private final AppDataCollector source;

    public TotalTrafficHistory(AppDataCollector source){
        this.source = source;
    }

	public synchronized void updateDailyTotals(){
		this.calendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());
        TrafficCounter current = source.queryUsage(this.calendar);

        //based on date, put traffic data
		putDay(this.calendar.get(Calendar.DAY_OF_YEAR),
                current.rxPrimary, current.rxSecondary, current.txPrimary, current.txSecondary);

        //based on date -1, put traffic data.
		this.calendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());
		// putDay above ran pruneOldDays, which moved the shared calendar, so it is reset to now
		// before stepping back one day.
		this.calendar.add(Calendar.DAY_OF_YEAR, -1);

        current = source.queryUsage(this.calendar);

        putDay(this.calendar.get(Calendar.DAY_OF_YEAR),
                current.rxPrimary, current.rxSecondary, current.txPrimary, current.txSecondary);
	}

	/**
	 * Sums the stored days whose day of year falls between the two timestamps, inclusive. Days
	 * missing from the map add nothing.
	 */
	public TrafficCounter getTotal(long timestampStart, long timestampEnd) {
		TrafficCounter data = new TrafficCounter();

		Set<Integer> dayKeys = dayKeysForRange(dailyTotals, timestampStart, timestampEnd, new GregorianCalendar());
		if (dayKeys != null) {
			for (Integer day : dayKeys) {
				final TrafficCounter item = dailyTotals.get(day);
				data.add(item);
			}
		}

		return data;
	}

	private static Set<Integer> dayKeysForRange(ConcurrentSkipListMap<Integer, TrafficCounter> dataSet,
												long timestampStart, long timestampEnd, Calendar helper) {
		helper.setTimeInMillis(timestampStart);
		int startDay = helper.get(Calendar.DAY_OF_YEAR);

		helper.setTimeInMillis(timestampEnd);
		int endDay = helper.get(Calendar.DAY_OF_YEAR);

		return dayKeysBetween(dataSet, startDay, endDay);
	}

	/**
	 * When startDay is greater than endDay, the range crosses the year end. For example, start 364
	 * and end 2 take keys 1 to 2 plus 364 onward.
	 */
	private static Set<Integer> dayKeysBetween(ConcurrentSkipListMap<Integer, TrafficCounter> dataSet, int startDay,
											   int endDay) {
		final Set<Integer> dayKeys;

		if (startDay <= endDay) {
			// The subMap upper bound is exclusive, hence endDay + 1.
			dayKeys = dataSet.subMap(startDay, endDay + 1).keySet();
		} else {
			// for example: End of year to new year
			dayKeys = new HashSet<>();
			dayKeys.addAll(dataSet.headMap(endDay + 1).keySet());
			dayKeys.addAll(dataSet.tailMap(startDay).keySet());
		}

		return dayKeys;
	}

	TreeMap<Long, TrafficCounter> getHistoryBetween(long timestampStart, long timestampEnd) {
		return DailyStats.fillDailyBuckets(dailyTotals, timestampStart, timestampEnd);
	}

	private void putDay(Integer day, long rxPrimary, long rxSecondary, long txPrimary, long txSecondary) {
		TrafficCounter data = new TrafficCounter();
		data.rxPrimary = rxPrimary;
		data.rxSecondary = rxSecondary;
		data.txPrimary = txPrimary;
		data.txSecondary = txSecondary;

		dailyTotals.put(day, data);
		pruneOldDays();
	}

	public void clearAll(){
		dailyTotals.clear();
	}

	/**
	 * If today is day 100, the window runs from day 40 to day 130, so keys below 40 and from 130
	 * up are dropped. If today is day 20 and the previous year had 365 days, start is 325 and end
	 * is 50. That window wraps, so keys 50 to 324 are dropped.
	 */
	private void pruneOldDays() {
		calendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());
		calendar.add(Calendar.DAY_OF_YEAR, -60);
		int intervalStart = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.add(Calendar.DAY_OF_YEAR, 90);
		int intervalEnd = calendar.get(Calendar.DAY_OF_YEAR);

		Set<Integer> obsolete = new HashSet<>();

		if (intervalStart > 0 && intervalEnd > intervalStart) {
			obsolete.addAll(dailyTotals.headMap(intervalStart).keySet());
			obsolete.addAll(dailyTotals.tailMap(intervalEnd).keySet());
		} else {
			obsolete.addAll(dailyTotals.subMap(intervalEnd, intervalStart).keySet());
		}

		for (Integer key: obsolete) {
			dailyTotals.remove(key);
		}
	}

	@Override
	public void process(@NonNull DataHelper h) {
		h.storeTotalTraffic(this.snapshot);
	}

	@Override
	public boolean isReady() {
		updateDailyTotals();

		this.snapshot.clear();

		synchronized (this.dailyTotals) {
			for (Integer day : dailyTotals.keySet()) {
				TrafficCounter item = new TrafficCounter();
				item.copyFrom(dailyTotals.get(day));
				this.snapshot.put(day, item);
			}
		}
		return true;
	}

	@Override
	public void release() {
		this.snapshot.clear();
	}

	@Override
	public String getName() {
		return "RO.TotalTraffic";
	}

	/**
	 * Load failures are reported rather than thrown.
	 */
	public void restoreFrom(DataHelper h) {
		try {
			h.loadTotalTraffic(this.dailyTotals);
		} catch (Exception e) {
			Logger.reportExceptionDetailed("RO.TotalTraffic", e,
					"restore from database: TotalTraffic.deserialize");
		}
	}

	/**
	 * Returns findEarliestTimestamp of the stored days, which is a time in milliseconds.
	 */
	long getTotalBytes() {
		return findEarliestTimestamp(this.dailyTotals);
	}

	@VisibleForTesting
	static long findEarliestTimestamp(Map<Integer, TrafficCounter> dataSet) {
		if (dataSet == null || dataSet.isEmpty())
			return SystemStats.getCurrentTimeMillis();

		final long now = SystemStats.getCurrentTimeMillis();
		long earliest = now;
		final Calendar helper = Calendar.getInstance();

		for (Map.Entry<Integer, TrafficCounter> entry : dataSet.entrySet()) {
			final int dayOfYear = entry.getKey();

			helper.setTimeInMillis(now);
			helper.set(Calendar.DAY_OF_YEAR, dayOfYear);

			long timeMs = helper.getTimeInMillis();

			if (timeMs > now) {
				helper.add(Calendar.YEAR, -1);
				timeMs = helper.getTimeInMillis();
			}

			earliest = Math.min(earliest, timeMs);
		}

		return earliest;
	}
}
