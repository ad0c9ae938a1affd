package com.tm.monitor;

import android.util.SparseArray;

import com.tm.device.PowerSaveMonitor;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.prefs.AppPrefs;
import com.tm.ril.cache.RilLogTrace;
import com.tm.scheduler.Scheduler;
import com.tm.signal.SignalHistogramTrace;
import com.tm.telemetry.CellInfoCollector;
import com.tm.thread.ThreadPools;
import com.tm.usage.apps.AppInfoCollector;
import com.tm.util.DateUtils;
import com.tm.util.MessageFileStore;
import com.tm.util.MessageStore;
import com.tm.y.log.PerformanceTracer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The core's worker, created by {@link TMCoreMediator}: it owns the collectors and builds the
 * trace that goes with each upload.
 */
public class Monitor implements Scheduler.ScheduleListener {

    /**
     * The id of the worker's periodic wake-up, and its period (the shortest a periodic job has).
     */
    static final int WAKE_UP_ID = 1;
    static final long WAKE_UP_PERIOD_MS = 15 * 60 * 1000L;

    private Scheduler scheduler;

    private final PowerSaveMonitor powerSaveMonitor = new PowerSaveMonitor();

    private final CellInfoCollector signalCollector = new CellInfoCollector();

    // Radio state: signal histograms (they follow the screen state) and the RIL event log.
    private final SignalHistogramTrace signalHistogramTrace = new SignalHistogramTrace();
    private final RilLogTrace rilLogTrace = new RilLogTrace();

    /**
     * Packages seen in the traffic polls, by uid.
     */
    private final SparseArray<AppInfoCollector.PackageDetails> appInfoMap = new SparseArray<>();

    Monitor() {
        ThreadPools.getComputationExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                rilLogTrace.start();
            }
        });
    }

    /**
     * Starts the collection, in state ACTIVE.
     */
    synchronized void start() {
        if (scheduler != null) {
            return;
        }
        scheduler = Scheduler.create();
        scheduler.addListener(this);
        scheduler.schedulePeriodic(WAKE_UP_ID, WAKE_UP_PERIOD_MS);
    }

    /**
     * Stops the collection, in every state but ACTIVE.
     */
    synchronized void stop() {
        if (scheduler == null) {
            return;
        }
        scheduler.cancel();
        scheduler = null;
    }

    synchronized boolean isRunning() {
        return scheduler != null;
    }

    /**
     * The periodic wake-up: the collectors' samples, then the daily message when it is due.
     */
    @Override
    public void onFired(int alarmId) {
        sendTraceIfDue();
    }

    /**
     * The daily message goes out once the interval of the current network (Wi-Fi or mobile) has
     * passed since the last one.
     */
    private void sendTraceIfDue() {
        TmConfiguration config = TMCoreMediator.getConfig();
        long hours = NetworkHelper.isWifiConnected() ? config.getTxIntervalWifiHours() : config.getTxIntervalMobileHours();
        if (SystemStats.getCurrentTimeMillis() - AppPrefs.getDailyMsgPacked() >= hours * 60 * 60 * 1000L) {
            requestSendTrace();
        }
    }

    /**
     * Data saver on a metered network keeps the radio from background use.
     */
    public boolean isRadioRestricted() {
        return powerSaveMonitor.isEnabled();
    }

    public CellInfoCollector getSignalCollector() {
        return signalCollector;
    }

    public SparseArray<AppInfoCollector.PackageDetails> getAppInfoMap() {
        return appInfoMap;
    }

    /**
     * Appends the trace sources (tag{version...} each), the stored records (tag{...} each), the API log, the error statistics, the
     * permission state and the personalization state.
     */
    public void appendTrace(StringBuilder sb) {
        for (TraceSource source : TMCoreMediator.getInstance().getTraceSources().getAll()) {
            TraceSource.TraceBuilder builder = source.getBuilder();
            if (builder != null) {
                sb.append(source.getTraceTag()).append("{").append(source.getTraceVersion())
                        .append(builder.buildSummary()).append("}");
            }
        }
        signalHistogramTrace.appendTo(sb);
        rilLogTrace.fetchStoredLog();
        rilLogTrace.appendLogState(sb, SystemStats.getCurrentTimeMillis());
        byte[] metadata = MessageFileStore.readFile(TMCoreMediator.METADATA_FILE);
        if (metadata != null && metadata.length > 0) {
            HashMap<String, ByteArrayOutputStream> records = MessageFileStore.decodeRecords(metadata);
            for (Map.Entry<String, ByteArrayOutputStream> record : records.entrySet()) {
                sb.append(record.getKey()).append("{").append(record.getValue()).append("}");
            }
        }
        PerformanceTracer.dump(sb);
        TMCoreMediator.appendErrors(sb);
        TMCoreMediator.getPingManager().appendState(sb);
        TMCoreMediator.getInstance().getDataUsageTracker().appendState(sb);
        TMCoreMediator.getInstance().getSessionInfo().appendTo(sb);
    }

    /**
     * Counts the failed incident sends of the current day.
     */
    public void incrementDailyCount() {
        long now = SystemStats.getCurrentTimeMillis();
        int count = AppPrefs.getMessagesCount();
        if (DateUtils.startOfDay(AppPrefs.getMessagesTimestamp()) != DateUtils.startOfDay(now)) {
            count = 0;
        }
        AppPrefs.setMessagesCount(count + 1);
        AppPrefs.setMessagesTimestamp(now);
    }

    /**
     * An incident went out: the current trace follows it.
     */
    public void requestSendTrace() {
        TMCoreMediator.getInstance().requestTransmit(null);
    }
}
