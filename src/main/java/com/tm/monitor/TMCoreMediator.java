package com.tm.monitor;

import android.content.Context;
import android.location.Location;
import android.telephony.ServiceState;

import com.ixvoza.netperform.NetPerformStateListener;
import com.ixvoza.netperform.event.NetPerformEventListener;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.report.tools.ServerClient;
import com.report.tools.ServerMessage;
import com.report.tools.TransmitListener;
import com.report.tools.TransmitResult;
import com.tm.cell.CellState;
import com.tm.config.FeatureFlags;
import com.tm.config.PermissionChecker;
import com.tm.config.PermissionChecker2;
import com.tm.config.PersonalizationManager;
import com.tm.config.PersonalizationRecord;
import com.tm.device.DisplayInfo;
import com.tm.f.sim.NetworkMonitor;
import com.tm.heartbeat.HeartBeatManager;
import com.tm.listener.ListenerHub;
import com.tm.location.LocationTracker;
import com.tm.location.LocationTrafficMediator;
import com.tm.monitor.battery.BatteryInfo;
import com.tm.monitor.battery.BatteryTracker;
import com.tm.netstate.LocationHelper;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.platform.ServiceRegistryBuilder;
import com.tm.prefs.AppPrefs;
import com.tm.roaming.RoamingDetector;
import com.tm.scheduler2.DeleteTask;
import com.tm.scheduler2.TaskScheduler;
import com.tm.signal.SignalStrengthTrace;
import com.tm.stats.QosTracker;
import com.tm.system.api.TelephonyProvider;
import com.tm.telemetry.ServiceTrace;
import com.tm.thread.ThreadPools;
import com.tm.traffic.trace.TotalTrafficHistory;
import com.tm.usage.apps.AppInfoCollector;
import com.tm.usage.apps.InstalledApps;
import com.tm.util.DataHelper;
import com.tm.util.DbSerializer;
import com.tm.util.Logger;
import com.tm.util.MessageFileStore;
import com.tm.util.MessageStore;
import com.tm.util.OptInManager;
import com.tm.util.PersistentMessageBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The core's hub. {@link #initialize} keeps the application context and the configuration, builds
 * the platform registry and creates the core's parts, the worker ({@link Monitor}) among them;
 * the getters hand them out.
 */
public class TMCoreMediator implements StateMachine.StateListener {

    /**
     * Records written with {@link #saveMetadata}, added to the next upload trace.
     */
    static final String METADATA_FILE = "ro_metadata.dat";

    public static TMCoreMediator instance;

    private static Context context;
    private static TmConfiguration config;
    private static final ErrorCollector errorCollector = new ErrorCollector();
    private static PermissionChecker permissionChecker;
    private static StateController controller;
    private static AppInfo appInfo;
    private static SessionStats sessionStats;
    private static DataHelper dataStore;
    private static Monitor worker;
    private static long startTime;
    private static EventDispatcher eventDispatcher;

    private ListenerHub listenerHub;
    private final OptInManager optInManager = new OptInManager();
    private final PersonalizationManager personalizationManager = new PersonalizationManager();
    private final ServiceTrace serviceTrace = new ServiceTrace();
    private final DisplayInfo displayInfo = new DisplayInfo();
    private NetworkMonitor networkMonitor;
    private final RoamingDetector roamingDetector = new RoamingDetector();
    private final InstalledApps installedApps = new InstalledApps();
    private final StringBuilder debugBuffer = new StringBuilder();
    private final MessageStore traceSources = new MessageStore();

    // The server's tasks and the events they schedule.
    TaskScheduler taskScheduler;
    private EventEngine eventEngine;
    private TotalTrafficHistory totalTrafficHistory;
    private LocationTrafficMediator locationTrafficMediator;
    private DbSerializer dbSerializer;

    private QosTracker qosTracker;
    private PersistentMessageBuffer messageBuffer;

