/*
 * Drives a multi-step network measurement session on one Android Handler. onTaskStep picks the
 * next enabled step: configuration fetch, gateway and ICMP ping, download, upload, HTTP ping, web
 * page, video, then location feedback. Each step starts a worker thread or collector that reports
 * back through messages, and handleMessage turns those messages into stored results, log text and
 * listener events. Each step writes a braced record into logBuilder, closes it and appends it to
 * resultBuilder, which finishTest sends with the result. Shared fields such as error codes, the
 * cancelled flag and the sample buffers are reset per step and read by later steps, so step order
 * matters.
 */
package com.tm.speedtest;

import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.telephony.CellLocation;
import android.text.TextUtils;
import android.util.Base64;

import com.tm.autotest.AutomaticConfig;
import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.config.FeatureFlags;
import com.tm.json.JsonObject;
import com.tm.listener.CellInfoListener;
import com.tm.location.LocationTracker;
import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.UidTrafficReader;
import com.tm.monitor.VersionChecker;
import com.tm.feedback.FeedbackRequester;
import com.tm.netstate.LocationHelper;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.network.NetworkTypes;
import com.tm.device.NetworkOperatorInfo;
import com.tm.platform.ServiceRegistry;
import com.report.tools.ReportTools;
import com.report.tools.ServerClient;
import com.report.tools.ServerMessage;
import com.tm.signal.SignalStrength2;
import com.tm.speedtest.collector.ConfigTask;
import com.tm.speedtest.collector.ConnectionLoopTask;
import com.tm.speedtest.collector.ContentFetchTask;
import com.tm.speedtest.collector.PingTask;
import com.tm.speedtest.collector.PreDownloadTask;
import com.tm.speedtest.collector.SocketDownloadTask;
import com.tm.speedtest.collector.SpeedTestCollector;
import com.tm.speedtest.collector.SpeedTestTask;
import com.tm.speedtest.collector.TaskResult2;
import com.tm.speedtest.collector.VideoTestTask;
import com.talravan.measure.CdnHeaderFetch;
import com.talravan.measure.ConnectionInfo;
import com.talravan.measure.NetUtils;
import com.talravan.measure.NotificationSettings;
import com.talravan.measure.PageLoadMonitor;
import com.talravan.measure.TimingBuffer;
import com.tm.v.d.router.RouterDetector;
import com.tm.v.d.router.RouterDetector.RouterType;
import com.tm.v.d.speedtest.SpeedtestServer;
import com.tm.v.d.speedtest.SpeedtestServers;
import com.tm.video.stream.VideoSource;
import com.tm.video.stream.VideoStream;
import com.tm.v.query.ConnectionDetails;
import com.tm.v.query.HttpQueryResult;
import com.tm.v.query.QueryResult;
import com.tm.v.query.ResultBuilder;
import com.tm.v.query.UpnpQueryResult;
import com.tm.v.speedtest.SpeedTestHistoryManager;
import com.tm.v.speedtest.SpeedTestResult;
import com.tm.prefs.AppPrefs;
import com.tm.util.DateUtils;
import com.tm.util.DnsUtils;
import com.tm.util.Logger;
import com.tm.util.NetworkTypeMapper;
import com.tm.y.log.SpeedTestLog;
import com.ixvoza.netperform.speedtest.SpeedTest;
import com.ixvoza.netperform.speedtest.SpeedTestListener;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SpeedTestController - Central controller for the speed test sequence.
 *
 * Runs the test steps (download, upload, ICMP ping, HTTP ping, web page
 * download, video) one after another. Each step is triggered via onTaskStep()
 * and results are communicated via Android Message handlers.
 */
public final class SpeedTestController implements Handler.Callback, FeedbackRequester.ResponseCallback, CellInfoListener {

	// --- Core components ---
	private final Context context;
	/**
	 * Supplies the enable flags, limits, paths and thresholds the steps consult; it is also passed
	 * to the ping and video tasks.
	 */
	private final AppSettings settings;
	/**
	 * Created with this object as callback, so every task message arrives in handleMessage on the
	 * looper of the thread that built the controller.
	 */
	private final Handler handler;
	/**
	 * Chooses and holds the main, downlink, uplink, ping and website servers; selectServers runs
	 * before each sequence and loadFromBundle runs on message 2001.
	 */
	private final SpeedtestServers resultProvider;
	/**
	 * When it has entries, they are written as JSON into the uploaded payload ahead of the step
	 * logs.
	 */
	private final SpeedTestLog dataCollector;

	// Active video test
	private VideoTestTask streamingTest = null;
	private MediaPlayer mediaPlayer;

	/**
	 * Record of the step in progress: each start method clears it and opens a braced block, and
	 * the matching result handler closes the block and copies it into resultBuilder.
	 */
	private final StringBuilder logBuilder = new StringBuilder(8192);
	/**
	 * Whole-session log holding the config block, step records, router responses and video JSON;
	 * cleared by resetState and finishTest and sent by buildResultPayload.
	 */
	private final StringBuilder resultBuilder = new StringBuilder();
	/**
	 * Replaced with an empty object on each reset and with the server response in
	 * handleFeedbackJson.
	 */
	private JSONObject responseJson;
	/**
	 * Created only for the configuration named automatic when the GPS feature flag is on;
	 * getLocation prefers its fix when it is better than the last known one.
	 */
	private LocationTracker locationManager;
	/**
	 * Receives onEvent for handled messages; every access that changes or uses it synchronizes on
	 * the listener object itself.
	 */
	private TestProgressListener listener;

	// Result object for persisting and uploading
	private SpeedTestResult result;

	/**
	 * When false, finishTest skips storing the result in history but still builds and sends the
	 * server message.
	 */
	public boolean sendResults = true;

	// Connection snapshots taken before the test steps
	private List<ConnectionInfo> measurementResults = new ArrayList<>();

	/** UID tag included in logs to identify this test session */
	private String testUid;

	/** Error code of the current test step */
	private int errorCode;
	/**
	 * Text for the current error; appendErrorInfo and appendResponseLog strip braces from it
	 * before logging.
	 */
	String errorMessage;

	/** Current step of the speed test sequence */
	private int phase;
	/** Whether the test was cancelled by user or error */
	private boolean cancelled;
	/**
	 * Set to 1 on a mobile network and 0 otherwise when a download completes; handleFeedbackJson
	 * reads the "m" or "w" field accordingly, so without a download it uses "w".
	 */
	private int networkType = -1;

	/**
	 * Main download figure from the collector; it is also stored as the result's ping count, kept
	 * in preferences for isAllowedByLimit and checked by isDataSufficient.
	 */
	private int downloadSpeed = -1;
	private int uploadSpeed = -1;
	/**
	 * latencyMin, latencyMax and sampleSpeed take three figures of the parsed ICMP ping in
	 * handleTaskResponse.
	 */
	private int latencyMax = -1;
	private int latencyMin = -1;
	private int sampleSpeed = -1;
	/**
	 * Average ICMP ping from NetUtils.averagePing, returned by getPingDelayAvg.
	 */
	private int pingEstimate;
	/**
	 * pingAverage, pingMin and pingMax hold the mean, minimum and maximum HTTP ping delay from
	 * computeDelayStats.
	 */
	private int pingAverage = -1;
	private int pingMin = -1;
	private int pingMax = -1;
	/**
	 * Mean of the three smallest of exactly five HTTP delays, otherwise 0; returned by getJitter.
	 */
	private int pingTrimmedAverage;
	/**
	 * Web step duration in ms from the first request start to the last end, set in
	 * processPingSamples and returned by getLatencyAvg.
	 */
	private int pingDuration = -1;

	/**
	 * Page URL of the web step; set only when that step actually runs, otherwise getTestPageUrl
	 * builds one on demand.
	 */
	private String testPageUrl;

	/**
	 * Values taken from the server's feedback entries of type d and u.
	 */
	private int feedbackDownload, feedbackUpload;
	/**
	 * Latest signal reading that supports data service; written into each environment record and
	 * posted as message 24.
	 */
	private SignalStrength2 cellInfo;
	/**
	 * Start of the current step, reset by each start method; web request offsets in the urld log
	 * are measured from it.
	 */
	private long startTime;
	/**
	 * Session timestamp set in startTestSequence; it feeds the test UID and every environment
	 * record.
	 */
	private long testTimestamp;

	/**
	 * pingErrorCode keeps the HTTP ping error after computeDelayStats clears errorCode;
	 * resultErrorCode keeps the ICMP ping code. finishTest marks the message to skip sending when
	 * either is nonzero on a run that was not cancelled.
	 */
	private int pingErrorCode, resultErrorCode;
	/**
	 * Last ICMP ping output, kept for getPingDetails.
	 */
	private ResultBuilder pingDetails;

	/**
	 * Router query result from the last UPnP or HTTP probe, exposed through getConnectionTester.
	 */
	private QueryResult connectionTester;
	/**
	 * Slots for web timing buffers; every reset clears them and message 402 fills slot 0.
	 */
	private final TimingBuffer[] pingSamples;
	/**
	 * Number of timing buffers created for the current web step: 0 until the first start time
	 * arrives, then 1.
	 */
	private int pingSampleCount;
	/**
	 * Counts end-time processing; message 403 handles an end time only while this is still 0, so
	 * only the first one per web step counts.
	 */
	private int pingSampleCounter = 0;

	// Traffic counters captured around the web download
	private long rxUid, txUid, rxMobile, txMobile, rxTotal, txTotal;
	/**
	 * The app's own UID, passed to UidTrafficReader around the web step.
	 */
	private int appUid;

	/**
	 * Built on the first download and reused by later runs with the file list and calculation
	 * method from that first call.
	 */
	private SpeedTestCollector downloadTask;
	/**
	 * Upload counterpart, built on the first upload with the upload file list and the direction
	 * flag false.
	 */
	private SpeedTestCollector uploadTask;
	/**
	 * Thread of the current config, ping, pre-download or router task; cancelTest interrupts it.
	 */
	private Thread workerThread;
	private SpeedTestTask testRunnable;
	/**
	 * downloadAverage and downloadB50 return to -1 at each reset, so a step that has not finished
	 * reads as -1.
	 */
	private int downloadAverage = -1, downloadB50 = -1, downloadB60 = -1;
	/**
	 * uploadAverage and uploadB50 likewise return to -1 at each reset.
	 */
	private int uploadAverage = -1, uploadB50 = -1, uploadB60 = -1;

	/**
	 * Cell info and cell location changes are ignored; only signal strength is kept.
	 */
	@Override
	public void onCellInfoChanged(CellRecord cellRecord) {
	}

	@Override
	public void onCellLocationChanged(CellState cellState) {
	}

	@Override
	public void onSignalStrengthChanged(SignalStrength2 signalStrength) {
		// Null readings and readings without data service support leave the previous cellInfo in
		// place.
		if ((signalStrength != null) && (signalStrength.supportsType(CellRecord.ServiceType.DATA))) {
			cellInfo = signalStrength;
		}
	}

	/**
	 * Factory method with external DataCollector dependency.
	 */
	public static SpeedTestController newInstance(Context context, AppSettings settings, SpeedTestLog dataCollector) {
		// Uses the caller's collector, whose entries end up in the uploaded payload.
		return new SpeedTestController(context, settings, dataCollector);
	}

