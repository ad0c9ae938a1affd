/*
 * Keeps a list of running processes whose traffic counters can be read, and turns it into per-uid
 * byte snapshots for TransferTracker. refresh rebuilds the list, and snapshot reads current
 * counters for each listed process, then for each TrafficTypes id, and on releases before Nougat
 * for tethering. Both lock the same object, so a snapshot never sees a half-built list.
 */
package com.tm.background;

import android.annotation.SuppressLint;
import android.os.Build;

import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.UidTrafficReader;
import com.tm.netstate.SystemStats;
import com.tm.telemetry.TetheringTraffic;
import com.tm.util.RunningProcessInfo;
import com.tm.util.TrafficTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UidTrafficCollector {
    private List<RunningProcessInfo> uidList = new ArrayList<>();
    private TetheringTraffic tracker = new TetheringTraffic();

    public synchronized void refresh() {
        uidList.clear();
        List<RunningProcessInfo> appList = SystemStats.getRunningProcesses();
        if(appList == null) {
            return;
        }
        long timestamp = SystemStats.getCurrentTimeMillis();
        for(RunningProcessInfo pi : appList) {
            int uid = pi.uid;
            long rx = UidTrafficReader.getRxBytes(uid, timestamp);
            long tx = UidTrafficReader.getTxBytes(uid, timestamp);
            // A process is kept if at least one of its counters reads non-negative.
            if(rx < 0 && tx < 0) {
                continue;
            }
            uidList.add(pi);
        }
    }

    @SuppressLint("UseSparseArrays")
    HashMap<Integer, TrafficSample> snapshot() {
        HashMap<Integer, TrafficSample> results = new HashMap<>();
        long timeStamp = SystemStats.getCurrentTimeMillis();
        TrafficSample sample;
        try {
            synchronized (UidTrafficCollector.this) {
                if (uidList != null) {
                    for (RunningProcessInfo pi : uidList) {
                        Long rx = UidTrafficReader.getRxBytes(pi.uid, timeStamp);
                        Long tx = UidTrafficReader.getTxBytes(pi.uid, timeStamp);
                        // Stricter than refresh: a uid appears only with at least one positive
                        // counter.
                        if(rx <= 0 && tx <= 0) {
                            continue;
                        }
                        sample = new TrafficSample(timeStamp, pi.uid, pi.importance, rx, tx);
                        results.put(pi.uid, sample);
                    }
                }
            }
        } catch (Exception x) {
            TMCoreMediator.reportError(x);
        }

        // Type ids are read at their absolute value but stored under the signed id, and only when
        // no process entry already holds that key.
        for(int uid : TrafficTypes.getTypeIds()) {
            Long rx = UidTrafficReader.getRxBytes(Math.abs(uid), timeStamp);
            Long tx = UidTrafficReader.getTxBytes(Math.abs(uid), timeStamp);
            if(rx <= 0 && tx <= 0) {
                continue;
            }
            sample = new TrafficSample(timeStamp, uid, -1, rx, tx);
            if(!results.containsKey(uid)) {
                results.put(uid, sample);
            }
        }

        if(isPreNougat()) {
            // Before Nougat the tethering delta is stored under -5, unless a type id already
            // filled that key.
            final int TETHER_GPRS_TYPE = -5;
            if(!results.containsKey(TETHER_GPRS_TYPE)) {
                tracker.updateTetheringState();
                sample = new TrafficSample(timeStamp, TETHER_GPRS_TYPE, -1,
                        tracker.getRxDelta(), tracker.getTxDelta());
                results.put(TETHER_GPRS_TYPE, sample);
            }
        }
        return results;
    }


    private boolean isPreNougat() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }
}
