/*
 * Analyses one run of traffic samples on its own thread and, when the run qualifies, hands the
 * results to a TransferReport. run takes the first, second and last samples, checks them with
 * canAnalyze, then computeMetrics fills the package-visible fields the report reads: whole-run
 * byte totals and rates, up to five peak per-interval rates, flag-derived codes, and the figures
 * of a single app if one app dominates the traffic. Per-app figures come from the second and last
 * samples, the ones TransferTracker fills with app counters.
 */
package com.tm.background;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class TransferAnalyzer implements Runnable {

    TrafficSample2 firstSample;
    TrafficSample2 secondSample;
    TrafficSample2 lastSample;
    int audioTag = -1;
    int disconnectCode = -1;
    /**
     * Sum set by computeMetrics: 1 when disconnectCode is 0 plus 4 when audioTag is 3, so 5 means
     * both.
     */
    int callState = 0;

    TreeSet<Integer> peakRates = new TreeSet<>();

    private String label;
    private TrafficSample bestApp = null;
    private List<TrafficSample2> samples;

    int rxDurationSec, txDurationSec;
    int rxRate, txRate;
    int appRxDurationSec, appTxDurationSec;
    int appRxRate, appTxRate;

    TransferAnalyzer(List<TrafficSample2> samples, String label) {
        this.samples = samples;
        this.label = label;
    }

    @Override
    public void run() {
        if (samples == null || samples.size() < 2) {
            return;
        }

        firstSample = samples.get(0);
        secondSample = samples.get(1);
        lastSample = samples.get(samples.size()-1);

        if (!canAnalyze(firstSample, secondSample, lastSample)) {
            return;
        }

        computeMetrics(samples);

        new TransferReport(this, label).report();
    }

    private void computeMetrics(List<TrafficSample2> samples) {
        disconnectCode = parseFlag(firstSample);
        // parseFlag yields 0 only when the first sample's screenState is false.
        if (disconnectCode == 0) callState += 1;

        // audioTag becomes the highest batteryLevel seen in any sample of the run.
        audioTag = maxMode(samples);
        if (audioTag == 3) callState += 4;

        peakRates = topRates(samples, 5);
        bestApp = findBestApp(secondSample, lastSample);
        computeRates(firstSample, lastSample );
        computeAppRates(bestApp, secondSample, lastSample);
    }

    @Nullable
    static TrafficSample findBestApp(TrafficSample2 early, TrafficSample2 late) {
        TrafficSample bestApp = pickBestApp(early.appStats, late.appStats);

        // The uid must also be present in both maps, since its counters are read from each below.
        if (bestApp == null || !early.appStats.containsKey(bestApp.uid)
                || !late.appStats.containsKey(bestApp.uid)) {
            return null;
        }

        // Values are in thousands of bytes, with integer division dropping the remainder.
        long systemRx = (late.rxBytes - early.rxBytes)/1000L;
        long systemTx = (late.txBytes - early.txBytes)/1000L;

        long appRx = (late.appStats.get(bestApp.uid).rxBytes - early.appStats.get(bestApp.uid).rxBytes)/1000L;
        long appTx = (late.appStats.get(bestApp.uid).txBytes - early.appStats.get(bestApp.uid).txBytes)/1000L;

        // The app wins only if it carries more than 70% of the system's dominant direction: with
        // 1000 received and 200 sent system-wide, an app at 710 qualifies (7100 > 7000) and one at
        // 700 does not. Equal system rx and tx never qualify.
        if((systemRx > systemTx && appRx*10 > systemRx*7) || (systemRx < systemTx && appTx*10 > systemTx*7)) {
            return  bestApp;
        } else {
            return null;
        }
    }

    private void computeRates(TrafficSample2 s0, TrafficSample2 s1) {
        // canAnalyze has already required more than 2000 between first and last timestamps, so
        // tDiff is positive here.
        long tDiff = s1.timestamp - s0.timestamp;
        // Despite the field names, these hold byte deltas divided by 1000.
        rxDurationSec = (int) ((s1.rxBytes - s0.rxBytes)/1000);
        txDurationSec = (int) ((s1.txBytes - s0.txBytes)/1000);
        // Example: 250000 bytes over a timestamp difference of 2000 gives 250000*8/2000 = 1000.
        rxRate = (int) ((s1.rxBytes - s0.rxBytes) * 8 / tDiff);
        txRate = (int) ((s1.txBytes - s0.txBytes) * 8 / tDiff);
    }

    private void computeAppRates(@Nullable TrafficSample s, TrafficSample2 s0, TrafficSample2 s1) {
        // Measured from the second sample, where the app counters start, not from the first.
        long tDiff = s1.timestamp - s0.timestamp;
        if (s != null) {
            appRxDurationSec = (int) ((s1.appStats.get(s.uid).rxBytes -
                    s0.appStats.get(s.uid).rxBytes)/1000);
            appTxDurationSec = (int) ((s1.appStats.get(s.uid).txBytes -
                    s0.appStats.get(s.uid).txBytes)/1000);
            appRxRate = (int) ((s1.appStats.get(s.uid).rxBytes -
                    s0.appStats.get(s.uid).rxBytes) * 8 / tDiff);
            appTxRate = (int) ((s1.appStats.get(s.uid).txBytes -
                    s0.appStats.get(s.uid).txBytes) * 8 / tDiff);
        }
    }

    static boolean canAnalyze(TrafficSample2 first, TrafficSample2 second, TrafficSample2 last) {
        // Rejects runs without app counters on the second or last sample, or spanning 2000 or less
        // in timestamp.
        if (first == null || second == null || last == null || first.timestamp == 0 ||
                second.appStats.isEmpty() || last.appStats.isEmpty() ||
                last.timestamp - first.timestamp <= 2000) {
            return false;
        } else {
            return true;
        }
    }

    static int parseFlag(TrafficSample2 s) {
        // Maps a null screenState to -1, true to 1 and false to 0.
        return s.screenState == null ? -1 : (s.screenState ? 1 : 0);
    }

    static int maxMode(List<TrafficSample2> samples) {
        int mode = -1;
        if (samples == null || samples.isEmpty()) {
            return mode;
        }
        for(TrafficSample2 ts : samples) {
            if(ts.batteryLevel > mode) {
                mode = ts.batteryLevel;
            }
        }
        return mode;
    }

    @Nullable
    static TrafficSample pickBestApp(HashMap<Integer, TrafficSample> appSamples0,
                         HashMap<Integer, TrafficSample> appSamples1) {

        if (appSamples0 == null || appSamples0.isEmpty() || appSamples1 == null ||
                appSamples1.isEmpty()) {
            return null;
        }

        long maxTraffic = 0;
        TrafficSample best = null;

        // Only uids present in both maps are compared, each scored by its larger direction, with a
        // tie between rx and tx scored as tx. Because the comparison is strict, a later app that
        // only equals the maximum does not replace it, and zero or negative growth never wins, so
        // the result can be null.
        for(Map.Entry<Integer, TrafficSample> e : appSamples0.entrySet()) {
            if(!appSamples1.containsKey(e.getKey())) {
                continue;
            }
            TrafficSample s1 = appSamples1.get(e.getKey());
            long rxTraffic = s1.rxBytes - e.getValue().rxBytes;
            long txTraffic = s1.txBytes - e.getValue().txBytes;
            if (rxTraffic > txTraffic && rxTraffic > maxTraffic) {
                maxTraffic = rxTraffic;
                best = e.getValue();
            } else if (rxTraffic <= txTraffic && txTraffic > maxTraffic) {
                maxTraffic = txTraffic;
                best = e.getValue();
            }

        }
        // Returns the early map's sample, which carries the uid and importance the report uses.
        return best;
    }


    static TreeSet<Integer> topRates(List<TrafficSample2> samples, int amount) {
        TreeSet<Integer> result = new TreeSet<>();
        if(amount <= 0 || samples == null || samples.isEmpty()) {
            return result;
        }

        final boolean isDownload;
        TrafficSample2 start = samples.get(0);
        TrafficSample2 end = samples.get(samples.size()-1);
        long rxVol = end.rxBytes-start.rxBytes;
        long txVol = end.txBytes-start.txBytes;
        // Direction is decided once for the whole run, then every adjacent pair is rated in that
        // direction.
        isDownload = rxVol > txVol;

        for(int i = 1; i < samples.size(); i++) {
            TrafficSample2 first = samples.get(i - 1);
            TrafficSample2 second = samples.get(i);
            // The TreeSet keeps each distinct rate once, so equal rates share one slot.
            result.add(rateOf(first, second, isDownload));
        }

        // Example with amount 5: rates 5, 10, 40, 40, 70, 90, 120 form the set
        // {5,10,40,70,90,120}, and removing the lowest leaves {10,40,70,90,120}.
        while(result.size() > amount) { // keep only the highest rates
            result.pollFirst();
        }

        return result;
    }

    static int rateOf(TrafficSample2 first, TrafficSample2 second, boolean isDownload) {
        long duration = second.timestamp - first.timestamp;
        // Zero or backward time steps count as rate 0 instead of dividing by zero.
        if(duration <= 0) {
            return 0;
        }
        long volume = isDownload ? second.rxBytes-first.rxBytes : second.txBytes-first.txBytes;
        long rate = volume*8/duration;
        return (int)rate;
    }

    @Nullable
    TrafficSample getBestApp() {
        return bestApp; }

    boolean hasBestApp() {
        return bestApp != null;
    }

}
