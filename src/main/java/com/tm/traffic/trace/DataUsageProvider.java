/*
 * Reads per-uid network usage for Wi-Fi (queried with an empty subscriber id) or for one mobile
 * subscriber from the NetworkStatsProvider held by ServiceRegistry, and turns the returned
 * NetworkStats into UsageBucket values. Four private helpers make the queries, and each returns
 * null when its query fails. All four share one static flag, so after any SecurityException every
 * later query of any kind returns null without calling the provider. Public methods close each
 * NetworkStats with try-with-resources and then copy every bucket, sum all buckets into one, or
 * group buckets by uid and sum each group. UsageBucket and its subclass serialize themselves as a
 * "bucket" JSON object.
 */
package com.tm.traffic.trace;

import android.annotation.SuppressLint;
import android.app.usage.NetworkStats;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.tm.json.JsonObject;
import com.tm.json.JsonWritable;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.NetworkStatsProvider;
import com.tm.util.Logger;
import com.ixvoza.netperform.NetPerformContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@RequiresApi(api = Build.VERSION_CODES.M)
public class DataUsageProvider {

    // Set once a query is refused with a SecurityException; later queries are skipped.
    private static boolean permissionDenied = false;

    /**
     * Wi-Fi summary over the whole range. Returns null when permission was refused earlier or when
     * the call throws.
     */
    @Nullable
    private static NetworkStats queryDeviceSummary(long start, long end) {
        if (permissionDenied)
            return null;

        NetworkStatsProvider provider = ServiceRegistry.getNetstats();

        try {
            return provider.querySummary(ConnectivityManager.TYPE_WIFI, "", start, end);
        } catch (SecurityException se) {
            // The exception is swallowed. Because the flag is static, this refusal also disables
            // the mobile and detail queries for the rest of the process.
            permissionDenied = true;
        } catch (Exception ex) {
            // Other failures are logged and passed to NetPerformContext, and null is still
            // returned.
            Logger.logException("DataUsageAndroid", ex);
            NetPerformContext.onException(ex);
        }

        return null;
    }

    /**
     * Same pattern as queryDeviceSummary, but for TYPE_MOBILE and the given subscriber id.
     */
    @Nullable
    private static NetworkStats querySubscriberSummary(long start, long end, String subscriberId) {
        if (permissionDenied)
            return null;

        NetworkStatsProvider provider = ServiceRegistry.getNetstats();

        try {
            return provider.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberId, start, end);
        } catch (SecurityException se) {
            permissionDenied = true;
        } catch (Exception ex) {
            Logger.logException("DataUsageAndroid", ex);
            NetPerformContext.onException(ex);
        }

