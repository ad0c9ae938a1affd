/*
 * Turns call records into CDRs for the time window since the previous collection and hands them to
 * the DataHelper for storage. Each collect call moves the window start to the current time and
 * saves it in preferences, so the next run, even after a restart, continues from there. Storing
 * CDRs triggers a location data send. A run with no failed-transition CDRs on SDK versions below
 * 16 resolves alarm 1. Old CDRs are pruned at construction, and after that at most once per 24
 * hours.
 */
package com.tm.callrecord.stats;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.tm.monitor.CdrRecord;
import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.callrecord.CallRecord2;
import com.tm.netstate.SystemStats;
import com.tm.prefs.AppPrefs;
import com.tm.platform.ServiceRegistry;
import com.tm.util.DataHelper;

/**
 * Turns finished calls into call CDRs and stores them.
 */
public final class CellStatsCollector {

    CallStatsBuilder sampler;

    /**
     * Start of the next collection window, read from preferences with the current time passed as
     * the argument.
     */
    private long lastSampleTime = AppPrefs.getLastCallTimestamp(SystemStats.getCurrentTimeMillis());

    /**
     * Time of the last pruning; throttleUpload measures its 24-hour interval from this value.
     */
    @VisibleForTesting
    long lastCheckTime = SystemStats.getCurrentTimeMillis();

    @NonNull
    private final DataHelper recorder;

    public CellStatsCollector(@NonNull DataHelper recorder) {
        this.recorder = recorder;
        this.sampler = new CallStatsBuilder();
        throttleUpload(true);
    }

    /**
     * Collects statistics for the given calls and stores the resulting records.
     * @return -1 without a stats builder, otherwise the number of failed transition CDRs.
     */
    public int collect(CallRecord2[] calls) {

        if (sampler == null)
            return -1;

        final long SAMPLED_AT = SystemStats.getCurrentTimeMillis();

        final CdrRecord[] cells = sampler.statsForRange(calls, lastSampleTime, SAMPLED_AT);

        if (cells.length > 0) {
            // store call CDR data
            recorder.updateCdrs(cells);
            flushPending();
        }

        int failedTransitions = countFailures(cells);

        if (failedTransitions == 0 && ServiceRegistry.getSdkVersion() < 16) {
            boostSampling();
        }

        // The window start advances before the prune check, so the next window begins exactly
        // where this one ended.
        lastSampleTime = SAMPLED_AT;
        AppPrefs.setLastCallTimestamp(lastSampleTime);

        throttleUpload(false);

        return failedTransitions;
    }

    /**
     * Counts the CDRs whose type is 2; these failed transitions are what collect returns.
     */
    private int countFailures(CdrRecord[] cells) {
        int failedTransitions = 0;
        for (CdrRecord cr: cells) {
            if (cr.type == 2) {
                failedTransitions++;
            }
        }

        return failedTransitions;
    }

    private void flushPending() {
        Monitor worker = TMCoreMediator.getWorker();
        if (worker != null) {
            worker.sendLocationData();
        }
    }

    private void boostSampling() {
        Monitor worker = TMCoreMediator.getWorker();
        if (worker != null) {
            worker.getIncidentManager().resolveAlarm(1);
        }
    }

    /**
     * deleteOldCdrs receives 60, and lastCheckTime moves only when pruning actually runs.
     */
    private void throttleUpload(boolean force) {
        // runs at most once a day unless forced
        if (SystemStats.getCurrentTimeMillis() > lastCheckTime + 86400000L || force) {
            recorder.deleteOldCdrs(60);
            lastCheckTime = SystemStats.getCurrentTimeMillis();
        }
    }

    @WorkerThread // do not do this on MAIN
    public CdrRecord[] getRecords() {
        return recorder.loadCallCdrs();
    }

}
