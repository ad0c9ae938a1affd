/*
 * Builds the AppUsage JSON from two bucket lists: a subscription query (type 0, with subscriber
 * id) and a plain query (type 1). Each query groups its buckets by uid and emits one app entry per
 * uid that is both in the buckets and among the installed apps. It also adds fixed entries for
 * uids 1, -4 and -5. Both setters are expected before toJson.
 */
package com.tm.traffic.trace;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.tm.json.JsonObject;
import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.usage.apps.AppInfoCollector.PackageDetails;
import com.tm.util.Logger;
import com.tm.util.TrafficTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
class AppUsageJsonBuilder {
    /**
     * The first three timestamps and the subscription id describe the type 0 query; the alt fields
     * describe the type 1 query.
     */
    private long startTs;
    private long endTs;
    private long altStartTs;
    private long altEndTs;
    private String subscriptionId;
    private List<DataUsageProvider.UsageBucket> buckets;
    private List<DataUsageProvider.UsageBucket> altBuckets;

    AppUsageJsonBuilder setSubscriptionQuery(long startTs, long endTs, String subscriptionId, List<DataUsageProvider.UsageBucket> buckets) {
        this.startTs = startTs;
        this.endTs = endTs;
        this.subscriptionId = subscriptionId;
        this.buckets = buckets;
        return this;
    }

    AppUsageJsonBuilder setPlainQuery(long altStartTs, long altEndTs, List<DataUsageProvider.UsageBucket> altBuckets) {
        this.altStartTs = altStartTs;
        this.altEndTs = altEndTs;
        this.altBuckets = altBuckets;
        return this;
    }

    /**
     * Both queries are put under the same key "query" in one "queries" object. An unset bucket
     * list is null and makes groupByUid throw NullPointerException.
     */
    JsonObject toJson() {
        return new JsonObject()
                .put("AppUsage", new JsonObject()
                        .put("version", 1L)
                        .put("queries", new JsonObject()
                                .put("query", subscriptionQueryJson(startTs, endTs, subscriptionId, buckets))
                                .put("query", plainQueryJson(altStartTs, altEndTs, altBuckets))));
    }

    private JsonObject plainQueryJson(long altStartTs, long altEndTs, List<DataUsageProvider.UsageBucket> altBuckets) {
        return new JsonObject()
                .put("type", 1L)
                .putEncodedLong("startTs", altStartTs)
                .putEncodedLong("endTs", altEndTs)
                .put("apps", appsJson(altBuckets));
    }

    private JsonObject subscriptionQueryJson(long startTs, long endTs, String subscriptionId, List<DataUsageProvider.UsageBucket> buckets) {
        return new JsonObject()
                .put("type", 0L)
                .put("subscriptionId", subscriptionId)
                .putEncodedLong("startTs", startTs)
                .putEncodedLong("endTs", endTs)
                .put("apps", appsJson(buckets));
    }

    /**
     * Labels come from the installed-app records, so a uid without such a record gets no entry
     * even though it has buckets.
     */
    private JsonObject appsJson(List<DataUsageProvider.UsageBucket> buckets) {
        JsonObject apps = new JsonObject();
        Map<Integer, List<DataUsageProvider.UsageBucket>> groupedBuckets = groupByUid(buckets);
        // Only uids with a package record from getInstalledApps get an entry, so buckets of other uids
        // are left out of the output.
        Map<Integer, AppEntry> map = loadAppMap(groupedBuckets.keySet());
        addTotalApps(map);
        for (Integer uid : map.keySet())
            apps.put("app", appJson(map.get(uid), groupedBuckets.get(uid)));
        return apps;
    }

    /**
     * Put after loading, so these three entries replace any installed-app entry with the same uid.
     */
    private void addTotalApps(Map<Integer, AppEntry> map) {
        AppEntry totalEntry = new AppEntry(1, "Total Traffic", "Total Traffic");
        map.put(1, totalEntry);
        AppEntry rootEntry = new AppEntry(-4, TrafficTypes.getTypeDescription(-4), TrafficTypes.getTypeName(null, -4));
        map.put(-4, rootEntry);
        AppEntry tetherEntry = new AppEntry(-5, TrafficTypes.getTypeDescription(-5), TrafficTypes.getTypeName(null, -5));
        map.put(-5, tetherEntry);
    }

    private JsonObject appJson(AppEntry app, List<DataUsageProvider.UsageBucket> buckets) {
        return new JsonObject()
                .put("uid", app.uid)
                .put("name", app.name)
                .put("package", app.packageName)
                .put("buckets", buckets);
    }

    private static class AppEntry {
        int uid;
        String name;
        String packageName;

        AppEntry(int uid, String name, String packageName) {
            this.uid = uid;
            this.name = name;
            this.packageName = packageName;
        }

        private static AppEntry fromRecord(PackageDetails pdi) {
            return new AppEntry(pdi.uid, labelOf(pdi), pdi.packageName);
        }
    }

    /**
     * Returns an empty label for a null record or when the lookup throws; the exception is only
     * logged. Known traffic types use their type description, other uids the label of their
     * application.
     */
    private static String labelOf(PackageDetails pdi) {
        String labelOfDetails = "";
        try {
            if (pdi != null) {
                if (TrafficTypes.isKnownType(pdi.uid)) {
                    labelOfDetails = TrafficTypes.getTypeDescription(pdi.uid);
                } else {
                    labelOfDetails = ServiceRegistry.getPackages().getApplicationInfo(pdi.packageName,
                            PackageManager.GET_META_DATA).label;
                }
            }
        } catch (Exception e) {
            Logger.logException("AppDataWriter", e);
        }
        return labelOfDetails;
    }

    private Map<Integer, AppEntry> loadAppMap(Set<Integer> uids) {
        Map<Integer, AppEntry> map = new HashMap<>();
        // Each installed package is checked once; a uid shared by several packages keeps the entry
        // of the last one seen.
        for (PackageDetails record : TMCoreMediator.getInstance().getInstalledApps()) {
            int uid = record.uid;
            if (uids.contains(uid))
                map.put(uid, AppEntry.fromRecord(record));
        }
        return map;
    }

    /**
     * Keeps input order within each uid. Example: buckets with uids 5, 7 and 5 give {5: [first,
     * third], 7: [second]}.
     */
    static HashMap<Integer, List<DataUsageProvider.UsageBucket>> groupByUid(@NonNull List<DataUsageProvider.UsageBucket> records) {
        HashMap<Integer, List<DataUsageProvider.UsageBucket>> result = new HashMap<>();
        for (DataUsageProvider.UsageBucket record : records) {
            if (!result.containsKey(record.getUid()))
                result.put(record.getUid(), new ArrayList<>());
            result.get(record.getUid()).add(record);
        }
        return result;
    }

}
