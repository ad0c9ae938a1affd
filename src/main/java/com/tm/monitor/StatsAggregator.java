/*
 * Computes usage totals for a set of limits from the last 40 days of stored data and passes each
 * total to the event dispatcher. Each of the three refresh methods first reads the dispatcher's
 * trace listeners and returns when there are none. Then, holding the static LOCK, it builds a
 * callback and starts one load over the window ending at the end of today. When the callback runs,
 * it filters the loaded data to each limit's start and end, dispatches the result with that
 * limit's id, and finally dispatches the last 30 days under id -1. Only refreshCellStats is
 * throttled by time.
 */
package com.tm.monitor;

import com.tm.usage.limit.CallLimit;
import com.tm.usage.limit.DataLimit;
import com.tm.usage.limit.SmsLimit;
import com.tm.usage.limit.UsageLimit;
import com.tm.callrecord.stats.HistogramLoader;
import com.tm.callrecord.stats.Quantizer;
import com.tm.usage.UsageHistory;
import com.tm.netstate.SystemStats;
import com.tm.traffic.trace.DataUsageRepository;
import com.tm.util.DateUtils;

import java.util.List;

/**
 * Aggregates the stored data of the last 40 days and stores the results for every given limit
 * and for the default observation period of 30 days.
 */
public class StatsAggregator {

	/**
	 * Static, so it is shared by all instances; it is held while a listener is built and its load
	 * started, and whether the callback runs inside it depends on the loader.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Minimum gap between two refreshCellStats runs; the other refresh methods do not consult it.
	 */
	private long refreshIntervalMs = 30000L;

	/**
	 * Updated before the load starts, so a run counts toward the throttle whatever its load later
	 * delivers.
	 */
	private long lastRunTime = 0;
	/**
	 * Overwritten by every refresh call and only checked for being null or empty.
	 */
	private List<MetricListener> cachedEntries;

