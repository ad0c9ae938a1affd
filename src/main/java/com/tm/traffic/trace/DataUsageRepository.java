/*
 * Answers traffic-usage queries by starting AsyncTasks that read the core worker's trace store,
 * the total-traffic history and location traffic maps in the background, then report the results
 * to a listener. fetchUsage picks a per-app task that depends on the kind of trace store.
 * fetchUsageWithListener builds one UsageSummary per history key, with roaming, home, work and
 * spent-out breakdowns. loadDailyHistory sorts radio-technology samples into day-start keys.
 * selectCategory, selectBytes and filterByRange are synchronous helpers that pick a counter, a
 * byte figure or a merged range out of UsageSummary results; each task keeps its own listener and
 * time bounds.
 */
package com.tm.traffic.trace;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.tm.location.LocationTrafficMediator;
import com.tm.monitor.DataUsage;
import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.network.NetworkTypes;
import com.tm.telemetry.RatSample;
import com.tm.telemetry.RatTraceRecorder;
import com.tm.telemetry.TrafficCounter;
import com.tm.usage.limit.DataLimit;
import com.tm.usage.limit.UsageLimit;
import com.tm.util.AsyncTaskRequest;
import com.tm.util.DateUtils;
import com.ixvoza.netperform.data.DataRequest;
import com.ixvoza.netperform.data.NetPerformData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * This class provides data traffic data asynchronously.
 * It handles various types of traffic counter data
 */

public final class DataUsageRepository {
    //Singleton
    private static DataUsageRepository instance = null;

    private DataUsageRepository() {
        //Hides public constructor
    }
    /**
     * Creates the single instance lazily; the method is synchronized so concurrent first calls
     * cannot build two instances.
     */
    public static synchronized DataUsageRepository getInstance() {
        if (instance == null) {
            instance = new DataUsageRepository();
        }
        return instance;
    }

    /**
     * NewApi lint is suppressed because the method may construct CellUsageTask, which is marked as
     * requiring API 23. Returns null, and starts nothing, when no core worker exists.
     */
    @SuppressLint("NewApi")
    @Nullable
    public synchronized DataRequest fetchUsage(UsageListener listener, long startTime, long endTime) {
        UsageTask task;
        Monitor worker = TMCoreMediator.getWorker();
        if (worker != null) {
            AppDataCollector trace = worker.getTraceStore();
            // A DataTrace store gets the per-uid trace aggregation in UsageTask; any other store
            // is cast to AppDataRecorder and read through its buckets.
            if (trace instanceof DataTrace) {
                task = new UsageTask((DataTrace) trace, listener, startTime, endTime);
            } else {
                task = new CellUsageTask((AppDataRecorder) trace, listener, startTime, endTime);
            }
            // If the pool rejects the task, it runs on its own thread instead.
            runTask(task);
            return new AsyncTaskRequest(task);
        }
        return null;
    }

    /**
     * Task for Api v. 23
     */
    @RequiresApi(api = 23)
    private static class CellUsageTask extends UsageTask {
        private AppDataRecorder source;

        CellUsageTask(AppDataRecorder source, UsageListener listener, long startTime, long endTime) {
            super();
            this.source = source;
            this.listener = listener;
            // Only this subclass clamps the start; the DataTrace path uses the caller's start as
            // given.
            this.startTime = resolveStartTime(startTime);
            this.endTime = endTime;
        }

        @Override
        protected List<AppTraffic> computeUsage(Object... voids) {
            List<AppTraffic> list = source.getBuckets(startTime, endTime);
            buildSummary(list);
            return list;
        }

        /**
         * Adds exactly one record to the list. For example, buckets with mobile rx 100 and 250
         * give an extra record with mobile rx 350; an empty bucket list still gains this one
         * record.
         */
        private void buildSummary(List<AppTraffic> list) {
            // uid 1 holds the summary of all records
            AppTraffic summary = new AppTraffic(
                    1, false, false);
            for (AppTraffic appData : list) {
                summary.addMobileRx(appData.getMobileRx());
                summary.addMobileTx(appData.getMobileTx());
                summary.addWifiRx(appData.getWifiRx());
                summary.addWifiTx(appData.getWifiTx());
            }
            list.add(summary);
        }

