package com.tm.monitor;

import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.ServiceState;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.feedback.IncidentManager;
import com.tm.listener.CellInfoListener;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.network.NetworkTypes;
import com.tm.platform.ServiceRegistry;
import com.report.tools.ReportTools;
import com.tm.scheduler2.EventTask;
import com.tm.signal.SignalStrength2;
import com.tm.speedtest.collector.SingleConnectionTask;
import com.tm.system.api.TelephonyProvider;
import com.tm.util.CodecUtils;
import com.tm.util.DataHelper;
import com.tm.util.Logger;
import com.tm.util.NetworkFeatures;
import com.tm.v.query.ConnectionDetails;

import java.util.Map;
import java.util.TreeMap;

/**
 * This class is responsible for determine if a connection setup test should be
 * started or not. It will also start the connection setup test and act as a
 * listener therefor. Once the test is done it will report the results.
 *
 * A connection setup test will be started ONLY if following pre-conditions are
 * given: - no active data intent (mobile or known wlan) detected - no
 * cellular/data roaming detected.
 *
 * Timing conditions: - no connection test in the last x hours
 */

public final class ConnectionSetupTest implements TraceSource, CellInfoListener {
    private final Monitor owner;
    private final String TAG;

    /**
     * Both marks start half a window back, so the first check can pass 1800000 ms (30 minutes)
     * after construction instead of a full hour.
     */
    ConnectionSetupTest(Monitor owner) {
        this.owner = owner;
        // start half a window in the past
        windowStart = SystemStats.getElapsedRealtime()
                - getWindowMillis() / 2;
        lastMark = SystemStats.getUptimeMillis()
                - getWindowMillis() / 2;
        // Produces v{10}url{<connection test url>}.
        TAG = "v{" + 10 + "}" + "url{" + getIdentity() + "}";
    }

    public void startTest(long timeStamp) {
        if (owner.handler != null) {
            owner.handler.removeMessages(322);
        }
        // Registered only for the test run, so connInfo holds signal seen during this test.
        // stopTest removes the listener.
        TMCoreMediator.getInstance().getListenerHub().addCellInfoListener(this);
        // Cleared so a signal from an earlier run is not reported.
        connInfo = null;

        // A flagged task forces refresh mode 3. Otherwise the configured refresh mode applies when
        // refresh is enabled.
        if (isTaskFlagged(SystemStats.getCurrentTimeMillis(), mobileState, wifiState)) {
            TMCoreMediator.instance.scheduleMonitorRefresh(3);
        } else if (TMCoreMediator.getFeatureFlags().hasConntestLocationMode()) {
            TMCoreMediator.instance.scheduleMonitorRefresh(TMCoreMediator.getFeatureFlags().getConntestLocationMode());
        }
        // run the connection test on its own thread
        SingleConnectionTask setupTask = new SingleConnectionTask(owner.handler,
                getIdentity(), timeStamp);
        new Thread(setupTask).start();
    }

    // 次に通信測定をやる必要があるかどうかの判定
    public void startSetup(long now, String hostName) {
        target = hostName;
        // time diff to last connection setup test
        long connTestDiffTime = now - windowStart;
        // in order to flag a connection setup, I need to identify if a
        // background activity was in place
        long now0 = SystemStats.getCurrentTimeMillis();
        wifiState = NetworkHelper.isWifiConnected() ? 1 : 0;
        mobileState = NetworkHelper.isMobileNetwork(true) ? 1 : 0;
        dataFlag = NetworkHelper.isRoaming() ? 1 : 0;
        boolean isDozeOldValue = dozeFlag;
        dozeFlag = NetworkFeatures.isDozeModeOn();

        // a change from doze to normal skips the time check
        boolean dozeTransistion = false;
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N && (isDozeOldValue && !dozeFlag)) {
            dozeTransistion = true;
        }

        // 前回実行した時間から1時間経過しているか確認する
        if (!dozeTransistion && (connTestDiffTime < getTimeout(this,now0, mobileState, wifiState))) {
            return;
        }
        // The window restarts here, before any precondition is checked, so a skipped or
        // inactive-network attempt still delays the next one by a full window.
        windowStart = now;
        elapsed = connTestDiffTime;

