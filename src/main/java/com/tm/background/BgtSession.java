/*
 * Records short, fine-grained traces of device-wide traffic and turns the traces that qualify into
 * compact text report entries. Once shouldStart sees more than 1,000,000 bytes since the stored
 * baseline, startSession takes a detailed sample. A 200 ms timer chain then appends byte-counter
 * snapshots until about 10 s have passed, after which stopSession builds an e{...} entry from the
 * collected samples. Entries wait in appNames until appendReport wraps them in bgds{...} and drops
 * them. The synchronized entry points and the timer callback share the state, sample list,
 * baseline and hourly session count, while the cell and signal callbacks keep the latest network
 * details that detailed samples copy.
 */
package com.tm.background;

import android.net.TrafficStats;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.listener.CellInfoListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.PackageProvider;
import com.report.tools.ReportTools;
import com.tm.signal.SignalStrength2;
import com.tm.thread.Cancellable;
import com.tm.thread.ThreadPools;
import com.tm.util.CodecUtils;
import com.tm.util.DateUtils;
import com.tm.util.TableBuilder;
import com.tm.util.TrafficTypes;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class BgtSession implements CellInfoListener {
    /**
     * startSession moves IDLE to STARTING, the first tick moves STARTING to RUNNING, and
     * stopSession or markIdle return the session to IDLE.
     */
    public enum SessionState
    {
        UNKNOWN(0),
        IDLE(1),
        STARTING(2),
        RUNNING(3),
        WAITING_FOR_LAST_SAMPLE(4);

        private final int code;

        SessionState(int code) {
            this.code = code;
        }
    }

    /**
     * Samples of the current trace in the order they were taken: the first and last come from
     * createSample and carry app, network and cell details, and the ones between come from
     * snapshot and carry only a timestamp and byte totals.
     */
    private final List<TrafficSample2> samples = new ArrayList<>();
    private long startTime = 0;
    /**
     * Baseline for shouldStart. It starts with zero counters and is replaced by markIdle and by
     * the closing sample of each stopped session.
     */
    private TrafficSample2 startSample = new TrafficSample2();
    /**
     * Per-app source; it is refreshed at session start and read into appStats by createSample.
     */
    private UidTrafficCollector cellTracker = new UidTrafficCollector();
    /**
     * Latest data-capable cell state, signal reading and roaming flag from the listener callbacks,
     * copied into each detailed sample.
     */
    private CellState networkInfo;
    private SignalStrength2 wifiInfo = new SignalStrength2();
    private boolean roaming = false;

    /**
     * Reported sessions keyed by the start of the hour. It holds at most the current hour, because
     * incrementSessionCount clears it when the hour changes.
     */
    private HashMap<Long, Integer> sessionCounts = new HashMap<Long, Integer>(1);
    private SessionState state = SessionState.IDLE;
    /**
     * Finished e{...} entries waiting for appendReport.
     */
    private final List<String> appNames = new ArrayList<>();
    /**
     * Handle of the pending tick, cancelled by stopSession.
     */
    @Nullable
    private Cancellable timer;

    /**
     * A session is blocked once more than 5 have been counted in the current hour, starts only
     * after more than 1,000,000 bytes since the baseline, and is reported only with at least
     * 3,000,000 bytes.
     */
    private static final int MAX_SESSIONS_PER_HOUR = 5;
    private static final int MIN_SESSION_BYTES = 1000 * 1000;
    private static final int MIN_DETAILED_SLOT_BYTES = 3000000;


    /**
     * Seeds the cell state from the telephony service so detailed samples have network details
     * before any callback arrives, then registers for cell and signal callbacks.
     */
    BgtSession()
    {
        networkInfo = ServiceRegistry.getTelephony().getCellLocation();

        TMCoreMediator.getInstance().getListenerHub().addCellInfoListener(this);
    }

    @Override
    public void onCellLocationChanged(CellState cellState)
    {
        // Cell states without data service are ignored, but roaming is refreshed on every
        // callback.
        if (cellState.supportsService(CellRecord.ServiceType.DATA))
            networkInfo = cellState;
        roaming = NetworkHelper.isRoaming();
    }

    @Override
    public void onCellInfoChanged(CellRecord cellInfo) {

    }

    @Override
    public void onSignalStrengthChanged(SignalStrength2 signalStrength)
    {
        // Only signal readings that support data replace the stored one.
        if (signalStrength.supportsType(CellRecord.ServiceType.DATA))
            wifiInfo = signalStrength;
    }

    public synchronized void startSession()
    {
        // Any state other than IDLE is ignored, so overlapping triggers cannot start a second
        // timer chain.
        if (state != SessionState.IDLE) return;
        state = SessionState.STARTING;
        // Refreshes the per-app collector before the opening sample reads it.
        cellTracker.refresh();
        // The 10 s limit is measured on this clock, while the samples use getCurrentTimeMillis.
        startTime = SystemStats.getElapsedRealtime();
        // The opening sample is a detailed one, so reports have app and network data from the
        // start of the trace.
        addSample(createSample());
        scheduleTick();
    }

    public synchronized void stopSession()
    {
        // Acts only in RUNNING; a session still in STARTING, before its first tick, is not stopped
        // here.
        if (state != SessionState.RUNNING) return;
        // Cancelling the pending tick keeps any further snapshot from being appended after the
        // report is built.
        if (timer != null) timer.cancel();
        // The closing detailed sample both ends the trace and becomes the baseline that
        // shouldStart measures the next 1,000,000 bytes against.
        startSample = createSample();
        addSample(startSample);
        buildReport();
        state = SessionState.IDLE;
    }

    private void addSample(TrafficSample2 sample)
    {
        samples.add(sample);
    }

    /**
     * Writes every pending entry as bgds{e{...}e{...}} and empties the queue. With no entries
     * nothing is written, not even the wrapper.
     */
    synchronized void appendReport(StringBuilder sb)
    {
        if (appNames.isEmpty()) {
            return;
        }
        sb.append("bgds{");
        for(String appName : appNames)
            sb.append(appName);
        sb.append("}");
        clearSession();
    }

    /**
     * Entries are always dropped, but samples only when no session is in progress, so a running
     * trace keeps its data.
     */
    private void clearSession() {
        appNames.clear();
        if (state != SessionState.IDLE) return;
        samples.clear();
        state = SessionState.IDLE;
    }

    /**
     * Builds one e{...} entry when the trace qualifies and counts it toward the hourly limit;
     * samples are discarded either way.
     */
    private void buildReport()
    {
        if (hasEnoughTraffic())
        {
            incrementSessionCount();
            // The chosen count of leading samples sets both the n{...} value and the rows of the
            // detailed table.
            int sampleId = pickSampleIndex(4);
            StringBuilder sb = new StringBuilder();
            sb.append("e{");
            // A failure part way through is reported and the partial text is kept, while the
            // finally still closes the e{ brace so the entry stays balanced.
            try
            {
                sb.append("n{").append(sampleId).append("}");
                appendNetworkInfo(sb);
                appendCellInfo(sb);
                appendDetailedSamples(sb, sampleId);
                appendAppStats(sb);
            }
            catch (Exception ex)
            {
                TMCoreMediator.reportError(ex);
            }
            finally
            {
                sb.append("}");
            }
            appNames.add(sb.toString());
        }
        samples.clear();
    }

    /**
     * Requires at least 2 s between the first and last sample and at least 3,000,000 bytes
     * combined. For example, totals rising from 10,000,000 to 12,500,000 over 10 s give 2,500,000
     * bytes, so no report is built.
     */
    private boolean hasEnoughTraffic()
    {
        if (samples.isEmpty()) return false;
        //ignore short sessions
        int size = samples.size();
        TrafficSample2 startSample = samples.get(0);
        TrafficSample2 endSample = samples.get(size - 1);
        if (endSample.timestamp - startSample.timestamp < 2 * 1000) return false;
        //ignore low traffic sessions
        if ((endSample.rxBytes + endSample.txBytes) - startSample.rxBytes - startSample.txBytes < MIN_DETAILED_SLOT_BYTES) return false;
        return true;
    }

    /**
     * Splits the samples into count slots and measures the bytes in each. It returns 0 when count
     * is not positive or there are count samples or fewer.
     */
    private int pickSampleIndex(int count)
    {
        int size = samples.size();
        if (size <= count || count <= 0) return 0;
        int[] indexes = new int[count + 1];
        indexes[0] = 0; //starting sample
        indexes[count] = size - 1; //last sample
        // With 50 samples and count 4, step 12 gives slot bounds 0, 12, 24, 36 and 49; the last
        // slot is longer because of integer division.
        int step = size / count; //sampling step
        for (int i = 1; i < count ; i++) indexes[i] = i * step;
        //counting slot loads
        long[] bytes = new long[count];
        for (int i = 0; i < count; i++)
        {
            bytes[i] += samples.get(indexes[i + 1]).rxBytes - samples.get(indexes[i]).rxBytes;
            bytes[i] += samples.get(indexes[i + 1]).txBytes - samples.get(indexes[i]).txBytes;
        }

        // With count 4, the first slot must carry at least 750,000 bytes, or 0 is returned.
        // Otherwise the first later slot with under half of slot 0's bytes ends the range at its
        // start index: slot bytes 2,000,000, 1,200,000 and 800,000 return indexes[2] = 24. If no
        // slot drops that low, indexes[count] + 1 equals the sample count and the table spans
        // every sample.
        if (bytes[0] < MIN_DETAILED_SLOT_BYTES / count) return 0;

        //picking a suitable slot
        for (int i = 1; i < count; i++)
            if (bytes[0] > 2 * bytes[i]) return indexes[i];
        //staying with the last slot as a fallback
        return indexes[count] + 1;
    }

    /**
     * Counts a reported session for the current clock hour. A new hour clears the older one and
     * starts from 0, so the first session of an hour stores 1.
     */
    private void incrementSessionCount()
    {
        long hourTimestamp = DateUtils.startOfHour(SystemStats.getCurrentTimeMillis());
        if (!sessionCounts.containsKey(hourTimestamp)) {
            sessionCounts.clear();
            sessionCounts.put(hourTimestamp, 0);
        }
        int sessionCount = sessionCounts.get(hourTimestamp);
        sessionCounts.put(hourTimestamp, sessionCount + 1);
    }

    /**
     * Takes a fresh baseline from the current totals and forces IDLE; a running timer chain ends
     * at its next tick because onTick returns without rescheduling when IDLE.
     */
    synchronized void markIdle()
    {
        startSample = snapshot();
        state = SessionState.IDLE;
    }

    synchronized boolean shouldStart()
    {
        return state == SessionState.IDLE
                && isTrafficSignificant(startSample, snapshot());
    }

    /**
     * A session count above 5 for the current hour blocks a start regardless of traffic. For
     * example, a baseline of 4,000,000 rx and 500,000 tx against current totals of 5,200,000 rx
     * and 600,000 tx gives 1,300,000 bytes, which passes.
     */
    private boolean isTrafficSignificant(TrafficSample2 start, TrafficSample2 end)
    {
        if (start == null || end == null) return false;
        // too many sessions already?
        long hourTimestamp = DateUtils.startOfHour(SystemStats.getCurrentTimeMillis());
        if (sessionCounts.containsKey(hourTimestamp)
                && sessionCounts.get(hourTimestamp) > MAX_SESSIONS_PER_HOUR) return false;
        return end.rxBytes - start.rxBytes + end.txBytes - start.txBytes > MIN_SESSION_BYTES;
    }

    private void scheduleTick()
    {
        // Schedules a single tick 200 ms ahead on the computation executor; onTick reschedules
        // itself, giving roughly five snapshots per second.
        timer = ThreadPools.getComputationExecutor().schedule(new Runnable()
        {
            @Override
            public void run()
            {
                onTick();
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    private synchronized void onTick() {
        // Returns without rescheduling when the session was idled meanwhile, which ends the chain.
        if (state == SessionState.IDLE) return;
        // The first tick promotes STARTING to RUNNING, which is what lets stopSession act.
        state = SessionState.RUNNING;
        addSample(snapshot());
        // Compares the absolute gap; once it exceeds 10 s, the session stops inside this call
        // while the same lock is held.
        if (Math.abs(SystemStats.getElapsedRealtime() - startTime) > 10 * 1000) {
            stopSession();
        } else {
            // rescheduling the timer
            scheduleTick();
        }
    }

    /**
     * Detailed sample: byte totals plus per-app stats, the data-connection flag and the latest
     * cell, operator, roaming and signal data. A missing operator becomes an empty label, and a
     * missing signal reading becomes empty text.
     */
    private TrafficSample2 createSample()
    {
        TrafficSample2 sample = snapshot();
        sample.appStats = cellTracker.snapshot();
        sample.dataConnected = NetworkHelper.isMobileNetwork(false);
        sample.networkInfo = networkInfo;
        sample.cellLabel = networkInfo.getOperator() != null ? networkInfo.getOperator().getOperator() : "";
        sample.roaming = roaming;
        sample.cellInfo = wifiInfo != null ? wifiInfo.toLogString() : "";
        sample.networkType = networkInfo.getRadioType();
        return sample;
    }

    /**
     * Light sample holding only the wall-clock time and device-wide rx and tx totals; every other
     * field keeps the TrafficSample2 defaults.
     */
    private TrafficSample2 snapshot() {
        TrafficSample2 sample = new TrafficSample2();
        sample.timestamp = SystemStats.getCurrentTimeMillis();
        sample.rxBytes = TrafficStats.getTotalRxBytes();
        sample.txBytes = TrafficStats.getTotalTxBytes();
        return sample;
    }

    /**
     * Appends the signal text of the earliest and latest samples that have any; plain snapshots
     * leave cellInfo null and are skipped. Samples that share a timestamp overwrite each other in
     * the map, and the later one is kept.
     */
    private void appendCellInfo(StringBuilder sb)
    {
        if (samples.isEmpty()) return;
        TreeMap<Long, TrafficSample2> cells = new TreeMap<Long, TrafficSample2>();
        for(TrafficSample2 sample : samples)
            if (sample.cellInfo != null)
                cells.put(sample.timestamp, sample);

        if (!cells.isEmpty()) {
            appendCellEntry(sb, cells.firstEntry());
            appendCellEntry(sb, cells.lastEntry());
        }
    }

    private void appendCellEntry(StringBuilder sb, Map.Entry<Long, TrafficSample2> entry)
    {
        if (entry == null) return;
        sb.append(entry.getValue().cellInfo);
    }

    /**
     * Writes nwi entries for the earliest and latest samples. Plain snapshots keep the non-null
     * networkInfo and cellLabel defaults, so they pass this filter too.
     */
    private void appendNetworkInfo(StringBuilder sb)
    {
        if (samples.isEmpty()) return;
        TreeMap<Long, TrafficSample2> netInfo = new TreeMap<Long, TrafficSample2>();
        for(TrafficSample2 sample : samples)
            if (sample.networkInfo != null && sample.cellLabel != null)
                netInfo.put(sample.timestamp, sample);

        if (!netInfo.isEmpty()) {
            appendNetworkEntry(sb, netInfo.firstEntry());
            appendNetworkEntry(sb, netInfo.lastEntry());
        }
    }

    /**
     * Format: nwi{time|cell state text|operator|roaming 0/1|network type|data connected 0/1}.
     */
    private void appendNetworkEntry(StringBuilder sb, Map.Entry<Long, TrafficSample2> entry)
    {
        if (entry == null) return;
        sb.append("nwi{");
        sb.append(DateUtils.formatTimeWithOffset(entry.getValue().timestamp));
        sb.append("|");
        sb.append(entry.getValue().networkInfo);
        sb.append("|");
        sb.append(entry.getValue().cellLabel);
        sb.append("|");
        if (entry.getValue().roaming)
            sb.append("1");
        else
            sb.append("0");
        sb.append("|");
        sb.append(entry.getValue().networkType).append("|");
        sb.append(entry.getValue().dataConnected ? "1" : "0");
        sb.append("}");
    }

    /**
     * Appends dt{first time} and a DetailedBGT table of step deltas over samples 0 to sampleId-1,
     * each column as big-endian binary in unwrapped Base64. For example, samples at 1,000 and
     * 1,200 ms with rx 5,000 and 9,000 give a row of 200 ms and 4,000 bytes.
     */
    private void appendDetailedSamples(StringBuilder sb, int sampleId)
    {
        if (samples.isEmpty()) return;
        ByteArrayOutputStream oDiffTS = null;
        ByteArrayOutputStream oTotalRx = null;
        ByteArrayOutputStream oTotalTx = null;
        DataOutputStream dsDiffTS = null;
        DataOutputStream dsTotalRx = null;
        DataOutputStream dsTotalTx = null;
        // A failure is reported, and whatever was already appended stays in sb.
        try
        {
            sb.append("dt{");
            sb.append(DateUtils.formatTimeWithOffset(samples.get(0).timestamp));
            sb.append("}");
            // Initial buffer sizes allow 2 bytes per time delta and 4 bytes per rx or tx delta.
            oDiffTS = new ByteArrayOutputStream(sampleId * 2);
            oTotalRx = new ByteArrayOutputStream(sampleId * 4);
            oTotalTx = new ByteArrayOutputStream(sampleId * 4);
            dsDiffTS = new DataOutputStream(oDiffTS);
            dsTotalRx = new DataOutputStream(oTotalRx);
            dsTotalTx = new DataOutputStream(oTotalTx);

            for(int i = 1; i < sampleId; i++)
            {
                long diffTS = samples.get(i).timestamp - samples.get(i - 1).timestamp;
                long totalRx = samples.get(i).rxBytes - samples.get(i - 1).rxBytes;
                long totalTx = samples.get(i).txBytes - samples.get(i - 1).txBytes;
                // writeShort keeps the low 16 bits to match the ui16 column, and the rx and tx
                // deltas keep 32 bits for the i32 columns.
                dsDiffTS.writeShort((int)diffTS);
                dsTotalRx.writeInt((int)totalRx);
                dsTotalTx.writeInt((int)totalTx);
            }
            dsDiffTS.flush();
            dsTotalRx.flush();
            dsTotalTx.flush();

            TableBuilder table = new TableBuilder("DetailedBGT", sampleId, 0, 0);
            table.addColumn("Timestamp", "ms", "ui16", Base64.encodeToString(oDiffTS.toByteArray(), Base64.NO_WRAP));
            table.addColumn("Rx", "bytes", "i32", Base64.encodeToString(oTotalRx.toByteArray(), Base64.NO_WRAP));
            table.addColumn("Tx", "bytes", "i32", Base64.encodeToString(oTotalTx.toByteArray(), Base64.NO_WRAP));
            table.appendTo(sb);
        }
        catch (Exception ex)
        {
            TMCoreMediator.reportError(ex);
        }
        finally
        {
            CodecUtils.closeQuietly(oDiffTS);
            CodecUtils.closeQuietly(oTotalRx);
            CodecUtils.closeQuietly(oTotalTx);
            CodecUtils.closeQuietly(dsDiffTS);
            CodecUtils.closeQuietly(dsTotalRx);
            CodecUtils.closeQuietly(dsTotalTx);
        }

    }

    /**
     * Uses the earliest and latest samples with non-empty app stats, which in a session are the
     * opening and closing detailed samples. With fewer than two distinct timestamps, nothing is
     * written.
     */
    private void appendAppStats(StringBuilder sb)
    {
        if (samples.isEmpty()) return;
        TreeMap<Long, TrafficSample2> appStats = new TreeMap<Long, TrafficSample2>();
        for (TrafficSample2 sample : samples)
            if (sample.appStats != null && !sample.appStats.isEmpty())
                appStats.put(sample.timestamp, sample);

        if (appStats.size() > 1) {
            TrafficSample2 firstEntry = appStats.firstEntry().getValue();
            TrafficSample2 lastEntry = appStats.lastEntry().getValue();
            //finding the busiest app
            Integer busiestAppId = findTopApp(firstEntry, lastEntry);
            if (busiestAppId != null) {
                appendAppDetail(sb, firstEntry, busiestAppId);
                appendAppDetail(sb, lastEntry, busiestAppId);
            }
        }
    }

    /**
     * Returns the uid with the largest rx+tx growth among uids present in both samples, or null
     * when none grew; with equal growth, the first one met in map order wins. For example, uid A
     * growing 3,000,000 and uid B growing 500,000 returns A.
     */
    private Integer findTopApp(TrafficSample2 first, TrafficSample2 last)
    {
        Integer result = null;
        long maxLoad = 0;
        for (Map.Entry<Integer, TrafficSample> entry : last.appStats.entrySet())
        {
            if (first.appStats.containsKey(entry.getKey()))
            {
                TrafficSample oldSample = first.appStats.get(entry.getKey());
                long appLoad = entry.getValue().rxBytes - oldSample.rxBytes + entry.getValue().txBytes - oldSample.txBytes;
                if (appLoad > maxLoad)
                {
                    result = entry.getKey();
                    maxLoad = appLoad;
                }
            }
        }
        return result;
    }

    /**
     * Writes app{dt{time} DetailedBGT_Apps table} with the uid's name and its absolute rx and tx
     * counters from that sample, not deltas. It returns before opening app{ when no package
     * provider exists.
     */
    private void appendAppDetail(StringBuilder sb, TrafficSample2 entry, int uid)
    {
        if (samples.isEmpty()) return;
        PackageProvider packages = ServiceRegistry.getPackages();
        if (packages == null) return;
        ByteArrayOutputStream oPackageNames = null;
        ByteArrayOutputStream oTotalRx = null;
        ByteArrayOutputStream oTotalTx = null;
        DataOutputStream dsPackageNames = null;
        DataOutputStream dsTotalRx = null;
        DataOutputStream dsTotalTx = null;
        // From here on, the finally closes the brace even when a step fails.
        sb.append("app{");

        try
        {
            int size = samples.size();
            oPackageNames = new ByteArrayOutputStream();
            oTotalRx = new ByteArrayOutputStream(4 * size);
            oTotalTx = new ByteArrayOutputStream(4 * size);
            dsPackageNames = new DataOutputStream(oPackageNames);
            dsTotalRx = new DataOutputStream(oTotalRx);
            dsTotalTx = new DataOutputStream(oTotalTx);

            sb.append("dt{").append(DateUtils.formatTimeWithOffset(entry.timestamp)).append("}");
            int nAppCount = 0;
            if (entry.appStats != null)
            {
                // When called from appendAppStats the uid is present, since findTopApp only picks
                // uids found in both samples; otherwise the table is omitted and an empty
                // app{dt{...}} remains.
                if (entry.appStats.containsKey(uid))
                {
                    nAppCount = 1;
                    TrafficSample oSample = entry.appStats.get(uid);
                    // writeUTF prefixes the name with its two-byte length, which the utf8 column
                    // carries.
                    dsPackageNames.writeUTF(
                            ReportTools.escapeBraces(
                                    TrafficTypes.getTypeName(
                                            packages.getNameForUid2(oSample.uid), oSample.uid)));
                    dsTotalRx.writeInt((int)oSample.rxBytes);
                    dsTotalTx.writeInt((int)oSample.txBytes);
                }
            }
            dsPackageNames.flush();
            dsTotalRx.flush();
            dsTotalTx.flush();
            if (nAppCount > 0)
            {
                TableBuilder table = new TableBuilder("DetailedBGT_Apps", nAppCount, 0, 0);
                table.addColumn("PackageName", "", "utf8", Base64.encodeToString(oPackageNames.toByteArray(), Base64.NO_WRAP));
                table.addColumn("Rx", "bytes", "i32", Base64.encodeToString(oTotalRx.toByteArray(), Base64.NO_WRAP));
                table.addColumn("Tx", "bytes", "i32", Base64.encodeToString(oTotalTx.toByteArray(), Base64.NO_WRAP));
                table.appendTo(sb);
            }
        }
        catch (Exception ex)
        {
            TMCoreMediator.reportError(ex);
        }
        finally
        {
            sb.append("}");
            CodecUtils.closeQuietly(oPackageNames);
            CodecUtils.closeQuietly(oTotalRx);
            CodecUtils.closeQuietly(oTotalTx);
            CodecUtils.closeQuietly(dsPackageNames);
            CodecUtils.closeQuietly(dsTotalRx);
            CodecUtils.closeQuietly(dsTotalTx);
        }
    }
}
