/*
 * Produces per-app traffic JSON from usage-provider queries and records kept by a DataHelper, and
 * forwards the collector lifecycle to a wrapped DataTrace. appendJson drives the flow. It reads
 * the mobile and Wi-Fi checkpoints, and then collectMobile and collectWifi each query usage since
 * their checkpoint, advance it, merge stored records, and append and store fresh aggregated
 * buckets. They optionally add hourly tracked samples from the delegate, after which
 * AppUsageJsonBuilder serializes both lists and the total checkpoint moves to now. Checkpoints
 * persist through AppPrefs, so a new instance resumes from the last run's timestamps.
 */
package com.tm.traffic.trace;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.tm.config.FeatureFlags;
import com.tm.json.JsonObject;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.telemetry.TrafficCounter;
import com.tm.util.DataHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.N)
@SuppressLint("UseSparseArrays")
public class AppDataRecorder implements AppDataCollector {
    private final Context context;
    /**
     * Supplies queryUsage, the hourly tracked samples and every lifecycle call this class passes
     * on.
     */
    private DataTrace delegate;
    private final DataHelper sink;
    /**
     * Field initializers run before the constructor body, so the three checkpoints are loaded from
     * AppPrefs as soon as the recorder exists.
     */
    private final Checkpoints checkpoints = new Checkpoints();
    private final DataUsageProvider usageStore = new DataUsageProvider();
    /**
     * All four switches stay false unless feature flags are available; the first two enable the
     * usage-provider path, the detail ones enable hourly buckets from the delegate.
     */
    private boolean mobileEnabled = false;
    private boolean wifiEnabled = false;
    private boolean mobileDetailEnabled = false;
    private boolean wifiDetailEnabled = false;

    /**
     * Creates its own DataTrace as delegate; the other constructor lets a test inject one.
     */
    public AppDataRecorder(Context context, DataHelper dataHelper) {
        this(context, new DataTrace(), dataHelper);
    }

    @VisibleForTesting
    AppDataRecorder(Context context, DataTrace delegate, DataHelper dataHelper) {
        this.context = context;
        this.delegate = delegate;
        this.sink = dataHelper;
        // Must run before the next lines, which hand the detail switches to the delegate;
        // otherwise the delegate would get the false defaults.
        loadSettings();
        this.delegate.setMobileActive(false);
        this.delegate.setWifiActive(false);
        this.delegate.setMobileTraceEnabled(mobileDetailEnabled);
        this.delegate.setWifiTraceEnabled(wifiDetailEnabled);
        this.delegate.unregisterListener();
    }

    /**
     * With no FeatureFlags every switch stays false, so appendJson writes both queries with empty
     * bucket lists.
     */
    private void loadSettings() {
        FeatureFlags f = TMCoreMediator.getFeatureFlags();
        if (f != null) {
            mobileEnabled = f.isAppsMobileData();
            wifiEnabled = f.isAppsWifiData();
            mobileDetailEnabled = f.isTotalMobileData();
            wifiDetailEnabled = f.isTotalWifiData();
        }
    }

    @Override
    public TrafficCounter queryUsage(Calendar startDate) {
        return delegate.queryUsage(startDate);
    }

    /**
     * Always reports zero, as does getRxBytes.
     */
    @Override
    public long getTxBytes() {
        return 0;
    }

    @Override
    public long getRxBytes() {
        return 0;
    }

    /**
     * Synchronized because it reads and advances the shared checkpoints. The start times are
     * captured before collecting because collectMobile and collectWifi move the checkpoints, and
     * the JSON must report the window that was actually queried.
     */
    @Override
    public synchronized void appendJson(StringBuilder result) {
        long currentTimeMs = SystemStats.getCurrentTimeMillis();
        long startMobileTimeMs = checkpoints.getMobileCheckpoint();
        long startWifiTimeMs = checkpoints.getWifiCheckpoint();
        String subscriberId = ServiceRegistry.getDataSubscription().getSubscriberId();

        List<DataUsageProvider.UsageBucket> mobileBuckets = collectMobile(startMobileTimeMs, currentTimeMs, subscriberId);
        List<DataUsageProvider.UsageBucket> wifiBuckets = collectWifi(startWifiTimeMs, currentTimeMs);
        AppUsageJsonBuilder jsonBuilder = new AppUsageJsonBuilder()
                .setSubscriptionQuery(startMobileTimeMs, currentTimeMs, subscriberId, mobileBuckets)
                .setPlainQuery(startWifiTimeMs, currentTimeMs, wifiBuckets);
        JsonObject json = jsonBuilder.toJson();
        result.append(json.toString());

        // Moved only after both collections, so the merges in this call still use the previous
        // run's total checkpoint as their upper bound.
        checkpoints.setTotalCheckpoint(currentTimeMs);
    }

