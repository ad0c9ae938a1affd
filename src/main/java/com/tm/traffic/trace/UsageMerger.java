package com.tm.traffic.trace;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
Helper class that provides methods for merging usage data with the trace
 */
class UsageMerger {
    /*
    Merge existing data with new from the trace.
     */
    public static List<DataUsageProvider.UsageBucket> mergeRecords(@NonNull List<DataUsageProvider.UsageBucket> apps, @NonNull List<DataUsageProvider.UsageBucket> trace, long previousTimestamp, long currentTimestamp) {
        //Map apps by uid
        HashMap<Integer, List<DataUsageProvider.UsageBucket>> mappedApps = AppUsageJsonBuilder.groupByUid(trace);
        //Extract apps for previous collection interval
        List<DataUsageProvider.UsageBucket> appsByTime = extractByTime(apps, previousTimestamp);
        //Calculate difference by existing
        apps.addAll(extractMatched(appsByTime, mappedApps));
        //Add records missing from the trace with start time adjusted
        apps.addAll(extractUnmatched(appsByTime, mappedApps, currentTimestamp));
        // This is the same list passed in, changed in place. Buckets starting at previousTimestamp
        // are replaced by diffs or re-timed copies; all others stay as they were. The matched pass
        // must run before the unmatched pass, because it removes the matched records the unmatched
        // pass would otherwise re-time.
        return apps;
    }

    /*
    Extract records whose uid is present in the trace and replace them by the difference.
    !Matched uids removed from the original
     */
    @VisibleForTesting
    static List<DataUsageProvider.UsageBucket> extractMatched(@NonNull List<DataUsageProvider.UsageBucket> apps, @NonNull Map<Integer, List<DataUsageProvider.UsageBucket>> mappedApps) {
        List<DataUsageProvider.UsageBucket> diff = new ArrayList<>();
        // If either side is empty, nothing is removed and every record is left for
        // extractUnmatched.
        if (apps.size() > 0 && mappedApps.size() > 0) {
            Iterator<DataUsageProvider.UsageBucket> iterator = apps.iterator();
            while (iterator.hasNext()) {
                DataUsageProvider.UsageBucket bucket = iterator.next();
                if (mappedApps.containsKey(bucket.getUid())) {
                    // Removal from the caller's list is what keeps this record out of the later
                    // unmatched pass.
                    iterator.remove();
                    List<DataUsageProvider.UsageBucket> traceBuckets = mappedApps.get(bucket.getUid());
                    DataUsageProvider.UsageBucket record = findMatch(traceBuckets, bucket);
                    diff.add(record);
                }
            }
        }
        return diff;
    }

    /*
    Extract unmatch Uids from apps and populate with updated start time
     */
    @VisibleForTesting
    static List<DataUsageProvider.UsageBucket> extractUnmatched(@NonNull List<DataUsageProvider.UsageBucket> apps, @NonNull Map<Integer, List<DataUsageProvider.UsageBucket>> mappedApps, long currentTimestamp) {
        List<DataUsageProvider.UsageBucket> diff = new ArrayList<>();
        Iterator<DataUsageProvider.UsageBucket> iterator = apps.iterator();
        while (iterator.hasNext()) {
            DataUsageProvider.UsageBucket bucket = iterator.next();
            if (!mappedApps.containsKey(bucket.getUid())) {
                iterator.remove();
                // Only the start moves to currentTimestamp; the end time, byte counts and key
                // fields are kept.
                diff.add(new DataUsageProvider.UsageBucket(bucket.getUid(), currentTimestamp,
                        bucket.getEndTime(), bucket.getRxBytes(), bucket.getTxBytes(), bucket.getRoaming(), bucket.getState()));
            }
        }
        return diff;
    }

    private static DataUsageProvider.UsageBucket findMatch(@NonNull List<DataUsageProvider.UsageBucket> searchList, @NonNull DataUsageProvider.UsageBucket record) {
        for (DataUsageProvider.UsageBucket bucket : searchList) {
            if (sameKey(record, bucket)) {
                return subtractRecords(record, bucket);
            }
        }
        // With no bucket of the same uid, roaming and state, the record is returned unchanged,
        // keeping its original start time.
        return record;
    }

    private static boolean sameKey(DataUsageProvider.UsageBucket first, DataUsageProvider.UsageBucket second) {
        // Uid, roaming and state must all be equal; uid alone is not enough.
        return first.getUid() == second.getUid() && first.getRoaming() == second.getRoaming() && first.getState() == second.getState();
    }

    /*
    Difference between two records using first end time.
    Start time for a result will be an end time of second record
     */
    @VisibleForTesting
    static DataUsageProvider.UsageBucket subtractRecords(@NonNull DataUsageProvider.UsageBucket first, @NonNull DataUsageProvider.UsageBucket second) {
        // The difference is not clamped, so a smaller first record gives negative bytes. Example:
        // rx 1000 ending 200 minus rx 700 ending 150 gives rx 300 over 150 to 200.
        long rx = first.getRxBytes() - second.getRxBytes();
        long tx = first.getTxBytes() - second.getTxBytes();
        return new DataUsageProvider.UsageBucket(first.getUid(), second.getEndTime(), first.getEndTime(), rx, tx, first.getRoaming(), first.getState());
    }

    /*
    Extract records with startTime == timestamp
     */
    @VisibleForTesting
    static List<DataUsageProvider.UsageBucket> extractByTime(@NonNull List<DataUsageProvider.UsageBucket> buckets, long timestamp) {
        List<DataUsageProvider.UsageBucket> output = new ArrayList<>();
        Iterator<DataUsageProvider.UsageBucket> iterator = buckets.iterator();
        while (iterator.hasNext()) {
            DataUsageProvider.UsageBucket bucket = iterator.next();
            // Exact equality only; a bucket starting one millisecond off stays in the list.
            if (bucket.getStartTime() == timestamp) {
                iterator.remove();
                output.add(bucket);
            }
        }
        return output;
    }


}
