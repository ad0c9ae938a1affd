/*
 * Tracks Wi-Fi signal levels per BSSID across two consecutive scans and scores how much the scan
 * changed. Each insertScan copies the latest map into previousBuckets before filling latestBuckets
 * from the new scan, so computeDivergence always compares the last two scans. Levels are stored as
 * clamped magnitudes, and a BSSID seen in only one scan counts at the weakest level in the other.
 * getScore and toDataString turn the same divergence into a 0-100 score and a hex report field.
 */
package com.tm.wifi;

import android.net.wifi.ScanResult;

import com.tm.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiRxLevelHistogram {

    private final double ln2 = Math.log(2);
    /**
     * Magnitude range in dBm, where stronger signals have smaller magnitudes; 150 also marks an
     * absent BSSID.
     */
    private final int minLevel = 40;
    private final int maxLevel = 150;

    /**
     * Bucket(String) sets the absent marker 150 without clamping, and toString prints nothing for
     * it.
     */
    private class Bucket {

        private String bssid;
        private int level;
        private final int defaultLevel = 150;

        public Bucket(String _bssid) {
            bssid = _bssid;
            level = defaultLevel;
        }

        public Bucket(String _bssid, int _level) {
            bssid = _bssid;
            if (_level < minLevel) {
                level = minLevel;
            } else if (_level > maxLevel) {
                level = maxLevel;
            } else {
                level = _level;
            }
        }

        public int getLevel() {
            return level;
        }

        @Override
        public String toString() {
            if (bssid != null && level != defaultLevel) {
                return bssid + "#" + level + "#";
            } else {
                return "";
            }
        }
    }

    private HashMap<String, Bucket> previousBuckets = null;
    private HashMap<String, Bucket> latestBuckets = null;
    private long bucketCount = 0;


    public WifiRxLevelHistogram(List<ScanResult> _scanResult) {
        latestBuckets = new HashMap<String, Bucket>();
        insertScan(_scanResult);
        // Discards the empty-map copy that insertScan just made, so a fresh histogram reports
        // divergence 0 instead of comparing against an all-absent scan.
        previousBuckets = null;
    }

    public void update(List<ScanResult> _scanResult) {
        insertScan(_scanResult);
    }

    private void insertScan(List<ScanResult> _scanResult) {
        Logger.logInfo("RO.WifiHistogramRxLevel", "=============================================");
        Logger.logInfo("RO.WifiHistogramRxLevel", "Insert new ScanResult in WifiHistogramRxLevel");
        // A null scan leaves both maps untouched, so the next divergence still compares the
        // previous pair.
        if (_scanResult == null) {
            return;
        }

        previousBuckets = null;
        previousBuckets = copyBuckets(latestBuckets);
        latestBuckets = null;
        latestBuckets = new HashMap<String, Bucket>();

        for (ScanResult i : _scanResult) {
            // Duplicate BSSIDs keep the last entry; Math.abs turns dBm into magnitudes, so -67
            // becomes 67.
            latestBuckets.put(i.BSSID, new Bucket(i.BSSID, Math.abs(i.level)));
        }
        bucketCount = latestBuckets.size();
    }

    private HashMap<String, Bucket> copyBuckets(HashMap<String, Bucket> source) {
        if (source == null) {
            return null;
        }

        HashMap<String, Bucket> newHashMap = new HashMap<String, Bucket>();
        for (String key : source.keySet()) {
            newHashMap.put(key, new Bucket(key, source.get(key).getLevel()));
        }
        return newHashMap;
    }

    /**
     * Maps each level to 40/level, so 40 becomes 1.0 and 150 about 0.267. It then averages, over
     * the merged BSSIDs, each side's value times the base-2 log of its ratio to the pair's mean.
     * Example: a BSSID at 40 now and absent before gives 1·log2(1/0.633) +
     * 0.267·log2(0.267/0.633), about 0.33. The result is scaled by 2000 and rounded. No previous
     * scan gives 0, and two empty scans give NaN, which rounds to 0.
     */
    private long computeDivergence() {
        if (latestBuckets == null) {
            return 0;
        }

        if (previousBuckets == null) {
            return 0;
        }

        Set<String> completeSet = mergeKeys(previousBuckets.keySet(), latestBuckets.keySet());
        HashMap<String, Bucket> left = new HashMap<String, Bucket>(completeSet.size());
        HashMap<String, Bucket> right = new HashMap<String, Bucket>(completeSet.size());

        for (String key : completeSet) {
            if (latestBuckets.keySet().contains(key)) {
                left.put(key, new Bucket(key, latestBuckets.get(key).getLevel()));
            } else {
                left.put(key, new Bucket(key));
            }
            if (previousBuckets.keySet().contains(key)) {
                right.put(key, new Bucket(key, previousBuckets.get(key).getLevel()));
            } else {
                right.put(key, new Bucket(key));
            }
        }

        int vectorSize = left.size();
        if (vectorSize != right.size()) {
            return 0;
        }

        double accumulator = 0;

        for (String key : left.keySet()) {
            double current = minLevel / (double) left.get(key).getLevel();
            double comparison = minLevel / (double) right.get(key).getLevel();
            double average = (current + comparison) / 2;
            accumulator += current * (Math.log(current / average) / ln2) + comparison * (Math.log(comparison / average) / ln2);
        }

        double divergence = accumulator / (double) vectorSize;
        Logger.logInfo("RO.WifiMS", "Result of Jeffrey Divergence: " + divergence);
        return Math.round(divergence * 2000);
    }

    private Set<String> mergeKeys(Set<String> _previous, Set<String> _latest) {
        HashSet<String> mergedSet = new HashSet<String>();
        for (String key : _previous) {
            Logger.logInfo("RO.WifiHistogramRxLevel", "Add from first keyset: " + key);
            mergedSet.add(key);
        }
        for (String key : _latest) {
            if (mergedSet.contains(key)) {
                Logger.logInfo("RO.WifiHistogramRxLevel", "Do not add from second keyset: " + key);
            } else {
                Logger.logInfo("RO.WifiHistogramRxLevel", "Add from second keyset: " + key);
                mergedSet.add(key);
            }
        }

        return mergedSet;
    }

    /**
     * Maps the divergence linearly from 0.01..0.04 onto 0..100 and clamps; for example 65/2000 =
     * 0.0325 gives 75.
     */
    public long getScore() {
        double divergence, lower, upper = 0;

        upper = 0.04;
        lower = 0.01;
        divergence = computeDivergence() / 2000.0d;
        divergence = (divergence - lower) / (upper - lower);

        if (divergence < 0.0d) {
            return 0;
        }

        if (divergence > 1.0d) {
            return 100;
        }

        return Math.round(divergence * 100);
    }

    /**
     * Formats "|count|divergence" in lowercase hex, capping the scaled divergence at 255; for
     * example 12 BSSIDs and 65 give "|c|41".
     */
    public String toDataString() {
        String comparisonResult = "";
        String hist = Long.toHexString(bucketCount);
        long _compResult = computeDivergence();
        if (_compResult > 255) {
            _compResult = 255;
        }
        String comp = Long.toHexString(_compResult);
        Logger.logInfo("RO.WifiHistogramRxLevel", "=============================================");
        Logger.logInfo("RO.WifiHistogramRxLevel", "Append WifiHistogramRxLevel with JeffreyDivergence: " + comp);
        comparisonResult += "|" + hist + "|" + comp;

        return comparisonResult;
    }
}
