package com.ixvoza.netperform.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.tm.network.NetworkTypes.TransportType;
import com.tm.monitor.DataCleaner;
import com.tm.monitor.DataUsage;
import com.tm.monitor.MetricsQuery;
import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.battery.BatteryInfo;
import com.tm.callrecord.stats.HistogramLoader;
import com.tm.callrecord.stats.Quantizer;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.stats.QosTracker;
import com.tm.telemetry.TrafficCounter;
import com.tm.usage.apps.AppInfoCollector;
import com.tm.traffic.trace.AppTraffic;
import com.tm.traffic.trace.DataUsageRepository;
import com.tm.traffic.trace.TotalTrafficHistory;
import com.tm.util.Average;
import com.tm.util.DateUtils;
import com.tm.util.Preconditions;
import com.tm.util.TrafficTypes;
import com.tm.y.log.PerformanceTracer;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;

/**
 * Entry point for reading collected metrics. Every public query returns null when data is
 * unavailable; asynchronous ones deliver results through their listener.
 */
public class NetPerformData {

    private static NetPerformData instance;

    /**
     * Read once from the feature flags when the instance is created, so later flag changes are not
     * seen.
     */
    @VisibleForTesting
    boolean dataAvailable = TMCoreMediator.getFeatureFlags().isGeneralDisplay();

    @VisibleForTesting
    NetPerformData() {
        // Intentional
    }

    public boolean isDataAvailable() {
        // Both the runtime collection state and the captured flag must hold.
        return NetPerformContext.isDataCollectionActive() && dataAvailable;
    }

    public static NetPerformData getInstance() {
        if (instance == null) {
            // Created on the first call and reused afterwards.
            instance = new NetPerformData();
        }

        return instance;
    }