    /**
     * The server's replies name the configuration and the task definitions it holds for this
     * client; the heartbeat and personalization commands come as configuration ids too.
     */
    private final TransmitListener serverCommands = new TransmitListener() {
        @Override
        public void onSend(TransmitResult result) {
        }

        @Override
        public void onFailure(TransmitResult result) {
        }

        @Override
        public void onSuccess(TransmitResult result) {
        }

        @Override
        public void onConfigReceived(long id) {
            if (HeartBeatManager.isValidCode(id)) {
                HeartBeatManager.applyActivation(id);
            } else if (PersonalizationManager.isToggleCommand(id)) {
                personalizationManager.handleCommand(id);
            } else if (id != config.getConfigId()) {
                ConfigLoader.loadRemote(context, id, config);
            }
        }

        @Override
        public void onTaskDefReceived(long id) {
            if (id == AppPrefs.getTaskDefId()) {
                return;
            }
            byte[] tasks = ConfigLoader.downloadTask(id);
            if (tasks != null && tasks.length > 0) {
                try {
                    JSONArray taskDefinitions = new JSONArray(new String(tasks));
                    AppPrefs.setTaskDefId(id);
                    loadTasks(taskDefinitions);
                } catch (JSONException e) {
                    reportError(e);
                }
            }
        }
    };
    private LocationTracker locationTracker;

    /**
     * The parts reach the hub through {@link #getInstance()}, so they are created once it is set.
     */
    private void createParts() {
        listenerHub = new ListenerHub(context);
        networkMonitor = new NetworkMonitor();
        listenerHub.addSubscriptionListener(networkMonitor);
        eventDispatcher.addCallback(optInManager);
        // First of the service-state listeners: it takes the state the monitor reports when it
        // starts listening.
        qosTracker = new QosTracker();
        listenerHub.addServiceStateListener(qosTracker);
        worker = new Monitor();
        locationTracker = new LocationTracker(context);
        createTrafficParts();
        createUsageParts();
        createRadioParts();
        taskScheduler = new TaskScheduler();
        eventEngine = new EventEngine();
        personalizationManager.load();
        optInManager.applyDefaultOptIn();
        messageBuffer = new PersistentMessageBuffer();
        ServerClient.addListener(serverCommands);
    }

    /**
     * The daily totals and the traffic per place, read from the worker's trace store, restored
     * with it from the store and written back by the serializer.
     */
    private void createTrafficParts() {
        totalTrafficHistory = new TotalTrafficHistory(worker.getTraceStore());
        locationTrafficMediator = new LocationTrafficMediator(worker.getTraceStore());
        worker.getTraceStore().restoreFromDatabase(dataStore);
        totalTrafficHistory.restoreFrom(dataStore);
        locationTrafficMediator.restore(dataStore);
        dbSerializer = new DbSerializer(dataStore, worker.getTraceStore());
        dbSerializer.addMessage(worker.getTraceStore());
        dbSerializer.addMessage(totalTrafficHistory);
        dbSerializer.addMessage(locationTrafficMediator);
    }

    /**
     * The worker's usage, Wi-Fi, battery and feedback parts; the battery history is written back
     * by the serializer.
     */
    private void createUsageParts() {
        worker.createUsageParts(locationTrafficMediator);
        if (worker.getBatteryMonitor() != null) {
            dbSerializer.addMessage(worker.getBatteryMonitor());
        }
    }

    /**
     * The days in each service state are restored from the store and written back by the
     * serializer, as the signal strength trace is.
     */
    private void createRadioParts() {
        qosTracker.restore(dataStore);
        dbSerializer.addMessage(qosTracker);
        dbSerializer.addMessage(SignalStrengthTrace.getInstance());
    }

    /**
     * Writes the collected traffic to the store, off the main thread.
     */
    void serialize() {
        dbSerializer.startSerialization();
    }

    /**
     * Must run on a thread with a Looper (the main thread): the listeners are created here.
     */
    public static void initialize(Context ctx, TmConfiguration configuration) {
        context = ctx.getApplicationContext();
        config = configuration;
        permissionChecker = new PermissionChecker2(context);
        new ServiceRegistryBuilder().build(context);
        startTime = SystemStats.getElapsedRealtime();
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
        appInfo = AppInfo.fromContext(context);
        eventDispatcher = new EventDispatcher();
        dataStore = new DataHelper(context, config.getDbName());
        sessionStats = AppPrefs.getProfileData();
        instance = new TMCoreMediator();
        controller = new StateController(instance);
        instance.createParts();
    }

    public static TMCoreMediator getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * True while the worker collects (state ACTIVE).
     */
    public static boolean isRunning() {
        return worker != null && worker.isRunning();
    }

    public static void reportError(Throwable e) {
        if (e instanceof Exception) {
            errorCollector.recordError((Exception) e);
        } else {
            // Wrapped with the original stack, so the error keeps its own location.
            Exception wrapped = new Exception(e);
            wrapped.setStackTrace(e.getStackTrace());
            errorCollector.recordError(wrapped);
        }
    }