    /**
	 *
	 * @param limitList the {@link DataLimit limits} to be measured. A result is stored for
	 * each of them.
	 */
	@SuppressWarnings("deprecation")
	void refreshCellStats(final List<DataLimit> limitList) {
		cachedEntries = TMCoreMediator.getEventDispatcher().getTraceListeners();
		if (cachedEntries == null || cachedEntries.isEmpty()) {
			return;
		}

		final long currentTime = SystemStats.getCurrentTimeMillis();

		// The difference is absolute, so a clock set back also throttles. With the last run at
		// 100,000 ms and now at 120,000, the gap of 20,000 is at most 30,000 and the method
		// returns. At 131,000 the gap is 31,000 and the refresh proceeds.
		if (Math.abs(currentTime - lastRunTime) <= refreshIntervalMs) {
			return;
		}
		lastRunTime = currentTime;

		synchronized (LOCK) {
			final DataUsageRepository repository = DataUsageRepository.getInstance();
			DataUsageRepository.RangeListener listener = new DataUsageRepository.RangeListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(List<DataUsageRepository.UsageSummary> usageSummaries) {

					// A null or empty list skips the per-limit step, but the default period is
					// still dispatched.
					if (limitList != null && !limitList.isEmpty()) {
						for (UsageLimit limit : limitList) {
							DataUsageRepository.UsageSummary summary = repository
									.filterByRange(usageSummaries, limit.getStartTime(), limit.getEndTime());
							storeSummary(limit.getId(), summary);
						}
					}
					//30 days is the default observation period
					final long todayAtEnd = DateUtils.endOfDay(SystemStats.getCurrentTimeMillis());
					// 30 × 24 × 60 × 60 × 1000 is 2,592,000,000 ms, more than an int holds, so the
					// long literals keep the product from overflowing.
					final long default30DaysAgo = todayAtEnd - 30L * 24L * 60L * 60L * 1000L;
					DataUsageRepository.UsageSummary defaultPeriod = repository
							.filterByRange(usageSummaries, default30DaysAgo, todayAtEnd);
					// The default period goes out under id -1, kept apart from the ids of the
					// limits.
					storeSummary(-1L, defaultPeriod);
				}

				private void storeSummary(long limitId, DataUsageRepository.UsageSummary summary) {
					TMCoreMediator.getEventDispatcher().dispatchSample(limitId, summary);
				}
			};

			final long todayAtEnd = DateUtils.endOfDay(SystemStats.getCurrentTimeMillis());
			// 40 days is 3,456,000,000 ms, so limit ranges reaching up to ten days before the
			// default period still fall inside the loaded data.
			final long forty10DaysAgo = todayAtEnd - (40L * 24L * 60L * 60L * 1000L);
			repository.fetchUsageWithListener(listener, forty10DaysAgo, todayAtEnd);
		}
	}

	@SuppressWarnings("deprecation")
	void refreshWifiStats(final List<CallLimit> limitList) {
		cachedEntries = TMCoreMediator.getEventDispatcher().getTraceListeners();
		if (cachedEntries == null || cachedEntries.isEmpty()) {
			return;
		}
		synchronized (LOCK) {
			final HistogramLoader loader = new HistogramLoader();
			HistogramLoader.LoadListener loadListener = new HistogramLoader.LoadListener() {
				@Override
				public void onLoadStart() {
				}

				@Override
				public void onLoadFinished(List<HistogramLoader.DailyBucket> buckets) {
					if (limitList != null && !limitList.isEmpty()) {
						for (UsageLimit limit : limitList) {
							HistogramLoader.DailyBucket bucket = loader.filterRange(buckets, limit.getStartTime(),
									limit.getEndTime());
							storeBucket(limit.getId(), bucket);
						}
					}
					//30 days is the default observation period
					final long todayAtEnd = DateUtils.endOfDay(SystemStats.getCurrentTimeMillis());
					final long default30DaysAgo = todayAtEnd - 30L * 24L * 60L * 60L * 1000L;
					HistogramLoader.DailyBucket defaultPeriod = loader.filterRange(buckets, default30DaysAgo, todayAtEnd);
					storeBucket(-1L, defaultPeriod);
				}

				private void storeBucket(long limitId, HistogramLoader.DailyBucket bucket) {
					// Results here go out through dispatchRecord, while cell totals use
					// dispatchSample and location totals use dispatchEvent.
					TMCoreMediator.getEventDispatcher().dispatchRecord(limitId, bucket);
				}
			};

			final long todayAtEnd = DateUtils.endOfDay(SystemStats.getCurrentTimeMillis());
			final long forty10DaysAgo = todayAtEnd - (40L * 24L * 60L * 60L * 1000L);
			// The quantizer is taken from the first limit's rate only; with a null or empty list
			// the loader receives null.
			Quantizer quantizer = null;
			if (limitList != null && !limitList.isEmpty()) {
				CallLimit limit = limitList.get(0);
				quantizer = limit.getRate();
			}
			loader.startLoad(loadListener, forty10DaysAgo, todayAtEnd, quantizer);
		}
	}

	@SuppressWarnings("deprecation")
	void refreshLocationStats(final List<SmsLimit> limitList) {
		cachedEntries = TMCoreMediator.getEventDispatcher().getTraceListeners();
		if (cachedEntries == null || cachedEntries.isEmpty()) {
			return;
		}
		synchronized (LOCK) {

			final UsageHistory history = new UsageHistory();
			UsageHistory.UsageCallback listener = new UsageHistory.UsageCallback() {
				@Override
				public void onStart() {
				}

				@Override
				public void onResult(List<UsageHistory.DailyUsage> usageList) {
					if(limitList != null && !limitList.isEmpty()) {
						for (UsageLimit limit : limitList) {
							UsageHistory.DailyUsage filteredSummary = history
									.sumBetween(usageList, limit.getStartTime(), limit.getEndTime());
							storeUsage(limit.getId(), filteredSummary);
						}
					}
					//30 days is the default observation period
					final long todayAtEnd = DateUtils.endOfDay(SystemStats.getCurrentTimeMillis());
					final long default30DaysAgo = todayAtEnd - 30L * 24L * 60L * 60L * 1000L;
					UsageHistory.DailyUsage defaultPeriod = history
							.sumBetween(usageList, default30DaysAgo, todayAtEnd);
					storeUsage(-1L, defaultPeriod);
				}

				private void storeUsage(long limitId, UsageHistory.DailyUsage usage) {
					TMCoreMediator.getEventDispatcher().dispatchEvent(limitId, usage);
				}
			};

			final long todayAtEnd = DateUtils.endOfDay(SystemStats.getCurrentTimeMillis());
			final long forty10DaysAgo = todayAtEnd - (40L * 24L * 60L * 60L * 1000L);
			// The load covers the same 40-day window as the other methods, here through
			// UsageHistory.fetchUsage.
			history.fetchUsage(listener, forty10DaysAgo, todayAtEnd);
		}
	}
}