    /**
     * Provides the success rate of data services across all transport types.<br/>
     *
     * @return The success rate (if available).<br/>
     * Returns null if data is not available.<br/>
     */
    @Nullable
    public Double getDataCoverage() {
        final long tTime = PerformanceTracer.elapsedRealtime();
        try {
            if (!isDataAvailable()) {
                return null;
            }

            // Stays null when no query is active.
            Double tvalue = null;
            if (MetricsQuery.getActive() != null) {
                tvalue = MetricsQuery.getActive().getSuccessRate(TransportType.ALL);
            }
            return tvalue;
        } finally {
            PerformanceTracer.logWithEnd("NetPerformData", "getDataCoverage", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    @Nullable
    public Double getNetworkCoverage() {
        final long tTime = PerformanceTracer.elapsedRealtime();
        try {
            if (!isDataAvailable()) {
                return null;
            }

            final TMCoreMediator mediator = TMCoreMediator.getInstance();
            final QosTracker tTracker = mediator.getQosTracker();
            // A missing snapshot yields null rather than zero.
            if (tTracker == null) {
                return null;
            }
            return tTracker.calcInServicePercent();
        } finally {
            PerformanceTracer.logWithEnd("NetPerformData", "getNetworkCoverage", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    @Nullable
    public Double getCallSuccessRatio() {
        final long tTime = PerformanceTracer.elapsedRealtime();
        try {
            if (!isDataAvailable()) {
                return null;
            }

            if (MetricsQuery.getActive() == null) {
                return null;
            }

            Double ratio = null;
            final long end = SystemStats.getCurrentTimeMillis();
            // 30 days
            final long start = end - 2592000000L;
            final int[] signals = MetricsQuery.getActive().getSignalCounts(start, end);
            if (signals != null) {
                // Indexes 0 and 3 are summed as totals, and indexes 2 and 5 as drops.
                final int nrTotal = signals[0] + signals[3];
                final int nrDrops = signals[2] + signals[5];
                // With no calls in the window the ratio stays null.
                if (nrTotal != 0) {
                    // Integer arithmetic truncates before the conversion: 1 drop in 30 gives 100 -
                    // 3 = 97.0.
                    ratio = (double) (100 - 100 * nrDrops / nrTotal);
                }
            }
            return ratio;
        } finally {
            PerformanceTracer.logWithEnd("NetPerformData", "getCallSuccessRatio", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    /**
     *
     * Requests the mobile data usages for the past 30 days.<br/>
     *
     * @param requestListener receives the results when request is finished.
     * @return the {@link DataRequest} on success, null if data is not available.<br/>
     * @throws {@link NetPerformException}
     */
    @Nullable
    public DataRequest requestDataUsageMobilePast30Days(@NonNull DataRequestListener requestListener) throws NetPerformException {
        final long tTime = PerformanceTracer.elapsedRealtime();
        try {
            if (!isDataAvailable()) {
                return null;
            }

            return requestDataUsage(requestListener, true);
        }
        finally {
            PerformanceTracer.logWithEnd("NetPerformData", "requestDataUsageMobilePast30Days", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    /**
     *
     * Requests the WiFi data usages for the past 30 days.<br/>
     *
     * @param requestListener receives the results when request is finished.
     * @return the {@link DataRequest} on success, null if data is not available.<br/>
     * @throws {@link NetPerformException}
     */
    @Nullable
    public DataRequest requestDataUsageWifiPast30Days(@NonNull DataRequestListener requestListener) throws NetPerformException {
        final long tTime = PerformanceTracer.elapsedRealtime();
        try {
            if (!isDataAvailable()) {
                return null;
            }

            return requestDataUsage(requestListener, false);
        }
        finally {
            PerformanceTracer.logWithEnd("NetPerformData", "requestDataUsageWifiPast30Days", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    /**
     * Shared by the mobile and WiFi variants. Returns the handle from queryAggregates, or null
     * when no query is active.
     */
    private DataRequest requestDataUsage(final DataRequestListener listener, final boolean getMobileUsage) throws NetPerformException {

        // Reached only after the callers' availability check, so a null listener is rejected only
        // when data is available.
        Preconditions.checkNotNull(listener, "listener");

        if (MetricsQuery.getActive() == null) {
            return null;
        }

        // 30 days
        final long daysMillis = 2592000000L;
        // The window ends at the end of today and reaches back 2,592,000,000 ms (30 days).
        final long end = DateUtils.endOfDay(SystemStats.getCurrentTimeMillis());
        final long start = Math.abs(end - daysMillis);

        return MetricsQuery.getActive().queryAggregates(new DataUsageRepository.RangeListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(final List<DataUsageRepository.UsageSummary> data) {
                final TreeMap<Long, Long> result = new TreeMap<Long, Long>();

                // Null or empty data still reaches the listener, as an empty map.
                if (null != data && !data.isEmpty()) {
                    for (final DataUsageRepository.UsageSummary summary : data) {
                        if (getMobileUsage) {
                            // Summaries with the same start time overwrite each other; the last
                            // one wins.
                            result.put(summary.getStartTime(), summary.getTotal().getTotalRx());
                        } else {
                            result.put(summary.getStartTime(), summary.getTotal().getTotalTx());
                        }
                    }
                }

                listener.onRequestFinished(result);
            }
        }, start, end);
    }

    /**
     * Requests the call duration of outgoing calls for the past 30 days.<br/>
     *
     * @param requestListener receives the results when request is finished.
     * @return the {@link DataRequest} on success, null if data is not available.<br/>
     * @throws {@link NetPerformException}
     */
    @Nullable
    public DataRequest requestCallDurationOutgoingPast30Days(final DataRequestListener requestListener) throws NetPerformException {
        final long tTime = PerformanceTracer.elapsedRealtime();
        try {
            if (!isDataAvailable()) {
                return null;
            }

            return requestCallDuration(requestListener, true);
        }
        finally {
            PerformanceTracer.logWithEnd("NetPerformData", "requestCallDurationOutgoingPast30Days", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    /**
     * Requests the call duration of incoming calls for the past 30 days.<br/>
     * @param requestListener receives the results when request is finished.
     * @return the {@link DataRequest} on success, null if data is not available.<br/>
     * @throws {@link NetPerformException}
     */
    @Nullable
    public DataRequest requestCallDurationIncomingPast30Days(final DataRequestListener requestListener) throws NetPerformException {
        final long tTime = PerformanceTracer.elapsedRealtime();
        try {
            if (!isDataAvailable()) {
                return null;
            }

            return requestCallDuration(requestListener, false);
        }
        finally {
            PerformanceTracer.logWithEnd("NetPerformData", "requestCallDurationIncomingPast30Days", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    /**
     * The outgoing variant reads the alternate counters and the incoming variant the main ones,
     * both keyed by day.
     */
    private DataRequest requestCallDuration(final DataRequestListener listener, final boolean getOutgoing) throws NetPerformException {

        Preconditions.checkNotNull(listener, "listener");

        if (MetricsQuery.getActive() == null) {
            return null;
        }

        // 30 days
        final long daysMillis = 2592000000L;
        final long end = DateUtils.endOfDay(SystemStats.getCurrentTimeMillis());
        final long start = Math.abs(end - daysMillis);

        return MetricsQuery.getActive().queryTimeline(new HistogramLoader.LoadListener() {
            @Override
            public void onLoadStart() {

            }

            @Override
            public void onLoadFinished(final List<HistogramLoader.DailyBucket> data) {
                final TreeMap<Long, Long> result = new TreeMap<Long, Long>();

                // Null or empty data still reaches the listener, as an empty map.
                if (null != data && !data.isEmpty()) {
                    for (final HistogramLoader.DailyBucket summary : data) {
                        if (getOutgoing) {
                            result.put(summary.getDay(), summary.getAltCounters().getTotal());
                        } else {
                            result.put(summary.getDay(), summary.getMainCounters().getTotal());
                        }
                    }
                }

                listener.onRequestFinished(result);
            }
        }, start, end, new Quantizer());
    }

    /**
     * Returns the total duration of outgoing calls of the current day.
     *
     * @return Total duration of outgoing calls.<br/>
     * Returns null if no call duration data is available.<br/>
     */
    @Nullable
    public Integer getCallDurationOutgoingToday() {
        final long tTime = PerformanceTracer.elapsedRealtime();
        try {
            if (!isDataAvailable()) {
                return null;
            }

            if (MetricsQuery.getActive() == null) {
                return null;
            }

            final long currentTime = SystemStats.getCurrentTimeMillis();
            final long start = DateUtils.startOfDay(currentTime);
            // One day from the start of today: start + 86,400,000 ms.
            final long end = start + 86400000L;

            final int[] counters = MetricsQuery.getActive().getSignalCounts(start, end);
            if (counters == null) {
                return null;
            }
            // Index 1 of the signal counts is returned as the outgoing duration.
            return counters[1];
        }
        finally {
            PerformanceTracer.logWithEnd("NetPerformData", "getCallDurationOutgoingToday", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    /**
     * Returns the total amount of mobile data consumed since midnight.<br/>
     *
     * @return Total amount of mobile data consumed.<br/>
     * Returns null if no today's mobile data usage data is available on this device.
     */
    @Nullable
    public Long getDataUsageMobileToday() {
        final long tTime = PerformanceTracer.elapsedRealtime();
        try {
            if (!isDataAvailable()) {
                return null;
            }

            final TMCoreMediator mediator = TMCoreMediator.getInstance();
            final Monitor monitor = TMCoreMediator.getWorker();

            if (null == mediator || null == monitor) {
                return null;
            }

            // Flushed and refreshed first, so today's total is read only after both updates. The
            // monitor is checked only for being non-null.
            mediator.flush();
            final TotalTrafficHistory tracer = mediator.getTotalTrafficHistory();

            tracer.updateDailyTotals();

            final long time = SystemStats.getCurrentTimeMillis();
            final long start = DateUtils.startOfDay(time);
            final long end = start + 86400000L;

            final TrafficCounter traffic = tracer.getTotal(start, end);
            // Mobile usage is the sum of the primary and secondary rx counters.
            return null == traffic ? null : traffic.rxPrimary + traffic.rxSecondary;
        }
        finally {
            PerformanceTracer.logWithEnd("NetPerformData", "getDataUsageMobileToday", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    /**
     * Returns the total amount of WiFi data consumed since midnight.<br/>
     *
     * @return Total amount of WiFi data consumed.<br/>
     * Returns null if no today's WiFi data usage data is available on this device.
     */
    @Nullable
    public Long getDataUsageWifiToday() {
        final long tTime = PerformanceTracer.elapsedRealtime();
        try {
            if (!isDataAvailable()) {
                return null;
            }

            final TMCoreMediator mediator = TMCoreMediator.getInstance();
            final Monitor monitor = TMCoreMediator.getWorker();

            if (null == monitor || null == mediator) {
                return null;
            }

            mediator.flush();
            final TotalTrafficHistory tracer = mediator.getTotalTrafficHistory();

            tracer.updateDailyTotals();

            final long time = SystemStats.getCurrentTimeMillis();
            final long start = DateUtils.startOfDay(time);
            final long end = start + 86400000L;

            final TrafficCounter traffic = tracer.getTotal(start, end);
            // WiFi usage is the sum of the primary and secondary tx counters.
            return null == traffic ? null : traffic.txPrimary + traffic.txSecondary;
        }
        finally {
            PerformanceTracer.logWithEnd("NetPerformData", "getDataUsageWifiToday", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    /**
     * Resets ALL the data collected by the SDK up to the current point in time.<br/>
     */
    public void resetAllCounters() {
        final long tTime = PerformanceTracer.elapsedRealtime();
        try {
            // Only a remote disable stops a reset; data availability is not checked here.
            if (NetPerformContext.isDisabledRemotely()) {
                return;
            }

            final TMCoreMediator mediator = TMCoreMediator.getInstance();
            if (null != mediator) {
                // cleanAll clears everything the snapshot covers, unlike the selective reset
                // below.
                mediator.createStateSnapshot().cleanAll();
            }
        }
        finally {
            PerformanceTracer.logWithEnd("NetPerformData", "resetAllCounters", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    /**
     * Resets the network related data collected by the SDK up to the current point in time.<br/>
     */
    public void resetNetworkCounters() {
        final long tTime = PerformanceTracer.elapsedRealtime();
        try {
            if (NetPerformContext.isDisabledRemotely()) {
                return;
            }

            final TMCoreMediator mediator = TMCoreMediator.getInstance();
            if (null != mediator) {
                // Clears six categories one by one instead of calling cleanAll.
                final DataCleaner cleaner = mediator.createStateSnapshot();
                cleaner.clearCache();
                cleaner.clearTraffic();
                cleaner.clearHistory();
                cleaner.clearSamples();
                cleaner.clearLocations();
                cleaner.clearUsage();
            }
        }
        finally {
            PerformanceTracer.logWithEnd("NetPerformData", "resetNetworkCounters", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    /**
     * Reasons passed to onRequestFailed when usage access is missing.
     */
    public enum TopTenRequestFailedReason {
        UNKNOWN,
        MISSING_USAGE_STATS_PERMISSIONS_MANIFEST,
        MISSING_USAGE_STATS_PERMISSIONS_SYSTEM_SETTINGS
    }

    /**
     * Requests the 10 top data consuming apps of the past 30 days over a mobile connection.<br/>
     *
     * @param requestListener receives the results when request is finished.
     * @return the {@link DataRequest} on success, null if data is not available or usage access is missing.<br/>
     * @throws {@link NetPerformException}
     */
    @Nullable
    public DataRequest requestTopTenAppsMobile(final TopTenAppsRequestListener requestListener) throws NetPerformException {
        // Defaults to 30 days.
        return requestTopTenAppsMobile(requestListener, 30);
    }

	/**
     * Requests the 10 top data consuming apps of the last x days over a mobile connection.<br/>
     *
     * @param requestListener receives the results when request is finished.
     * @param numberOfDays the last x days to be included, between 1 and 40
     * @return the {@link DataRequest} on success, null if data is not available or usage access is missing.<br/>
     * @throws {@link NetPerformException}
     */
    @Nullable
    public DataRequest requestTopTenAppsMobile(final TopTenAppsRequestListener requestListener, final int numberOfDays) throws NetPerformException {
        final long tTime = PerformanceTracer.elapsedRealtime();
        try {
            return requestTopTenApps(requestListener, TransportType.MOBILE, numberOfDays);
        } finally {
            PerformanceTracer.logWithEnd("NetPerformData", "requestTopTenAppsMobile", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    /**
     * Requests the 10 top data consuming apps of the past 30 days over a WiFi connection.<br/>
     *
     * @param requestListener receives the results when request is finished.
     * @return the {@link DataRequest} on success, null if data is not available or usage access is missing.<br/>
     * @throws {@link NetPerformException}
     */
    @Nullable
    public DataRequest requestTopTenAppsWifi(final TopTenAppsRequestListener requestListener) throws NetPerformException {
        // Defaults to 30 days.
        return requestTopTenAppsWifi(requestListener, 30);
    }

    /**
     * Requests the 10 top data consuming apps of the last x days over a WiFi connection.<br/>
     *
     * @param requestListener receives the results when request is finished.
     * @param numberOfDays the last x days to be included, between 1 and 40
     * @return the {@link DataRequest} on success, null if data is not available or usage access is missing.<br/>
     * @throws {@link NetPerformException}
     */
    @Nullable
    public DataRequest requestTopTenAppsWifi(final TopTenAppsRequestListener requestListener, final int numberOfDays) throws NetPerformException {
        final long tTime = PerformanceTracer.elapsedRealtime();
        try {
            return requestTopTenApps(requestListener, TransportType.WIFI, numberOfDays);
        } finally {
            PerformanceTracer.logWithEnd("NetPerformData", "requestTopTenAppsWifi", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    private DataRequest requestTopTenApps(final TopTenAppsRequestListener listener, final TransportType transportType, final int numberOfDays) throws NetPerformException {
        // Availability is checked before the arguments, so invalid arguments return null without
        // an error when data is unavailable.
        if (!isDataAvailable()) {
            return null;
        }

        Preconditions.checkNotNull(listener, "listener");
        Preconditions.checkInRange(numberOfDays, 1, 40, "numberOfDays");

        long currentTime = SystemStats.getCurrentTimeMillis();
        long endTime = DateUtils.endOfDay(currentTime);
        // The long literal keeps the product in long range: 40 days is 3,456,000,000 ms, above
        // Integer.MAX_VALUE.
        long startTime = endTime - (numberOfDays * 86400000L);

        final DataUsageRepository.UsageListener usageListener = new DataUsageRepository.UsageListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(final List<AppTraffic> data) {
                LinkedHashMap<String, Double> resultMap = new LinkedHashMap<String, Double>();

                // Null or empty data still notifies the listener, with an empty map.
                if (null != data && !data.isEmpty()) {

                    final TopAppsBuilder.UsageComparator comparator = new TopAppsBuilder.UsageComparator(transportType);
                    // The capacity is at least 1 here, which PriorityQueue requires.
                    PriorityQueue<AppTraffic> queue = new PriorityQueue<AppTraffic>(data.size(), comparator);

                    long total = 0;

                    for (final AppTraffic app : data) {

                        /* The entry with uid 1 provides the total the app percentages refer to */
                        if (app.getUid() == 1) {
                            if (transportType == TransportType.MOBILE) {
                                total = app.getMobileTotal();
                            } else if (transportType == TransportType.WIFI) {
                                total = app.getWifiTotal();
                            } else {
                                total = app.getMobileTotal() + app.getWifiTotal();
                            }

                        } else {
                            queue.add(app);
                        }
                    }

                    // total stays 0 if no entry with uid 1 was present.
                    resultMap = TopAppsBuilder.buildTopApps(queue, total, transportType);
                }

                listener.onRequestFinished(resultMap);
            }
        };

        // Only GRANTED starts a fetch. The two missing-access states call onRequestFailed
        // synchronously and return null; any other state returns null without notifying the
        // listener.
        NetPerformContext.Permissions.UsageAccessState usageAccessState = NetPerformContext.Permissions.getUsageAccessState();

        switch (usageAccessState) {
            case GRANTED:
                return DataUsageRepository.getInstance().fetchUsage(usageListener, startTime, endTime);
            case MISSING_MANIFEST_DECLARATION:
                listener.onRequestFailed(TopTenRequestFailedReason.MISSING_USAGE_STATS_PERMISSIONS_MANIFEST);
                break;
            case PERMISSION_NOT_GRANTED:
                listener.onRequestFailed(TopTenRequestFailedReason.MISSING_USAGE_STATS_PERMISSIONS_SYSTEM_SETTINGS);
                break;
            default:
                break;
        }

        return null;
    }

    /**
     * Loads 1 to 7 days of battery samples and converts each one to BatteryUsageInfo under its
     * original key.
     */
    @Nullable
    public DataRequest requestBatteryUsage(@NonNull final BatteryRequestListener listener, int days) throws NetPerformException {
        final long tTime = PerformanceTracer.elapsedRealtime();

        try {
            if (!isDataAvailable()) {
                return null;
            }

            if (MetricsQuery.getActive() == null) {
                return null;
            }

            // Checked only after availability and an active query are confirmed, so otherwise bad
            // arguments just return null.
            Preconditions.checkNotNull(listener, "listener");
            Preconditions.checkInRange(days, 1, 7, "days");

            return MetricsQuery.getActive().loadTimelineAsync(days, new MetricsQuery.ResultCallback() {

                @Override
                public void onResult(@NonNull final TreeMap<Long, BatteryInfo> resultSet) {
                    final TreeMap<Long, BatteryUsageInfo> feedbackResult = new TreeMap<Long, BatteryUsageInfo>();

                    for (final Map.Entry<Long, BatteryInfo> entry : resultSet.entrySet()) {
                        final BatteryInfo info = entry.getValue();

                        // Values rejected by the BatteryUsageInfo setters fall back to its
                        // defaults.
                        feedbackResult.put(entry.getKey(), new BatteryUsageInfo()
                            .setTimestamp(info.getTime())
                            .setLevel(info.getLevel())
                            .setStatus(info.getStatus())
                            .setScale(info.getScale())
                        );
                    }

                    listener.onRequestFinished(feedbackResult);
                }
            });
        }
        finally {
            PerformanceTracer.logWithEnd("NetPerformData", "requestBatteryUsage", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    /**
     * Selects whether WiFi is included in the daily history.
     */
    public enum RadioAccessTechnology {
        MOBILE_ONLY,
        MOBILE_AND_WIFI
    }

    /**
     * Returns the percentage share of all available radio access technologies per day.<br/>
     *
     * @param listener   receives the results when request is finished.
     * @param pastDays   the last x days to be included in the calculation, between 1 and 7
     * @param technology Set {@link RadioAccessTechnology#MOBILE_ONLY} if you are only interested in mobile shares.<br/>
     *                                 Set {@link RadioAccessTechnology#MOBILE_AND_WIFI} to include WiFi in the result.<br/>
     * @throws NetPerformException in case of invalid input.
     */
    @Nullable
    public DataRequest requestRATSharePerDay(@NonNull final RATShareRequestListener listener, int pastDays, @NonNull RadioAccessTechnology technology) throws NetPerformException {
        final long tTime = PerformanceTracer.elapsedRealtime();

        try {
            if (!isDataAvailable()) {
                return null;
            }

            Preconditions.checkNotNull(listener, "listener");
            Preconditions.checkInRange(pastDays, 1, 7, "pastDays");
            Preconditions.checkNotNull(technology, "technology");

            final DataUsageRepository.DailyHistoryListener dailyListener = new DataUsageRepository.DailyHistoryListener() {
                @Override
                public void onResult(TreeMap<Long, DataUsage> resultSet) {
                    listener.onRequestFinished(toRATShareMap(resultSet));
                }
            };

            // The listener receives one RATShare per day, keyed by that day's timestamp.
            return DataUsageRepository.getInstance().loadDailyHistory(pastDays, technology, dailyListener);
        }
        finally {
            PerformanceTracer.logWithEnd("NetPerformData", "requestRATSharePerDay", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    @NonNull
    private static TreeMap<Long, RATShare> toRATShareMap(TreeMap<Long, DataUsage> resultSet) {

        final TreeMap<Long, RATShare> result = new TreeMap<Long, RATShare>();

        for (final Long timestamp : resultSet.keySet()) {
            final DataUsage dataUsage = resultSet.get(timestamp);

            final RATShare ratShare = new RATShare(
                timestamp,
                dataUsage.get2gPercent(),
                dataUsage.get3gPercent(),
                dataUsage.get4gPercent(),
                dataUsage.getWifiPercent()
            );

            result.put(timestamp, ratShare);
        }

        return result;
    }

    /**
     * Returns the average percentage share of all available radio access technologies of the last x days.<br/>
     * <br/>
     * Only days with data are included in the average.<br/>
     *
     * @param listener   receives the results when request is finished.
     * @param pastDays   the last x days to be included in the calculation, between 1 and 7
     * @param technology Set {@link RadioAccessTechnology#MOBILE_ONLY} if you are only interested in mobile shares.<br/>
     *                                 Set {@link RadioAccessTechnology#MOBILE_AND_WIFI} to include WiFi in the result.<br/>
     * @throws NetPerformException in case of invalid input.
     */
    @Nullable
    public DataRequest requestRATShareAverages(@NonNull final RATShareAverageRequestListener listener, int pastDays, @NonNull RadioAccessTechnology technology) throws NetPerformException {
        final long tTime = PerformanceTracer.elapsedRealtime();

        try {
            if (!isDataAvailable()) {
                return null;
            }

            Preconditions.checkNotNull(listener, "listener");
            Preconditions.checkInRange(pastDays, 1, 7, "pastDays");
            Preconditions.checkNotNull(technology, "technology");

            final DataUsageRepository.DailyHistoryListener dailyListener = new DataUsageRepository.DailyHistoryListener() {
                @Override
                public void onResult(TreeMap<Long, DataUsage> resultSet) {
                    RATShare ratShare = computeAverageShare(resultSet);
                    listener.onRequestFinished(ratShare);
                }
            };

            return DataUsageRepository.getInstance().loadDailyHistory(pastDays, technology, dailyListener);
        }
        finally {
            PerformanceTracer.logWithEnd("NetPerformData", "requestRATShareAverages", tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    @NonNull
    private RATShare computeAverageShare(TreeMap<Long, DataUsage> polledData) {
        TreeMap<Long, RATShare> ratShares = toRATShareMap(polledData);
        // firstKey needs at least one day in the result; the returned timestamp is the start of
        // the earliest day.
        long timestamp = DateUtils.startOfDay(polledData.firstKey());

        Average avg2G = new com.tm.util.Average();
        Average avg3G = new com.tm.util.Average();
        Average avg4G = new com.tm.util.Average();
        Average avgWiFi = new com.tm.util.Average();

        // Days where hasData is false are skipped entirely: 40 and 60 percent 4G on two data days
        // plus one empty day average to 50, not 33.3.
        for (final RATShare ratShare : ratShares.values()) {
            if (ratShare.hasData()) {
                avg2G.add(ratShare.getPercentage2G());
                avg3G.add(ratShare.getPercentage3G());
                avg4G.add(ratShare.getPercentage4G());
                avgWiFi.add(ratShare.getPercentageWifi());
            }
        }

        return new RATShare(timestamp, avg2G.average(), avg3G.average(), avg4G.average(), avgWiFi.average());
    }

    /**
     * Turns queued app traffic into at most ten named percentages, ordered by value.
     */
    private static class TopAppsBuilder {

        static LinkedHashMap<String, Double> buildTopApps(final PriorityQueue<AppTraffic> queue, long totalBytesConsumed, final TransportType transportType) {
            final LinkedHashMap<String, Double> resultMap = new LinkedHashMap<String, Double>(10);

            if (null != queue && !queue.isEmpty()) {
                // Polled, so the apps come in the comparator's order, largest first.
                while (!queue.isEmpty()) {
                    final AppTraffic appTraffic = queue.poll();
                    String name = getAppName(appTraffic);

                    AppInfoCollector.ApplicationDetails ad = ServiceRegistry.getPackages().getApplicationInfo(name, 0);
                    // A non-empty label replaces the name derived from the uid.
                    if ((ad != null) && (ad.label.length() > 0)) {
                        name = String.valueOf(ad.label);
                    }

                    final double usedVolume;
                    if (transportType == TransportType.MOBILE) {
                        // Share of the total, e.g. 200 of 1,000 bytes gives 20.0.
                        usedVolume = (double) appTraffic.getMobileTotal() * 100 / (double) totalBytesConsumed;
                    } else if (transportType == TransportType.WIFI) {
                        usedVolume = (double) appTraffic.getWifiTotal() * 100 / (double) totalBytesConsumed;
                    } else {
                        usedVolume = (double) (appTraffic.getMobileTotal() + appTraffic.getWifiTotal()) * 100 / (double) totalBytesConsumed;
                    }

                    // A repeated name overwrites the earlier value without growing the map, so the
                    // loop continues until ten distinct names are held.
                    resultMap.put(name, usedVolume);

                    // Stops after the tenth distinct name.
                    if (resultMap.size() > 9) {
                        break;
                    }
                }
            }

            return normalizePercentages(resultMap);
        }

        @NonNull
        private static String getAppName(final AppTraffic appTraffic) {
            final String packageNames = ServiceRegistry.getPackages().getNameForUid2(appTraffic.getUid());

            String packageName = packageNames;
            // Keeps the part before the first colon, e.g. "com.example.app:remote" becomes
            // "com.example.app".
            if ((packageName != null) && (packageName.contains(":"))) {
                packageName = packageName.substring(0, packageName.indexOf(":"));
            }

            String sRet = TrafficTypes.getTypeName(packageName, appTraffic.getUid());
            if (sRet == null) {
                sRet = "Unknown";
            }
            return sRet;
        }

        /**
         * Sorts descending and, only when the shares add up to more than 100, scales them to sum
         * to 100: 80 and 40 become 66.7 and 33.3.
         */
        private static LinkedHashMap<String, Double> normalizePercentages(final LinkedHashMap<String, Double> unnormalizedResultMap) {
            final List<Map.Entry<String, Double>> sortMap = new ArrayList<Map.Entry<String, Double>>(unnormalizedResultMap.entrySet());

            //noinspection NullableProblems
            Collections.sort(sortMap,

                    //Descending
                    new Comparator<Map.Entry<String, Double>>() {
                        @Override
                        public int compare(Map.Entry<String, Double> o1, Map.Entry<String, Double> o2) {
                            return o2.getValue().compareTo(o1.getValue());
                        }
                    }
            );

            double total = 0;
            for (Iterator<Map.Entry<String, Double>> it = sortMap.iterator(); it.hasNext(); ) {
                total += it.next().getValue();
            }

            LinkedHashMap<String, Double> result = new LinkedHashMap<String, Double>();
            for (Iterator<Map.Entry<String, Double>> it = sortMap.iterator(); it.hasNext(); ) {
                Map.Entry<String, Double> entry = it.next();

                Double value = entry.getValue();
                if (total > 100) {
                    value = value * 100 / total;
                }

                result.put(entry.getKey(), value);
            }

            return result;
        }

        /**
         * Orders apps by descending usage for the chosen transport; any other transport uses
         * mobile plus WiFi.
         */
        static class UsageComparator implements Comparator {

            UsageComparator(final TransportType usageType) {
                this.usageType = usageType;
            }

            /**
             * The initializer runs before the constructor body, so the constructor's value always
             * wins.
             */
            TransportType usageType = TransportType.ALL;

            public int compareUsage(AppTraffic a, AppTraffic b) {
                long aUsage = a.getMobileTotal() + a.getWifiTotal();
                long bUsage = b.getMobileTotal() + b.getWifiTotal();

                if (usageType == TransportType.MOBILE) {
                    aUsage = a.getMobileTotal();
                    bUsage = b.getMobileTotal();
                } else if (usageType == TransportType.WIFI) {
                    aUsage = a.getWifiTotal();
                    bUsage = b.getWifiTotal();
                }

                // Larger usage sorts first.
                if (aUsage > bUsage) {
                    return -1;
                } else if (aUsage < bUsage) {
                    return 1;
                } else {
                    return 0;
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareUsage((AppTraffic) o1, (AppTraffic) o2);
            }
        }
    }

}