        /**
         * Raises a requested start that is below the lower bound. The bound comes from the history
         * service when it exists, and otherwise from the current time; a start at or above the
         * bound is returned unchanged.
         */
        private long resolveStartTime(long startTime) {
            //Account for historical data
            long historicalStartTime = TMCoreMediator.getInstance().getTotalTrafficHistory() != null ?
                    TMCoreMediator.getInstance().getTotalTrafficHistory().getTotalBytes() :  SystemStats.getCurrentTimeMillis();
            if (startTime < historicalStartTime) {
                startTime = historicalStartTime;
            }
            return startTime;
        }

        @Override
        protected List<AppTraffic> doInBackground(Object[] params) {
            return super.doInBackground(params);
        }
    }

    /**
     * This class aggregates data usage from device DataTrace and TotalTrafficHistory and returns summarized Data usage information
     */
    private static class UsageTask extends AsyncTask<Object, Void, List<AppTraffic>> {
        /**
         * Package-private so CellUsageTask can assign these directly. It never sets source,
         * because it uses the no-argument constructor.
         */
        long startTime;
        long endTime;
        private DataTrace source;
        UsageListener listener;

        UsageTask(){
            super();
        }

        UsageTask(DataTrace source, UsageListener listener, long startTime, long endTime) {
            super();
            this.source = source;
            this.listener = listener;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            if (listener!=null) {
                listener.onStart();
            }
        }

        /**
         * Background task execution
         */
        protected List<AppTraffic> computeUsage(Object... voids) {
            List<AppTraffic> result = new ArrayList<>();
            TrafficCounter totalTraffic = new TrafficCounter();

            // If there is no history service, totalTraffic stays the freshly constructed counter,
            // and appendRecord compares against that.
            TotalTrafficHistory historyService = TMCoreMediator.getInstance().getTotalTrafficHistory();
            if (historyService != null) {
                // The daily totals are refreshed before the range total is read from the history.
                historyService.updateDailyTotals();
                totalTraffic = historyService.getTotal(startTime, endTime);
            }
            List<UidTraceEntries> traceEntriesList = source.getEntryList();
            // A null or empty entry list returns an empty result, with no remainder record.
            if (traceEntriesList != null && !traceEntriesList.isEmpty()) {
                for (UidTraceEntries entry : traceEntriesList) {
                    AppTraffic summary = entry.getSummaryBetween(startTime, endTime);
                    if (entry.getUid() == 1) {
                        appendRecord(result, totalTraffic, summary);
                    } else {
                        if (entry.getUid() == 2) {
                            //not listed separately
                        } else {
                            result.add(summary);
                        }
                    }
                }
                AppTraffic summary = buildSummary(result);
                if (summary != null) {
                    result.add(summary);
                }
            }
            return result;
        }

        /**
         * Finds the uid 1 record and sums every other record. When several uid 1 records exist,
         * the last one wins. Returns null when there is no uid 1 record, and the caller then
         * appends nothing.
         */
        private AppTraffic buildSummary(List<AppTraffic> topApps) {
            AppTraffic background = null;
            long rx = 0, tx = 0, wifiRx = 0, wifiTx = 0;
            if (!topApps.isEmpty()) {
                for (AppTraffic appData : topApps) {
                    if (appData.getUid() == 1) {
                        background = appData;
                    } else {
                        rx += appData.getMobileRx();
                        tx += appData.getMobileTx();
                        wifiRx += appData.getWifiRx();
                        wifiTx += appData.getWifiTx();
                    }
                }
            }
            AppTraffic summary = null;
            if (background!=null) {
                //Mimic the real data (populate by background amount)
                summary = new AppTraffic(
                        6, false, false);
                // Each field is the absolute gap between the uid 1 amount and the summed other
                // apps. For example, uid 1 mobile rx of 1000 against 700 from other apps gives
                // 300, and 700 against 1000 also gives 300.
                summary.addMobileRx(Math.abs(background.getMobileRx() - rx));
                summary.addMobileTx(Math.abs(background.getMobileTx() - tx));
                summary.addWifiRx(Math.abs(background.getWifiRx() - wifiRx));
                summary.addWifiTx(Math.abs(background.getWifiTx() - wifiTx));
            }
            return summary;
        }

