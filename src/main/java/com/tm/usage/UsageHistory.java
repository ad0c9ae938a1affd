/*
 * Builds per-day SMS usage from stored records and answers queries on it. fetchUsage runs LoadTask
 * on the AsyncTask thread pool. The callback's onStart runs before loading, then doInBackground
 * creates one DailyUsage per day and adds each record to the sent or received counters of its day,
 * and onResult receives the list. sumBetween, getCountersFor and getUsage then narrow that list to
 * one summary, one direction and one scope.
 */
package com.tm.usage;

import android.os.AsyncTask;

import com.tm.usage.limit.SmsLimit;
import com.tm.usage.limit.UsageLimit;
import com.tm.monitor.CdrRecord;
import com.tm.monitor.TMCoreMediator;
import com.tm.util.AsyncTaskRequest;
import com.tm.util.DateUtils;
import com.ixvoza.netperform.data.DataRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UsageHistory {

	public static class DailyUsage {
		long dayStart = 0;
		long lastTime = 0;
		UsageCounters received = new UsageCounters();
		UsageCounters sent = new UsageCounters();
		long mergeCount = 1;

		/**
		 * Keeps the first non-zero dayStart, sets lastTime to the dayStart of the latest merged
		 * day, and adds the counters of both directions; mergeCount starts at 1 and rises by one
		 * per call.
		 */
		public void merge(final DailyUsage other) {
			if (dayStart == 0) {
				dayStart = other.dayStart;
			}

			received.add(other.received);
			sent.add(other.sent);
			lastTime = other.dayStart;
			mergeCount++;
		}
	}

	public interface UsageCallback {
		void onStart();

		void onResult(List<DailyUsage> usage);
	}

	public synchronized DataRequest fetchUsage(final UsageCallback callback, final long start, final long end) {
		final LoadTask task = new LoadTask(callback, start, end);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return new AsyncTaskRequest(task);
	}

	public long getUsage(UsageCounters counters, UsageLimit.Scope scope) {
		long value;
		switch (scope) {
			case TOTAL:
				value = counters.getTotal();
				break;
			case ROAMING:
				value = counters.getRoaming();
				break;
			case NON_ROAMING:
				value = counters.getNonRoaming();
				break;
			case HOME:
				value = counters.getHome();
				break;
			case WORK:
				value = counters.getWork();
				break;
			default:
				value = counters.getTotal();
		}

		return value;
	}

	/**
	 * SENT and RECEIVED return the day's own counters, so changing them alters the DailyUsage; any
	 * other direction gets a new object that sums both.
	 */
	public UsageCounters getCountersFor(DailyUsage usage, SmsLimit.SmsDirection scope) {
		UsageCounters sent = usage.sent;
		UsageCounters received = usage.received;

		if (scope == SmsLimit.SmsDirection.RECEIVED) {
			return received;
		} else if (scope == SmsLimit.SmsDirection.SENT) {
			return sent;
		} else {
			UsageCounters combined = new UsageCounters();
			combined.add(sent);
			combined.add(received);
			return combined;
		}
	}

	/**
	 * Both bounds are inclusive and only dayStart is compared; a null or non-matching list gives
	 * an empty summary with dayStart 0.
	 */
	public DailyUsage sumBetween(List<DailyUsage> dailyUsage, long startMillis, long endMillis) {

		DailyUsage summary = new DailyUsage();

		if (dailyUsage != null) {
			for (DailyUsage usage : dailyUsage) {
				if (usage.dayStart >= startMillis && usage.dayStart <= endMillis) {
					summary.merge(usage);
				}
			}
		}

		return summary;
	}

	private static class LoadTask extends AsyncTask<Object, Void, List<DailyUsage>> {
		private UsageCallback listener;
		private long startTime;
		private long endTime;

		LoadTask(UsageCallback listener, long startTime, long endTime) {
			this.listener = listener;
			this.startTime = startTime;
			this.endTime = endTime;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (listener != null) {
				listener.onStart();
			}
		}

		@Override
		protected List<DailyUsage> doInBackground(Object[] params) {
			List<DailyUsage> usage = new ArrayList<>();
			final long start = DateUtils.startOfDay(startTime);
			final long end = endTime;

			// Initialize to empty DailyUsage records for the days in the selected time frame
			for (long useDay = start; useDay < end; useDay = useDay + TimeUnit.DAYS.toMillis(1)) {
				DailyUsage entry = new DailyUsage();
				entry.dayStart = DateUtils.startOfDay(useDay);
				usage.add(entry);
			}

			TMCoreMediator mediator = TMCoreMediator.getInstance();
			if (mediator != null) {
				CdrRecord[] records = mediator.getNeighbouringCells();

				if (records != null && records.length > 0) {
					for (CdrRecord record : records) {
						// Records are filtered by exact timestamp with both ends inclusive, so a
						// record at endTime in the example above falls on a day with no entry and
						// is appended as a new day at the end of the list.
						if (record.timestamp >= startTime && record.timestamp <= endTime) {
							addRecord(usage, record);
						}
					}
				}
			}

			return usage;
		}

		private static void addRecord(List<DailyUsage> usage, CdrRecord record) {
			// Insert record into usage data

			if (!usage.isEmpty()) {
				DailyUsage existing = findDay(usage, record.timestamp);

				if (existing != null) {
					accumulate(record, existing);
				} else {
					addNewDay(usage, record);
				}
			} else {
				addNewDay(usage, record);
			}
		}

		private static DailyUsage findDay(List<DailyUsage> usage, long targetTime) {
			long time = DateUtils.startOfDay(targetTime);

			for (DailyUsage day : usage) {
				if (day.dayStart == time ) {
					return day;
				}
			}

			return null;
		}

		private static void addNewDay(List<DailyUsage> usage, CdrRecord record) {
			DailyUsage entry = new DailyUsage();
			entry.dayStart = DateUtils.startOfDay(record.timestamp);
			accumulate(record, entry);
			usage.add(entry);
		}

		private static void accumulate(CdrRecord record, DailyUsage entry) {
			UsageCounters countersForDirection;
			// Only direction 1 counts as received; any other value goes to sent.
			if (record.direction == 1) {
				countersForDirection = entry.received;
			} else {
				countersForDirection = entry.sent;
			}

			// Types 14, 15 and 16 add to home, work or roaming and also to total; type 3 adds to
			// total only, and other types such as 4 are dropped. For example, a type-16 record of
			// 5 raises roaming and total by 5 and leaves getNonRoaming unchanged.
			switch (record.type) {
				case 14:
					countersForDirection.home += record.getValue();
					countersForDirection.total += record.getValue();
					break;
				case 15:
					countersForDirection.work += record.getValue();
					countersForDirection.total += record.getValue();
					break;
				case 16:
					countersForDirection.roaming += record.getValue();
					countersForDirection.total += record.getValue();
					break;
				case 3:
					countersForDirection.total += record.getValue();
					break;
				default:
					// not interested in these
					break;
			}
		}

		@Override
		protected void onPostExecute(List<DailyUsage> result) {
			super.onPostExecute(result);
			if (listener != null) {
				listener.onResult(result);
			}
		}
	}
}