    private List<DataUsageProvider.UsageBucket> collectMobile(long startMobileTimeMs, long currentTimeMs, String subscriberId) {
        List<DataUsageProvider.UsageBucket> records;
        if (mobileEnabled) {
            //query the app usage since the mobile checkpoint
            records = usageStore.getSubscriberUsageList(startMobileTimeMs, currentTimeMs, subscriberId);
            //move the mobile checkpoint to the newest usage record
            long latestEndTimeInformationFromUsageProvider = latestEnd(records, startMobileTimeMs);
            // When the query returns no records, latestEnd yields the old checkpoint, so the
            // checkpoint stays where it was.
            checkpoints.setMobileCheckpoint(latestEndTimeInformationFromUsageProvider);
            //merge the queried usage with the records stored by the data helper
            List<DataUsageProvider.UsageBucket> recordedByDataRecorder = sink.loadStoredRecords(DataHelper.NetworkType.MOBILE);
            records = UsageMerger.mergeRecords(records, recordedByDataRecorder, startMobileTimeMs, checkpoints.getTotalCheckpoint());
            //add the aggregated usage since the new checkpoint and store it
            List<DataUsageProvider.UsageBucket> buckets = usageStore.getAggregatedSubscriberUsage(latestEndTimeInformationFromUsageProvider, currentTimeMs, subscriberId);
            records.addAll(buckets);
            sink.storeAppBuckets(buckets, DataHelper.NetworkType.MOBILE);
        } else {
            // Mobile tracking off gives an empty list, but the detail switch below can still add
            // hourly buckets to it.
            records = new ArrayList<>();
        }
        if (mobileDetailEnabled) {
            addHourlyBuckets(startMobileTimeMs, currentTimeMs, 0, records);
        }
        return records;
    }

    @VisibleForTesting
    void addHourlyBuckets(long startMobileTimeMs, long currentTimeMs, int networkType, List<DataUsageProvider.UsageBucket> records) {
        delegate.distributeTraffic();
        // A copy, so removing matched samples below leaves the delegate's own list intact.
        final List<TrafficSample> trackedTraffic = new ArrayList<>(delegate.getEntryMap().get(1).getEntries());

        Calendar startHour = GregorianCalendar.getInstance();
        startHour.setTimeInMillis(startMobileTimeMs);
        resetToHour(startHour);

        Calendar endHour = GregorianCalendar.getInstance();
        endHour.setTimeInMillis(currentTimeMs);
        // Adding one hour before truncating makes the hour containing now part of the range; at
        // exactly 12:00 the end becomes 13:00.
        endHour.add(Calendar.HOUR_OF_DAY, 1);
        resetToHour(endHour);

        while (startHour.getTimeInMillis() < endHour.getTimeInMillis()) {
            long startTimeMs = startHour.getTimeInMillis();
            long endTimeMs = startTimeMs + AlarmManager.INTERVAL_HOUR;
            for (Iterator<TrafficSample> iterator = trackedTraffic.iterator(); iterator.hasNext(); ) {
                TrafficSample trafficSample = iterator.next();
                if (matchesBucket(trafficSample, networkType, startTimeMs, endTimeMs)) {
                    records.add(new DataUsageProvider.ScreenOnUsageBucket(1, startTimeMs, endTimeMs,
                            trafficSample.getRxBytes(), trafficSample.getTxBytes(), trafficSample.isForegroundFlag()));
                    // matchesBucket includes both ends, so a sample starting exactly on an hour
                    // boundary matches two hours; removing it here counts it only in the earlier
                    // one.
                    iterator.remove();
                }
            }
            startHour.add(Calendar.HOUR_OF_DAY, 1);
        }
    }