        /**
         * Chooses between the history total and the trace's uid 1 summary. If the history's four
         * counters sum to more than the summary's mobile plus wifi bytes, a new record carrying
         * the history values replaces it; otherwise the trace summary is kept.
         */
        private void appendRecord(List<AppTraffic> result, TrafficCounter totalTraffic, AppTraffic background) {
            long mobile = background.getMobileTotal() + background.getWifiTotal();
            // In the counter, rxPrimary is mobile rx, rxSecondary mobile tx, txPrimary wifi rx and
            // txSecondary wifi tx, matching the assignments below and selectBytes.
            long total = totalTraffic.rxPrimary + totalTraffic.rxSecondary + totalTraffic.txPrimary + totalTraffic.txSecondary;
            //always should be greater
            if (total > mobile) {
                // The new record keeps the uid and system-app flag of the trace summary.
                AppTraffic foreground = new AppTraffic(
                        background.getUid(), background.isSystemApp(), false);
                foreground.addMobileRx(totalTraffic.rxPrimary);
                foreground.addMobileTx(totalTraffic.rxSecondary);
                foreground.addWifiRx(totalTraffic.txPrimary);
                foreground.addWifiTx(totalTraffic.txSecondary);
                result.add(foreground);
            } else {
                result.add(background);
            }
        }

        /**
         * Posts result
         *
         * @param list - resulting data
         */
        protected void notifyResult(List<AppTraffic> list) {
            // Delivers the list to the listener, which may be null.
            super.onPostExecute(list);
            if (listener != null){
                listener.onComplete(list);
            }
        }

        @Override
        protected void onPostExecute(List<AppTraffic> list) {
            notifyResult(list);
        }

        @Override
        protected List<AppTraffic> doInBackground(Object[] objects) {
            // Runs on the AsyncTask worker thread; the result reaches onPostExecute.
            return computeUsage(objects);
        }
    }

    /**
     * This class provide information about
     * "In roaming" traffic,
     * "Out of Roaming" traffic
     * "Home" traffic
     * "Work" traffic
     */
    public static class UsageSummary {
        /**
         * startTime is the history key of the first sample, and endTime is the start of the last
         * sample merged in.
         */
        long startTime = 0;
        long endTime = 0;
        /**
         * Starts at 1 and grows by one for each merge, so a summary built from three merges
         * reports 4.
         */
        long sampleCount = 1;

        TrafficCounter total = new TrafficCounter();
        TrafficCounter roaming = new TrafficCounter();
        TrafficCounter nonRoaming = new TrafficCounter();
        TrafficCounter work = new TrafficCounter();
        TrafficCounter home = new TrafficCounter();
        /**
         * Filled from the SPENT_OUT map and merged, but selectCategory has no case that returns
         * it.
         */
        TrafficCounter spentOut = new TrafficCounter();

        public TrafficCounter getTotal() {
            return total;
        }

        public TrafficCounter getRoaming() {
            return roaming;
        }

        public TrafficCounter getNonRoaming() {
            return nonRoaming;
        }

        public TrafficCounter getHome() {
            return home;
        }

        public TrafficCounter getWork() {
            return work;
        }

        public long getStartTime() {
            return startTime;
        }

