package com.tm.monitor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.util.SparseArray;

import com.tm.autotest.AutoTestController2;
import com.tm.background.MobileTrafficTracker;
import com.tm.callrecord.CallTracker;
import com.tm.callrecord.stats.CellStatsCollector;
import com.tm.cell.CellRecord;
import com.tm.background.TrafficMonitor;
import com.tm.config.FeatureFlags;
import com.tm.device.ManagerAppScanner;
import com.tm.device.PowerSaveMonitor;
import com.tm.feedback.IncidentManager;
import com.tm.location.LocationTrafficMediator;
import com.tm.listener.CallStateListener;
import com.tm.listener.DataConnectionListener;
import com.tm.monitor.battery.BatteryTracker;
import com.tm.netstate.NetworkHelper;
import com.tm.network.NetworkTypes;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.ril.cache.RilLogTrace;
import com.tm.scheduler.Scheduler;
import com.tm.signal.SignalHistogramTrace;
import com.tm.stats.QosTracker;
import com.tm.stats.ServiceStateTracker;
import com.tm.telemetry.CellInfoCollector;
import com.tm.telemetry.RatTraceRecorder;
import com.tm.telemetry.TotalTrafficTrace;
import com.tm.thread.ThreadPools;
import com.tm.traffic.trace.AppDataCollector;
import com.tm.traffic.trace.AppDataCollectorFactory;
import com.tm.usage.SmsUsageCollector;
import com.tm.v.query.ConnectionDetails;
import com.tm.usage.apps.AppInfoCollector;
import com.tm.usage.cache.NotificationUsage;
import com.tm.usage.limit.LimitManager;
import com.tm.usage.screen.ScreenUsage;
import com.tm.util.DataHelper;
import com.tm.util.DateUtils;
import com.tm.util.MessageFileStore;
import com.tm.util.RunningProcessInfo;
import com.tm.wifi.LocationSourceFactory;
import com.tm.wifi.WifiCollector;
import com.tm.y.log.PerformanceTracer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The core's worker, created by {@link TMCoreMediator}: it owns the collectors and builds the
 * trace that goes with each upload.
 */
public class Monitor implements Scheduler.ScheduleListener, CallStateListener, DataConnectionListener {

    /**
     * The id of the worker's periodic wake-up, and its period (the shortest a periodic job has).
     */
    static final int WAKE_UP_ID = 1;
    static final long WAKE_UP_PERIOD_MS = 15 * 60 * 1000L;

    private Scheduler scheduler;

    private final PowerSaveMonitor powerSaveMonitor = new PowerSaveMonitor();

    private final CellInfoCollector signalCollector = new CellInfoCollector();

    // Radio state: signal histograms (they follow the screen state), the RIL event log and the
    // service-loss segments, written as "Ser" records when the service comes back.
    private final SignalHistogramTrace signalHistogramTrace = new SignalHistogramTrace();
    private final RilLogTrace rilLogTrace = new RilLogTrace();
    final ServiceStateTracker serviceStateTracker = new ServiceStateTracker(WifiCollector.getInstance());

    // Traffic: per-app and total counters, background throughput (BGT), mobile traffic per cell
    // and hour (BGCT), total counter snapshots and the time per radio technology.
    private final AppDataCollector traceStore = AppDataCollectorFactory.create(TMCoreMediator.getContext());
    private final TrafficMonitor trafficMonitor = new TrafficMonitor();
    private final MobileTrafficTracker mobileTrafficTracker = new MobileTrafficTracker();
    private final TotalTrafficTrace totalTrafficTrace = new TotalTrafficTrace();
    private final RatTraceRecorder ratTraceRecorder = new RatTraceRecorder();
    private final MetricsQuery monitorState = new MetricsQuery();
    private final StatsAggregator statsAggregator = new StatsAggregator();

    /**
     * Null when the battery trace is off (flag.batterytrace).
     */
    private BatteryTracker batteryMonitor;
    private IncidentManager incidentManager;

    // Usage: SMS records, usage limits, notification and screen usage; Wi-Fi; device managers.
    private SmsUsageCollector smsUsageCollector;
    // Created with the worker: the trace store's restore, before the usage parts, sends the
    // traffic aggregates with the data limits.
    private final LimitManager limitManager = new LimitManager();
    private final NotificationUsage notificationUsage = new NotificationUsage();
    private final ScreenUsage screenUsage = new ScreenUsage();
    private WifiCollector wifiCollector;
    private final ManagerAppScanner managerAppScanner = new ManagerAppScanner(TMCoreMediator.getContext());