	public static SpeedTestController newInstance(Context context, AppSettings settings) {
		// Starts with an empty SpeedTestLog.
		return new SpeedTestController(context, settings, new SpeedTestLog());
	}

	private SpeedTestController(Context context, AppSettings settings, SpeedTestLog dataCollector) {
		this.context = context;
		this.settings = settings;
		handler = new Handler(this);
		resultProvider = new SpeedtestServers(this.settings);
		// 128 slots; the web handling here uses slot 0.
		pingSamples = new TimingBuffer[128];
		appUid = this.context.getApplicationInfo().uid;
		this.dataCollector = dataCollector;
	}

	public String getResultText(SpeedTest.TaskType taskType) {
		// Returns the server URL for the task type, or an empty string when the type has no
		// server.
		SpeedtestServer speedtestServer = this.getResultByType(taskType);
		if (speedtestServer != null) {
			return speedtestServer.getUrl();
		}
        return "";
	}

	public String getResultDetail(SpeedTest.TaskType taskType) {
		// Returns the server label for the task type, or an empty string when the type has no
		// server.
		SpeedtestServer speedtestServer = this.getResultByType(taskType);
		if (speedtestServer != null) {
			return speedtestServer.getLabel();
		}
        return "";
	}

	private SpeedtestServer getResultByType(SpeedTest.TaskType taskType) {
		SpeedtestServer speedtestServer;
		// DOWNLOAD, UPLOAD and WEBSITE map to their own servers and both ping types share the ping
		// server; any other task type gives null.
		switch (taskType) {
			case DOWNLOAD: {
				speedtestServer = this.resultProvider.getDownlinkServer();
				return speedtestServer;
			}
			case UPLOAD: {
				speedtestServer = this.resultProvider.getUplinkServer();
				return speedtestServer;
			}
			case PING_HTTP:
			case PING_ICMP: {
				speedtestServer = this.resultProvider.getPingServer();
				return speedtestServer;
			}
			case WEBSITE: {
				speedtestServer = this.resultProvider.getWebsiteServer();
				return speedtestServer;
			}
		}
		return null;
	}

	public String getTestUid() {
		return this.testUid;
	}