        /**
         * Adds every counter from obj. startTime is set only while it is still 0, so the first
         * merged sample fixes it. For example, merging samples starting at 100 then 200 gives
         * startTime 100 and endTime 200.
         */
        public void merge(UsageSummary obj) {
            if (startTime == 0) {
                startTime = obj.startTime;
            }
            total.add(obj.total);
            roaming.add(obj.roaming);
            nonRoaming.add(obj.getNonRoaming());
            work.add(obj.work);
            home.add(obj.home);
            spentOut.add(obj.spentOut);
            endTime = obj.startTime;
            ++sampleCount;
        }
    }


    /**
     * onStart fires before the background work and onComplete after it, both through the AsyncTask
     * callbacks.
     */
    public interface UsageListener {
        void onStart();
        void onComplete(List<AppTraffic> data);
    }


    /*
Collect and return data usage between start and end time:
roaming [mobile_rx, mobile_tx, wifi_rx, wifi_tx],
non roaming [mobile_rx, mobile_tx, wifi_rx, wifi_tx],
work [mobile_rx, mobile_tx, wifi_rx, wifi_tx],
home [mobile_rx, mobile_tx, wifi_rx, wifi_tx]
    */
    public synchronized DataRequest fetchUsageWithListener(RangeListener listener, long startTime, long endTime) {
        // Unlike fetchUsage, this always starts a task and never returns null. The worker check
        // happens inside the task, so with no worker the listener receives an empty list.
        RangeUsageTask task = new RangeUsageTask(listener, startTime, endTime);
        runTask(task);
        return new AsyncTaskRequest(task);
    }

    /**
     * This class allows to aggregate Data Usage information defined in constructor between start and end time
     */
    private static class RangeUsageTask extends AsyncTask<Object, Void, List<UsageSummary>> {
        private RangeListener listener;
        private long startTime;
        private long endTime;
        
        RangeUsageTask(RangeListener listener, long startTime, long endTime) {
            super();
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

        /**
         * Produces one UsageSummary per key of the history map for the range. Location counters
         * are attached by looking up the same key, and nonRoaming is derived from total and
         * roaming.
         */
        protected List<UsageSummary> computeSummaries(Object... voids) {
            List<UsageSummary> result = new ArrayList<>();
            if (TMCoreMediator.getWorker() != null) {
                // Flushes the core before the history is read and its daily totals are refreshed.
                TMCoreMediator.getInstance().flush();
                TotalTrafficHistory historyService = TMCoreMediator.getInstance().getTotalTrafficHistory();
                if (historyService != null) {
                    historyService.updateDailyTotals();
                    TreeMap<Long, TrafficCounter> map = historyService.getHistoryBetween(startTime, endTime);
                    TreeMap<Long, TrafficCounter> roamingMap = null;
                    TreeMap<Long, TrafficCounter> workMap = null;
                    TreeMap<Long, TrafficCounter> homeMap = null;
                    TreeMap<Long, TrafficCounter> spentOutMap = null;

                    LocationTrafficMediator locationTrafficStats = TMCoreMediator.getInstance().getLocationTrafficMediator();
                    // Without a location mediator, the roaming, work, home and spent-out counters
                    // stay as newly constructed.
                    if (locationTrafficStats != null) {
                        roamingMap = locationTrafficStats.getTrafficMap(LocationTrafficMediator.PlaceType.ROAMING, startTime, endTime);
                        workMap = locationTrafficStats.getTrafficMap(LocationTrafficMediator.PlaceType.WORK, startTime, endTime);
                        homeMap = locationTrafficStats.getTrafficMap(LocationTrafficMediator.PlaceType.HOME, startTime, endTime);
                        spentOutMap = locationTrafficStats.getTrafficMap(LocationTrafficMediator.PlaceType.SPENT_OUT, startTime, endTime);
                    }

                    // TreeMap iteration yields the summaries in ascending key order.
                    for (Map.Entry<Long, TrafficCounter> entry : map.entrySet()) {
                        UsageSummary summary = new UsageSummary();
                        summary.startTime = entry.getKey();
                        summary.total.copyFrom(entry.getValue());

                        if (roamingMap != null) {
                            summary.roaming.copyFrom(roamingMap.get(summary.startTime));
                        }
                        if (workMap != null) {
                            summary.work.copyFrom(workMap.get(summary.startTime));
                        }
                        if (homeMap != null) {
                            summary.home.copyFrom(homeMap.get(summary.startTime));
                        }
                        if (spentOutMap != null) {
                            summary.spentOut.copyFrom(spentOutMap.get(summary.startTime));
                        }
                        // nonRoaming is the total minus roaming; for example, a total of 500 with
                        // 120 in roaming leaves 380.
                        summary.nonRoaming.copyFrom(summary.total);
                        summary.nonRoaming.subtract(summary.roaming);
                        result.add(summary);
                    }
                }
            }
            return result;
        }

        /**
         * Posts result
         *
         * @param list - resulting data
         */
        protected void notifyResult(List<UsageSummary> list) {
            super.onPostExecute(list);
            if (listener != null) {
                listener.onComplete(list);
            }
        }

        @Override
        protected void onPostExecute(List<UsageSummary> list) {
            notifyResult(list);
        }

        @Override
        protected List<UsageSummary> doInBackground(Object[] objects) {
            // Runs off the main thread; the summaries reach onPostExecute.
            return computeSummaries(objects);
        }
    }