    /**
     * Clears minutes, seconds and milliseconds but keeps hour and date, e.g. 10:25:13.400 becomes
     * 10:00:00.000.
     */
    private static void resetToHour(Calendar calendar) {
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Both window ends are inclusive and only tracked samples match; a type other than 0 or 1
     * matches nothing.
     */
    private boolean matchesBucket(TrafficSample trafficSample, int type, long startTimeMs, long endTimeMs) {
        return trafficSample.startTime >= startTimeMs && trafficSample.startTime <= endTimeMs
                && trafficSample.isTrackedFlag() && ((type == 0 && trafficSample.isMobile) || (type == 1 && !trafficSample.isMobile));
    }

    /**
     * Returns the largest end time, or defaultValue when the list is empty. Example: ends 100 and
     * 250 give 250.
     */
    static long latestEnd(List<DataUsageProvider.UsageBucket> records, long defaultValue) {
        // -1 acts as the "nothing seen" marker; only end times above -1 replace it.
        long currentMax = -1L;
        for (DataUsageProvider.UsageBucket rec : records) {
            if (rec.getEndTime() > currentMax) {
                currentMax = rec.getEndTime();
            }
        }
        return currentMax == -1L ? defaultValue : currentMax;
    }

    /**
     * Mirrors collectMobile with device-wide queries that take no subscriber id, Wi-Fi stored
     * records, and hourly buckets of network type 1.
     */
    private List<DataUsageProvider.UsageBucket> collectWifi(long startWifiTimeMs, long currentTimeMs) {
        List<DataUsageProvider.UsageBucket> records;
        if (wifiEnabled) {
            //query the app usage since the Wi-Fi checkpoint
            records = usageStore.getDeviceUsageList(startWifiTimeMs, currentTimeMs);
            //move the Wi-Fi checkpoint to the newest usage record
            long latestEndTimeInformationFromUsageProvider = latestEnd(records, startWifiTimeMs);
            checkpoints.setWifiCheckpoint(latestEndTimeInformationFromUsageProvider);
            //merge the queried usage with the records stored by the data helper
            List<DataUsageProvider.UsageBucket> recordedByDataRecorder = sink.loadStoredRecords(DataHelper.NetworkType.WIFI);
            records = UsageMerger.mergeRecords(records, recordedByDataRecorder, startWifiTimeMs, checkpoints.getTotalCheckpoint());
            //add the aggregated usage since the new checkpoint and store it
            List<DataUsageProvider.UsageBucket> buckets = usageStore.getAggregatedDeviceUsage(latestEndTimeInformationFromUsageProvider, currentTimeMs);
            records.addAll(buckets);
            sink.storeAppBuckets(buckets, DataHelper.NetworkType.WIFI);
        } else {
            records = new ArrayList<>();
        }
        if (wifiDetailEnabled) {
            addHourlyBuckets(startWifiTimeMs, currentTimeMs, 1, records);
        }
        return records;
    }

    /**
     * Sums usage per uid over the given window: subscriber buckets feed the mobile counters and
     * device total buckets the Wi-Fi counters. The checkpoints and the stored records play no part
     * here.
     */
    public List<AppTraffic> getBuckets(long startTimeMs, long endTimeMs) {
        String subscriberId = ServiceRegistry.getDataSubscription().getSubscriberId();

        List<DataUsageProvider.UsageBucket> subscriberBuckets = usageStore.getSubscriberBuckets(startTimeMs, endTimeMs, subscriberId);
        List<DataUsageProvider.UsageBucket> wifiBuckets = usageStore.getDeviceTotalBuckets(startTimeMs, endTimeMs);

        return mergeBuckets(subscriberBuckets, wifiBuckets);
    }

    /**
     * Example: uid 1000 with mobile buckets rx/tx 10/5 and 20/5 and one Wi-Fi bucket 7/3 ends with
     * mobile 30/10 and Wi-Fi 7/3. The list order follows HashMap iteration.
     */
    private List<AppTraffic> mergeBuckets(List<DataUsageProvider.UsageBucket> subscriberBuckets, List<DataUsageProvider.UsageBucket> wifiBuckets) {
        HashMap<Integer, AppTraffic> trackedAppMap = new HashMap<>();
        for (DataUsageProvider.UsageBucket bucket : subscriberBuckets) {
            AppTraffic appTraffic = getOrCreateApp(trackedAppMap, bucket);
            appTraffic.addMobileRx(bucket.getRxBytes());
            appTraffic.addMobileTx(bucket.getTxBytes());
            trackedAppMap.put(appTraffic.getUid(), appTraffic);
        }
        for (DataUsageProvider.UsageBucket bucket : wifiBuckets) {
            AppTraffic appTraffic = getOrCreateApp(trackedAppMap, bucket);
            appTraffic.addWifiRx(bucket.getRxBytes());
            appTraffic.addWifiTx(bucket.getTxBytes());
        }
        return new ArrayList<>(trackedAppMap.values());
    }

    @NonNull
    private static AppTraffic getOrCreateApp(HashMap<Integer, AppTraffic> trackedAppMap, DataUsageProvider.UsageBucket bucket) {
        AppTraffic appTraffic = trackedAppMap.get(bucket.getUid());
        if (appTraffic == null) {
            appTraffic = new AppTraffic(bucket.getUid(), false, false);
            trackedAppMap.put(appTraffic.getUid(), appTraffic);
        }
        return appTraffic;
    }

    /**
     * This and the following overrides pass straight to the delegate DataTrace.
     */
    @Override
    public void reset() {
        delegate.reset();
    }

    @Override
    public void updateUids(ArrayList<Integer> foregroundUids, long timeStamp, boolean isMobile) {
        delegate.updateUids(foregroundUids, timeStamp, isMobile);
    }

    @Override
    public void restoreFromDatabase(DataHelper dataSource) {
        delegate.restoreFromDatabase(dataSource);
    }

    @Override
    public void resetCounters() {
        delegate.resetCounters();
    }

    @Override
    public void setFlag(int flag, boolean value) {
        delegate.setFlag(flag, value);
    }

    @Override
    public void setEnabled(boolean enabled) {
        delegate.setEnabled(enabled);
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    @Override
    public boolean isReady() {
        return delegate.isReady();
    }

    @Override
    public void process(@NonNull DataHelper sys) throws Exception {
        delegate.process(sys);
    }

    @Override
    public void release() {
        delegate.release();
    }

    /**
     * Fixed collector name, independent of the delegate.
     */
    @Override
    public String getName() {
        return "AppData";
    }

    /**
     * Holds the three query timestamps in memory and mirrors each change to AppPrefs.
     */
    private class Checkpoints {
        private long mobileCheckpoint;
        private long wifiCheckpoint;
        private long totalCheckpoint;

        Checkpoints() {
            loadCheckpoints();
        }

        private void loadCheckpoints() {
            // The current time is passed to each AppPrefs getter along with the read.
            long now = SystemStats.getCurrentTimeMillis();
            this.mobileCheckpoint = AppPrefs.getAppUsageMobileQueryTimestamp(now);
            this.wifiCheckpoint = AppPrefs.getAppUsageWifiQueryTimestamp(now);
            this.totalCheckpoint = AppPrefs.getAppUsageQueryTimestamp(now);
        }

        long getMobileCheckpoint() {
            return mobileCheckpoint;
        }

        void setMobileCheckpoint(long mobileCheckpoint) {
            // Writes the preference before the field, so the stored and in-memory values match
            // once the setter returns.
            AppPrefs.setAppUsageMobileQueryTimestamp(mobileCheckpoint);
            this.mobileCheckpoint = mobileCheckpoint;
        }

        long getWifiCheckpoint() {
            return wifiCheckpoint;
        }

        void setWifiCheckpoint(long wifiCheckpoint) {
            AppPrefs.setAppUsageWifiQueryTimestamp(wifiCheckpoint);
            this.wifiCheckpoint = wifiCheckpoint;
        }

        long getTotalCheckpoint() {
            return totalCheckpoint;
        }

        void setTotalCheckpoint(long totalCheckpoint) {
            AppPrefs.setAppUsageQueryTimestamp(totalCheckpoint);
            this.totalCheckpoint = totalCheckpoint;
        }

    }

}
