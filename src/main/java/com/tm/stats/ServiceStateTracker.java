/*
 * Follows service-state transitions while the SIM is ready and builds text records for losing full
 * service (FSL), falling to limited service (LNS) and recovering (FS). Each record carries the
 * time, cell, roaming flag, network type and Wi-Fi scan summary. Records collect in pending. A
 * recovery more than two minutes after the loss started flushes them after ten seconds as "Ser"
 * metadata and may trigger a monitor refresh, while shorter losses are discarded. The state
 * methods synchronize on the instance because delayed tasks run on a computation executor.
 */
package com.tm.stats;

import android.support.annotation.NonNull;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.config.FeatureFlags;
import com.tm.listener.CellInfoListener;
import com.tm.listener.ServiceStateListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.TraceSource;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.signal.SignalStrength2;
import com.tm.system.api.TelephonyProvider;
import com.tm.thread.ThreadPools;
import com.tm.util.DateUtils;
import com.tm.util.Logger;
import com.tm.wifi.WifiCollector;

import java.util.concurrent.TimeUnit;

public class ServiceStateTracker implements TraceSource, CellInfoListener, ServiceStateListener {

    private final WifiCollector sink;

    /**
     * Text of the current loss episode; cleared when it is flushed or when a short loss is
     * discarded.
     */
    private final StringBuilder pending;

    /**
     * 0 in service, 1 out of service, 2 emergency only, as in ServiceState; -1 while the SIM is
     * not ready.
     */
    private int lastServiceState;

    private final TelephonyProvider radio;

    /**
     * Operator from the last valid cell location; appended as "null" until one arrives.
     */
    private String cellId;

    private boolean roaming;

    private long lastChangeTime;

    /**
     * Elapsed-realtime start of the loss, set when leaving in service.
     */
    private long fsLossStartTime;

    private CellState currentCell;

    /**
     * Bumped when a short loss is discarded, so an LNS append scheduled earlier is dropped.
     */
    private int episode;

    public ServiceStateTracker(WifiCollector storage) {
        this.sink = storage;
        this.radio = ServiceRegistry.getTelephony();
        pending = new StringBuilder(1000);
        currentCell = new CellState();
        // 0 when no service state is known.
        lastServiceState = radio.getServiceState().getStateOrDefault(0);
        TMCoreMediator.getInstance().getListenerHub().addCellInfoListener(this);
    }

    /**
     * Writes tag{dt{now}c{operator|roaming|last cell change|cell|network type}scan summary}.
     */
    private void appendHeader(final StringBuilder sb, final String tag)
    {
        sb.append(tag).append("{");
        sb.append("dt{").append(DateUtils.formatTimeWithOffset(SystemStats.getCurrentTimeMillis())).append("}");
        sb.append("c{");
        sb.append(cellId).append("|");
        if (roaming)
            sb.append("1|");
        else
            sb.append("0|");
        sb.append(DateUtils.formatTimeWithOffset(lastChangeTime)).append("|");
        sb.append(currentCell.toString()).append("|");
        sb.append(String.valueOf(radio.getNetworkType()));
        sb.append("}");
        final StringBuilder spec = sink.getScanSummary();
        if (spec != null)
            sb.append(spec);
        sb.append("}");

    }

