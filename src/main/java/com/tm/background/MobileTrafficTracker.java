/*
 * Accumulates mobile bytes received and sent per cell key and per hour of the day, and writes them
 * as a report. Each sample call takes the change in the device's mobile traffic counters since the
 * previous call and adds it to the counter for the current key and hour, while cell location
 * callbacks keep that key up to date. When a sample with traffic falls on a different day of the
 * year than the previous sample, that day's map moves onto a history stack. appendReport writes
 * the current day and then every stored day, keeping one busiest key per hour, and empties both.
 */
package com.tm.background;

import android.net.TrafficStats;
import android.util.Pair;
import android.util.SparseArray;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.listener.CellInfoListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.TelephonyProvider;
import com.tm.signal.SignalStrength2;
import com.tm.util.CellSnapshot;
import com.tm.util.DateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Stack;

public class MobileTrafficTracker implements CellInfoListener {
    private final TelephonyProvider monitor = ServiceRegistry.getTelephony();
    /**
     * Counter values at the previous sample; the constructor seeds them so the first sample counts
     * only traffic since construction.
     */
    long lastRxBytes = 0;
    long lastTxBytes = 0;
    /**
     * Time of the previous sample, compared against calendar2, the time of the current sample, to
     * detect a change of day.
     */
    private GregorianCalendar calendar;
    private GregorianCalendar calendar2 = new GregorianCalendar();
    CellSnapshot currentKey;

    public MobileTrafficTracker() {
        calendar = new GregorianCalendar();
        lastRxBytes = TrafficStats.getMobileRxBytes();
        lastTxBytes = TrafficStats.getMobileTxBytes();
        currentKey = new CellSnapshot();
        // Registers itself so cell location changes reach currentKey from now on.
        TMCoreMediator.getInstance().getListenerHub().addCellInfoListener(this);
    }

    HashMap<CellSnapshot, SparseArray<TrafficCounter>> hourlyStats = new HashMap<>();
    Stack<Pair<Long, HashMap<CellSnapshot, SparseArray<TrafficCounter>>>> history = new Stack<>();

    @Override
    public void onCellLocationChanged(CellState state) {
        try {
            // The key changes only for cells that support data service; otherwise traffic keeps
            // being booked under the last such cell.
            if (state.supportsService(CellRecord.ServiceType.DATA)) {
                boolean roaming = NetworkHelper.isRoaming();
                currentKey.update(state, roaming);
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    /**
     * This method is called on every main sample cycle and collects
     * data usage counters on an hourly basis.
     */
    public void sample(int period) {
        try {
            long rxNow = TrafficStats.getMobileRxBytes();
            long txNow = TrafficStats.getMobileTxBytes();
            long rxTraffic = rxNow - lastRxBytes;
            long txTraffic = txNow - lastTxBytes;
            calendar2.setTimeInMillis(SystemStats.getCurrentTimeMillis());
            // Samples without traffic create no entries, and the day check runs only here, so a
            // day with no traffic is never pushed as an empty map.
            if (rxTraffic > 0 || txTraffic > 0) {
                rotateDay();
                SparseArray<TrafficCounter> curData = statsFor(currentKey);
                // Example: a sample at 14:05 with 3000 bytes received adds 3000 to hour 14 of the
                // current key.
                Integer hour = calendar2.get(Calendar.HOUR_OF_DAY);
                TrafficCounter counter = curData.get(hour);

                if (counter == null) {
                    counter = new TrafficCounter();
                    curData.put(hour, counter);
                }
                counter.rxScore += rxTraffic;
                counter.txScore += txTraffic;
            }
            // Baselines move forward on every sample, traffic or not, so no bytes are counted
            // twice.
            lastRxBytes = rxNow;
            lastTxBytes = txNow;
            // Updated after the day check so the next rotateDay compares against this sample's
            // day.
            calendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());

        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    public void appendReport(StringBuilder report) {
        // With no traffic on the current day nothing is written, and any stacked days wait for a
        // later call.
        if (report == null || hourlyStats.size() == 0)
            return;

        final int VERSION = 3;
        report.append("BGCT").append("{");
        report.append("v{").append(VERSION).append("}");
        report.append("e{");
        report.append("dt{").append(DateUtils.formatTimeWithOffset(SystemStats.getCurrentTimeMillis())).append("}");
        appendHourly(report, hourlyStats);
        report.append("}");

        // The stack pops newest first, so stored days follow the current one from most recent to
        // oldest.
        while (!history.isEmpty()) {
            Pair<Long, HashMap<CellSnapshot, SparseArray<TrafficCounter>>> item = history.pop();
            report.append("e{");
            report.append("dt{").append(DateUtils.formatTimeWithOffset(item.first)).append("}");
            appendHourly(report, item.second);
            report.append("}");
        }
        report.append("}");
        // Clearing here, together with popping the whole stack, means each hour's traffic is
        // reported once.
        this.hourlyStats.clear();
    }

    private void rotateDay() {
        if (calendar2.get(Calendar.DAY_OF_YEAR) != calendar.get(Calendar.DAY_OF_YEAR)) {
            Pair<Long, HashMap<CellSnapshot, SparseArray<TrafficCounter>>> item =
                    new Pair<>(calendar.getTimeInMillis(), hourlyStats);
            history.push(item);
            hourlyStats = new HashMap<>();
        }
    }

    private SparseArray<TrafficCounter> statsFor(CellSnapshot keyNode) {
        SparseArray<TrafficCounter> result = hourlyStats.get(keyNode);
        if (result != null)
            return result;

        // A copy is stored because currentKey is the same object that onCellLocationChanged keeps
        // updating, and a key that changed inside the map could no longer be found.
        CellSnapshot key = new CellSnapshot();
        key.copyFrom(keyNode);
        result = new SparseArray<>();
        hourlyStats.put(key, result);
        return result;
    }

    private void appendHourly(StringBuilder report, HashMap<CellSnapshot, SparseArray<TrafficCounter>> hourlyByKey) {
        TrafficCounter best = null;
        CellSnapshot bestKey = null;
        TrafficCounter cur = null;

        // For each hour only the key whose counter isBusierThan the others is reported; hours with
        // no counter under any key produce no entry.
        for (int hour=0; hour<24; hour++) {
            for (CellSnapshot key : hourlyByKey.keySet()) {
                TrafficCounter v = hourlyByKey.get(key).get(hour);
                if (best == null && v != null) {
                    best = v; bestKey = key;
                } else if (v != null && v.isBusierThan(best)) {
                    best = v; bestKey = key;
                }
            }
            if (best != null && bestKey != null) {
                report.append("e{");
                report.append("h{").append(hour).append("}");
                report.append("t{").append(best.rxScore);
                report.append("#").append(best.txScore).append("}");
                report.append("c{");
                report.append(bestKey.toString());
                report.append("}");
                report.append("}");
            }
            best = null; cur = null; bestKey = null;
        }
    }

    @Override
    public void onSignalStrengthChanged(SignalStrength2 signalStrength2) {
    }

    @Override
    public void onCellInfoChanged(CellRecord streamCellRecord) {
    }
}