        long connTestNewTime = SystemStats.getUptimeMillis();
        // sinceLast is measured on getUptimeMillis while elapsed uses the caller's clock. Both are
        // reported together as tt{elapsed|sinceLast}.
        sinceLast = connTestNewTime - lastMark;
        lastMark = connTestNewTime;

        // get me current service state
        ServiceState servState = owner.getServiceState();
        // Assumes in service when no service state is available.
        serviceState = ServiceState.STATE_IN_SERVICE;
        if (servState != null) {
            serviceState = servState.getState();
        }

        preState = 2;
        boolean networkInactive = true;
        if (wifiState > 0) {
            // With wifi connected, the test proceeds only if wifi tests are allowed by the feature
            // flags.
            networkInactive &= checkMobile();
            preState = 0;
        }
        // Mobile is checked after wifi so it overrides preState to 1. Out of service then
        // overrides both with -1.
        if (mobileState > 0) {
            networkInactive &= checkWifi();
            preState = 1;
        }
        if (serviceState == ServiceState.STATE_OUT_OF_SERVICE) {
            preState = -1;
        }

        // True only on roaming mobile data without wifi when roaming tests are not allowed. It
        // blocks the test below.
        boolean roamingEnabled = (wifiState == 0 && dataFlag > 0)
                && !checkRoaming();