        return null;
    }

    /**
     * Per-bucket detail query for a subscriber. Unlike the summary helpers, a failure other than
     * SecurityException is only logged here.
     */
    @Nullable
    private static NetworkStats querySubscriberBuckets(long start, long end, String subscriberId) {
        if (permissionDenied)
            return null;

        NetworkStatsProvider provider = ServiceRegistry.getNetstats();

        try {
            return provider.queryDetails(ConnectivityManager.TYPE_MOBILE, subscriberId, start, end);
        } catch (SecurityException se) {
            permissionDenied = true;
        } catch (Exception ex) {
            Logger.logException("DataUsageAndroid", ex);
        }

        return null;
    }

    /**
     * Wi-Fi counterpart of querySubscriberBuckets, using an empty subscriber id.
     */
    @Nullable
    private static NetworkStats queryDeviceBuckets(long start, long end) {
        if (permissionDenied)
            return null;

        NetworkStatsProvider provider = ServiceRegistry.getNetstats();

        try {
            return provider.queryDetails(ConnectivityManager.TYPE_WIFI, "", start, end);
        } catch (SecurityException se) {
            permissionDenied = true;
        } catch (Exception ex) {
            Logger.logException("DataUsageAndroid", ex);
        }

        return null;
    }

    /**
     * A null stats object gives an empty list, which callers may add to.
     */
    private static List<UsageBucket> toBuckets(@Nullable NetworkStats stats) {
        if (stats == null)
            return new ArrayList<>();

        final List<UsageBucket> buckets = new ArrayList<>(64);
        // One Bucket instance is reused for every step because getNextBucket overwrites it. Reuse
        // works only because fromBucket copies each field into a new UsageBucket.
        final NetworkStats.Bucket bucket = new NetworkStats.Bucket();

        while (stats.hasNextBucket()) {
            stats.getNextBucket(bucket);
            buckets.add(UsageBucket.fromBucket(bucket));
        }

        return buckets;
    }

    /**
     * Adds rx and tx of every bucket into one UsageBucket. Its uid and timestamps stay at -1, and
     * its roaming and state stay at 0. An exhausted stats object gives 0/0. For example, buckets
     * of 100/10 and 50/5 bytes give rx 150 and tx 15.
     */
    private static UsageBucket sumBuckets(@NonNull NetworkStats stats) {
        final NetworkStats.Bucket bucket = new NetworkStats.Bucket();

        long rxBytes = 0;
        long txBytes = 0;

        while (stats.hasNextBucket()) {
            stats.getNextBucket(bucket);
            rxBytes += bucket.getRxBytes();
            txBytes += bucket.getTxBytes();
        }

        final UsageBucket result = new UsageBucket();
        result.rxBytes = rxBytes;
        result.txBytes = txBytes;

        return result;
    }

    /**
     * Total Wi-Fi rx/tx from the summary query. If the query returns null or reading it throws,
     * the zeroed default bucket is returned instead.
     */
    public UsageBucket getTotalUsage(long start, long end) {
        UsageBucket result = new UsageBucket();

        // try-with-resources skips close() when the resource is null, so a failed query just
        // leaves result unchanged.
        try (NetworkStats summary = queryDeviceSummary(start, end)) {
            if (summary != null)
                result = sumBuckets(summary);
        } catch (Exception ex) {
            Logger.logException("DataUsageAndroid", ex);
        }

        return result;
    }

    /**
     * There is no catch here, so an exception thrown while reading buckets reaches the caller. A
     * null query result gives an empty list.
     */
    public List<UsageBucket> getDeviceUsageList(long start, long end) {
        try (NetworkStats stats = queryDeviceBuckets(start, end)) {
            return toBuckets(stats);
        }
    }

    public List<UsageBucket> getSubscriberUsageList(long start, long end, String subscriberId) {
        try (NetworkStats stats = querySubscriberBuckets(start, end, subscriberId)) {
            return toBuckets(stats);
        }
    }

    /**
     * Reads the mobile summary query but keeps one entry per returned bucket without summing.
     * Failures give an empty list.
     */
    public List<UsageBucket> getSubscriberBuckets(long start, long end, String subscriberId) {
        List<UsageBucket> result = new ArrayList<>();

        try (NetworkStats buckets = querySubscriberSummary(start, end, subscriberId)) {
            if (buckets != null)
                result = toBuckets(buckets);
        } catch (Exception ex) {
            Logger.logException("DataUsageAndroid", ex);
        }

        return result;
    }

    /**
     * Feeds the per-bucket mobile summary into aggregateUsage, giving one entry per uid.
     */
    public List<UsageBucket> getAggregatedSubscriberUsage(long start, long end, String subscriberId) {
        return aggregateUsage(getSubscriberBuckets(start, end, subscriberId));
    }

    /**
     * Wi-Fi counterpart of getSubscriberBuckets. It returns every summary bucket, or an empty list
     * on failure.
     */
    public List<UsageBucket> getDeviceTotalBuckets(long start, long end) {
        List<UsageBucket> result = new ArrayList<>();

        try (NetworkStats buckets = queryDeviceSummary(start, end)) {
            if (buckets != null)
                result = toBuckets(buckets);
        } catch (Exception ex) {
            Logger.logException("DataUsageAndroid", ex);
        }

        return result;
    }

    public List<UsageBucket> getAggregatedDeviceUsage(long start, long end) {
        return aggregateUsage(getDeviceTotalBuckets(start, end));
    }

    /**
     * Groups buckets by uid through AppUsageJsonBuilder.groupByUid and sums rx and tx per group
     * into one bucket per uid. Start and end times come only from the first bucket of each group,
     * and roaming and state are set to -1. For example, uid 1000 with buckets of 100/10 and 50/5
     * becomes one bucket for 1000 with rx 150 and tx 15.
     */
    static List<UsageBucket> aggregateUsage(List<UsageBucket> buckets) {
        final Map<Integer, List<UsageBucket>> result = AppUsageJsonBuilder.groupByUid(buckets);

        final List<UsageBucket> aggregated = new ArrayList<>();

        for (List<UsageBucket> uid : result.values()) {
            if (uid.isEmpty())
                continue;

            final int id = uid.get(0).getUid();
            final long start = uid.get(0).getStartTime();
            final long end = uid.get(0).getEndTime();

            long rx = 0;
            long tx = 0;

            for (UsageBucket bucket : uid) {
                rx += bucket.getRxBytes();
                tx += bucket.getTxBytes();
            }

            aggregated.add(new UsageBucket(id, start, end, rx, tx, -1, -1));
        }

        return aggregated;
    }

    /**
     * One usage record holding byte counts, uid, start and end timestamps, and roaming and state
     * codes. writeTo leaves the uid out of the JSON.
     */
    public static class UsageBucket implements JsonWritable {

        private long rxBytes;
        private long txBytes;
        private int uid;
        private long startTime;
        private long endTime;
        private int roaming;
        private int state;

        /**
         * Used by empty(), sumBuckets and fromBucket. A value of -1 for the uid and for both
         * timestamps marks them as unset.
         */
        private UsageBucket() {
            this.rxBytes = 0;
            this.txBytes = 0;
            this.uid = -1;
            this.startTime = -1;
            this.endTime = -1;
            this.roaming = 0;
            this.state = 0;
        }

        /**
         * Leaves roaming and state at Java's default of 0.
         */
        public UsageBucket(int uid, long startTime, long endTime, long rxBytes, long txBytes) {
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.uid = uid;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public UsageBucket(int uid, long startTime, long endTime, long rxBytes, long txBytes, int roaming, int state) {
            this(uid, startTime, endTime, rxBytes, txBytes);
            this.roaming = roaming;
            this.state = state;
        }

        public long getRxBytes() {
            return rxBytes;
        }

        public long getTxBytes() {
            return txBytes;
        }

        public int getUid() {
            return uid;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public int getRoaming() {
            return roaming;
        }

        public int getState() {
            return state;
        }

        public static UsageBucket empty() {
            return new UsageBucket();
        }

        /**
         * The getClass check means a UsageBucket never equals a ScreenOnUsageBucket, even when all
         * compared fields match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UsageBucket that = (UsageBucket) o;
            return rxBytes == that.rxBytes &&
                    txBytes == that.txBytes &&
                    uid == that.uid &&
                    startTime == that.startTime &&
                    endTime == that.endTime &&
                    roaming == that.roaming &&
                    state == that.state;
        }

        @Override
        public int hashCode() {
            return Objects.hash(rxBytes, txBytes, uid, startTime, endTime, roaming, state);
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @SuppressLint("WrongConstant")
        public static UsageBucket fromBucket(NetworkStats.Bucket bucket) {
            UsageBucket result = new UsageBucket();

            result.rxBytes = bucket.getRxBytes();
            result.txBytes = bucket.getTxBytes();
            result.uid = bucket.getUid();

            result.startTime = bucket.getStartTimeStamp();
            result.endTime = bucket.getEndTimeStamp();

            if (Build.VERSION.SDK_INT >= 24) {
                result.roaming = bucket.getRoaming();
                result.state = bucket.getState();
            }

            return result;
        }

        @Override
        public void writeTo(JsonObject json) {
            json.put("bucket", new JsonObject()
                    .put("rx", rxBytes)
                    .put("tx", txBytes)
                    .putEncodedLong("startTs", startTime)
                    .putEncodedLong("endTs", endTime)
                    .put("roaming", roaming)
                    .put("state", state));
        }

    }

    /**
     * Variant that carries a display-on flag instead of roaming and state.
     */
    public static class ScreenOnUsageBucket extends UsageBucket {
        private final boolean displayOn;

        public ScreenOnUsageBucket(int uid, long startTime, long endTime, long rxBytes, long txBytes, boolean displayOn) {
            super(uid, startTime, endTime, rxBytes, txBytes);
            this.displayOn = displayOn;
        }

        @Override
        public void writeTo(JsonObject json) {
            json.put("bucket", new JsonObject()
                    .put("rx", super.rxBytes)
                    .put("tx", super.txBytes)
                    .putEncodedLong("startTs", super.startTime)
                    .putEncodedLong("endTs", super.endTime)
                    .put("displayOn", displayOn));
        }
    }

}
