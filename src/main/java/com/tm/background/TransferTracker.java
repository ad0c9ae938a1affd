/*
 * Groups consecutive traffic samples into runs of steady transfer and hands each finished run to a
 * TransferAnalyzer on a new thread. addSample appends a sample while it matches the previous one
 * on direction, rate, networkInfo, cellLabel, roaming, screenState and dataConnected; the first
 * mismatch closes the run and the mismatching sample starts the next. App counters from the
 * collector are attached to the second sample when it joins and to the last sample when the run
 * closes, so those two bracket the per-app figures.
 */
package com.tm.background;

import java.util.ArrayList;
import java.util.List;

public class TransferTracker {

    ArrayList<TrafficSample2> samples;
    Direction direction;
    private String label;
    private UidTrafficCollector collector = new UidTrafficCollector();

    enum Direction { UNKNOWN, DOWNLOAD, UPLOAD };

    TransferTracker(String label) {
        this.label = label;
        direction = Direction.UNKNOWN;
        samples = new ArrayList<>();
    }

    void refreshCollector() {
        collector.refresh();
    }

    public void addSample(TrafficSample2 ts) {
        if (samples.isEmpty()) {
            samples.add(ts);
            return;
        }

        final TrafficSample2 last = samples.get(samples.size()-1);

        if (direction == Direction.UNKNOWN) {
            // The direction is fixed by the first pair and kept until reset, so a run never
            // switches between download and upload.
            direction = getDirection(ts, last);
        }

        if (sameDirection(ts, last, direction) &&
                isSpeedConsistent(ts, last) &&
                sameAudioTag(ts, last) &&
                sameGroup(ts, last) &&
                sameDisconnect(ts, last) &&
                sameCallState(ts, last) &&
                sameHsa(ts, last)
                ) {
            samples.add(ts);
            if (samples.size() == 2) {
                // This snapshot is the starting point of the analyzer's per-app figures.
                samples.get(1).appStats = collector.snapshot();
            }
        } else {
            // The mismatching sample is added after reset, so it becomes the first sample of the
            // new run.
            startAnalysis();
            samples.add(ts);
        }
    }

    static Direction getDirection(TrafficSample2 current, TrafficSample2 base) {
        long activeTx = current.txBytes - base.txBytes;
        long activeRx = current.rxBytes - base.rxBytes;
        // Equal volumes count as UPLOAD.
        return (activeRx > activeTx) ? Direction.DOWNLOAD : Direction.UPLOAD;
    }

    static boolean sameDirection(TrafficSample2 current, TrafficSample2 base, Direction expected) {
        Direction dir = getDirection(current, base);
        return dir == expected;
    }

    static boolean isSpeedConsistent(TrafficSample2 current, TrafficSample2 base) {
        long vrx = current.rxBytes - base.rxBytes;
        long vtx = current.txBytes - base.txBytes;
        long tDiff = current.timestamp - base.timestamp;
        // Requires a gap of at most 2500 and, after integer division, more than 1 byte per time
        // unit in either direction: 5000 bytes over 1000 passes, while 1500 over 1000 gives 1 and
        // fails.
        return tDiff <= 2500 && tDiff != 0 && (vrx / tDiff > 1 || vtx / tDiff > 1);
    }

    static boolean sameAudioTag(TrafficSample2 current, TrafficSample2 base) {
        return (current.networkInfo != null && base.networkInfo != null
                && base.networkInfo.equals(current.networkInfo));
    }

    static boolean sameGroup(TrafficSample2 current, TrafficSample2 base) {
        return (current.cellLabel != null && base.cellLabel != null
                && base.cellLabel.equals(current.cellLabel));
    }

    static boolean sameDisconnect(TrafficSample2 current, TrafficSample2 base) {
        return current.roaming == base.roaming;
    }

    static boolean sameCallState(TrafficSample2 current, TrafficSample2 base) {
        // A null screenState on either side ends the run.
        return current.screenState != null
                && base.screenState != null
                && base.screenState == current.screenState;
    }

    static boolean sameHsa(TrafficSample2 current, TrafficSample2 base) {
        return current.dataConnected == base.dataConnected;
    }

    boolean startAnalysis() {
        boolean started = false;
        // Runs of fewer than three samples are dropped without analysis.
        if(samples.size() >= 3) {
            // A copy is handed over because reset clears samples right after.
            List<TrafficSample2> list = new ArrayList<>(samples);
            list.get(list.size()-1).appStats = collector.snapshot();
            TransferAnalyzer analyzer = new TransferAnalyzer(list, label);
            new Thread(analyzer).start();
            started = true;
        }
        reset();
        return started;
    }

    void reset() {
        samples.clear();
        direction = Direction.UNKNOWN;
    }
}