        // If the network is not inactive, nothing is logged, reported or stored for this attempt.
        if (networkInactive) {// only start test if network is inactive
            addLog("envPre", now0);

            if (serviceState == ServiceState.STATE_IN_SERVICE
                    && (mobileState > 0 || wifiState > 0) && !dozeFlag
                    && !roamingEnabled) { // only if in service state
                // new thread starts now
                startTest(now0);
            } else {
                // no test performed, report an empty result
                ConnectionDetails det = new ConnectionDetails();
                // An empty result goes through the same stopTest path, so envPre/envPost, the
                // states and a database row are still written for a skipped test.
                stopTest(now0, det);
            }
        }
    }

    /**
     * Any exception is passed to reportError. A failure in sendReport skips recordEvent and
     * reportIfNeeded.
     */
    public void stopTest(long ts, @NonNull ConnectionDetails testResult) {
        try {
            Logger.logInfo(LOG_TAG, "Stop connection test");
            addLog("envPost", ts);
            // Must run before sendReport so atpost reflects the state at the end of the test.
            updateState();

            // stop listening to cell info changes
            TMCoreMediator.getInstance().getListenerHub().removeCellInfoListener(this);

            sendReport(testResult, ts);
            recordEvent(testResult, ts);
            reportIfNeeded(testResult);
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    private void reportIfNeeded(@NonNull ConnectionDetails testResult) {

        if (testResult.getTtl() == 0 && NetworkHelper.isMobileConnected()) {
            IncidentManager im = owner.getIncidentManager();
            if (im != null) {
                im.resolveAlarm(3);
            }
        }
    }

    private void sendReport(@NonNull ConnectionDetails testResult, long ts) {

        StringBuilder metaData = new StringBuilder();
        // add basic report
        metaData.append("conn{");
        // add version number
        metaData.append("v{2}");
        metaData.append(testResult.getHostAddress());
        appendPreState(metaData);
        appendLogs(metaData);
        appendNetwork(metaData);
        appendSettings(metaData);
        // add location cell info
        appendCells(metaData);
        appendState(metaData);
        appendTask(metaData, ts);
        appendModes(metaData);
        metaData.append("}");

        TMCoreMediator.instance.addMetadata(getTraceTag(),
                metaData.toString());
    }

    private void appendState(StringBuilder metaData) {
        // data path flag
        metaData.append("dp{")
                .append(TMCoreMediator.getInstance().getDisplayInfo().isScreenOn() ? "1" : "0")
                .append("}");
        if (target != null) {
            // add target information
            metaData.append("tg{").append(target).append("}");
        }
        // here we we put the time that actually passed
        metaData.append("tt{").append(elapsed).append("|").append(sinceLast)
                .append("}");
    }

    private void appendCells(StringBuilder metaData) {
        ServiceState serviceState = TMCoreMediator.getInstance().getServiceState();
        // Cell names are added only when a known service state is not in service. A null state
        // adds nothing.
        if (serviceState != null && serviceState.getState() != ServiceState.STATE_IN_SERVICE) {
            metaData.append("lcells{").append(owner.getCurrentCellLabel()).append("}");
        }
    }

    private void appendNetwork(StringBuilder metaData) {
        metaData.append(TMCoreMediator.getInstance().getQosTracker().buildReport());
    }

    private void appendSettings(StringBuilder metaData) {
        metaData.append(owner.serviceStateTracker.describe());
    }

    private void updateState() {

        // Wifi gives 0, otherwise 2. Mobile data then overrides with 1. The out-of-service check
        // uses the service state captured when the test started.
        switch (NetworkHelper.isWifiConnected() ? 1 : 0) {
            case 1:
                postState = 0;
                break;

            default:
                postState = 2;
                break;
        }

        // mobile data overrides wifi
        switch (NetworkHelper.isMobileConnected() ? 1 : 0) {
            case 1:
                postState = 1;
                break;
        }

        // if the phone by himself says it is currently go to out of service
        // mode.
        if (serviceState == ServiceState.STATE_OUT_OF_SERVICE) {
            postState = -1;
        }
    }

    // state controls
    // -1 out of service
    // 0 wireless is connected
    // 1 mobile data is connected
    // 2 none
    private int preState;

    private int postState;

    private int mobileState; // 1 == true

    private int dataFlag; // 1 == true

    private int wifiState; // 1 == true

    // the service state at starting point of test
    private int serviceState;

    private void appendModes(StringBuilder metaData) {
        metaData.append("dm{").append(dozeFlag ? "1" : "0").append("}");
        metaData.append("ldm{")
                .append(NetworkFeatures.isDataSaverOn() ? "1" : "0")
                .append("}");
    }

    private void appendTask(StringBuilder metaData, long ts) {

        EventTask task = findTask(ts, mobileState, wifiState);
        if (task != null) {
            metaData.append("tsk{");
            metaData.append(task.id).append("#").append(task.txIntervalMs).append("#")
                    .append(getWindowMillis()).append("#")
                    .append(task.isActive() ? 1 : 0).append("}");
        }
    }

    private void recordEvent(@NonNull ConnectionDetails testResult, long ts) {
        final TelephonyProvider telephonyInfo = ServiceRegistry.getTelephony();

        CellState cellState = null;
        if (TMCoreMediator.getFeatureFlags().isCellData()) {
            cellState = TMCoreMediator.getRadioSnapshot(telephonyInfo);
        }

        long location = 0L;
        int cellWifiCount = -1;
        String deviceId = "";
        Location loc = TMCoreMediator.getLastLocation();
        // A location is used only if its fix is less than 120000 ms (two minutes) old.
        if (loc != null && (SystemStats.getCurrentTimeMillis() - loc.getTime() < 120000) ) {
            location = CodecUtils.packCoordinates(loc.getLatitude(), loc.getLongitude());
            // Accuracy in metres, truncated to int. It is -1 when missing or zero.
            cellWifiCount = loc.hasAccuracy() && loc.getAccuracy() > 0 ? (int) loc.getAccuracy() : -1;
            deviceId = loc.getProvider();
        }

        int currentRssi = -1;
        if (connInfo != null) {
            currentRssi = connInfo.getDbm();
        }
        UsageSnapshot item = new UsageSnapshot();
        item.timestamp = ts;
        item.carrier = (cellState == null) ? "" : cellState.getOperator().getOperatorName();
        item.errorCount = (cellState == null) ? 0 : cellState.getRadioType();
        item.stats = cellState;
        item.sampleCount = currentRssi;
        item.duration = location;
        item.wifiCount = cellWifiCount;
        item.deviceId = deviceId;
        item.signal = testResult.getProtocolVersion();
        item.rssi = testResult.getProtocolVersion();
        item.networkCount = preState;
        item.dropCount = postState;
        item.retries = testResult.getTtl();
        item.cellCount = testResult.getDownloadBandwidth();
        item.phoneType = testResult.getLatency();
        item.deviceModel = testResult.getServerName();
        // preState 0 means wifi without mobile data, so the WIFI code is stored. Otherwise the
        // current network type is used.
        item.quality = (preState == 0) ? NetworkTypes.RadioType.WIFI.getCode() : NetworkTypes.getCurrentNetworkType();

        final DataHelper helper = TMCoreMediator.getDataStore();
        // Without a data store the row is neither stored nor pruned.
        if (helper != null) {
            helper.insertConnectTest(item);
            // delete old entries
            helper.deleteOldConnectTests(60);
        }
    }

    // ties information regarding in and out of service mode
    private void appendPreState(StringBuilder metaData) {
        metaData.append("atpre{").append(preState).append("}");
        metaData.append("atpost{").append(postState).append("}");
    }

    private String target = null;

    // abstracts injected elapsed time difference between current time stamp and
    // last reporting time
    private long elapsed;

    private long sinceLast;

    private long lastMark;

    private long windowStart;

    private boolean dozeFlag = false;

    private TreeMap<Long, String> messages = new TreeMap<>();

    private void appendLogs(StringBuilder metaData) {
        if ((messages != null)) {
            long lastCallback = 0L;

            // Entries come in timestamp order. One is appended only if it is more than 1000 ms
            // after the last appended one; for example 5000, 5800 and 6200 keep 5000 and 6200.
            for (Map.Entry<Long, String> logEntry : messages.entrySet()) {
                Long callBackTimer = logEntry.getKey();
                long deltaCallBack = callBackTimer - lastCallback;
                if (deltaCallBack > 1000) {
                    lastCallback = callBackTimer;
                    metaData.append(logEntry.getValue());
                }
            }

            // clear the collected messages
            messages.clear();
        }
    }

    private void addLog(String msg, long timeStamp) {

        StringBuilder data = new StringBuilder();

        final Location loc = TMCoreMediator.getLastLocation();
        ReportTools.appendTimedReport(data, msg, timeStamp, connInfo, loc);

        // Keyed by getCurrentTimeMillis, so two logs in the same millisecond keep only the later text.
        messages.put(SystemStats.getCurrentTimeMillis(), data.toString());
    }

    /**
     * When both states are set, the mobile task replaces the wifi one. A task that is not an
     * EventTask yields null.
     */
    private static EventTask findTask(long ts, int mobileState, int wifiState) {
        EventTask task = null;
        if (wifiState > 0)
            task = TMCoreMediator.instance.taskScheduler
                    .getNextTask(ts) instanceof EventTask
                    ? (EventTask) TMCoreMediator.instance.taskScheduler
                    .getNextTask(ts) : null;
        //note: mobile beats WIFI in case both is specified...
        if (mobileState > 0)
            task = TMCoreMediator.instance.taskScheduler
                    .getCurrentTask(ts) instanceof EventTask
                    ? (EventTask) TMCoreMediator.instance.taskScheduler
                    .getCurrentTask(ts) : null;
        return task;
    }

    private static long getTimeout(ConnectionSetupTest test, long ts, int mobileState, int wifiState) {
        long timeout = test.getWindowMillis();
        EventTask task = findTask(ts, mobileState, wifiState);
        if ((task != null) && task.hasTxInterval) {
            timeout = task.txIntervalMs;
        }
        return timeout;
    }

    private static boolean isTaskFlagged(long ts, int mobileState, int wifiState) {
        EventTask task = findTask(ts, mobileState, wifiState);
        return (task != null) && task.isActive();
    }

    private boolean checkMobile() {
        return TMCoreMediator.getFeatureFlags().isConntestWifi();
    }

    private boolean checkWifi() {
        return TMCoreMediator.getFeatureFlags().isConntestMobile();
    }

    private boolean checkRoaming() {
        return TMCoreMediator.getFeatureFlags().isConntestRoam();
    }

    //*******************************************************************************
    // it holds last cell information, for added meta data
    //*******************************************************************************
    private SignalStrength2 connInfo = null;

    // one hour
    private int getWindowMillis() {
        // 3600000 ms is one hour.
        return 3600000;
    }

    private String getIdentity() {
        return TMCoreMediator.getConfig().getConnTestUrl();
    }

    private final String LOG_TAG = "RO.ConnSetups";

    @Override
    public String getTraceTag() {
        return "ConnSetups";
    }

    @Override
    public void onSignalStrengthChanged(SignalStrength2 result) {
        try {
            // Only signal records that support the DATA service are kept.
            if (!result.supportsType(CellRecord.ServiceType.DATA)) {
                return;
            }
            this.connInfo = result;
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    @Override
    public void onCellLocationChanged(CellState cellState) {
    }

    @Override
    public void onCellInfoChanged(CellRecord cellRecord) {
    }

    @Override
    public String getTraceVersion() {
        return TAG;
    }

    @Override
    public TraceBuilder getBuilder() {
        return null;
    }
}
