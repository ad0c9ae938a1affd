/*
 * Static gateway between the app and SpeedTestHistoryManager for saving, listing, looking up and
 * deleting stored tests. Every method first checks NetPerformContext.isDataCollectionActive and
 * does nothing when collection is off. Entries are unwrapped to their records on the way in and
 * wrapped on the way out.
 */
package com.ixvoza.netperform.speedtest.history;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tm.v.speedtest.SpeedTestHistoryManager;
import com.tm.v.speedtest.SpeedTestResult;
import com.ixvoza.netperform.NetPerformContext;

import java.util.ArrayList;
import java.util.List;

public abstract class SpeedTestHistory {

    public static void clearSpeedTests() {
        if (!NetPerformContext.isDataCollectionActive()) {
            return;
        }
        SpeedTestHistoryManager.clearHistory();
    }

    public static void deleteSpeedTestEntry(SpeedTestEntry result) {
        if (!NetPerformContext.isDataCollectionActive()) {
            return;
        }

        if (result != null) {
            SpeedTestHistoryManager.removeResult(result.getRecord());
        }
    }

    public static void deleteSpeedTestEntries(@NonNull List<SpeedTestEntry> results) {
        if (!NetPerformContext.isDataCollectionActive()) {
            return;
        }

        // The record list is built first so that removal happens in one removeResults call.
        if (results == null || results.isEmpty()) {
            return;
        }
        List<SpeedTestResult> tmp = new ArrayList<>(results.size());
        for (SpeedTestEntry r : results) {
            tmp.add(r.getRecord());
        }
        SpeedTestHistoryManager.removeResults(tmp);
    }

    public static void saveSpeedTest(@NonNull SpeedTestEntry result) {
        if (!NetPerformContext.isDataCollectionActive()) {
            return;
        }

        if (result != null) {
            SpeedTestHistoryManager.storeResult(result.getRecord());
        }
    }

    public static List<SpeedTestEntry> getSpeedTests() {
        if (!NetPerformContext.isDataCollectionActive()) {
            // Inactive collection returns null rather than an empty list, so callers must check
            // for null.
            return null;
        }

        SpeedTestResult[] results = SpeedTestHistoryManager.getResults(0);
        // Each stored record is wrapped in a new SpeedTestEntry, in the order the manager returns
        // them.
        List<SpeedTestEntry> ret = new ArrayList<>(results.length);
        for (SpeedTestResult record : results) {
            ret.add(new SpeedTestEntry(record));
        }

        return ret;
    }

    @Nullable
    public static SpeedTestEntry getEntryByTimestamp(long timestamp) {
        // Scans a freshly built history list; the first entry with an exactly equal time wins, and
        // null covers both inactive collection and no match.
        List<SpeedTestEntry> entries = getSpeedTests();
        if (entries == null) {
            return null;
        }

        for (SpeedTestEntry entry : entries) {
            if (entry.getTime() == timestamp) {
                return entry;
            }
        }
        return null;
    }
}
