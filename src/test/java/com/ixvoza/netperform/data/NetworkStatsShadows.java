package com.ixvoza.netperform.data;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The platform's per-app network statistics, which Robolectric does not shadow: a test books app
 * traffic per network type with {@link #book}, and every query of that type returns it.
 */
public class NetworkStatsShadows {

    private static final Map<Integer, List<long[]>> usage = new HashMap<>();

    /**
     * Publishes the platform service, so the manager can be had; its queries are shadowed below.
     */
    static void publish() {
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                ReflectionHelpers.createNullProxy(INetworkStatsService.class));
    }

    static void book(int networkType, int uid, long rx, long tx) {
        if (!usage.containsKey(networkType)) {
            usage.put(networkType, new ArrayList<long[]>());
        }
        usage.get(networkType).add(new long[]{uid, rx, tx});
    }

    @Implements(NetworkStatsManager.class)
    public static class Manager {

        @Resetter
        public static void reset() {
            usage.clear();
        }

        @Implementation
        protected NetworkStats querySummary(int networkType, String subscriberId, long start, long end) {
            return queryDetails(networkType, subscriberId, start, end);
        }

        @Implementation
        protected NetworkStats queryDetails(int networkType, String subscriberId, long start, long end) {
            NetworkStats stats = ReflectionHelpers.callConstructor(NetworkStats.class,
                    ClassParameter.from(Context.class, null), ClassParameter.from(NetworkTemplate.class, null),
                    ClassParameter.from(int.class, 0), ClassParameter.from(long.class, start),
                    ClassParameter.from(long.class, end), ClassParameter.from(INetworkStatsService.class, null));
            Stats shadow = Shadow.extract(stats);
            for (long[] app : usage.containsKey(networkType) ? usage.get(networkType) : new ArrayList<long[]>()) {
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                ReflectionHelpers.setField(bucket, "mUid", (int) app[0]);
                ReflectionHelpers.setField(bucket, "mRxBytes", app[1]);
                ReflectionHelpers.setField(bucket, "mTxBytes", app[2]);
                ReflectionHelpers.setField(bucket, "mBeginTimeStamp", start);
                ReflectionHelpers.setField(bucket, "mEndTimeStamp", end);
                shadow.buckets.add(bucket);
            }
            return stats;
        }
    }

    @Implements(NetworkStats.class)
    public static class Stats {

        final List<NetworkStats.Bucket> buckets = new ArrayList<>();

        @Implementation
        protected void __constructor__(Context context, NetworkTemplate template, int flags, long start, long end,
                                       INetworkStatsService service) {
        }

        @Implementation
        protected boolean hasNextBucket() {
            return !buckets.isEmpty();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket into) {
            if (buckets.isEmpty()) {
                return false;
            }
            NetworkStats.Bucket next = buckets.remove(0);
            for (String field : new String[]{"mUid", "mRxBytes", "mTxBytes", "mBeginTimeStamp", "mEndTimeStamp"}) {
                ReflectionHelpers.setField(into, field, ReflectionHelpers.getField(next, field));
            }
            return true;
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
