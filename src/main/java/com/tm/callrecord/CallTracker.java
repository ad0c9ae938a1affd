package com.tm.callrecord;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.tm.autotest.AutoTestController2;
import com.tm.autotest.CallEvent;
import com.tm.autotest.CallEvent.CallEventType;
import com.tm.autotest.CallGenerator;
import com.tm.autotest.CallTicket;
import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.cell.identity.CdmaCellIdentity;
import com.tm.cell.identity.CellIdentity;
import com.tm.cell.identity.GsmCellIdentity;
import com.tm.cell.identity.LteCellIdentity;
import com.tm.cell.identity.WcdmaCellIdentity;
import com.tm.config.FeatureFlags;
import com.tm.listener.AudioModeListener;
import com.tm.listener.CellInfoListener;
import com.tm.listener.ListenerHub;
import com.tm.listener.VolteSscListener;
import com.tm.location.LocationTrafficMediator;
import com.tm.location.LocationTrafficMediator.PlaceType;
import com.tm.monitor.EngineEvent;
import com.tm.monitor.EngineEvent.EventType;
import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.TmConfiguration;
import com.tm.monitor.TraceSource;
import com.tm.monitor.TraceSource.TraceBuilder;
import com.tm.ril.cache.RilEventBatch;
import com.tm.ril.cache.RilLogTrace;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.report.tools.MessageEncoder;
import com.tm.signal.SignalStrength2;
import com.tm.prefs.AppPrefs;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.TelephonyProvider;
import com.tm.telemetry.CellInfoCollector;
import com.tm.thread.Cancellable;
import com.tm.thread.ThreadPools;
import com.tm.util.CellSnapshot;
import com.tm.util.Logger;
import com.tm.wifi.WifiCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Class that tracks the changes of the phone
 */
public class CallTracker implements TraceSource, VolteSscListener, AudioModeListener, CellInfoListener {

    /** Synchronize access to call log **/
    private final Object callsLock = new Object();
    /** Synchronize access to signal strength classes **/
    private final Object signalLock = new Object();
    /** Synchronize telephony events **/
    private final Object eventLock = new Object();

    /** Enumerates consecutive call parts */
    enum CallPhase {UNKNOWN(-1), PRECALL(0), INCALL(1), POSTCALL(2), CLOSED(3);
        private final int code;
        private CallPhase(int c) {
            this.code = c;
        }
    }

    private final Monitor monitor;
    private final WifiCollector networkStats;

    private final TelephonyProvider telephonyInfo;

    private LocationTrafficMediator phoneState;
    /** The current call. There must be only one call of every kind */
    private CallRecord2 currentCall = new CallRecord2(PlaceType.SPENT_OUT);
    /** The array of postCalls collected. Handles also overlapping postCalls */
    private TreeMap<Long, CallRecord2> callsByTime = new TreeMap<Long, CallRecord2>();
    private List<CallRecord2> completedCalls = new ArrayList<CallRecord2>();

    /** Keeps track of the previous onSignalChanged call to fill the history */
    private SignalStrength2 signalStrength = null;

    /** last call state of the phone: RINGING? CALL? IDLE? */
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    private int networkType;

    private Cancellable scheduledTask;

    /**
     * hashed MSISDN parameters holding information about the last call and the
     * duration of the last call
     */
    private String lastCallIdentity = null;
    private long lastCallTime = -1;
    private int lastSequence = 0;

    /** started together with the tracker and keeps logging */
    private final RilLogTrace cellTracker;

    /** snapshot of the interesting part of the signal records in log format */
    private final CallLogTracker signalTracker;

    private final String idPattern;

