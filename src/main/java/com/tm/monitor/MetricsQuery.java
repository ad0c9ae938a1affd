package com.tm.monitor;

import android.os.AsyncTask;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tm.monitor.battery.BatteryInfo;
import com.tm.monitor.battery.BatteryTracker;
import com.tm.callrecord.stats.HistogramLoader;
import com.tm.callrecord.stats.Quantizer;
import com.tm.network.NetworkTypes;
import com.tm.traffic.trace.DataUsageRepository;
import com.tm.util.AsyncTaskRequest;
import com.tm.util.DataHelper;
import com.tm.util.DateUtils;
import com.tm.util.Preconditions;
import com.ixvoza.netperform.NetPerformException;
import com.ixvoza.netperform.data.DataRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * <p>The <code>MetricsQuery</code> class enables data retrieval from the SDK store: signal sample
 * counts, data usage aggregates, battery history and ratios of successfully established data
 * connections.</p>
 */
public class MetricsQuery {

	/**
	 * Returns null when no worker is running.
	 */
	public static MetricsQuery getActive() {
		return TMCoreMediator.getWorker() != null ? TMCoreMediator.getWorker().getMetricsQuery() : null;
	}

	/**
	 * Returns six counts: good2G, good3G, good4G (summed with last argument 0), then bad2G, bad3G,
	 * bad4G (summed with 1) over the same slot groups.
	 */
	public int[] getSignalCounts(long start, long end) {

		int[] slots2G = new int[]{0, 5, 8};
		int[] slots3G = new int[]{1, 6, 9};
		int[] slots4G = new int[]{2, 7, 10};

		return countSamples(start, end, slots2G, slots3G, slots4G);
	}

	private int[] countSamples(long start, long end, int[] slots2G, int[] slots3G, int[] slots4G) {
		int[] result = new int[]{0, 0, 0, 0, 0, 0};
		DataHelper dh = TMCoreMediator.getDataStore();
		int good2G = dh.sumCdrs(start, end, slots2G, 0);
		int good3G = dh.sumCdrs(start, end, slots3G, 0);
		int good4G = dh.sumCdrs(start, end, slots4G, 0);
		result[0] = good2G;
		result[1] = good3G;
		result[2] = good4G;

		int bad2G = dh.sumCdrs(start, end, slots2G, 1);
		int bad3G = dh.sumCdrs(start, end, slots3G, 1);
		int bad4G = dh.sumCdrs(start, end, slots4G, 1);
		result[3] = bad2G;
		result[4] = bad3G;
		result[5] = bad4G;

		return result;
	}


	private com.tm.signal.SignalStrengthMeter signalState = null;

	/**
	 * <p>Method to query an aggregate for the Data Usage Information for the time range specified by the <code>start</code>
	 * and <code>stop</code> arguments. The results are returned using the <code>listener</code>.</p>
	 *
	 * @param start /stop the timestamps for which the the result is calculated.
	 * @return a <code>DataRequest</code> object that can be used to cancel the request
	 * @throws IllegalArgumentException when the supplied <code>start</code> or <code>stop</code>
	 * values are less or equal to zero or when <code>stop</code> is less or equal to the
	 *                                  <code>start</code>.
	 */
	public DataRequest queryAggregates(final DataUsageRepository.RangeListener listener, long start, long end)
			throws IllegalArgumentException {
		// Throws before any fetch is started, so an invalid range never reaches the repository.
		TimestampValidator.checkTimestamps(start, end);

		DataUsageRepository repository = DataUsageRepository.getInstance();

		return repository.fetchUsageWithListener(listener, start, end);
	}

	/**
	 * Method to query the timeline for the time range specified by the <code>start</code> and
	 * <code>stop</code> arguments. The results are returned using the
	 * <code>HistogramLoader.LoadListener</code>.
	 *
	 * @param start / stop the timestamps for which the the result is calculated.
	 * @return a <code>DataRequest</code> object for the submitted request
	 * @throws IllegalArgumentException when the supplied <code>start</code> or <code>stop</code>
	 * values are less or equal to zero or when <code>stop</code> is less or equal to the
	 *                                  <code>start</code>.
	 */
	public DataRequest queryTimeline(final HistogramLoader.LoadListener
												 listener, long start, long end, @Nullable Quantizer aggregation)
			throws IllegalArgumentException {
		// Validated first; aggregation may be null.
		TimestampValidator.checkTimestamps(start, end);
		HistogramLoader loader = new HistogramLoader();

		return loader.startLoad(listener, start, end, aggregation);
	}

