package com.tm.monitor;

import android.util.SparseArray;

import com.tm.device.PowerSaveMonitor;
import com.tm.netstate.SystemStats;
import com.tm.prefs.AppPrefs;
import com.tm.telemetry.CellInfoCollector;
import com.tm.usage.apps.AppInfoCollector;
import com.tm.util.DateUtils;
import com.tm.util.MessageFileStore;
import com.tm.y.log.PerformanceTracer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The core's worker, created by {@link TMCoreMediator}: it owns the collectors and builds the
 * trace that goes with each upload.
 */
public class Monitor {

    private final PowerSaveMonitor powerSaveMonitor = new PowerSaveMonitor();

    private final CellInfoCollector signalCollector = new CellInfoCollector();

    /**
     * Packages seen in the traffic polls, by uid.
     */
    private final SparseArray<AppInfoCollector.PackageDetails> appInfoMap = new SparseArray<>();

    Monitor() {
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
     * Appends the stored records (tag{...} each), the API log, the error statistics, the
     * permission state and the personalization state.
     */
    public void appendTrace(StringBuilder sb) {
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