    public interface RangeListener {
        void onStart();
        void onComplete(List<UsageSummary> data);
    }

    /**
     * Filtering all sources
     *
     * @param scope - type of filter
     */
    public TrafficCounter selectCategory(UsageSummary summary, UsageLimit.Scope scope) {
        // Returns the summary's own counter object, not a copy, so changing the result changes the
        // summary. Unlisted scopes fall back to the total.
        TrafficCounter total = new TrafficCounter();
        switch (scope) {
            case TOTAL:
                total = summary.getTotal();
                break;
            case ROAMING:
                total = summary.getRoaming();
                break;
            case NON_ROAMING:
                total = summary.getNonRoaming();
                break;
            case HOME:
                total = summary.getHome();
                break;
            case WORK:
                total = summary.getWork();
                break;
            default:
                total = summary.getTotal();
        }

        return total;
    }

    /**
     * RX and TX pick one field each, according to the mapping used in appendRecord. Any other
     * direction adds the rx and tx fields for the connection, for example rxPrimary 40 plus
     * rxSecondary 10 gives 50 for mobile. Every connection other than MOBILE reads the wifi
     * fields.
     */
    public long selectBytes(TrafficCounter counter, DataLimit.DataDirection direction, DataLimit.DataConnection connection) {
        long traffic = 0;
        if (direction == DataLimit.DataDirection.RX) {
            if (connection == DataLimit.DataConnection.MOBILE) {
                traffic = counter.rxPrimary;
            } else {
                traffic = counter.txPrimary;
            }
        } else {
            //Accounting TX part
            if (direction == DataLimit.DataDirection.TX) {
                if (connection == DataLimit.DataConnection.MOBILE) {
                    traffic = counter.rxSecondary;
                } else {
                    traffic = counter.txSecondary;
                }
            } else {
                if (connection == DataLimit.DataConnection.MOBILE) {
                    traffic = counter.rxPrimary + counter.rxSecondary;
                } else {
                    traffic = counter.txPrimary + counter.txSecondary;
                }
            }
        }
        return traffic;
    }

    /**
     * Merges every summary whose start lies within the inclusive range into a new summary. A null
     * list, or one with no match, returns a fresh summary with startTime 0 and sampleCount 1.
     */
    public UsageSummary filterByRange(List<UsageSummary> list, long startTime, long endTime) {
        UsageSummary total = new UsageSummary();
        if (list != null) {
            for (UsageSummary summary : list) {
                if (summary.startTime >= startTime && summary.startTime <= endTime) {
                    total.merge(summary);
                }
            }
        }
        return total;
    }