	private void buildTestUid() {
		// Builds testUid as android_<14-digit id>_<yyyyMMdd_HHmmss>_<mobile count>_<wifi count>_<1
		// if Wi-Fi>. With id 123, two mobile runs today counting this one, no Wi-Fi runs and a
		// mobile network, it reads android_00000000000123_<time>_0002_0000_0.
		String yyyyMMdd_HHmmss = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(this.testTimestamp));
		long uid = 0;
		// With isKeyY1 the id is the first 14 digits of the subscriber ID, otherwise the stored
		// random id modulo 10^14; both keep the %014d field at 14 digits. A missing or non-numeric
		// subscriber ID makes the parse throw and leaves 0.
		if (TMCoreMediator.getConfig().isKeyY1()) {
			try {
				String subscriberId = ServiceRegistry.getDataSubscription().getSubscriberId();
				if ((subscriberId != null) && (subscriberId.length() > 14)) {
					subscriberId = subscriberId.substring(0, 14);
				}
				uid = Long.parseLong(subscriberId);
			} catch (Exception e) {}
		} else if (AppPrefs.getRandomIdAsLong() != null) {
			uid = AppPrefs.getRandomIdAsLong() % 100000000000000L;
		}
		// This run counts as one on its current network type.
		boolean networkWifi = !NetworkHelper.isMobileNetwork(false);
		int totalWifiCount = networkWifi ? 1 : 0;
		int mobileCount = networkWifi ? 0 : 1;
		// Stored daily counts are added only when the last stored run was on the same day;
		// otherwise counting restarts with this run.
		if (DateUtils.startOfDay(AppPrefs.getSpeedtestTimestamp()) == DateUtils.startOfDay(this.testTimestamp)) {
			totalWifiCount += AppPrefs.getSpeedtestWifiNum();
			mobileCount += AppPrefs.getSpeedtestMobileNum();
		}
		this.testUid = String.format(Locale.US, "android_%014d_%s_%04d_%04d_%d", new Object[] { uid, yyyyMMdd_HHmmss, mobileCount, totalWifiCount, (networkWifi ? 1 : 0) });
		// Counters and timestamp are written back so the next run on the same day continues from
		// here; buildConfigLog reads them right after.
		AppPrefs.setSpeedtestWifiNum(totalWifiCount);
		AppPrefs.setSpeedtestMobileNum(mobileCount);
		AppPrefs.setSpeedtestTimestamp(this.testTimestamp);
	}

	// ==================== Progress listener ====================

	public void setListener(TestProgressListener listener) {
		// Swaps the listener under the old listener's lock, so an onEvent call that holds that
		// lock finishes before the swap.
		if (this.listener == null) {
			this.listener = listener;
		} else {
			synchronized (this.listener) {
				this.listener = listener;
			}
		}
	}

	public void clearTask() {
		// Nulls the listener under its lock; later messages are still handled but no event is
		// delivered.
		if (this.listener == null) {
			return;
		}
		synchronized (this.listener) {
			this.listener = null;
		}
	}

	public void removeCallbacks() {
		if (this.handler != null) {
			// Drops every pending message, including the 500 ms 303 ticks and queued finish
			// messages.
			this.handler.removeCallbacksAndMessages(null);
		}
	}

	// ==================== Test sequence control ====================

	public long getStartTime() {
		return this.startTime;
	}

	public void onTaskStep(int step) {
		// Runs one step or falls through to the next: 1 pre-download, 2 download, 3 upload, 4 ICMP
		// ping, 6 HTTP ping, 5 web page, 8 video, 10 location feedback. The chain runs 4, 6, 5, 8,
		// 10 and has no step 7; step 0 fetches configuration and 9 starts a sequence. A skipped
		// step recurses straight into the next, so with everything disabled a call for step 2
		// reaches step 10 in one call.
		switch (step) {
			case 0: {
				// ConfigTask runs on a new worker thread and posts its results to the handler.
				startWorkerThread();
				TMCoreMediator.getInstance().refreshSession();
				break;
			}
			case 1: {
				// Step 1 is gated on the ICMP ping flag.
				if (this.settings.isPingIcmpEnabled()) {
					startGatewayTest();
				} else {
					onTaskStep(2);
				}
				break;
			}
			case 2: {
				if (this.settings.isDownloadEnabled()) {
					// Each started step records a connection snapshot first; finishTest picks the
					// best of them for the result.
					addResultEntry();
					startDownloadTest();
				} else {
					onTaskStep(3);
				}
				break;
			}
			case 3: {
				// Upload, ICMP ping, HTTP ping, web and video steps also need isAllowedByLimit for
				// their own threshold; both ping steps share getPingMin.
				if ((!this.settings.isUploadEnabled()) || (!isAllowedByLimit(this.settings.getUploadMin()))) {
					onTaskStep(4);
				} else {
					addResultEntry();
					startUploadTest();
				}
				break;
			}
			case 4: {
				if ((!this.settings.isPingIcmpEnabled()) || (!isAllowedByLimit(this.settings.getPingMin()))) {
					onTaskStep(6);
				} else {
					addResultEntry();
					startIcmpPing();
				}
				break;
			}
			case 5: {
				if ((!this.settings.isWebDownloadEnabled()) || (!isAllowedByLimit(this.settings.getWebMin()))) {
					onTaskStep(8);
				} else {
					addResultEntry();
					startWebDownload();
				}
				break;
			}
			case 6: {
				if ((!this.settings.isPingHttpEnabled()) || (!isAllowedByLimit(this.settings.getPingMin()))) {
					onTaskStep(5);
				} else {
					addResultEntry();
					startHttpPing();
				}
				break;
			}
			case 8: {
				if ((!this.settings.isVideoEnabled()) || (!isAllowedByLimit(this.settings.getVideoMin()))) {
					onTaskStep(10);
				} else {
					addResultEntry();
					startVideoTest();
				}
				break;
			}
			case 9: {
				if (this.settings.isRunAllowed()) {
					startTestIfAllowed();
				}
				break;
			}
			case 10: {
				if (this.settings.isLocationEnabled()) {
					requestLocationData();
				} else {
					if (this.handler == null) {
						break;
					}
					// Without location, the session ends through a finish message with no cancel
					// reason.
					finishWithError(false);
				}
				break;
			}
		}
	}

	private void addResultEntry() {
		// Appends a ConnectionInfo snapshot flagged with whether Wi-Fi is active.
		this.measurementResults.add(ConnectionInfo.create(isWifiConnected()));
	}

	public void cancelTest() {
		// Sets cancelled, so the download, upload, HTTP ping and ping/router handlers log
		// errorCode{500} and end the sequence. Then it stops whatever is running: the worker
		// thread and its task while the thread is alive, both collectors and the video test.
		Logger.logDebug("RO.SpeedoMeter", "Test sequence is being cancelled.");
		this.cancelled = true;
		if ((this.workerThread != null) && (this.workerThread.isAlive())) {
			this.workerThread.interrupt();
			if (this.testRunnable != null) {
				this.testRunnable.stop();
				this.testRunnable = null;
			}
			this.workerThread = null;
		}
		if (this.downloadTask != null) {
			this.downloadTask.requestStop();
		}
		if (this.uploadTask != null) {
			this.uploadTask.requestStop();
		}
		if (this.streamingTest != null) {
			this.streamingTest.cancelTest();
		}
	}

	// ==================== Internal test sequence ====================

	private void resetState() {
		// Pending messages are dropped first so leftovers from an earlier run cannot reach the new
		// one.
		this.handler.removeCallbacksAndMessages(null);

		this.phase = 0;
		this.pingSampleCount = 0;
		this.errorCode = 0;
		this.downloadSpeed = 0;
		this.uploadSpeed = 0;
		this.latencyMax = 0;
		this.latencyMin = 0;
		this.sampleSpeed = 0;
		this.pingAverage = 0;
		this.pingMin = 0;
		this.pingMax = 0;
		this.pingDuration = 0;
		this.networkType = 0;
		// Only the average and B50 figures return to -1; the main figures go to 0.
		this.downloadAverage = (this.downloadB50 = -1);
		this.uploadAverage = (this.uploadB50 = -1);
		this.pingSampleCount = 0;
		this.errorCode = 0;
		this.responseJson = new JSONObject();
		Arrays.fill(this.pingSamples, null);
		this.resultBuilder.setLength(0);
		this.measurementResults.clear();
		// The snapshot list is cleared and reseeded with the starting connection.
		addResultEntry();
	}

	private void buildConfigLog() {
		// Opens the session log with the config: type name, the daily mobile#wifi counters just
		// updated by buildTestUid, UID, and main server URL and label. The cfg block is a # list
		// of the config id and seven flags, e.g. cfg{7#1#1#0#1#0#0#1} for config 7 with download,
		// upload, HTTP ping and location on.
		this.resultBuilder.append("SpeedTestConfig{");
		this.resultBuilder.append("stType{").append(this.settings.getName()).append("}");
		this.resultBuilder.append("stCounter{").append(AppPrefs.getSpeedtestMobileNum()).append('#').append(AppPrefs.getSpeedtestWifiNum()).append("}");
		this.resultBuilder.append("uid{").append(this.testUid).append("}");
		this.resultBuilder.append("host{").append(this.resultProvider.getMainServer().getUrl()).append("}");
		this.resultBuilder.append("hostIso{").append(this.resultProvider.getMainServer().getLabel()).append("}");
		this.resultBuilder.append("cfg{").append(this.settings.getConfigId()).append('#').append(this.settings.isDownloadEnabled() ? 1 : 0).append('#').append(this.settings.isUploadEnabled() ? 1 : 0).append('#').append(this.settings.isPingIcmpEnabled() ? 1 : 0).append('#').append(this.settings.isPingHttpEnabled() ? 1 : 0).append('#')
				.append(this.settings.isWebDownloadEnabled() ? 1 : 0).append('#').append((this.settings.isVideoEnabled() ? 1 : 0)).append('#')
				.append((this.settings.isLocationEnabled() ? 1 : 0)).append("}").append("}");
	}

	// ==================== Worker Thread for Configuration fetch ====================

	private void startWorkerThread() {
		// The runnable is kept so cancelTest can stop it.
		this.testRunnable = new ConfigTask(this.handler);
		this.workerThread = new Thread(this.testRunnable);
		this.workerThread.start();
	}

	// ==================== Test sequence start ====================

	private void startTestSequence() {
		// The timestamp comes first because buildTestUid and every environment record use it.
		this.testTimestamp = SystemStats.getCurrentTimeMillis();
		// An existing result object is kept; otherwise one is created.
		this.result = getOrCreateResult();
		this.result.setTestTimestamp(this.testTimestamp);
		this.result.setCalculationMethod(ThroughputCalculationMethod.fromInteger(this.settings.getThroughputCalculationMethod()));

		this.buildTestUid();

		FeatureFlags flags = TMCoreMediator.getFeatureFlags();
		// Only the configuration named automatic drives GPS: it starts GPS updates when the
		// feature flag allows them, otherwise it stops and drops the tracker.
		if (this.settings.getName().equals("automatic")) {
			if (flags.isLocationGps()) {
				if (this.locationManager == null) {
					this.locationManager = new LocationTracker(this.context);
				}
				this.locationManager.requestProvider("gps");
			} else {
				if (this.locationManager != null) {
					this.locationManager.stopUpdates();
				}
				this.locationManager = null;
			}
			CellLocation.requestLocationUpdate();
		}

		if (flags.hasSpeedtestLocationMode()) {
			TMCoreMediator.getInstance().scheduleMonitorRefresh(flags.getSpeedtestLocationMode());
		}

		// resetState must run before buildConfigLog because it clears resultBuilder.
		this.resetState();
		buildConfigLog();

		// Message 0 has no case in handleMessage, so it only reaches the listener as an event.
		this.handler.sendEmptyMessage(0);
	}

	// ==================== Download throughput test ====================

	private void startDownloadTest() {
		// Clears cancelled, then resets most figures and the sample buffers.
		this.cancelled = false;

		this.phase = 2;
		this.downloadSpeed = 0;
		this.uploadSpeed = 0;
		this.latencyMax = 0;
		this.latencyMin = 0;
		this.sampleSpeed = 0;
		this.pingAverage = 0;
		this.pingMin = 0;
		this.pingMax = 0;
		this.pingDuration = 0;
		this.networkType = 0;
		this.uploadAverage = (this.uploadB50 = -1);
		this.downloadAverage = (this.downloadB50 = -1);
		// The URL is built before the log opens: the downlink host plus the path for Wi-Fi, 4G or
		// other mobile.
		String downloadUrl = this.buildDownloadUrl();
		this.pingSampleCount = 0;
		this.errorCode = 0;
		this.responseJson = new JSONObject();
		Arrays.fill(this.pingSamples, null);

		this.logBuilder.setLength(0);
		this.logBuilder.append("SpeedTestDL{");
		this.logBuilder.append("v{3}");
		// Include cumulative test count
		appendSpeedtestCounter();

		// CdnHeaderFetch receives the download URL together with this same logBuilder.
		startPingTask(downloadUrl);

		this.logBuilder.append("tputcalc{" + this.settings.getThroughputCalculationMethod() + "}");
		this.startTime = SystemStats.getCurrentTimeMillis();
		// Built only once, so later downloads keep the file list and calculation method of the
		// first.
		if (this.downloadTask == null) {
			this.downloadTask = new SpeedTestCollector(this.handler, this.settings.getDownloadTestFiles(), ThroughputCalculationMethod.fromInteger(this.settings.getThroughputCalculationMethod()), true);
		}

		// envInit and then envPre are logged; envPre also posts message 24 with the current signal
		// strength.
		logEnvEvent("envInit");

		// Capture cell info, location, and timestamp before transfer
		logEnvEvent("envPre");

		// Start the download
		this.downloadTask.startDownload(downloadUrl, getDownloadDataLimit());
	}

	private void startPingTask(String downloadUrl) {
		new CdnHeaderFetch(downloadUrl, this.logBuilder).execute(new Object[0]);
	}

	private void startTestIfAllowed() {
		// Selects servers, then starts only if the main server has a URL and the network is
		// allowed. Each failed check posts its own message (1002 for the server, 1003 for the
		// network), so both are posted when both fail, and finishTest then runs at once.
		this.resultProvider.selectServers();
		boolean serverValid = this.resultProvider.hasServerUrl(this.resultProvider.getMainServer());
		boolean networkAllowed = isNetworkAllowed();
		if (serverValid && networkAllowed) {
			startTestSequence();
		} else {
			if (!serverValid) {
				this.handler.sendEmptyMessage(1002);
			}
			if (!networkAllowed) {
				this.handler.sendEmptyMessage(1003);
			}
			finishTest();
		}
	}

	private boolean isNetworkAllowed() {
		// Blocks only mobile roaming: null settings or isAlwaysAllowed allow anything, and Wi-Fi
		// or a mobile network that is not roaming passes.
		if (this.settings == null) {
			return true;
		}
		if (this.settings.isAlwaysAllowed()) {
			return true;
		}
        return !NetworkHelper.isMobileConnected() || !NetworkHelper.isRoaming();
	}

	// ==================== Upload throughput test ====================

	private void startUploadTest() {
		// Unlike the download step, this keeps the other figures and clears only uploadSpeed and
		// the sample buffers.
		this.phase = 3;
		this.uploadSpeed = 0;
		this.pingSampleCount = 0;
		Arrays.fill(this.pingSamples, null);

		this.logBuilder.setLength(0);
		this.logBuilder.append("SpeedTestUL{");
		this.logBuilder.append("v{3}");

		this.logBuilder.append("tputcalc{" + this.settings.getThroughputCalculationMethod() + "}");
		this.startTime = SystemStats.getCurrentTimeMillis();
		if (this.uploadTask == null) {

			this.uploadTask = new SpeedTestCollector(this.handler, this.settings.getUploadTestFiles(), ThroughputCalculationMethod.fromInteger(this.settings.getThroughputCalculationMethod()), false);
		}

		logEnvEvent("envInit");

		// Capture cell info, location, and timestamp before transfer
		logEnvEvent("envPre");

		// Start the upload
		this.uploadTask.startUpload(this.resultProvider.getUplinkServer().getUrl(), getUploadDataLimit());
	}

	// ==================== ICMP ping test ====================

	private void startIcmpPing() {
		this.logBuilder.setLength(0);
		this.phase = 4;
		this.latencyMax = 0;
		this.latencyMin = 0;
		this.sampleSpeed = 0;
		this.pingEstimate = 0;
		this.pingSampleCount = 0;
		Arrays.fill(this.pingSamples, null);
		// The target is the bare host of the ping server; case 304 compares the result's model
		// name with this same host to tell this ping from the gateway ping.
		String url = NetUtils.extractHost(this.resultProvider.getPingServer().getUrl());
		// Reached from step 4 and from message 301.
		this.testRunnable = new PingTask(this.handler, url, PingTask.PingTarget.ICMP_URL, this.settings);
		this.workerThread = new Thread(this.testRunnable);
		this.startTime = SystemStats.getCurrentTimeMillis();
		// The record reads PingICMP{v{3}url{host}cmd{ping <args> host}dt{start}... and is closed
		// in appendResponseLog.
		this.logBuilder.setLength(0);
		this.logBuilder.append("PingICMP{");
		this.logBuilder.append("v{3}");
		this.logBuilder.append("url{");
		this.logBuilder.append(url);
		this.logBuilder.append("}");
		this.logBuilder.append("cmd{");
		this.logBuilder.append("ping");
		this.logBuilder.append(" ");
		this.logBuilder.append(this.settings.getPingArgs());
		this.logBuilder.append(" ");
		this.logBuilder.append(url);
		this.logBuilder.append("}");
		this.logBuilder.append("dt{");
		this.logBuilder.append(DateUtils.formatTimeWithOffset(this.startTime));
		this.logBuilder.append("}");
		logEnvEvent("envPre");
		this.workerThread.start();
	}

	// ==================== Pre-download and gateway ping ====================

	private void startGatewayTest() {
		// Creates the result early so the router probes that may follow have somewhere to store
		// query results.
		this.result = getOrCreateResult();
		this.result.setTestTimestamp(this.testTimestamp);
		// On Wi-Fi, PreDownloadTask runs against the main server; otherwise message 320 is posted,
		// which has no case and only reaches the listener.
		if (isWifiConnected()) {
			this.testRunnable = new PreDownloadTask(this.handler, this.resultProvider.getMainServer().getUrl());
			this.workerThread = new Thread(this.testRunnable);
			this.workerThread.start();
		} else {
			this.handler.obtainMessage(320, null).sendToTarget();
		}
	}

	private void startGatewayPing() {
		// Pings the default gateway; because its host differs from the ping server's, its 304
		// result takes the router-probe branch.
		String target = NetworkHelper.getGatewayAddress();
		this.testRunnable = new PingTask(this.handler, target, PingTask.PingTarget.ICMP_GATEWAY, this.settings);
		this.workerThread = new Thread(this.testRunnable);
		this.startTime = SystemStats.getCurrentTimeMillis();
		this.logBuilder.setLength(0);
		this.logBuilder.append("PingGW{");
		this.logBuilder.append("v{3}");
		this.logBuilder.append("url{");
		this.logBuilder.append(target);
		this.logBuilder.append("}");
		this.logBuilder.append("cmd{");
		this.logBuilder.append("ping");
		this.logBuilder.append(" ");
		this.logBuilder.append(this.settings.getPingArgs());
		this.logBuilder.append(" ");
		this.logBuilder.append(target);
		this.logBuilder.append("}");
		this.logBuilder.append("dt{");
		this.logBuilder.append(DateUtils.formatTimeWithOffset(this.startTime));
		this.logBuilder.append("}");
		logEnvEvent("envPre");
		this.workerThread.start();
	}

	// ==================== Fritz!Box / IAD detection ====================

	private WifiInfo wifiInfo = null;
	private RouterType routerType = RouterDetector.RouterType.UNKNOWN;

	private boolean startRouterDetection() {
		// Returns true when a UPnP probe of the gateway was started, so the caller returns without
		// moving on. The probe starts when the BSSID is unknown and detection is enabled, or when
		// the BSSID was earlier recorded as the type this probe confirms.
		this.wifiInfo = ServiceRegistry.getWifi().getConnectionInfo();
		if (this.wifiInfo != null) {
			String bssid = this.wifiInfo.getBSSID();
			// The type comes from the per-BSSID record kept by RouterDetector.
			this.routerType = RouterDetector.getInstance().getRouterType(bssid);
			if (((this.routerType == RouterType.UNKNOWN) && (this.settings.isRouterDetectionEnabled())) || (this.routerType == RouterType.FRITZBOX)) {
				String url = NetworkHelper.getGatewayAddress();
				this.testRunnable = new SocketDownloadTask(this.handler, url);
				this.workerThread = new Thread(this.testRunnable);
				this.workerThread.start();
				return true;
			}
		}
		return false;
	}

	private void parseUpnpResponse(String response) {
		// Logs the raw response Base64-encoded as UPnP{...} when it is non-empty, then parses it.
		// On success the result keeps the query result and an unknown BSSID is recorded as this
		// probe's type, so case 99's HTTP probe check then declines. A failure records nothing, so
		// the HTTP probe may follow.
		if ((this.resultBuilder != null) && (response != null) && (response.length() > 0)) {
			String encoded = Base64.encodeToString(response.getBytes(), 2);
			this.resultBuilder.append("UPnP{").append(encoded).append("}");
		}
		this.connectionTester = new UpnpQueryResult(this.wifiInfo);
		boolean success = this.connectionTester.parseResponse(response);
		if ((this.result != null) && (success)) {
			this.result.setQueryResult(this.connectionTester);
		}
		if ((this.wifiInfo != null) && (success) && (this.routerType == RouterType.UNKNOWN)) {
			RouterDetector.getInstance().addMacType(this.wifiInfo.getBSSID(), RouterType.FRITZBOX);
		}
	}

	private boolean startEasyboxDetection() {
		// HTTP probe of the gateway, started when the BSSID is unknown and detection is enabled,
		// or when it was already recorded as this probe's type.
		this.wifiInfo = ServiceRegistry.getWifi().getConnectionInfo();
		if (this.wifiInfo != null) {
			String bssid = this.wifiInfo.getBSSID();
			this.routerType = RouterDetector.getInstance().getRouterType(bssid);
			if (((this.routerType == RouterType.UNKNOWN) && (this.settings.isRouterDetectionEnabled())) || (this.routerType == RouterType.EASYBOX)) {
				String url = NetworkHelper.getGatewayAddress();
				this.testRunnable = new ContentFetchTask(this.handler, url);
				this.workerThread = new Thread(this.testRunnable);
				this.workerThread.start();
				return true;
			}
		}
		return false;
	}

	private void parseIadHttpResponse(String response) {
		// Logs the raw response Base64-encoded as IADHttp{...} when it is non-empty.
		if ((this.resultBuilder != null) && (response != null) && (response.length() > 0)) {
			String encoded = Base64.encodeToString(response.getBytes(), 2);
			this.resultBuilder.append("IADHttp{").append(encoded).append("}");
		}
		this.connectionTester = new HttpQueryResult(this.wifiInfo);
		boolean success = this.connectionTester.parseResponse(response);
		if ((this.result != null) && (success)) {
			this.result.setQueryResult(this.connectionTester);
		}
		// Unlike the UPnP parse, a failure on an unknown BSSID records it as NOT_SUPPORTED, after
		// which neither probe starts for that BSSID.
		if (this.wifiInfo != null) {
			if ((success) && (this.routerType == RouterType.UNKNOWN)) {
				RouterDetector.getInstance().addMacType(this.wifiInfo.getBSSID(), RouterType.EASYBOX);
			} else if ((!success) && (this.routerType == RouterType.UNKNOWN)) {
				RouterDetector.getInstance().addMacType(this.wifiInfo.getBSSID(), RouterType.NOT_SUPPORTED);
			}
		}
	}

	// ==================== HTTP ping test ====================

	private void startHttpPing() {
		// The PingHTTP{...} record opened here is closed by computeDelayStats when message 312
		// brings the connection list.
		this.phase = 6;
		this.pingAverage = 0;
		this.pingMin = 0;
		this.pingMax = 0;
		this.pingTrimmedAverage = 0;
		this.pingErrorCode = (this.resultErrorCode = 0);
		this.pingSampleCount = 0;
		Arrays.fill(this.pingSamples, null);
		String url = NetUtils.withTestFile(this.resultProvider.getPingServer().getUrl());
		this.testRunnable = new ConnectionLoopTask(this.handler, url, 5);
		this.workerThread = new Thread(this.testRunnable);
		this.startTime = SystemStats.getCurrentTimeMillis();
		this.logBuilder.setLength(0);
		this.logBuilder.append("PingHTTP{");
		this.logBuilder.append("v{3}");
		this.logBuilder.append("url{");
		this.logBuilder.append(url);
		this.logBuilder.append("}");
		this.logBuilder.append("dt{");
		this.logBuilder.append(DateUtils.formatTimeWithOffset(this.startTime));
		this.logBuilder.append("}");
		logEnvEvent("envPre");
        this.workerThread.start();
	}

	public PageLoadMonitor createTaskStatus() {
		// Gives callers a PageLoadMonitor that reports through this controller's handler.
		return new PageLoadMonitor(this.handler);
	}

	// ==================== Web page download ====================

	private void startWebDownload() {
		// Restarts the web timing state: both counters go to zero and the buffers empty, so
		// message 402 creates a fresh buffer and 403 processes the first end time.
		this.phase = 5;
		this.pingSampleCount = 0;
		this.pingSampleCounter = 0;
		Arrays.fill(this.pingSamples, null);
		this.startTime = SystemStats.getCurrentTimeMillis();
		this.logBuilder.setLength(0);
		// Without a result, nothing is logged or measured.
		if (this.result != null) {
			this.logBuilder.append("WebDownload{");
			this.logBuilder.append("v{1}");

			this.logBuilder.append("dt{");
			this.logBuilder.append(DateUtils.formatTimeWithOffset(this.startTime));
			this.logBuilder.append("}");
			logEnvEvent("envPre");

			// The step is skipped unless isDataSufficient passes; the record is then closed and
			// stored right away.
			boolean skipped = !isDataSufficient();
			this.logBuilder.append("skipped{").append(skipped).append("}");
            if (skipped) {
                this.logBuilder.append("}");
                this.resultBuilder.append(this.logBuilder.toString());
                return;
            }

			// Traffic counters are snapshotted here and turned into deltas in processPingSamples.
			long timestamp = SystemStats.getCurrentTimeMillis();
			this.rxUid = UidTrafficReader.getRxBytes(this.appUid, timestamp);
			this.txUid = UidTrafficReader.getTxBytes(this.appUid, timestamp);
			this.rxMobile = TrafficStats.getMobileRxBytes();
			this.txMobile = TrafficStats.getMobileTxBytes();
			this.rxTotal = TrafficStats.getTotalRxBytes();
			this.txTotal = TrafficStats.getTotalTxBytes();

			// The page URL becomes the result's server host, which every request entry in the urld
			// log repeats.
			this.testPageUrl = buildTestPageUrl();
			this.result.setServerHost(this.testPageUrl);
		}
	}

	public String getTestPageUrl() {
		// Returns the URL set by the web step, or builds one when none is set or it is empty.
		if ((this.testPageUrl != null) && (this.testPageUrl.length() > 0)) {
			return this.testPageUrl;
		}
        return buildTestPageUrl();
	}

	// ==================== Location ====================

	/**
	 * Return the current position.
	 *
	 * <p>Starts with the last known location and replaces it with the
	 * tracker's location if that one is better.
	 */
	public Location getLocation() {
		Location snapshot = TMCoreMediator.getLastLocation();
		// Without a tracker the last known location is returned as is, which may be null.
		if (this.locationManager != null) {
			Location gps = this.locationManager.getLocation();
			if (LocationHelper.isBetterLocation(gps, snapshot)) {
				return gps;
			}
		}
		return snapshot;
	}

	public Location getFreshLocation() {
		Location loc = getLocation();
		// Accepts a fix at most 300 seconds old; an older or missing one gives null.
		if ((loc != null) && (LocationHelper.getAgeSeconds(loc) <= 300)) {
			return loc;
		}
        return null;
	}

	// ==================== Finish and send results ====================

	private void finishTest() {
		// Runs for message 1 and when startTestIfAllowed refuses; monitoring is restored and GPS
		// updates stop first.
		TMCoreMediator.getInstance().restartMonitor();
		if (this.locationManager != null) {
			this.locationManager.stopUpdates();
		}
		if (this.result != null) {
			Location location = getFreshLocation();
			if (location != null) {
				// A fresh location's latitude and longitude go into the result through
				// setJitterValue and setPingLatency.
				this.result.setJitterValue(location.getLatitude());
				this.result.setPingLatency(location.getLongitude());
			}
			VersionChecker.handleUpgrade();
			// The result is stored in history only when uploads are enabled and sendResults is
			// true, after the best connection snapshot and the seven step flags are copied into
			// it.
			if ((this.settings.isResultUploadEnabled()) && (this.sendResults)) {
				this.result.setConnectionInfo(NetworkTypeMapper.selectBestCell(this.measurementResults));
				this.result.setSecure(this.settings.isDownloadEnabled());
				this.result.setRetrying(this.settings.isUploadEnabled());
				this.result.setCached(this.settings.isPingHttpEnabled());
				this.result.setFinished(this.settings.isPingIcmpEnabled());
				this.result.setCancelled(this.settings.isWebDownloadEnabled());
				this.result.setValid(this.settings.isVideoEnabled());
				SpeedTestHistoryManager.storeResult(this.result);
			}

			ServerMessage message = new ServerMessage().markSpeedTest();
			if (this.settings.getName().equals("automatic")) {
				message.setMessageType(ServerMessage.MessageType.AUTOSPEEDTEST);
			}
			// A run that failed without being cancelled marks the message to skip sending; a
			// cancelled run is still sent normally.
			if ((!this.cancelled) && (this.errorCode != 0 || this.resultErrorCode != 0 || this.pingErrorCode != 0)) {
				message.setSkipSend(true);
			}
			// The payload is composed before the buffers are cleared below.
			message.setContent(buildResultPayload());
			ServerClient.sendAsync(message);
		}
		this.logBuilder.setLength(0);
		this.resultBuilder.setLength(0);
		this.cancelled = false;
		this.errorCode = 0;
		this.pingSampleCount = 0;
		Arrays.fill(this.pingSamples, null);
		Logger.logDebug("RO.SpeedoMeter", "Test sequence has been finished.");
		// Drops finish messages still queued, so a second finish request posted during the same
		// run does not repeat this work.
		this.handler.removeMessages(1);
	}

	/**
	 * Compose the upload payload: monitor trace + data collector + result log.
	 */
	private String buildResultPayload() {
		// For AutomaticConfig the poll timer goes into resultBuilder, so it ends up after the
		// trace and the collector JSON. The final order is monitor trace, collector JSON when
		// there are entries, then the session log.
		if (this.settings instanceof AutomaticConfig) {
            Monitor worker = TMCoreMediator.getWorker();
            if (worker != null) {
                worker.getPollTimer().appendTo(this.resultBuilder);
            }
		}
		StringBuilder sb = new StringBuilder(50000);
        Monitor worker = TMCoreMediator.getWorker();
        if (worker != null) {
            worker.appendTrace(sb);
        }
		if (this.dataCollector.hasEntries()) {
			JsonObject payload = new JsonObject();
			this.dataCollector.writeTo(payload);
			sb.append(payload.toString());
		}
		sb.append(this.resultBuilder);
		return sb.toString();
	}

	// ==================== Feedback server ====================

	private void requestLocationData() {
		// With a result, asks the feedback server for values at the current position, using 0,0
		// when no location is known; onSuccess and onError both post 601. Without a result, it
		// posts 601 with an empty object so the sequence still continues.
		Location location = getLocation();
		if (this.result != null) {
			double lat = 0.0D, lon = 0.0D;
			if (location != null) {
				lat = location.getLatitude();
				lon = location.getLongitude();
			}
			new FeedbackRequester().requestSpeedtest(this, lat, lon, 2000);
		} else {
			this.handler.obtainMessage(601, new JSONObject()).sendToTarget();
		}
	}

	private void handleFeedbackJson(JSONObject response) {
		this.responseJson = response;
		// Fields come from "w" when networkType is 0 and from "m" otherwise. A missing "res" or
		// any parse error stops reading silently and keeps the values already applied. For
		// example, networkType 1 with {t:d, m:12.7} gives feedbackDownload 12.
		String suffix = this.networkType == 0 ? "w" : "m";
		if ((this.responseJson != null) && (this.responseJson.length() > 0)) {
			try {
				this.responseJson.getInt("res");
				JSONArray fbk = this.responseJson.getJSONArray("fbk");
				for (int i = 0; i < fbk.length(); ++i) {
					int value;
					JSONObject item = fbk.getJSONObject(i);
					String type = item.getString("t");
					if ("d".equals(type)) {
						// Non-empty responses arrive only through the requester, which
						// requestLocationData starts only when result exists.
						this.feedbackDownload = (int) item.getDouble(suffix);
						this.result.setTimeoutCount(this.feedbackDownload);
						continue;
					}
					if ("u".equals(type)) {
						this.feedbackUpload = (int) item.getDouble(suffix);
						this.result.setRetransmitCount(this.feedbackUpload);
						continue;
					}
					if ("p".equals(type)) {
						value = (int) item.getDouble(suffix);
						this.result.setPacketLoss(value);
						continue;
					}
					if ("vl".equals(type)) {
						value = (int) item.getDouble(suffix);
						this.result.setRetryLimit(value);
						continue;
					}
					if ("vs".equals(type)) {
						value = (int) item.getDouble(suffix);
						this.result.setMaxSamples(value);
						continue;
					}
					// vtp is read as a long duration; the other types are read as doubles and
					// truncated to int.
					if ("vtp".equals(type)) {
						long duration = item.getLong(suffix);
						this.result.setDurationMillis(duration);
					}
				}
			} catch (Exception e) {}
		}
		// 602 has no case in handleMessage and only reaches the listener, whether or not parsing
		// succeeded.
		this.handler.sendEmptyMessage(602);
	}

	// ==================== Transfer limit calculation ====================

	private boolean isWifiConnected() {
		try {
            // Type 1 is ConnectivityManager.TYPE_WIFI; no active network or any exception counts
            // as not Wi-Fi.
            NetworkInfo info = ServiceRegistry.getConnectivity().getActiveNetworkInfo();
			if (info == null) {
				return false;
            }
			return 1 == info.getType();
		} catch (Exception e) {}
		return false;
	}

	private boolean is4GConnected() {
		try {
            // Any failure reading the network type counts as not 4G.
            return NetworkTypes.getNetworkClassForCode(NetworkTypes.getCurrentNetworkType()) == NetworkTypes.NetworkClass.CLASS_4G;
        } catch (Exception exception) {
		}
		return false;
	}

    private int getDownloadDataLimit() {
        // Picks the Wi-Fi, 4G or other mobile limit and converts megabytes to bytes: 25 gives
        // 26,214,400. The int product stays in range only for limits below 2048 MB.
        if (isWifiConnected()) {
            return (this.settings.getWifiDownloadLimitMb() * 1024 * 1024);
        } else if (is4GConnected()) {
            return (this.settings.get4GDownloadLimitMb() * 1024 * 1024);
        } else {
            return (this.settings.getMobileDownloadLimitMb() * 1024 * 1024);
        }
	}

    private String buildDownloadUrl() {
        // Host plus a network-specific path, joined with nothing in between, so the configured
        // path supplies its own separator.
        String host = resultProvider.getDownlinkServer().getUrl();
        String path;
        if (isWifiConnected()) {
            path = host + settings.getWifiDownloadPath();
        } else if (is4GConnected()) {
            path = host + settings.get4GDownloadPath();
        } else {
            path = host + settings.getMobileDownloadPath();
        }
        return path;
	}

	private int getUploadDataLimit() {
		// Same selection as the download limit, in bytes; handleUploadComplete logs it divided by
		// 1024.
		if (isWifiConnected()) {
			return (this.settings.getWifiUploadLimitMb() * 1024 * 1024);
		} else if (is4GConnected()) {
			return (this.settings.get4GUploadLimitMb() * 1024 * 1024);
		} else {
			return (this.settings.getMobileUploadLimitMb() * 1024 * 1024);
		}
	}

	private boolean isDataSufficient() {
		// Gate for the web step: passes when the check is switched off. Otherwise it needs a
		// result whose download figure (ping count) is at least 200, upload figure (sample count)
		// at least 100, download bytes (connection count) at least 153,600 and upload bytes
		// (thread count) at least 76,800. These values are set by handleDownloadComplete and
		// handleUploadComplete.
		if (this.settings.isSkipDataCheck()) {
			return true;
		}
		if (this.result == null) {
			return false;
		}
        return (this.result.getPingCount() >= 200)
                && (this.result.getSampleCount() >= 100)
                && (this.result.getConnectionCount() >= 153600)
                && (this.result.getThreadCount() >= 76800);
	}

	public QueryResult getConnectionTester() {
		return this.connectionTester;
	}

	// ==================== Cell info listener registration ====================

	public void registerListener() {
		// Subscribes to cell updates; only signal strength changes are used.
		TMCoreMediator.getInstance().getListenerHub().addCellInfoListener(this);
	}

	public void unregisterListener() {
		TMCoreMediator.getInstance().getListenerHub().removeCellInfoListener(this);
	}

	// ==================== Environment event logging ====================

	private String buildEnvLog(String event) {
		// Builds an untimed environment record in a new builder; it is handed to the video task as
		// its pre or post snapshot.
		StringBuilder sb = new StringBuilder(2048);
		appendEnvEvent(event, sb, false);
		return sb.toString();
	}

	private void logEnvEvent(String event) {
		// Appends a timed environment record to the current step log.
		appendEnvEvent(event, this.logBuilder, true);
	}

    private void appendEnvEvent(String event, StringBuilder targetBuilder, boolean includeTimestamp) {
		// Requests a cell location update, then writes cell info, session timestamp and location,
		// with the event name when timed. envPre and envPost also post message 24 with the signal
		// in dBm, which handleMessage turns into an INSTANT_MEASURE event.
		CellLocation.requestLocationUpdate();
		if (includeTimestamp) {
			ReportTools.appendTimedReport(targetBuilder, event, this.testTimestamp, this.cellInfo, getLocation());
		} else {
			ReportTools.appendReport(targetBuilder, this.testTimestamp, this.cellInfo, getLocation());
		}
		if (("envPre".equals(event)) || ("envPost".equals(event))) {
			if ((this.cellInfo != null) && (this.handler != null)) {
				Message message = new Message();
				message.what = 24; // current signal strength
				message.arg1 = this.cellInfo.getDbm();
				this.handler.sendMessage(message);
			}
		}
	}

	// ==================== Log appending helpers ====================

	private void appendSpeedtestCounter() {
		// Appends speedtestType{name} and speedtestCounter{mobile#wifi}, a daily count kept apart
		// from the one in buildTestUid. If anything throws, for example when there is no active
		// network, the exception is reported and the counter block closes short.
		try {
			this.logBuilder.append("speedtestType{");
			try {
				this.logBuilder.append(this.settings.getName());
			} catch (Exception e) {
				Logger.reportException("RO.SpeedoMeter", e);
			}
			this.logBuilder.append("}");
        } catch (Exception ex1) {
			Logger.reportException("RO.SpeedoMeter", ex1);
		}
		this.logBuilder.append("speedtestCounter{");
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());
			// Field 5 is Calendar.DAY_OF_MONTH; a stored day that differs from today resets both
			// counts before this run adds one by network type (1 Wi-Fi, 0 mobile).
			int dayOfMonth = calendar.get(5);
            if (AppPrefs.getSpeedtestDay() != dayOfMonth) {
				AppPrefs.setSpeedtestCountMobile(0);
				AppPrefs.setSpeedtestCountWifi(0);
			}
			int networkType = ServiceRegistry.getConnectivity().getActiveNetworkInfo().getType();
			if (networkType == 1) {
				AppPrefs.setSpeedtestCountWifi(AppPrefs.getSpeedtestCountWifi() + 1);
			}
			if (networkType == 0) {
				AppPrefs.setSpeedtestCountMobile(AppPrefs.getSpeedtestCountMobile() + 1);
			}
			this.logBuilder.append(AppPrefs.getSpeedtestCountMobile()).append("#").append(AppPrefs.getSpeedtestCountWifi());
			AppPrefs.setSpeedtestDay(dayOfMonth);
        } catch (Exception ex2) {
			Logger.reportException("RO.SpeedoMeter", ex2);
		}
		this.logBuilder.append("}");
	}

    private void appendErrorInfo() {
        // Writes errorCode{500} for a cancelled step, otherwise the positive errorCode, and
        // nothing when neither applies. The message is added only for errors on steps that were
        // not cancelled, with braces removed so it cannot break the braced log format.
        if (this.errorCode > 0 || this.cancelled) {
            this.logBuilder.append("errorCode{");
            if (this.cancelled) {
                this.logBuilder.append(500);
            } else {
                this.logBuilder.append(this.errorCode);
            }
            this.logBuilder.append("}");
            if ((!this.cancelled) && (this.errorMessage != null) && (this.errorMessage.length() > 0)) {
                this.logBuilder.append("errorMsg{");
                this.logBuilder.append(this.errorMessage.replace("{", "").replace("}", ""));
                this.logBuilder.append("}");
            }
        }
	}

    private void appendResponseLog(ResultBuilder pingResult) {
        // Closes a ping record with envPost, the responding host and an error block in which the
        // ping output's sample size serves as the code, or 500 when cancelled. The finished record
        // is then copied into resultBuilder.
        logEnvEvent("envPost");
        String host = pingResult.getHostName();
        this.logBuilder.append("resp{").append(host).append("}");
        if (pingResult.getSampleSize() > 0 || this.cancelled) {
            this.logBuilder.append("errorCode{");
            if (this.cancelled) {
                this.logBuilder.append(500);
            } else {
                this.logBuilder.append(pingResult.getSampleSize());
            }
            this.logBuilder.append("}");
            if ((!this.cancelled) && (this.errorMessage != null) && (this.errorMessage.length() > 0)) {
                this.logBuilder.append("errorMsg{");
                this.logBuilder.append(this.errorMessage.replace("{", "").replace("}", ""));
                this.logBuilder.append("}");
            }
        }
		this.logBuilder.append("}");
		this.resultBuilder.append(this.logBuilder.toString());
	}

	// ==================== ICMP ping result handling ====================

    private void handleTaskResponse(ResultBuilder pingResult) {
        // Keeps the ICMP output and takes its sample size as resultErrorCode and its status
        // message; a cancelled or failed ping is logged without touching the figures.
        this.pingDetails = pingResult;
        this.resultErrorCode = pingResult.getSampleSize();
        this.errorMessage = pingResult.getStatusMessage();
        if (this.cancelled || this.resultErrorCode != 0) {
			appendResponseLog(pingResult);
			return;
		}
		if (this.result != null) {
            // Four figures from the ping output go to the latency fields and the result;
            // pingEstimate below is computed even without a result.
            this.latencyMin = (int) pingResult.getUploadSpeed();
            this.latencyMax = (int) pingResult.getAveragePing();
            this.sampleSpeed = (int) pingResult.getDownloadSpeed();

            int jitter = (int) pingResult.getMaxPing();
			this.result.setDownloadThroughput(this.latencyMin);
			this.result.setAverageSpeed(this.latencyMax);
			this.result.setPeakSpeed(this.sampleSpeed);
			this.result.setMedianSpeed(jitter);
		}
        this.pingEstimate = (int) NetUtils.averagePing(pingResult);
        appendResponseLog(pingResult);
	}

	// ==================== HTTP ping statistics ====================

	private int computeDelayStats(List<ConnectionDetails> connections) {
		int loss = 0;
		int passCount = 0;
		int standardDeviation = 0;
		int jitter = 0;
		double variance = 0.0D;
		int minDelay = 0;
		int maxDelay = 0;
		int count = connections.size();
		int[] delays = new int[count];
		int[] lengths = new int[count];
		List<String> serverCountries = new ArrayList<>(count);
		Set<InetAddress> ipAddresses = new HashSet<>(count);
		for (int i = 0; i < count; ++i) {
			ConnectionDetails connection = connections.get(i);
			serverCountries.add(connection.getServerCountry());
			ipAddresses.addAll(connection.getAddresses());
			int delay = connection.getUploadBandwidth();
			if (minDelay == 0) {
				minDelay = delay;
			}
			minDelay = Math.min(delay, minDelay);
			maxDelay = Math.max(delay, maxDelay);
			// A positive TTL marks the connection as failed: its value becomes errorCode and the
			// server name the message, and the last failing connection wins.
			if (connection.getTtl() > 0) {
				this.errorCode = connection.getTtl();
				this.errorMessage = connection.getServerName();
			}
			delays[i] = delay;
			// The length is the latency when positive, otherwise MTU minus packet size.
			lengths[i] = (connection.getLatency() > 0 ? connection.getLatency() : (connection.getMtu() - connection.getPacketSize()));
			passCount += delay;
		}
		if (count > 0) {
			standardDeviation = (int) (((double) passCount / count));
			for (int i = 0; i < count; ++i) {
				int delay = delays[i];
				// Squares are computed in int arithmetic before being added to the double sum.
				variance += ((delay - standardDeviation) * (delay - standardDeviation));
			}
			variance = Math.sqrt(variance / count);
			if (count == 5) {
				int[] sorted = new int[count];
				System.arraycopy(delays, 0, sorted, 0, count);
				Arrays.sort(sorted);
				jitter = (int) ((passCount - sorted[3] - sorted[4]) / 3.0D);
			}
		}
		// pingErrorCode keeps the code because errorCode is cleared once the record is written.
		this.pingErrorCode = this.errorCode;
		String previousError = this.errorMessage;
		// Delays, lengths and connection addresses are logged only when the run was clean:
		// delay{d1#...#mean#spread}, e.g. delay{30#40#50#60#200#76#62.80}.
		if ((!this.cancelled) && (this.errorCode == 0)) {
			logEnvEvent("envPost");
			this.logBuilder.append("delay{");
			for (int i = 0; i < count; ++i) {
				this.logBuilder.append(delays[i]);
				this.logBuilder.append("#");
			}
			if (count > 0) {
				this.logBuilder.append(standardDeviation);
				this.logBuilder.append("#");
				this.logBuilder.append(String.format(Locale.US, "%.2f", variance));
			}
			this.logBuilder.append("}");
			if (count > 0) {
				this.logBuilder.append("len{");
				for (int i = 0; i < count; ++i) {
					this.logBuilder.append(lengths[i]);
					this.logBuilder.append("#");
				}
				this.logBuilder.append("}");
			}
			for (int i = 0; i < count; ++i) {
				this.logBuilder.append("conn{");
				ConnectionDetails connection = connections.get(i);
				this.logBuilder.append(connection.getHostAddress());
				this.logBuilder.append("}");
			}
		}
		// Remote IPs, resolved addresses and the error block are written in every case.
		appendRemoteIps(serverCountries);
		DnsUtils.appendAddresses(this.logBuilder, ipAddresses);
		appendErrorInfo();
		this.errorCode = 0;
		this.errorMessage = "";
		this.logBuilder.append("}");
		this.resultBuilder.append(this.logBuilder.toString());
		// A cancelled run posts a finish message, yet the figures below are still stored.
		if (this.cancelled) {
			finishWithError(false);
		}
		this.pingAverage = standardDeviation;
		this.pingMin = minDelay;
		this.pingMax = maxDelay;
		// The spread is truncated to int for setDeviation.
		int stdDev = (int) variance;
		this.pingTrimmedAverage = jitter;
		if (this.result != null) {
			this.result.setLowestSpeed(this.pingAverage);
			this.result.setUploadThroughput(this.pingMin);
			this.result.setHighestSpeed(this.pingMax);
			this.result.setDeviation(stdDev);
		}
		return standardDeviation;
	}

	// ==================== Download task result ====================

	private int handleDownloadComplete() {
		// Copies the collector's figures and error, logs the record when a result exists, always
		// closes and stores it, and returns the main speed for AVERAGE_MEASURE. The sequence ends
		// when the step was cancelled, or on an error when isStopOnError is set.
		SpeedTestCollector finished = this.downloadTask;
        this.downloadSpeed = finished.getSpeed();
        this.downloadAverage = finished.getOverallSpeed();
        this.downloadB50 = finished.getSpeed40();
        this.downloadB60 = finished.getSpeed30();

        int threadCount = finished.getTotalBytes();
        this.errorCode = finished.getErrorCode();
        this.errorMessage = finished.getErrorMessage();

		if (this.result != null) {
            this.result.setPingCount(this.downloadSpeed);
            this.result.setConnectionCount(threadCount);
            // The speed and the session timestamp are kept for isAllowedByLimit on later runs.
            AppPrefs.setLastStDl(this.downloadSpeed);
            AppPrefs.setLastStDlTimestamp(this.result.getTestTimestamp());
            // Records the network kind for handleFeedbackJson: 1 for mobile, 0 otherwise.
            networkType = NetworkHelper.isMobileNetwork(false) ? 1 : 0;

            logEnvEvent("envPost");

            this.logBuilder.append("maxDurationSec{").append(finished.getWindowSize()).append("}");
            this.logBuilder.append("maxDataVolumeMB{").append(finished.getTestSizeMb()).append("}");
            this.logBuilder.append("url{").append(finished.getTestUrl()).append("}");

            appendRemoteIps(finished.getHosts());
            DnsUtils.appendAddresses(this.logBuilder, finished.getAddresses());
            appendIrqLog(this.logBuilder, finished.getResults());

            this.logBuilder.append("clientResultMain{").append(this.downloadSpeed).append("}");
            this.logBuilder.append("clientResultAvg{").append(this.downloadAverage).append("}");
            this.logBuilder.append("clientResultB50{").append(this.downloadB50).append("}");
            this.logBuilder.append("clientResultB60{").append(this.downloadB60).append("}");

            finished.appendResults(this.logBuilder);
            appendErrorInfo();
		}
		this.logBuilder.append("}");
		this.resultBuilder.append(this.logBuilder.toString());
        boolean failed = this.errorCode > 0;
        // finishWithError(true) posts the finish message with CANCELED_ERROR and also sets
        // cancelled.
        if ((failed && this.settings.isStopOnError()) || this.cancelled) {
            finishWithError(failed);
		}
		return this.downloadSpeed;
	}

	// ==================== Upload task result ====================

	private int handleUploadComplete() {
		// Mirrors the download handler for upload figures; threadCount here is the collector's
		// total bytes, which isDataSufficient later checks against 76,800.
		SpeedTestCollector finished = this.uploadTask;
        this.uploadSpeed = finished.getSpeed();
        this.uploadAverage = finished.getOverallSpeed();
        this.uploadB50 = finished.getSpeed40();
        this.uploadB60 = finished.getSpeed30();

		boolean useSocketSpeed = false;
		if (useSocketSpeed) {
            int socketSpeed = finished.getSnapshotSpeed();
            if (this.uploadSpeed > socketSpeed && socketSpeed > 0.2 * this.uploadSpeed) {
                this.uploadAverage = socketSpeed;
			}
            this.uploadSpeed = this.uploadAverage;
		}
        int threadCount = finished.getTotalBytes();
        this.errorCode = finished.getErrorCode();
        this.errorMessage = finished.getErrorMessage();

		if (this.result != null) {
            this.result.setSampleCount(this.uploadSpeed);
            this.result.setThreadCount(threadCount);

            logEnvEvent("envPost");
            // The logged cap is in KB: a 10 MB limit gives 10240.
            int approximateKBytes = (getUploadDataLimit() / 1024);

            this.logBuilder.append("maxkBytes{").append(approximateKBytes).append("}");
            this.logBuilder.append("url{").append(finished.getTestUrl()).append("}");

            appendRemoteIps(finished.getHosts());
            DnsUtils.appendAddresses(this.logBuilder, finished.getAddresses());
            appendIrqLog(this.logBuilder, finished.getResults());

            this.logBuilder.append("clientResultMain{").append(this.uploadSpeed).append("}");
            this.logBuilder.append("clientResultAvg{").append(this.uploadAverage).append("}");
            this.logBuilder.append("clientResultB50{").append(this.uploadB50).append("}");
            this.logBuilder.append("clientResultB60{").append(this.uploadB60).append("}");
			finished.appendResults(this.logBuilder);
			appendErrorInfo();
		}
		this.logBuilder.append("}");
		this.resultBuilder.append(this.logBuilder.toString());
		boolean failed = this.errorCode > 0;
		// && binds tighter than ||, so this reads as (failed and stop on error) or cancelled.
		if ((failed) && (this.settings.isStopOnError()) || (this.cancelled)) {
			finishWithError(failed);
		}
		return this.uploadSpeed;
	}

	// ==================== Web download timing ====================

	private int processPingSamples(long endTime) {
		// Closes the web step: stamps endTime as the last request's end, takes the duration from
		// the first start to that end, turns the traffic snapshots into deltas and logs each
		// request's start offset. Without a buffer or a request, only envPost and the error block
		// are logged and pingDuration keeps its value.
		this.pingSampleCounter++;
		if (this.pingSampleCount > 0) {
			TimingBuffer samples = this.pingSamples[0];
			if (samples.getCount() > 0) {
				samples.getEndTimes()[(samples.getCount() - 1)] = endTime;
                this.pingDuration = (int) (samples.getEndTimes()[(samples.getCount() - 1)] - samples.getStartTimes()[0]);
                if (this.result != null) {
                    this.result.setFailureCount(this.pingDuration);
					long now = SystemStats.getCurrentTimeMillis();
					this.rxUid = (UidTrafficReader.getRxBytes(this.appUid, now) - this.rxUid);
					this.txUid = (UidTrafficReader.getTxBytes(this.appUid, now) - this.txUid);
					this.rxMobile = (TrafficStats.getMobileRxBytes() - this.rxMobile);
					this.txMobile = (TrafficStats.getMobileTxBytes() - this.txMobile);
					this.rxTotal = (TrafficStats.getTotalRxBytes() - this.rxTotal);
					this.txTotal = (TrafficStats.getTotalTxBytes() - this.txTotal);
					int snapshotSpeed = -1;
                    // Received KB come from the mobile counter on a mobile network and from the
                    // total counter otherwise; for example, 2,097,152 bytes gives 2048.
                    if (NetworkHelper.isMobileNetwork(false)) {
                        this.result.setSuccessCount((int) (this.rxMobile / 1024L));
                        snapshotSpeed = this.result.getSuccessCount();
                    } else {
                        this.result.setSuccessCount((int) (this.rxTotal / 1024L));
                        snapshotSpeed = this.result.getSuccessCount();
                    }
                    this.logBuilder.append("urld{");
                    this.logBuilder.append("c{").append(samples.getCount()).append("}");
                    for (int i = 0; i < samples.getCount(); ++i) {
                        this.logBuilder.append("u").append(i).append("{");
                        this.logBuilder.append(this.result.getServerHost()).append("#");
                        // Offset of each request in ms from the step start.
                        int ms = (int) (samples.getStartTimes()[i] - this.startTime);
                        this.logBuilder.append(ms);
                        this.logBuilder.append("}");
                    }
					this.logBuilder.append("}");
					this.logBuilder.append("stopt{").append(this.pingDuration).append("}");

                    this.logBuilder.append("rxUid{").append(this.rxUid).append("}");
                    this.logBuilder.append("txUid{").append(this.txUid).append("}");
                    this.logBuilder.append("rxM{").append(this.rxMobile).append("}");
                    this.logBuilder.append("txM{").append(this.txMobile).append("}");
                    this.logBuilder.append("rxW{").append(this.rxTotal).append("}");
                    this.logBuilder.append("txW{").append(this.txTotal).append("}");
				}
			}
		}
		logEnvEvent("envPost");
		appendErrorInfo();
		this.logBuilder.append("}");
		this.resultBuilder.append(this.logBuilder.toString());
		return this.pingDuration;
	}

	// ==================== Handler callback (main message loop) ====================

	@Override
	public boolean handleMessage(Message message) {
		// Central dispatcher: each case updates state or starts the next task and sets progress
		// and bundle values, then the listener, if any, gets onEvent with the possibly rewritten
		// type. Cases that return early skip that event. Any exception is reported, and the method
		// returns false in every case.
		try {
			int progress = 0;
			int messageType = message.what;

			Bundle bundle = new Bundle();
			int reportInterval = 0;
			switch (messageType) {
				case 1: { // cancelled or finished
					// An arg1 of -1 means no reason, so CANCEL_REASON is set only for real
					// reasons.
					if (message.arg1 >= 0) {
						bundle.putInt("CANCEL_REASON", message.arg1);
					}
					finishTest();
					break;
				}
				case 98: // IAD HTTP response
				{
					// Router responses are reported to the listener as a finished ping (304) at
					// 100 percent.
					progress = 100;
					messageType = 304;
					parseIadHttpResponse((String) message.obj);
                    // resultErrorCode here is still the one set by the ICMP ping handling.
                    boolean failed = this.resultErrorCode > 0;
                    if ((failed && this.settings.isStopOnError()) || this.cancelled) {
						finishWithError(failed);
						break;
					}
					// Message 300 has no case, so it is forwarded only to the listener, like any
					// unhandled type.
					this.handler.sendEmptyMessage(300);
					break;
				}
				case 99: // UPnP response
				{
					progress = 100;
					messageType = 304;
					parseUpnpResponse((String) message.obj);
					// After a UPnP attempt the HTTP probe may start; if it does, the case returns
					// without notifying the listener.
					if (startEasyboxDetection()) {
						return false;
					}
                    boolean failed = this.resultErrorCode > 0;
                    if ((failed && this.settings.isStopOnError()) || this.cancelled) {
						finishWithError(failed);
						break;
					}
					this.handler.sendEmptyMessage(300);
					break;
				}
				case 24:
				{
                    bundle.putInt("INSTANT_MEASURE", message.arg1);
					break;
				}
				case 101:
				case 201:
				{
					// Progress messages carry an int array of progress, instant value and average
					// value.
					int[] data = (int[]) message.obj;
					progress = data[0];
					bundle.putLong("INSTANT_MEASURE", data[1]);
					bundle.putLong("AVERAGE_MEASURE", data[2]);
					break;
				}
				case 102:
				case 103:
				{
					progress = 100;
					bundle.putLong("AVERAGE_MEASURE", handleDownloadComplete());
                    // The message object is an Integer holding the instant value.
                    bundle.putLong("INSTANT_MEASURE", (Integer) message.obj);
					break;
				}
				case 301:
				{
					startIcmpPing();
					break;
				}
				case 302:
				{
					progress = 0;
					// Starts a 500 ms tick: each 303 reposts itself and is forwarded to the
					// listener until 304 removes it.
					this.handler.sendEmptyMessageDelayed(303, 500L);
					break;
				}
				case 303:
				{
					this.handler.sendEmptyMessageDelayed(303, 500L);
					break;
				}
				case 304: // ping finished
				{
					this.handler.removeMessages(303);

					progress = 100;
					ResultBuilder pingResults = (ResultBuilder) message.obj;
					String pingTarget = NetUtils.extractHost(this.resultProvider.getPingServer().getUrl());
					// A result whose host matches the ping server is the ICMP ping, and on Wi-Fi
					// the gateway ping follows without telling the listener yet. Any other result
					// is the gateway ping, after which router probes may start.
					if (pingTarget.equals(pingResults.getModelName())) {
						handleTaskResponse(pingResults);
						if (NetworkHelper.isWifiConnected()) {
							startGatewayPing();
							return false;
						}
					} else {
						appendResponseLog(pingResults);
						if ((startRouterDetection()) || (startEasyboxDetection())) {
							return false;
						}
					}
                    // When no probe started, the sequence either ends or the listener is told with
                    // 300.
                    boolean hasError = this.resultErrorCode > 0;
                    if ((hasError && this.settings.isStopOnError()) || this.cancelled) {
						finishWithError(hasError);
						break;
					}
					this.handler.sendEmptyMessage(300);
					break;
				}
				case 310:
				{
					progress = 0;
					break;
				}
				case 202:
				case 203:
				{
					progress = 100;
					bundle.putLong("AVERAGE_MEASURE", handleUploadComplete());
					bundle.putLong("INSTANT_MEASURE", (Integer) message.obj);
					break;
				}
				case 311:
				{
					int[] trace = (int[]) message.obj;
					progress = trace[0];
					bundle.putLong("INSTANT_MEASURE", trace[1]);
					bundle.putLong("AVERAGE_MEASURE", trace[2]);
					break;
				}
				case 312: // HTTP ping connections
				{
					progress = 100;
					if (message.obj != null) {
						try {
							// A list of another type throws; the exception is swallowed and no
							// INSTANT_MEASURE is set.
							List<ConnectionDetails> connectionResults = (ArrayList) message.obj;
                            bundle.putLong("INSTANT_MEASURE", computeDelayStats(connectionResults));
						} catch (Exception ex) {
						}
					}
					break;
				}
				case 402: // web download request start time
				{
					progress = 50;
					TimingBuffer samples;
					// The first start time of a web step creates a ten-slot buffer in slot 0, and
					// later ones reuse it. Once it is full, further times are dropped and the
					// event reaches the listener; stored times return without an event.
					if (this.pingSampleCount == 0) {
						samples = new TimingBuffer(10);
                        this.pingSamples[this.pingSampleCount] = samples;
						this.pingSampleCount++;
					} else {
                        samples = this.pingSamples[0];
					}
                    if (samples.getCount() < 0 || samples.getCount() >= samples.getStartTimes().length) {
						break;
                    }
                    samples.getStartTimes()[samples.getCount()] = (Long) message.obj;
					samples.setCount(1 + samples.getCount());
					return false;
				}
				case 403: // web download end time
				{
                    // Only the first end time after startWebDownload is processed, since
                    // processPingSamples increments the counter; later ones return silently.
                    if (this.pingSampleCounter == 0) {
						progress = 100;
                        bundle.putLong("INSTANT_MEASURE", processPingSamples((Long) message.obj));
						break;
					}
					return false;
				}
				case 501:
				case 502:
				case 503:
				case 505:
				case 506:
				case 507:
				case 509: {
                    // The message type itself becomes the error code; the download and upload
                    // handlers later overwrite it with the collector's own code.
                    this.errorCode = (message.what);
                    this.errorMessage = ((String) message.obj);
					break;
				}
				case 600: {
					requestLocationData();
					break;
				}
				case 601: {
					handleFeedbackJson((JSONObject) message.obj);
					break;
				}
				case 700:
				case 718:
				case 719:
				case 720:
				case 724: {
                    bundle.putLong("INSTANT_MEASURE", (Long) message.obj);
					break;
				}
				case 706: {
                    if (message.obj != null) {
                        try {
                            // A failed start, or a message without a source, becomes 725, which
                            // ends the video step through finishVideo.
                            startVideoPlayback((VideoSource) message.obj);
                        } catch (Exception e) {
                            TMCoreMediator.reportError(e);
                            this.handler.sendEmptyMessage(725);
                        }
					} else {
						this.handler.sendEmptyMessage(725);
					}
					break;
				}
				case 709:
				case 722:
				case 723:
				case 725: {
					// All video end messages, including failures, go through finishVideo with
					// their type.
					finishVideo(messageType);
					break;
				}
				case 716:
				case 717:
				case 721: {
                    bundle.putLong("INSTANT_MEASURE", (Integer) message.obj);
					break;
				}
				case 1000: {
                    // Same as step 9.
                    if (this.settings.isRunAllowed()) {
						startTestIfAllowed();
					}
					break;
				}
				case 2000: {
                    if (message.getData() != null) {
                        loadDisclaimer(message.getData());
                    }
					break;
				}
				case 2001: {
                    if (this.resultProvider != null && message.getData() != null) {
                        this.resultProvider.loadFromBundle(message.getData());
					}
					break;
				}
                default:
                    break;
            }
			if (this.listener != null) {
				synchronized (this.listener) {
                    this.listener.onEvent(messageType, progress, bundle);
				}
			}
		} catch (Exception ex) {
			TMCoreMediator.reportError(ex);
		}
		return false;
	}

	// ==================== Test completion / error ====================

	public void cancelTestSequence() {
		// Posts a finish message without a reason; unlike cancelTest, running tasks are not
		// stopped here.
		sendCancelMessage(-1);
	}

	private void finishWithError(boolean error) {
		// Posts the finish message, with CANCELED_ERROR only when error is true, and only then
		// also sets cancelled, so later handlers log error 500.
		sendCancelMessage(error ? SpeedTestListener.CancelReason.CANCELED_ERROR.toInteger() : -1);
		if (error) {
			this.cancelled = true;
		}
	}

	public void cancelWithReason(SpeedTestListener.CancelReason reason) {
		sendCancelMessage(reason.toInteger());
	}

    private void sendCancelMessage(int arg1) {
		// Sent through the handler, so finishTest runs on the handler's thread after the messages
		// already queued.
		Message message = new Message();
		message.what = 1;
        message.arg1 = arg1;
		if (this.handler != null) {
            this.handler.sendMessage(message);
		}
	}

	// ==================== Getters ====================

	public int getUploadSpeed() {
        return uploadSpeed;
    }

    public int getUploadAverage() {
        return uploadAverage;
    }

    public int getUploadBest50() {
        return uploadB50;
    }

    /**
     * The last ICMP ping's parsed output, or null before one finished.
     */
    public ResultBuilder getPingDetails() {
        return pingDetails;
    }

    public int getDownloadSpeed() {
        return downloadSpeed;
    }

    public int getDownloadAverage() {
        return downloadAverage;
    }

    public int getDownloadB50() {
        return downloadB50;
    }

    public int getPingDelayMin() {
        return pingMin;
    }

    public int getPingDelayMax() {
        // Returns pingAverage, the mean HTTP ping delay from computeDelayStats.
        return pingAverage;
    }

    public int getPingDelayAvg() {
        // Returns the ICMP average computed in handleTaskResponse.
        return pingEstimate;
    }

    public int getJitter() {
        // Stays 0 unless the HTTP ping produced exactly five connections.
        return pingTrimmedAverage;
    }

    public int getLatencyMin() {
        return latencyMin;
    }

    public int getLatencyMax() {
        return latencyMax;
    }

    public int getLatencyAvg() {
        // Returns pingDuration, the web step duration in ms.
        return pingDuration;
    }

    public long getTestTimestamp() {
        return testTimestamp;
    }

	public SpeedTestResult getOrCreateResult() {
		// Lazily creates the result stamped with the current time; later calls return the same
		// object.
		if (this.result == null) {
			this.result = new SpeedTestResult(SystemStats.getCurrentTimeMillis());
		}
		return this.result;
	}

	// ==================== Page URL builders ====================

	private String buildTestPageUrl() {
		// A custom URL wins; otherwise it is the host plus the first configured page part, e.g.
		// host/a/ for parts {a, b}, or host/testpage_km/ when there are no parts.
		String host = this.resultProvider.getWebsiteServer().getUrl();
		String url = host + "/testpage_km/";
		if (this.settings.isCustomUrl()) {
			url = this.settings.getCustomUrl();
		} else {
			String[] parts = this.settings.getTestPageParts();
			if ((parts != null) && (parts.length > 0)) {
				url = host + "/" + parts[0] + "/";
			}
		}
		return url;
	}

    // ==================== Transfer guard & video ====================

    private boolean isAllowedByLimit(long maxDownloadLimitMb) {
        // A non-positive threshold always allows the step. Otherwise the stored download speed
        // counts only if it is within two hours (7,200,000 ms, either direction) of now, and
        // within that window the step runs only when the speed exceeded the threshold. For
        // example, threshold 5 with 12 stored an hour ago allows, 3 blocks, and any value stored
        // three hours ago allows.
        if (maxDownloadLimitMb <= 0) {
            return true;
        }
        long lastDownloadMb = AppPrefs.getLastStDl();
        long lastTimestamp = AppPrefs.getLastStDlTimestamp();
        long timeInterval = Math.abs(SystemStats.getCurrentTimeMillis() - lastTimestamp);
        if (timeInterval > 2 * 60 * 60 * 1000) {
            return true;
        }
        return lastDownloadMb > maxDownloadLimitMb;
    }

    private void startVideoTest() {
        // 708 has no case and only reaches the listener before the video task begins.
        this.handler.sendEmptyMessage(708);
        this.streamingTest = new VideoTestTask(this.settings, handler, mediaPlayer);
        this.streamingTest.begin();
    }

    private void startVideoPlayback(VideoSource videoItem) {
        // Hands the task an untimed envPre record; a failed start posts 723, which ends the step
        // through finishVideo.
        if (this.streamingTest != null && videoItem != null) {
            this.streamingTest.setEnvPre(buildEnvLog("envPre"));
            if (!this.streamingTest.start2(videoItem, this.context)) {
                this.handler.sendEmptyMessage(723);
            }
        }
    }

    private void finishVideo(int messageType) {
        try {
            // Ignores end messages without a video task. Otherwise it ends playback with the
            // message type, adds envPost, appends the task's JSON to the session log and copies
            // its figures into the result; exceptions are reported, not rethrown.
            if (this.streamingTest == null) {
                return;
            }
            this.streamingTest.endVideo2(messageType);
            this.streamingTest.setEnvPost(buildEnvLog("envPost"));
            this.startTime = SystemStats.getCurrentTimeMillis();
            appendStreamingLog(this.resultBuilder, this.streamingTest);
            fillResultData(this.streamingTest, this.result);
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    private void appendStreamingLog(@NonNull StringBuilder logBuilder, @NonNull VideoTestTask task) {
        JsonObject jsonObj = new JsonObject();
        task.writeTo(jsonObj);
        logBuilder.append(jsonObj.toString());
    }

    private void fillResultData(@NonNull VideoTestTask task, @NonNull SpeedTestResult result) {
        VideoSource videoSource = task.getVideoItem();

        // The quality label is set only for VideoStream sources, the resolution as WIDTHxHEIGHT
        // only when a format exists and the title only when non-empty; the timing and byte figures
        // are always copied.
        if (videoSource != null) {
            if (videoSource instanceof VideoStream) {
                result.setServerName(((VideoStream) videoSource).getQualityLabel());
            }
            if (videoSource.getFormat() != null) {
                result.setServerBrand(videoSource.getFormat().getWidth() + "x" + videoSource.getFormat().getHeight());
            }
            if (videoSource.getTitle().length() > 0) {
                result.setDeviceName(videoSource.getTitle());
            }
        }
        result.setRxBytes(task.getDuration());
        result.setAverageSpeed(task.getThroughput());
        result.setRxPackets(task.getBytesTotal());
        result.setLowestSpeed(task.getLoadTime());
        result.setRxErrors(task.getStallTime());
        result.setTxErrors(task.getStallCount());
    }

	// ==================== Disclaimer ====================

	private NotificationSettings disclaimer;

	private void loadDisclaimer(Bundle config) {
		// Builds a fresh disclaimer from the JSON array under SPEEDTEST_DISCLAIMER_TEXT. The first
		// entry whose mcc equals the SIM's wins at once, otherwise the last entry with mcc 0 is
		// used. For SIM mcc 123, [{mcc:0},{mcc:123}] picks the second entry and
		// [{mcc:0},{mcc:456}] the first; entries without mcc are ignored.
		this.disclaimer = new NotificationSettings();
		if ((config != null) && (config.containsKey("SPEEDTEST_DISCLAIMER_TEXT"))) {
			try {
				NetworkOperatorInfo operator = NetworkHelper.getSimOperator();
				JSONArray configArray = new JSONArray(config.getString("SPEEDTEST_DISCLAIMER_TEXT"));
				if (configArray.length() > 0) {
					int currentMcc = 0;
					JSONObject disclaimerJson = null;
					for (int i = 0; i < configArray.length(); ++i) {
						JSONObject item = (JSONObject) configArray.get(i);
						if (item.has("mcc")) {
							currentMcc = item.optInt("mcc", 0);
							if (currentMcc == operator.getMcc()) {
								disclaimerJson = item;
								break;
							}
							// entry without a country code is the fallback
							if (currentMcc == 0) {
								disclaimerJson = item;
							}
						}
					}
					// With no matching entry, parseSettings receives null; an empty array skips
					// parsing altogether.
					this.disclaimer.parseSettings(disclaimerJson);
				}
			} catch (JSONException e) {
				TMCoreMediator.reportError(e);
			}
		}
	}

	public NotificationSettings getDisclaimer() {
		return this.disclaimer;
	}

    private void appendRemoteIps(List<String> serverCountriesString) {
        // Joins the list with # into remIP{...}; a null or empty list writes nothing.
        if (serverCountriesString != null && !serverCountriesString.isEmpty()) {
            String remIpHosts = TextUtils.join("#", serverCountriesString);
            if (this.logBuilder != null) {
                this.logBuilder.append("remIP").append("{").append(remIpHosts).append("}");
            }
        }
    }

    private void appendIrqLog(@NonNull StringBuilder logBuilder, @NonNull List<TaskResult2> irqResults) {
        // Writes the collector's task results as one JSON object under the key irqs, only when
        // there are any.
        if (!irqResults.isEmpty()) {
            JsonObject jsonObj = new JsonObject();
            jsonObj.put("irqs", irqResults);
            logBuilder.append(jsonObj.toString());
        }
	}

	// ==================== Feedback response callbacks ====================

	@Override
	public void onSuccess(JSONObject response) {
		// Server callbacks come back on the handler as 601; an error becomes an empty object,
		// which handleFeedbackJson skips.
		this.handler.obtainMessage(601, response).sendToTarget();
	}

	@Override
	public void onError() {
		this.handler.obtainMessage(601, new JSONObject()).sendToTarget();
	}

	// ==================== Static factory ====================

	@NonNull
	public static AppSettings createInstance() {
		// Returns the speed test config from the core configuration when it is available,
		// otherwise a default AppSettings, so the result is never null.
		AppSettings appSettings = null;
		if ((TMCoreMediator.getInstance() != null)
				&& (TMCoreMediator.getConfig() != null)
				&& (TMCoreMediator.getConfig().getStConfig() != null)) {
			try {
				appSettings = TMCoreMediator.getConfig().getStConfig();
			} catch (Exception ex) {
				TMCoreMediator.reportError(ex);
			}
		}
		if (appSettings == null) {
			appSettings = new AppSettings();
		}
		return appSettings;
	}
}