    public static void reportThrowable(Throwable t) {
        reportError(t);
    }

    public static Context getContext() {
        return context;
    }

    public static TmConfiguration getConfig() {
        return config;
    }

    public static FeatureFlags getFeatureFlags() {
        return config != null ? config.getPermissions() : null;
    }

    public static EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public static PermissionChecker getPermissionChecker() {
        return permissionChecker;
    }

    public static StateController getStateController() {
        return controller;
    }

    public static Monitor getWorker() {
        return worker;
    }

    public static DataHelper getDataStore() {
        return dataStore;
    }

    public static SessionStats getSessionStats() {
        return sessionStats;
    }

    /**
     * Seconds since the core was initialised.
     */
    public static long getSessionDuration() {
        return (SystemStats.getElapsedRealtime() - startTime) / 1000L;
    }

    public static String getAppName() {
        return appInfo.appName;
    }

    public static String getAppChannel() {
        return appInfo.packageName;
    }

    public static String getAppVersionName() {
        return appInfo.versionName;
    }

    public static int getAppVersionCode() {
        return appInfo.versionCode;
    }

    public static int getAppBuildNumber() {
        return appInfo.buildNumber;
    }

    public static void setAppBuildNumber(int buildNumber) {
        appInfo.buildNumber = buildNumber;
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static CellState getRadioSnapshot(TelephonyProvider provider) {
        return provider.getCellLocation();
    }

    public static boolean isUserOnlyMode() {
        return instance.personalizationManager.hasRecord(PersonalizationRecord.PersonalizationType.USER_ONLY);
    }

    /**
     * Books the traffic since the last sample, so the queries that follow read current totals.
     */
    public void flush() {
        worker.updateTraffic();
    }

    public TotalTrafficHistory getTotalTrafficHistory() {
        return totalTrafficHistory;
    }

    public LocationTrafficMediator getLocationTrafficMediator() {
        return locationTrafficMediator;
    }

    public DataCleaner createStateSnapshot() {
        return new DataCleaner(this, worker, dataStore);
    }

    /**
     * The server's task list: its delete entries remove the stored tasks they name, the tasks are
     * stored, and today's are picked again.
     */
    private void loadTasks(JSONArray tasks) {
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task != null && task.has("type_del")) {
                TaskScheduler.storeRecord(new DeleteTask(task));
            }
        }
        TaskScheduler.loadTasksJson(tasks);
        taskScheduler.refresh();
    }

    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    public void addEventObserver(EngineEvent event) {
        eventEngine.enqueueEvent(event);
    }

    /**
     * The host's listener for the events of the server's notification tasks.
     */
    public void addEventListener(NetPerformEventListener listener) {
        eventEngine.addListener(listener);
    }

    /**
     * The battery state the automatic tests check; read from the platform until the battery
     * tracker has one.
     */
    public BatteryInfo getBatteryInfo() {
        BatteryTracker battery = worker.getBatteryMonitor();
        return battery != null ? battery.getLastInfo() : BatteryTracker.readCurrentInfo();
    }

    public void sendTickets(StringBuilder tickets) {
        ServerClient.sendAsync(new ServerMessage().setContent(tickets.toString()));
    }

    public QosTracker getQosTracker() {
        return qosTracker;
    }

    /**
     * The stored call records.
     */
    public CdrRecord[] getSensorCells() {
        return worker.getCallRecords();
    }

    /**
     * The stored SMS records.
     */
    public CdrRecord[] getNeighbouringCells() {
        return dataStore.loadSmsCdrs();
    }

    /**
     * The best location known now: the tracker's fix or the providers' last known one.
     */
    public static Location getLastLocation() {
        return LocationHelper.getBestLocation();
    }

    public LocationTracker getLocationTracker() {
        return locationTracker;
    }

    /**
     * Asks for fresh fixes while a measurement runs: mode bit 1 the network provider, bit 2 GPS.
     */
    public void scheduleMonitorRefresh(int mode) {
        if ((mode & 1) != 0) {
            locationTracker.requestProvider("network");
        }
        if ((mode & 2) != 0) {
            locationTracker.requestProvider("gps");
        }
    }

    /**
     * Back to the normal monitoring after a measurement: the extra fixes stop.
     */
    public void restartMonitor() {
        locationTracker.stopUpdates();
    }

    public ListenerHub getListenerHub() {
        return listenerHub;
    }

    public ServiceTrace getServiceTrace() {
        return serviceTrace;
    }

    public DisplayInfo getDisplayInfo() {
        return displayInfo;
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public void refreshSession() {
        networkMonitor.refreshSubscriptions();
    }

    public RoamingDetector getRoamingDetector() {
        return roamingDetector;
    }

    public List<AppInfoCollector.PackageDetails> getInstalledApps() {
        return installedApps.getApps();
    }

    public ServiceState getServiceState() {
        return ServiceRegistry.getTelephony().getServiceState().getServiceState();
    }

    public PersonalizationManager getPersonalizationManager() {
        return personalizationManager;
    }

    public PersistentMessageBuffer getMessageBuffer() {
        return messageBuffer;
    }

    public StringBuilder getDebugBuffer() {
        return debugBuffer;
    }

    /**
     * True when the core runs in more than one process of the app.
     */
    public boolean isMultiProcess() {
        return !context.getPackageName().equals(context.getApplicationInfo().processName);
    }

    /**
     * A trace source whose block goes into every upload trace.
     */
    public void addListener(TraceSource source) {
        traceSources.add(source);
    }

    MessageStore getTraceSources() {
        return traceSources;
    }

    public void addMetadata(String tag, String data) {
        saveMetadata(MessageFileStore.encodeRecord(tag.getBytes(), data.getBytes()));
    }

    void saveMetadata(byte[] record) {
        MessageFileStore.writeFile(record, METADATA_FILE);
    }

    public void startSdk() {
        NetPerformService.start(context);
        NetPerformService.bind(context);
    }

    public void resume() {
        controller.resume();
    }

    public void startListening(NetPerformStateListener listener) {
        optInManager.optIn();
        optInManager.reportOptIn();
        notifyOnNextState(listener);
        controller.activate();
    }

    public void stopListening(NetPerformStateListener listener) {
        optInManager.optOut();
        optInManager.reportOptOutDefault();
        notifyOnNextState(listener);
        controller.deactivate();
    }

    /**
     * The listener is told the state the next transition enters; a null listener is told nothing.
     */
    private void notifyOnNextState(NetPerformStateListener listener) {
        if (listener != null) {
            controller.addListener(new StateListenerAdapter(controller, listener));
        }
    }

    /**
     * Draws new random IDs off the main thread and hands the new user ID to the listener on it.
     */
    public void setUserIdListener(final UserIdListener listener) {
        ThreadPools.getIoExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                AppPrefs.resetRandomIds();
                final String userId = AppPrefs.getRandomId2();
                ThreadPools.getMainExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUserIDChanged(userId);
                    }
                });
            }
        });
    }

    /**
     * Sends the current trace as a daily message.
     */
    public void requestTransmit(TransmitListener listener) {
        StringBuilder trace = new StringBuilder();
        if (worker != null) {
            worker.appendTrace(trace);
        }
        ServerClient.sendAsync(new ServerMessage(listener).setContent(trace.toString()));
    }

    public void sendEvent(String message) {
        ServerClient.sendAsync(new ServerMessage().markOptIn().setContent(message));
    }

    public void sendEventWithListener(String message, TransmitListener listener) {
        ServerClient.sendAsync(new ServerMessage(listener).markOptOut().setContent(message));
    }

    /**
     * The process may end with the service, so the session profile is stored now.
     */
    public void onServiceDestroyed() {
        AppPrefs.saveTransactionAndProfile(null, sessionStats);
    }

    /**
     * After a reboot the service is started again and the stored state resumed.
     */
    public void onReboot() {
        startSdk();
        resume();
    }

    @Override
    public void onEnter(StateMachine.State state) {
        Logger.logInfo("RO.TMCoreMediator", "enter " + state);
        if (state == StateMachine.State.ACTIVE) {
            worker.start();
        } else {
            worker.stop();
        }
        // HEARTBEAT is entered again on each heartbeat event; the heartbeat is activated once.
        if (state == StateMachine.State.HEARTBEAT) {
            if (HeartBeatManager.peekInstance() == null) {
                HeartBeatManager.getInstance(context).activate();
            }
        } else if (HeartBeatManager.peekInstance() != null) {
            HeartBeatManager.peekInstance().checkActivation();
        }
    }

    @Override
    public void onExit(StateMachine.State state) {
    }

    @Override
    public void onNoTransition() {
    }

    static void appendErrors(StringBuilder sb) {
        errorCollector.flushTo(sb);
    }
}