    /*
    Executes Asynch task in separate thread pool
     */
    private void runTask(AsyncTask task) {
        // A task rejected by the pool runs on its own thread, so the listener callbacks still fire.
        task.executeOnExecutor(new Executor() {
            @Override
            public void execute(@NonNull Runnable command) {
                // A new wrapper executor is built on each call; it forwards work to the shared
                // AsyncTask pool.
                try {
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(command);
                } catch (RejectedExecutionException rex) {
                    new Thread(command).start();
                }
            }
        });
    }

    /**
     * Receives a map of day-start keys to usage, on the AsyncTask completion callback.
     */
    public interface DailyHistoryListener {
        void onResult(TreeMap<Long, DataUsage> data);
    }

    /*
    Asynch task for populating map of <Date, DataUsage> for a given period of days
     */
    static class DailyHistoryTask extends AsyncTask<Void, Void, TreeMap<Long, DataUsage>> {

        private int days;
        private DailyHistoryListener listener;
        private NetPerformData.RadioAccessTechnology technology;

        DailyHistoryTask(int days, NetPerformData.RadioAccessTechnology technology, DailyHistoryListener listener) {
            this.days = days;
            this.technology = technology;
            this.listener = listener;
        }

        /**
         * The listener is called without a null check; loadDailyHistory marks it as required.
         */
        protected void notifyResult(TreeMap<Long, DataUsage> list) {
            super.onPostExecute(list);
            listener.onResult(list);
        }

        /**
         * Starts from a map with one empty entry per day and adds each sample whose timestamp
         * equals a day key exactly; samples with any other timestamp are ignored.
         */
        protected TreeMap<Long, DataUsage> computeHistory(Void... voids) {
            TreeMap<Long, DataUsage> output = buildEmptyHistory();

            for (RatSample sample : RatTraceRecorder.getSamplesForDays(days)) {
                if (output.containsKey(sample.timestamp)) {
                    applyRecord(output.get(sample.timestamp), sample);
                }
            }

            return output;
        }

        @NonNull
        private TreeMap<Long, DataUsage> buildEmptyHistory() {
            // Keys run back from today's start of day in steps of 86400000 ms. For example, days =
            // 3 gives today, yesterday and the day before; days of zero or less gives an empty
            // map.
            long current = DateUtils.startOfDay(SystemStats.getCurrentTimeMillis());
            TreeMap<Long, DataUsage> output = new TreeMap<>();
            for (int i = 0; i < days; ++i) {
                output.put(current, new DataUsage());
                // one day in milliseconds
                current -= 86400000L;
            }
            return output;
        }

        /**
         * MOBILE_ONLY skips wifi-class samples, and MOBILE_AND_WIFI takes every sample. Any other
         * technology adds nothing, so its map stays empty. Each sample adds its duration field
         * under its network type.
         */
        private void applyRecord(DataUsage usage, RatSample sample) {
            switch (technology) {
                case MOBILE_ONLY:
                    if (sample.getNetworkType() != NetworkTypes.NetworkClass.CLASS_WIFI) {
                        usage.addBytes(sample.getNetworkType(), sample.duration);
                    }
                    break;
                case MOBILE_AND_WIFI:
                    usage.addBytes(sample.getNetworkType(), sample.duration);
                    break;
            }
        }

        @Override
        protected void onPostExecute(TreeMap<Long, DataUsage> map) {
            notifyResult(map);
        }

        @Override
        protected TreeMap<Long, DataUsage> doInBackground(Void[] voids) {
            return computeHistory(voids);
        }
    }

    /**
     Load data usage for period of days by radio access technology
     */
    public DataRequest loadDailyHistory(int numDays, NetPerformData.RadioAccessTechnology technology, @NonNull DailyHistoryListener listener) {
        // Runs on the shared pool directly, without the rejection fallback that runTask provides.
        DailyHistoryTask task = new DailyHistoryTask(numDays, technology, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return new AsyncTaskRequest(task);
    }
}