	/**
	 * A basic callback interface to receive the loaded battery history on the main thread.
	 */
	public interface ResultCallback {
		@MainThread
		void onResult(@NonNull TreeMap<Long, BatteryInfo> history);
	}


	/**
	 * Asynchronously loads a <code>java.util.TreeMap</code> object with the battery data for up
	 * to the specified number of days.
	 *
	 * @param daysAgo the number of days that represent a range of data to be loaded
	 * @param callback resultCallback called with battery data when the data are loaded.
	 * @return <code>DataRequest</code> the load request handle
	 */
	public DataRequest loadTimelineAsync(final int daysAgo, @NonNull ResultCallback callback) {

		// execute() runs doInBackground off the main thread; the returned handle wraps the task.
		AsyncTask<Void, Void, TreeMap<Long, BatteryInfo>> task = new LoadTask(daysAgo, callback).execute();
		return new AsyncTaskRequest(task);
	}

	/**
	 * Static, so the task keeps no reference to the enclosing MetricsQuery.
	 */
	private static class LoadTask extends AsyncTask<Void, Void, TreeMap<Long, BatteryInfo>> {
		@Override
		protected void onPostExecute(TreeMap<Long, BatteryInfo> data) {
			// onPostExecute runs on the main thread, as the @MainThread callback requires.
			super.onPostExecute(data);

			if (listener != null) {
				listener.onResult(data);
			}
		}

		private final ResultCallback listener;
		private final int timeframe;

        public LoadTask(int daysAgo, ResultCallback listener) {
            this.timeframe = daysAgo;
            this.listener = listener;
        }

        @Override
        protected TreeMap<Long, BatteryInfo> doInBackground(Void... voids) {

            Monitor worker = TMCoreMediator.getWorker();
            BatteryTracker bt = worker != null ? worker.getBatteryMonitor() : null;
            if (bt != null) {
                return bt.getHistory(this.timeframe);
            }

            // An empty map instead of null keeps the callback's @NonNull contract when there is no
            // battery monitor.
            return new TreeMap<>();
        }

    }

	/**
	 * <p>Returns the ratio of successfully established data connections for given transport type
	 * for the last 30 days.</p>
	 *
	 * @param transportType transport type for which the ratio is calculated
	 * @return ratio of successfully established data connections or <code>null</code> if the ratio
	 * cannot be calculated.
	 */
	@Nullable
	public Double getSuccessRate(@NonNull NetworkTypes.TransportType transportType) {
		return getSuccessRateForDays(transportType, 30);
	}

	/**
	 * Returns the ratio of successfully established data connections for given transport type for
	 * the specified time period of days.
	 *
	 * @param transportType transport type for which the ratio is calculated
	 * @param numberOfDays number of days, from 1 to 30
	 * @return ratio of successfully established data connections or <code>null</code>.
	 */
	@Nullable

	public Double getSuccessRateForDays(@NonNull NetworkTypes.TransportType transportType, int numberOfDays) throws NetPerformException {
		// Checked first; values outside 1..30 fail before any count is read.
		Preconditions.checkInRange(numberOfDays, 1, 30, "numberOfDays");
		Double successRatio = null;

		Monitor monitor = TMCoreMediator.getWorker();
		if (monitor != null) {
			// numberOfDays - 1 because today counts as a day: 1 starts at the start of today, 30
			// at the start of 29 days ago.
			long timestamp = DateUtils.getStartOfDaysAgo(numberOfDays - 1);
			int cdrsTotal = Monitor.countSince(timestamp, transportType);
			int cdrsFailing = Monitor.countBefore(timestamp, transportType);
			// A zero total yields null instead of dividing by zero.
			if (cdrsTotal > 0) {
				// Percentage: 200 total and 10 failing give 95.0.
				successRatio = 100D * (cdrsTotal - cdrsFailing) / cdrsTotal;
			}
		}
		return successRatio != null ? roundTwoDecimals(successRatio) : null;
	}

	static double roundTwoDecimals(double value) {
		// Rounds to two decimals: 95.456 becomes 9545.6, rounds to 9546 and returns 95.46.
		return Math.round(value * 100) / 100d;
	}

	MetricsQuery() {
	}

	private static class ListHolder {
		private final List<Object> items = new ArrayList<>();
	}

	final static ListHolder pendingResults = new ListHolder();
}
