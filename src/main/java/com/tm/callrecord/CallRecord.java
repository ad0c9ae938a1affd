package com.tm.callrecord;

import android.support.annotation.NonNull;

import com.tm.util.CellSnapshot;
import com.tm.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One phase of a call: its start and end times, mobile traffic counters, signal value and wifi
 * summary, plus the cell events and connect times gathered along the way.
 */
public class CallRecord {

    // timestamps
    private long startTime;
    private long endTime;

    // received byte counters
    private long startRxBytes;
    private long endRxBytes;

    // transmitted byte counters
    private long startTxBytes;
    private long endTxBytes;

    private int startSignal;
    private int endSignal;

    private StringBuilder wifiStartInfo;
    private StringBuilder wifiEndInfo;

    private int callSubState;

    // Array of cell events.
    private ArrayList<CellSnapshot> startCellEvents = new ArrayList<CellSnapshot>();
    // Array of call connect times.
    private List<Long> callConnectTimes;
    // Mobile roaming flag.
    private boolean mobileRoaming;

    /**
     * internal constructor: initializing an idle call record object
     * @param startNetRx position of the reception counts at the beginning
     * @param startNetTx position of the transmission counts at the beginning
     * @param events list of cell events that have accumulated already at the
     *            time of record instantiation
     * @param startSignal value to attach to the record before any update
     */
    CallRecord(long startNetRx, long startNetTx, List<CellSnapshot> events, int startSignal,
                       StringBuilder wifiStartInfo2, int callSubState) {

        // Events are copied into this record's own list. Null means none.
        if (events != null) {
            this.startCellEvents.addAll(events);
        }

        // Times stay -1 until set. End counters and signal begin equal to the start values, so any
        // delta reads 0 until the end is recorded.
        this.startTime = -1;
        this.endTime = -1;

        this.startRxBytes = startNetRx;
        this.endRxBytes = startNetRx;

        this.startTxBytes = startNetTx;
        this.endTxBytes = startNetTx;

        this.startSignal = startSignal;
        this.endSignal = startSignal;

        this.wifiStartInfo = wifiStartInfo2;
        this.wifiEndInfo = null;
        this.callSubState = callSubState;
        this.callConnectTimes = new ArrayList<Long>();
        this.mobileRoaming = false;
    }

    public void setMobileRoaming(boolean roaming) {
        this.mobileRoaming = roaming;
    }

    /**
     * @return the call start time
     */
    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the call end time
     */
    public long getEndTime() {
        return this.endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * @return the call duration in seconds
     */
    public int getDurationSeconds() {
        // Milliseconds are rounded to seconds: start 1000, end 2600 gives 1.6, returned as 2. With
        // only start set at 5000 and end still -1, the result is -5.
        return Math.round((this.endTime - this.startTime) / 1000.0F);
    }

    /**
     * @return initial position of the reception counts
     */
    public long getStartRxBytes() {
        return this.startRxBytes;
    }

    /**
     * @param value final position of the reception counts
     */
    public void setEndRxBytes(long value) {
        this.endRxBytes = value;
    }

    /**
     * @return initial position of the transmission counts
     */
    public long getStartTxBytes() {
        return this.startTxBytes;
    }

    /**
     * @param value final position of the transmission counts
     */
    public void setEndTxBytes(long value) {
        this.endTxBytes = value;
    }

    /**
     * @return the value attached at the beginning
     */
    public int getStartSignal() {
        return this.startSignal;
    }

    public void setEndSignal(int signal) {
        this.endSignal = signal;
    }

    /**
     * @return the wifiStartInfo
     */
    public StringBuilder getWifiStartInfo() {
        return this.wifiStartInfo;
    }

    /**
     * @param wifiEndInfo the wifiEndInfo to set
     */
    public void setWifiEndInfo(StringBuilder wifiEndInfo) {
        this.wifiEndInfo = wifiEndInfo;
    }

    /**
     * Adds a new event at the beginning of the call.
     * @param event the new event as its required by the {@link CallTracker}
     */
    public void addCellEvent(@NonNull CellSnapshot event) {
        startCellEvents.add(event);
    }

    /**
     * Adds a new connect time to the call.
     * @param lastConnectTime the new connect time.
     */
    public void addConnectTime(Long lastConnectTime) {
        this.callConnectTimes.add(lastConnectTime);
    }

    /**
     * debugging method that dumps all interesting details into the
     * string. This method is invoked by the inheriting classes.
     * @param sb the string to dump the content into
     * @param phase the keyword to tell the record to prefer the beginning or
     *            the end
     */
    protected void dumpRecord(StringBuilder sb, String phase) {
        // Only "start" and "end" append anything. phase must not be null.
        if (phase.equals("start")) {
            sb.append("Ts{").append(DateUtils.formatTimeWithOffset(startTime)).append("}");
            sb.append("RBs{").append(startRxBytes).append("}");
            sb.append("TBs{").append(startTxBytes).append("}");
            sb.append("STs{").append(startSignal).append("}");
            if (wifiStartInfo != null) {
                sb.append("Ws{").append(wifiStartInfo).append("}");
            }
            sb.append("WS{").append(this.callSubState).append("}");
            for (CellSnapshot e : startCellEvents)
                e.appendTo(sb);
            if (callConnectTimes.size() > 0) {
                sb.append("CCT{");
                // Connect times are joined with "|", and a trailing "|" follows the last one.
                for (Long element : callConnectTimes) {
                    sb.append(DateUtils.formatTimeWithOffset(element)).append("|");
                }
                sb.append("}");
            }
            // Roaming is written as 1 or 0.
            sb.append("MRAB{").append(mobileRoaming ? "1" : "0").append("}");
        } else if (phase.equals("end")) {
            sb.append("Te{").append(DateUtils.formatTimeWithOffset(endTime)).append("}");
            sb.append("RBe{").append(endRxBytes).append("}");
            sb.append("TBe{").append(endTxBytes).append("}");
            sb.append("STe{").append(endSignal).append("}");
            if (wifiEndInfo != null) {
                sb.append("We{").append(wifiEndInfo).append("}");
            }
        }
    }
}