    /**
     * Captures the opening and the timestamp now, but takes the cell state only when the task runs
     * ten seconds later.
     */
    private void scheduleDelayedFlush(final String tag, final boolean doFlush)
    {
        final StringBuilder sw = new StringBuilder();
        sw.append(tag).append("{");
        sw.append("dt{").append(DateUtils.formatTimeWithOffset(SystemStats.getCurrentTimeMillis())).append("}");
        final StringBuilder spec = sink.getScanSummary();
        if (spec != null)
            sw.append(spec);
        final int scheduledEpisode = episode;
        ThreadPools.getComputationExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (ServiceStateTracker.this) {
                    // A flushing FS record always runs; an LNS append runs only if no discard
                    // happened in the meantime.
                    if (doFlush || scheduledEpisode == episode)
                        appendAndMaybeFlush(sw, doFlush);
                }
            }
        } , 10, TimeUnit.SECONDS);
    }

    @Override
    public synchronized void onServiceStateChanged(ServiceState serviceState) {

        try {
            Logger.logInfo("RO.FSLoss", "new serviceState:  " + serviceState.getState() + " " + " mlast_ServiceState:" + lastServiceState);
            // Tracking runs only while getSimState() is SIM_STATE_READY. Otherwise the last state
            // becomes -1, so no transition matches until a state has been seen again.
            if (this.radio.getSimState() != TelephonyManager.SIM_STATE_READY) {
                lastServiceState = -1;
                return;
            }

            Logger.logInfo("RO.FSLoss", "FSLoss initiated serviceState:  " + serviceState.getState() + " " + " mlast_ServiceState:" + lastServiceState);

            // 0 to 1: full service lost; starts the loss timer and opens an FSL record.
            if (serviceState.getState() == 1 && lastServiceState == 0) {
                fsLossStartTime = SystemStats.getElapsedRealtime();
                appendHeader(pending, "FSL");
                Logger.logInfo("RO.FSLoss", "added FSL");
            } else if (serviceState.getState() == 2 && lastServiceState == 1) {
                scheduleDelayedFlush("LNS", false);
                Logger.logInfo("RO.FSLoss", "add LNS delayed");
            } else if (serviceState.getState() == 1 && lastServiceState == 2) {
                appendHeader(pending, "FSL");
                Logger.logInfo("RO.FSLoss", "added FSL");
            } else if (serviceState.getState() == 2 && lastServiceState == 0) {
                appendHeader(pending, "LNS");
                fsLossStartTime = SystemStats.getElapsedRealtime();
                Logger.logInfo("RO.FSLoss", "added LNS");
            } else if (serviceState.getState() == 0 && (lastServiceState == 1 || lastServiceState == 2)) {
                Logger.logInfo("RO.FSLoss", "add FS delayed");
                // Example: a loss lasting 150 s is flushed as FS and reported; one lasting 90 s is
                // dropped along with its records.
                if (SystemStats.getElapsedRealtime() - fsLossStartTime > 120000) {
                    scheduleDelayedFlush("FS", true);
                    reportFsLoss();
                } else {
                    pending.delete(0, pending.length());
                    episode++;
                }
            }
            // Updated even when no transition matched, such as power off.
            lastServiceState = serviceState.getState();
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    /**
     * Requests a monitor refresh in the configured location mode when that feature is set; errors
     * are reported.
     */
    private void reportFsLoss() {
        try {
            FeatureFlags features = TMCoreMediator.getFeatureFlags();
            if (features.hasFsLossLocationMode())
                TMCoreMediator.getInstance().scheduleMonitorRefresh(features.getFsLossLocationMode());
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    @Override
    public void onCellLocationChanged(@NonNull CellState location) {

        try {
            // An invalid location leaves the previous cell, operator, roaming flag and change time
            // in place.
            if (!location.isValid())
                return;

            currentCell = location;
            this.cellId = currentCell.getOperator().getOperator();
            roaming = NetworkHelper.isRoaming();
            this.lastChangeTime = SystemStats.getCurrentTimeMillis();
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    @Override
    public void onSignalStrengthChanged(SignalStrength2 signal) {
        //Not implemented
    }

    @Override
    public void onCellInfoChanged(CellRecord rec) {
        //Not implemented
    }

    @Override
    public String getTraceTag() {
        return "Ser";
    }

    @Override
    public String getTraceVersion() {
        return "v{1}";
    }

    @Override
    public TraceBuilder getBuilder() {
        return null;
    }

    /**
     * Closes a delayed record with c{current state}} and appends it to pending. When flushing, the
     * whole pending text goes out as metadata under "Ser" and is then cleared.
     */
    private synchronized void appendAndMaybeFlush(final StringBuilder builder, final boolean doFlush)
    {
        builder.append("c{");
        appendState(builder);
        builder.append("}");
        builder.append("}");
        pending.append(builder);
        if (doFlush) {
            TMCoreMediator.getInstance().addMetadata(getTraceTag(), pending.toString());
            pending.delete(0, pending.length());
            Logger.logInfo("RO.FSLoss", "flushed Storage: " + pending.toString());
        }
    }

    /**
     * Same field layout as the c{} block in appendHeader.
     */
    private void appendState(StringBuilder sb)
    {
        sb.append(cellId).append("|");
        if (roaming)
            sb.append("1|");
        else
            sb.append("0|");
        sb.append(DateUtils.formatTimeWithOffset(lastChangeTime)).append("|");
        sb.append(currentCell.toString()).append("|");
        sb.append(String.valueOf(radio.getNetworkType()));
    }

    /**
     * Current cell state in that layout, without braces.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        appendState(sb);
        return sb.toString();
    }
}