    /**
     * Constructor
     */
    public CallTracker(Context context,  TelephonyProvider provider,
            @NonNull Monitor monitor, WifiCollector wifiStats, LocationTrafficMediator phoneStateMachine) {
        this.telephonyInfo = provider;
        this.networkType = telephonyInfo.getServiceState().getStateOrDefault(0);
        this.monitor = monitor;
        this.networkStats = wifiStats;
        this.phoneState = phoneStateMachine;

        // Restores the previous call's identity, time and sequence from preferences, so the redial
        // check in fillCallRecord also works across restarts.
        this.lastCallTime = AppPrefs.getLastNrHashTimestamp();
        this.lastCallIdentity = AppPrefs.getLastNrHash();
        this.lastSequence = AppPrefs.getLastCallDuration();

        // Returned as the version tag by getVersion.
        this.idPattern = "v{12}";

        ListenerHub hub = TMCoreMediator.getInstance().getListenerHub();
        hub.addCellInfoListener(this);
        hub.addVolteSscListener(this);

        cellTracker = new RilLogTrace();
        signalTracker = new CallLogTracker();

        // The snapshot runs before the RIL log starts, and both run on the computation executor
        // rather than on the constructor's thread.
        ThreadPools.getComputationExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                recordSnapshot();
                cellTracker.start();
            }
        });
    }

    @SuppressLint("NewApi")
    private void pollCellInfo(final long currentDelay) {
        // From API 18 all visible cells are polled. Older devices only report the serving cell's
        // location.
        if (ServiceRegistry.getSdkVersion() >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // API18.JB.4.3 access to cell info can be achieved by polling using
            // getAllCellInfo
            updateCellInfo(ServiceRegistry.getTelephony().getAllCellInfo());
        } else {
            // store the cell identity
            updateCellId(CellIdentity.fromCellLocation(ServiceRegistry.getTelephony().getCellLocation().getLocation()));
        }

        // cap the polling interval
        final long newDelay = Math.min(currentDelay * 2, 3000);
        // The poll keeps rescheduling itself until cancelScheduled runs or a new
        // scheduleDelayedPoll replaces it.
        scheduleDelayedPoll(newDelay);
    }

    private void recordSnapshot() {
        this.signalTracker.loadCallLog(true);
        final TreeMap<Long, CallLogEntry> entries = this.signalTracker.getEntries();
        // A log with a single entry, or none, produces no record and no scan.
        if (entries != null && entries.size() > 1) {
            CallLogEntry current = entries.lastEntry().getValue();

            CallRecord2 outgoing = new CallRecord2(PlaceType.SPENT_OUT);
            outgoing.setCellHistory(entries);
            outgoing.setCellRecord(current);
            if (completedCalls != null) {
                completedCalls.add(outgoing);
            }

            monitor.scheduleScan();
        }
    }

    /**
     * Unwind special long live end-phase calls
     */
    public void finishStaleCalls() {
        // Keys are the timestamps at which calls went idle. Past 1 s a record is filled once. Past
        // 60 s it is closed, logged and removed.
        if (callsByTime == null) {
            return;
        }

        synchronized (callsLock) {
            List<Long> removals = new ArrayList<Long>();

            long now = SystemStats.getElapsedRealtime();
            for (Long key : callsByTime.keySet()) {
                // check validity of entry
                if (null == key) {
                    continue;
                }

                // finishing the special call as soon as possible
                long age = Math.abs(now - key);
                if (age >= 1000L) {
                    // get the entry
                    CallRecord2 callRecord = callsByTime.get(key);
                    // A missing record skips the rest of this pass for that key, including the
                    // one-minute cleanup.
                    if (callRecord == null) {
                        continue;
                    }

                    // only fill records that were not filled yet
                    if ((callRecord.getCellRecord() == null) && (callRecord.getCellIdentity() == null)) {
                        // get first and last timestamp
                        long firstStamp = callRecord.getStartTime();
                        // A record whose start time is still -1 is skipped for this whole pass,
                        // including the one-minute cleanup.
                        if (firstStamp == -1) {
                            continue;
                        }
                        long callEnd = callRecord.getEndTime();
                        long finishedElapsedTs = callRecord.toAdjustedTime(key);

                        fillCallRecord(callRecord, firstStamp, finishedElapsedTs, callEnd);
                        if (completedCalls != null) {
                            completedCalls.add(callRecord);
                        }

                        TmConfiguration config = TMCoreMediator.getConfig();
                        // A scan is scheduled only when a configuration exists and reports TmPlus.
                        if (config == null || !config.isTmPlus()) {
                            // don't schedule a scan
                        } else if (monitor != null) {
                            monitor.scheduleScan();
                        }

                        logStatsRecord(finishedElapsedTs, callRecord);
                    }
                }

                // clean up after 1 minute
                if (age >= 60000L) {
                    // get the entry
                    CallRecord2 callRecord = callsByTime.get(key);
                    if (callRecord == null) {
                        continue;
                    }

                    // Stats are closed before logging, so the logged record carries its end
                    // values.
                    saveCallStats(callRecord);

                    // cancel the pending cell poll
                    cancelScheduled();

                    logCallRecord(callRecord);
                    removals.add(key);
                }
            }

            // Keys are removed only after the loop, because changing the TreeMap while iterating
            // its key set would throw ConcurrentModificationException.
            for (Long removal : removals) {
                if (callsByTime.containsKey(removal)) {
                    callsByTime.remove(removal);
                }
            }
        }
    }

    private void saveCallStats(CallRecord2 callRecord) {
        long time = SystemStats.getElapsedRealtime();
        // The end time is stored relative to the record, like all other timestamps it holds.
        long elapsedTime = callRecord.toAdjustedTime(time);
        callRecord.getPostCall().setEndTime(elapsedTime);
        callRecord.getPostCall().setEndRxBytes(TrafficStats.getMobileRxBytes());
        callRecord.getPostCall().setEndTxBytes(TrafficStats.getMobileTxBytes());

        callRecord.getPostCall().setWifiEndInfo(networkStats.getScanSummary());
        // The end signal field receives the current network type value.
        callRecord.getPostCall().setEndSignal(networkType);

        // The CLOSED phase excludes the record from the later POSTCALL-only updates.
        callRecord.setPhase(CallPhase.CLOSED);
    }

    private void scheduleDelayedPoll(final long delay) {
        // Any pending poll is cancelled first, so at most one poll is scheduled at a time.
        cancelScheduled();

        this.scheduledTask = ThreadPools.getComputationExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                pollCellInfo(delay);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void cancelScheduled() {
        if (this.scheduledTask != null) {
            this.scheduledTask.cancel();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void updateCellInfo(List<CellInfo> info) {
        // An entry of an unrecognised type reuses the previous identity, or an empty one for the
        // first entry. Every entry, not only the serving cell, is passed on.
        CellIdentity cid = new CellIdentity();
        for (CellInfo entry : info) {
            if (entry instanceof CellInfoGsm) {
                CellInfoGsm tmp = (CellInfoGsm) entry;
                cid = new GsmCellIdentity(tmp.getCellIdentity());
            } else if (entry instanceof CellInfoWcdma) {
                CellInfoWcdma tmp = (CellInfoWcdma) entry;
                cid = new WcdmaCellIdentity(tmp.getCellIdentity());
            } else if (entry instanceof CellInfoLte) {
                CellInfoLte tmp = (CellInfoLte) entry;
                cid = new LteCellIdentity(tmp.getCellIdentity());
            } else if (entry instanceof CellInfoCdma) {
                CellInfoCdma tmp = (CellInfoCdma) entry;
                cid = new CdmaCellIdentity(tmp.getCellIdentity());
            }

            updateCellId(cid);
        }
    }

    /**
     * Each sample goes to the current call and to every pending post call.
     */
    private void updateCellId(CellIdentity cellLocation) {
        if (currentCall != null)
            currentCall.addSample(cellLocation);

        if (callsByTime != null) {
            for (CallRecord2 c : callsByTime.values()) {
                c.addSample(cellLocation);
            }
        }
    }

    private void fillCallRecord(final CallRecord2 record, final long firstStamp, final long finishedElapsedTs, final long callEnd) {
        // loading snapshot of the interesting part of the signal record
        this.signalTracker.loadCallLog(true);
        CallLogEntry tmp = this.signalTracker.findEntryForTime(firstStamp, callEnd);
        if (tmp != null) {
            tmp.setEndTimestamp(finishedElapsedTs);
        }

        // snapshots of the records state-of-the-art
        record.setCellRecord(tmp);
        record.setCellHistory(this.signalTracker.getEntries());
        String tmpStr = cellTracker.fetchStoredLog();
        if (tmpStr != null) {
            // NO_WRAP keeps the encoded dump on one line. getBytes uses the platform's default
            // charset.
            record.setDebugDump(Base64.encodeToString(tmpStr.getBytes(), Base64.NO_WRAP));
        }
        RilEventBatch blocks = cellTracker.takeSnapshot(firstStamp, finishedElapsedTs);

        record.setCellIdentity(blocks);

        // update hash data
        record.updateRedial(lastCallIdentity, lastCallTime);
        lastCallIdentity = record.getMsisdn();
        lastCallTime = record.getEndTime();

        // redialing
        logRedialing(lastSequence, record.getRedialIndex());
        lastSequence = record.getCellTries();
        AppPrefs.setLastCallDuration(lastSequence);

        dispatchRilEvents(blocks);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.tm.listener.AudioModeListener#onAudioModeChanged(int)
     */
    @Override
    public void onAudioModeChanged(int mode) {
        // Once audio reports an active call during INCALL, audio mode changes are no longer
        // followed.
        if (mode == AudioManager.MODE_IN_CALL &&
                currentCall != null && currentCall.getPhase() == CallPhase.INCALL) {
            TMCoreMediator.getInstance().getListenerHub().removeAudioModeListener(this);
        }
    }

    @Override
    public void onVolteSsc(final long timestamp, final String ssc) {
        if (currentCall != null && ssc != null) {
            currentCall.addEvent(timestamp, ssc);
        }
    }

    /**
     * @param target new state of the phone after the change
     * @param number number of the party on the line
     */
    public void onPhoneStateChanged(final int target, String number) {
        try {
            PlaceType place = phoneState.getPlace();

            // start a fresh record if the current one has no phase yet
            if (currentCall.getPhase() == CallPhase.UNKNOWN) {
                currentCall = new CallRecord2(place);
                String peer = number;
                if (peer != null && peer.length() > 0) {
                    // hash the last six digits of the number
                    String tail = peer.substring(Math.max(0, peer.length() - 6));
                    peer = Long.toHexString(MessageEncoder.hashToLong(tail));
                }
                number = peer;
            }

            // IDLE to OFFHOOK (outgoing) and RINGING to OFFHOOK (answered) both open the in-call
            // part.
            if (((callState == TelephonyManager.CALL_STATE_IDLE)
                    && (target == TelephonyManager.CALL_STATE_OFFHOOK))
                    || ((callState == TelephonyManager.CALL_STATE_RINGING)
                    && (target == TelephonyManager.CALL_STATE_OFFHOOK))) {
                notifyCallState(target);

                // stamp the connect time on pending post calls
                if (callState == TelephonyManager.CALL_STATE_IDLE) {
                    markPostCallRecords();
                }
                callState = target;

                // start IN-CALL-Records
                if (currentCall.getInCall() == null) {
                    beginCallPhase(CallPhase.INCALL, number);
                }
            } else if ((callState == TelephonyManager.CALL_STATE_IDLE)
                    && (target == TelephonyManager.CALL_STATE_RINGING)) {
                callState = target;

                // start PRE-CALL-Records
                if (currentCall.getPreCall() == null) {
                    beginCallPhase(CallPhase.PRECALL, number);
                }

                // stamp the connect time on pending post calls
                markPostCallRecords();
            } else if ((callState == TelephonyManager.CALL_STATE_OFFHOOK)
                    && (target == TelephonyManager.CALL_STATE_RINGING)) {
                callState = target;

                // get current timestamp from the beginning of the call
                long tStamp = currentCall.toAdjustedTime(SystemStats
                        .getElapsedRealtime());

                // record the connect time of the in-call
                if (currentCall.getPhase() == CallPhase.INCALL) {
                    currentCall.getInCall().addConnectTime(tStamp);
                }

                // stamp the connect time on pending post calls
                markPostCallRecords();
            } else if (((callState == TelephonyManager.CALL_STATE_OFFHOOK) ||
                    (callState == TelephonyManager.CALL_STATE_RINGING))
                    && (target == TelephonyManager.CALL_STATE_IDLE)) {
                notifyCallState(target);
                callState = target;

                // start POST-CALL-Records
                if (currentCall.getPostCall() == null) {
                    beginCallPhase(CallPhase.POSTCALL, number);
                }

                // prepare the post call for processing
                long id = SystemStats.getElapsedRealtime();
                callsByTime.put(id, currentCall);
                logCallRecord(currentCall);
                // The two runs match the 1 s fill and 60 s cleanup thresholds in finishStaleCalls.
                ThreadPools.getComputationExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        finishStaleCalls();
                    }
                }, 1L, TimeUnit.SECONDS);

                // prepare the next current call
                currentCall = new CallRecord2(place);
                ThreadPools.getComputationExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        finishStaleCalls();
                    }
                }, 60L, TimeUnit.SECONDS);
            }

            // Runs for every target, including transitions the branches above ignore.
            reportDataUsage(target);
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    /**
     * Schedule a monitor refresh with the location mode configured for the call state
     * @param callState new call state of the phone
     */
    private void reportDataUsage(final int callState) {
        try {
            FeatureFlags config = TMCoreMediator.getFeatureFlags();
            // IDLE uses the post-call location mode and both active states use the in-call mode,
            // each only when configured.
            switch(callState) {
                case TelephonyManager.CALL_STATE_IDLE:
                    boolean postCall = config.hasPostcallLocationMode();
                    if (postCall) {
                        TMCoreMediator.getInstance().scheduleMonitorRefresh(config.getPostcallLocationMode());
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    boolean inCall = config.hasIncallLocationMode();
                    if (inCall) {
                        TMCoreMediator.getInstance().scheduleMonitorRefresh(config.getIncallLocationMode());
                    }
                    break;
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    /** Adds the current connect time to all pending post calls */
    private void markPostCallRecords() {
        // Only records still in POSTCALL are stamped. CLOSED ones are skipped. Each timestamp is
        // relative to its own record.
        for (Long id : callsByTime.keySet()) {
            CallRecord2 postCall = callsByTime.get(id);
            if (postCall != null && postCall.getPhase() == CallPhase.POSTCALL) {
                long tStamp = postCall.toAdjustedTime(SystemStats.getElapsedRealtime());
                if (postCall.getPostCall() != null) {
                    postCall.getPostCall().addConnectTime(tStamp);
                }
            }
        }
    }

    /**
     * @param networkType new type of network the device is connected to
     */
    public void setNetworkType(final int networkType) {
        try {
            this.networkType = networkType;

            // The new type is appended to every pending post call's series, and stale calls are
            // then finished as a side effect.
            for (Long id : callsByTime.keySet()) {
                CallRecord2 postCall = callsByTime.get(id);
                if (postCall.getPhase() == CallPhase.POSTCALL) {
                    long tStamp = postCall.toAdjustedTime(SystemStats.getElapsedRealtime());
                    postCall.getPostCall().getThroughputStats().addSample(tStamp, networkType);
                }
            }

            finishStaleCalls();
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    /* (non-Javadoc)
     * @see com.tm.listener.CellInfoListener#onCellInfoChanged(com.tm.cell.CellRecord)
     */
    @Override
    public void onCellInfoChanged(CellRecord cellRecord) {
        // not used
    }

    /* (non-Javadoc)
     * @see com.tm.listener.CellInfoListener#onCellLocationChanged(com.tm.cell.CellState)
     */
    @Override
    public void onCellLocationChanged(final CellState state) {
        try {
            // store the cell identity
            CellIdentity id = CellIdentity.fromCellLocation(state.getLocation());
            updateCellId(id);

            // register a delayed update of the cell info
            scheduleDelayedPoll(100L);

            boolean roaming = NetworkHelper.isRoaming();
            CellSnapshot senario;
            // locked scope to read out monitor values
            synchronized (eventLock) {
                // get timestamp
                long tStamp = currentCall.toAdjustedTime(SystemStats.getElapsedRealtime());
                // Record cell events to information
                senario = new CellSnapshot(tStamp, roaming, state, signalStrength);
            }

            if (currentCall.getPhase() != CallPhase.UNKNOWN) {
                if (currentCall.getPhase() == CallPhase.PRECALL) {
                    currentCall.getPreCall().addCellEvent(senario);
                }
                if (currentCall.getPhase() == CallPhase.INCALL) {
                    currentCall.getInCall().addCellEvent(senario);
                }
            }

            // creates for each postCall in the list a new cell event object
            for (Long entry : callsByTime.keySet()) {
                CallRecord2 postCall = callsByTime.get(entry);
                if (postCall.getPhase() == CallPhase.POSTCALL) {
                    // make time
                    long tStamp = postCall.toAdjustedTime(SystemStats.getElapsedRealtime());
                    // Each post call gets its own snapshot, timed relative to that record.
                    senario = new CellSnapshot(tStamp, roaming, state, signalStrength);
                    postCall.getPostCall().addCellEvent(senario);
                }
            }

            finishStaleCalls();
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    /**
     * Collect updates of the signal strength
     * @param signal new signal strength object that replaces the old signal
     * strength
     */
    @Override
    public void onSignalStrengthChanged(final SignalStrength2 signal) {
        try {
            // locked scope to read out monitor values
            synchronized (signalLock) {
                // remember the latest signal strength
                signalStrength = signal;

                // feed the in-call signal statistics
                if (currentCall.getPhase() == CallPhase.INCALL) {
                    currentCall.getInCall().getSignalStats().addCell(signalStrength);
                }
            }

            finishStaleCalls();
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }


    /**
     * Marks every active part as roaming without checking the network, then finishes stale calls.
     */
    public void updateActiveFlags() {
        try {
            // Update the records in-call
            if (currentCall != null) {
                if (currentCall.getPhase() == CallPhase.PRECALL
                        && currentCall.getPreCall() != null) {
                    currentCall.getPreCall().setMobileRoaming(true);
                }
                if (currentCall.getPhase() == CallPhase.INCALL
                        && currentCall.getInCall() != null) {
                    currentCall.getInCall().setMobileRoaming(true);
                }
            }

            // Update the records post calls
            if (callsByTime != null) {
                for (Long id : callsByTime.keySet()) {
                    CallRecord2 postCall = callsByTime.get(id);
                    if (postCall.getPhase() == CallPhase.POSTCALL
                            && postCall.getPostCall() != null) {
                        postCall.getPostCall().setMobileRoaming(true);
                    }
                }
            }

            // Finish dead calls
            finishStaleCalls();
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    /**
     * @param phase enumerator of the phase to replace the current record partition by
     * @param msisdnHash MSISDN representative that replaces the identity of the
     *            current call record
     */
    private void beginCallPhase(CallPhase phase, String msisdnHash) {
        // Cell events and traffic counters are captured before the part is created, so they mark
        // its start.
        List<CellSnapshot> cellSnapshot = collectCellEvents();
        long rxBytes = TrafficStats.getMobileRxBytes();
        long txBytes = TrafficStats.getMobileTxBytes();

        // replace the call record at the desired position
        StringBuilder wifiStatus = networkStats.getScanSummary();
        int wifiState = networkStats.getWifiState();
        switch (phase) {
            case PRECALL:
                NumberRecord bRecord = new NumberRecord(rxBytes, txBytes, cellSnapshot,
                        msisdnHash, networkType, wifiStatus, wifiState);
                // Only the pre-call part stores the number hash.
                currentCall.setPreCall(bRecord);
                // listen for audio mode changes within pre-call
                TMCoreMediator.getInstance().getListenerHub().addAudioModeListener(this);
                break;

            case INCALL:
                SignalRecord inRecord = new SignalRecord(rxBytes, txBytes, cellSnapshot, networkType,
                        wifiStatus, wifiState);
                currentCall.setInCall(inRecord);
                // Seeds the in-call statistics with the last known signal, which is null if no
                // signal change has been seen yet.
                currentCall.getInCall().getSignalStats().addCell(signalStrength);
                // listen for audio mode changes within the call
                TMCoreMediator.getInstance().getListenerHub().addAudioModeListener(this);
                break;

            case POSTCALL:
                ThroughputRecord cRecord = new ThroughputRecord(rxBytes, txBytes, cellSnapshot,
                        networkType, wifiStatus, wifiState);
                currentCall.setPostCall(cRecord);
                // stop listening for audio mode changes after the call
                TMCoreMediator.getInstance().getListenerHub().removeAudioModeListener(this);
                break;
        }

        // mark the call part present in the call
        currentCall.setPhase(phase);

        // refresh the monitor session when a call starts
        if (phase == CallPhase.PRECALL || phase == CallPhase.INCALL) {
            TMCoreMediator.getInstance().refreshSession();
        }

        // delayed nearby cell poll
        scheduleDelayedPoll(100L);
    }

    /**
     * Returns an empty list when there is no worker or collector. The collector itself may still
     * return null.
     */
    private List<CellRecord> loadCellInfos() {
        List<CellRecord> snapshot = new ArrayList<CellRecord>();
        Monitor worker = TMCoreMediator.getWorker();
        if (worker != null) {
            CellInfoCollector collector = worker.getSignalCollector();
            if (collector != null) {
                snapshot = collector.getCells();
            }
        }

        return snapshot;
    }

    private List<CellSnapshot> collectCellEvents() {
        List<CellSnapshot> cellSnapshot;

        // get timestamp of the call starts
        long tStamp = currentCall.toAdjustedTime(SystemStats.getElapsedRealtime());
        // get current roaming state
        boolean isRoaming = NetworkHelper.isRoaming();

        cellSnapshot = new ArrayList<CellSnapshot>();
        List<CellRecord> cells = loadCellInfos();
        if (cells != null && !cells.isEmpty()) {
            for (CellRecord cell : cells) {
                CellSnapshot senario = new CellSnapshot(tStamp, isRoaming, cell.getCellState(),
                        cell.getSignalStrength());
                cellSnapshot.add(senario);
            }
        } else if (telephonyInfo != null) {
            CellState cellState = TMCoreMediator.getRadioSnapshot(telephonyInfo);
            CellSnapshot senario = new CellSnapshot(tStamp, isRoaming, cellState, signalStrength);
            cellSnapshot.add(senario);
        }
        return cellSnapshot;
    }

    private void logCallRecord(CallRecord2 callRecord) {
        // Metadata is written only when the calls feature flag is on.
        if (TMCoreMediator.getFeatureFlags().isCalls()) {
            StringBuilder sb = new StringBuilder();
            callRecord.appendDetails(sb, cellTracker.getState());
            TMCoreMediator.getInstance().addMetadata(getTraceTag(), sb.toString());
        }
    }

    private void logStatsRecord(long ts, CallRecord2 callRecord) {
        if (TMCoreMediator.getFeatureFlags().isCalls()) {
            StringBuilder sb = new StringBuilder();
            this.cellTracker.appendLogState(sb, ts);
            callRecord.appendSummary(sb);
            TMCoreMediator.getInstance().addMetadata(getTraceTag(), sb.toString());
        }
    }

    /**
     * @return the prefix for the meta data created with the call record
     */
    @Override
    public String getTraceTag() {
        // Tags every metadata entry written by this tracker.
        return "CaTv2";
    }

    /**
     * @return the version tag of the call meta data
     */
    @Override
    public String getTraceVersion() {
        return this.idPattern;
    }

    @Override
    public TraceBuilder getBuilder() {
        // there's no counter available for call data
        return null;
    }

    /**
     * @param latestCallDur call duration of the previous call
     * @param latestTimestampDiff timespan to the previous call, -1 if there was none
     */
    private void logRedialing(final int latestCallDur, final int latestTimestampDiff) {

        final String TAG = "TAG_ON_REDIALING";
        Logger.logInfo(TAG, "Call duration previous call: " + latestCallDur
                + " Timespan to previous call: " + latestTimestampDiff);

        /*
         * If there was no redialing do nothing
         */
        if (latestTimestampDiff == -1) {
            Logger.logInfo(TAG, "There was no redialing call. RETURN!");
            return;
        }

        Bundle data = new Bundle();
        data.putInt("CALL_DUR", latestCallDur);
        data.putInt("CALL_TIMESPAN", latestTimestampDiff);

        EngineEvent event = new EngineEvent(EventType.REDIALING_EVENT, data);
        TMCoreMediator.getInstance().addEventObserver(event);
    }

    /** Removes all calls from the post call array */
    public void clearRecords() {
        // Pending post calls are discarded without being closed or logged.
        if (callsByTime != null) {
            callsByTime.clear();
        }
    }

    public CallRecord2[] drainCompletedCalls() {
        // Copies and empties the list in one locked step, so each record is returned once. Without
        // a list the result is empty.
        synchronized (callsLock) {
            if (completedCalls != null) {
                CallRecord2[] allCalls = new CallRecord2[completedCalls.size()];
                CallRecord2[] result = completedCalls.toArray(allCalls);
                completedCalls.clear();
                return result;
            }
        }

        return new CallRecord2[0];
    }

    enum CallStateType {CALL_STATE_IDLE, CALL_STATE_RINGING, CALL_STATE_OFFHOOK}

    private void notifyCallState(int state) {
        // The ordinal must match the TelephonyManager values IDLE 0, RINGING 1, OFFHOOK 2. Any
        // other value throws, and onPhoneStateChanged reports the exception.
        CallStateType stateType = CallStateType.values()[state];

        Monitor worker = TMCoreMediator.getWorker();
        if (worker != null && worker.getPollTimer() != null) {
            CallTicket curCall = CallGenerator.getCurrentCall();
            AutoTestController2 pt = worker.getPollTimer();
            CallEvent callEvent = new CallEvent(CallEventType.CALL_STATE_CHANGED,
                    SystemStats.getCurrentTimeMillis(), stateType.toString(), curCall);
            pt.logEvent(callEvent);
        }
    }

    private void dispatchRilEvents(RilEventBatch blocks) {
        // A null batch produces no events. Each event is logged only when its time is present.
        if (blocks == null) {
            return;
        }

        Monitor worker = TMCoreMediator.getWorker();
        if (worker != null && worker.getPollTimer() != null) {
            // evaluate call tracker blocks
            Long lastAlertingTimeStD = blocks.getEarliestAlertingTime();
            Long lastConnectTimeStD = blocks.getEarliestConnectTime();

            // create events
            AutoTestController2 pt = worker.getPollTimer();
            CallTicket curCall = CallGenerator.getCurrentCall();
            if (lastAlertingTimeStD != null) {
                pt.logEvent(new CallEvent(CallEventType.CALL_RIL_CONNECT,
                        lastAlertingTimeStD, curCall));
            }
            if (lastConnectTimeStD != null) {
                pt.logEvent(new CallEvent(CallEventType.CALL_RIL_ALERT,
                        lastConnectTimeStD, curCall));
            }
        }
    }

    /**
     * Append the current call trace's state to the specified StringBuilder. The
     * call trace is not synchronized and can represent an inconsistent state.
     * @param sb string builder to append to
     */
    public void dumpState(StringBuilder sb) {
        this.cellTracker.fetchStoredLog();
        this.cellTracker.appendLogState(sb, SystemStats.getCurrentTimeMillis());

        // The stored log is fetched before its state is appended.
        this.signalTracker.loadCallLog(false);
        this.signalTracker.appendTo(sb, null);
    }

    /**
     * Restarts the RIL log tracker.
     */
    public void flushCellTracker() {
        // Restarts RIL logging without touching pending records.
        this.cellTracker.start();
    }
}