    /**
     * The connection set-up test; its result comes back on the handler (322).
     */
    final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 322) {
                connectionSetupTest.stopTest(msg.getData().getLong("TASK_INIT_TS"),
                        (ConnectionDetails) msg.getData().getParcelable("CONN_RESULT"));
            }
            return true;
        }
    });
    private final ConnectionSetupTest connectionSetupTest = new ConnectionSetupTest(this);
    // Calls: the call tracker (fed by the call state and network type), the call statistics of
    // the finished calls, and the automatic test sequences.
    private CallTracker callTracker;
    private CellStatsCollector cellStatsCollector;
    private final AutoTestController2 pollTimer = new AutoTestController2();

    /**
     * Packages seen in the traffic polls, by uid.
     */
    private final SparseArray<AppInfoCollector.PackageDetails> appInfoMap = new SparseArray<>();

    Monitor() {
        TMCoreMediator.getInstance().getListenerHub().addServiceStateListener(serviceStateTracker);
        ThreadPools.getComputationExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                rilLogTrace.start();
            }
        });
    }

    /**
     * The parts that count SMS by place (the hub's place tracker), check the usage limits, keep the
     * battery history, follow Wi-Fi and resolve feedback incidents.
     */
    void createUsageParts(LocationTrafficMediator places) {
        DataHelper store = TMCoreMediator.getDataStore();
        smsUsageCollector = new SmsUsageCollector(store, places);
        FeatureFlags flags = TMCoreMediator.getFeatureFlags();
        if (flags.isBatteryTrace()) {
            batteryMonitor = new BatteryTracker();
        }
        incidentManager = new IncidentManager(store);
        wifiCollector = LocationSourceFactory.create(traceStore);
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
        limitManager.loadLimits();
        trafficMonitor.start();
        FeatureFlags flags = TMCoreMediator.getFeatureFlags();
        if (flags == null || flags.isRatTrace()) {
            ratTraceRecorder.start();
        }
        updateTraffic();
        startCalls();
    }

    /**
     * The call tracker is created at the first start of the process (its listeners stay
     * registered with the hub), and a saved test sequence is resumed then; the call state and
     * network type reach the tracker while collecting.
     */
    private void startCalls() {
        if (callTracker == null) {
            callTracker = new CallTracker(TMCoreMediator.getContext(), ServiceRegistry.getTelephony(), this,
                    LocationSourceFactory.create(traceStore), TMCoreMediator.getInstance().getLocationTrafficMediator());
            cellStatsCollector = new CellStatsCollector(TMCoreMediator.getDataStore());
            pollTimer.start(true);
        }
        TMCoreMediator.getInstance().getListenerHub().addCallStateListener(this);
        TMCoreMediator.getInstance().getListenerHub().addDataConnectionListener(this);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        callTracker.onPhoneStateChanged(state, incomingNumber);
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        callTracker.setNetworkType(networkType);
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
        trafficMonitor.stop();
        ratTraceRecorder.stop();
        TMCoreMediator.getInstance().getListenerHub().removeCallStateListener(this);
        TMCoreMediator.getInstance().getListenerHub().removeDataConnectionListener(this);
    }

    synchronized boolean isRunning() {
        return scheduler != null;
    }

    /**
     * The periodic wake-up: the collectors' samples, then the daily message when it is due.
     */
    @Override
    public void onFired(int alarmId) {
        sampleTraffic();
        sampleUsage();
        collectCalls();
        TMCoreMediator.getInstance().getTaskScheduler().refresh();
        TMCoreMediator.getInstance().serialize();
        sendTraceIfDue();
    }

    /**
     * The traffic sample cycle: the counters of the running apps and the totals, a background
     * throughput sample and the mobile traffic of the current cell and hour.
     */
    private void sampleTraffic() {
        updateTraffic();
        trafficMonitor.setScreenOn(TMCoreMediator.getInstance().getDisplayInfo().isScreenOn());
        trafficMonitor.sampleIfDue();
        mobileTrafficTracker.sample((int) (WAKE_UP_PERIOD_MS / 1000));
    }

    /**
     * A connection set-up test when its window has passed, the SMS since the last wake-up, then the
     * usage limits and the SMS statistics of the limits.
     */
    private void sampleUsage() {
        connectionSetupTest.startSetup(SystemStats.getElapsedRealtime(), null);
        smsUsageCollector.collectNewSms();
        limitManager.checkLimits();
        statsAggregator.refreshLocationStats(limitManager.getSmsLimits());
    }

    /**
     * The finished calls go into the call statistics.
     */
    void collectCalls() {
        if (callTracker != null) {
            cellStatsCollector.collect(callTracker.drainCompletedCalls());
        }
    }

    /**
     * The stored call statistics; none before collection first started.
     */
    CdrRecord[] getCallRecords() {
        return cellStatsCollector != null ? cellStatsCollector.getRecords() : new CdrRecord[0];
    }

    public AutoTestController2 getPollTimer() {
        return pollTimer;
    }

    public AutoTestController2 getTaskQueue() {
        return pollTimer;
    }

    public AutoTestController2 getRequestQueue() {
        return pollTimer;
    }

    /**
     * After a call the registered cells are read again.
     */
    public void scheduleScan() {
        for (CellInfo info : ServiceRegistry.getTelephony().getAllCellInfoList()) {
            if (info.isRegistered()) {
                signalCollector.onCellInfoChanged(new CellRecord(SystemStats.getCurrentTimeMillis(), info, CellRecord.DataSource.CELL_INFO));
            }
        }
    }

    /**
     * New call statistics were stored: the call aggregates go to the metric listeners.
     */
    public void sendLocationData() {
        statsAggregator.refreshWifiStats(limitManager.getCallLimits());
    }

    /**
     * Books the traffic since the last update, on the current network, to the trace store.
     */
    void updateTraffic() {
        ArrayList<Integer> uids = new ArrayList<>();
        for (RunningProcessInfo process : SystemStats.getRunningProcesses()) {
            uids.add(process.uid);
        }
        traceStore.setEnabled(TMCoreMediator.getInstance().getDisplayInfo().isScreenOn());
        traceStore.updateUids(uids, SystemStats.getCurrentTimeMillis(), NetworkHelper.isMobileNetwork(false));
    }

    /**
     * The traffic was booked: the traffic aggregates go to the metric listeners (the default
     * 30-day period; the usage limits add theirs).
     */
    public void sendSessionData() {
        statsAggregator.refreshCellStats(limitManager.getDataLimits());
    }

    public AppDataCollector getTraceStore() {
        return traceStore;
    }

    /**
     * The hub's place tracker, brought up to date after each traffic update of the trace store.
     */
    public LocationTrafficMediator getLocationTrafficMediator() {
        return TMCoreMediator.getInstance().getLocationTrafficMediator();
    }

    public MetricsQuery getMetricsQuery() {
        return monitorState;
    }

    public BatteryTracker getBatteryMonitor() {
        return batteryMonitor;
    }

    public IncidentManager getIncidentManager() {
        return incidentManager;
    }

    public ServiceState getServiceState() {
        return TMCoreMediator.getInstance().getServiceState();
    }

    public CharSequence getCurrentCellLabel() {
        return ServiceRegistry.getTelephony().getNetworkName();
    }

    /**
     * Connect tests of the transport since the given time, all of them or the failed ones.
     */
    public static int countSince(long since, NetworkTypes.TransportType transport) {
        return TMCoreMediator.getDataStore().countConnectTests(since, transport, false);
    }

    public static int countBefore(long since, NetworkTypes.TransportType transport) {
        return TMCoreMediator.getDataStore().countConnectTests(since, transport, true);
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
     * Appends the trace sources (tag{version...} each), the radio, traffic, call and usage blocks,
     * the stored records (tag{...} each), the API log, the error statistics, the permission and
     * personalization state and the host's custom data.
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
        QosTracker qos = TMCoreMediator.getInstance().getQosTracker();
        sb.append(qos.buildReport());
        qos.appendDailyReport(sb);
        rilLogTrace.fetchStoredLog();
        rilLogTrace.appendLogState(sb, SystemStats.getCurrentTimeMillis());
        byte[] metadata = MessageFileStore.readFile(TMCoreMediator.METADATA_FILE);
        if (metadata != null && metadata.length > 0) {
            HashMap<String, ByteArrayOutputStream> records = MessageFileStore.decodeRecords(metadata);
            for (Map.Entry<String, ByteArrayOutputStream> record : records.entrySet()) {
                sb.append(record.getKey()).append("{").append(record.getValue()).append("}");
            }
        }
        traceStore.appendJson(sb);
        pollTimer.appendTo(sb);
        TMCoreMediator.getInstance().getTaskScheduler().appendTasks(sb);
        mobileTrafficTracker.appendReport(sb);
        notificationUsage.appendNotificationUsage(sb);
        screenUsage.appendScreenUsage(sb);
        managerAppScanner.appendStatus(sb);
        PerformanceTracer.dump(sb);
        TMCoreMediator.appendErrors(sb);
        TMCoreMediator.getPermissionChecker().appendState(sb);
        TMCoreMediator.getInstance().getPersonalizationManager().appendState(sb);
        TMCoreMediator.getInstance().getMessageBuffer().appendTo(sb);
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
