/*
 * Runs a configured sequence of network measurements through a SpeedTestController engine and
 * forwards progress and results to a SpeedTestListener. Control alternates between onTick and
 * engine events: each onTick starts at most one step with engine.onTaskStep, and the engine's
 * event for the end of that step fills a result, notifies the listener and calls onTick again. The
 * order is an initial step, then download, upload, HTTP ping and ICMP ping for each enabled task,
 * then the web page load, then the advanced phase, and finally cancelTestSequence. Error events
 * and cancellation mark later results invalid, and the listener is dropped once the test is
 * cancelled or reported finished.
 */
package com.ixvoza.netperform.speedtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tm.cell.CellState;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.NetworkHelper;
import com.tm.network.NetworkTypes;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.TelephonyProvider;
import com.tm.speedtest.AppSettings;
import com.tm.speedtest.TestProgressListener;
import com.tm.speedtest.SpeedTestController;
import com.tm.speedtest.SpeedTestTaskListener;
import com.talravan.measure.PageLoadMonitor;
import com.talravan.measure.ValueContainer;
import com.tm.y.log.PerformanceTracer;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;
import com.ixvoza.netperform.speedtest.result.DataTransferResult;
import com.ixvoza.netperform.speedtest.result.PingResult;
import com.ixvoza.netperform.speedtest.result.TaskResult;
import com.ixvoza.netperform.speedtest.result.WebsiteResult;

/**
 * Performance test that measures download and upload throughput, HTTP and ICMP ping
 * and the loading time of a web page.
 *
 * Progress, results, cancellation and the end of the measurement are reported
 * to the {@link SpeedTestListener}.
 */
public class SpeedTest extends PerformanceTest {

    public enum TaskType {
        DOWNLOAD, UPLOAD, PING_HTTP, PING_ICMP, WEBSITE
    }

    private final SpeedTestController engine;
    private Location location;
    private DataTransferResult dlResult, ulResult;
    private PingResult pingResult, httpPingResult;
    private WebsiteResult webResult;

    @Nullable private SpeedTestListener listener;

    /**
     * 0 until the first onTick hands it to the engine, then -1 for the rest of the test.
     */
    private int stage;
    /**
     * Step value for each of the first four TaskType ordinals, set in the constructor for enabled
     * tasks; onTick zeroes an entry when it starts that task, so a non-zero entry means the task
     * is still pending. WEBSITE has no slot and is tracked by websiteSteps.
     */
    private int[] taskCounts = new int[] { 0, 0, 0, 0 };
    private TaskType[] taskOrder = new TaskType[] {
            TaskType.DOWNLOAD,
            TaskType.UPLOAD,
            TaskType.PING_HTTP,
            TaskType.PING_ICMP,
            TaskType.WEBSITE
    };
    /**
     * websiteSteps is non-zero while the page load is pending; websiteState lets onWebsiteFinished
     * act only once per load.
     */
    private int websiteSteps, websiteState;
    /**
     * Non-zero while the advanced phase is pending; startNextPhase passes it to the engine and
     * then clears it.
     */
    private int pendingMeasures;
    /**
     * Holds the last error event (501 to 509) or the value set by reportMissingWebView; any
     * positive value makes fillResult mark results invalid, and onTick resets it before each task.
     */
    private int errorCode;
    private SpeedTestEnvironment environmentStart;
    /**
     * Integer.MIN_VALUE in a slot means no reading, which SpeedTestEnvironment.getSignalStrength
     * turns into null.
     */
    private int[] instantMeasures = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
    private int instantIndex = 0;

    SpeedTest(Context context,
              @NonNull SpeedTestListener listener,
              AppSettings stConfig)
            throws NetPerformException
    {
        super(context, stConfig);

        this.listener = listener;
        this.config = stConfig;
        // The engine writes into the base class's log buffer and reports its events to
        // engineCallback.
        engine = SpeedTestController.newInstance(context, stConfig, getLogBuffer());
        engine.setListener(engineCallback);

        // Disabled tasks keep a 0 entry, and onTick skips them.
        int dl = TaskType.DOWNLOAD.ordinal();
        if (stConfig.isDownloadEnabled()) {
            taskCounts[dl] = 2;
        }
        if (stConfig.isUploadEnabled()) {
            int ul = TaskType.UPLOAD.ordinal();
            taskCounts[ul] = 3;
        }
        if (stConfig.isPingHttpEnabled()) {
            int pingHttp = TaskType.PING_HTTP.ordinal();
            taskCounts[pingHttp] = 6;
        }
        if (stConfig.isPingIcmpEnabled()) {
            int pingIcmp = TaskType.PING_ICMP.ordinal();
            taskCounts[pingIcmp] = 4;
        }
        stage = 0;
        websiteSteps = stConfig.isWebPageTestEnabled() ? 5 : 0;

        pendingMeasures = stConfig.isAdvancedTasksEnabled() ? 10 : 0;
    }

    @Override
    protected boolean start() {
        boolean started = super.start();
        if (started) {
            // The engine listener is registered only after the preconditions pass.
            engine.registerListener();
        }
        return started;
    }

    @Override
    protected void cancel() {
        cancelWithReason(SpeedTestListener.CancelReason.CANCELED_BY_USER);
    }

    /**
     * Starts the Speedtest measurement and immediately returns a <code>boolean</code>
     * that indicates if the measurement could successfully be started.
     * @return <code>true</code> if the measurement could technically be started.
     */
    public boolean startSpeedtest() {
        long start = PerformanceTracer.elapsedRealtime();
        try {
            final boolean result = start();
            return result;
        } finally {
            // Runs in finally, so the start and end times are logged even when start throws.
            PerformanceTracer.logWithEnd("ROSpeedTest", "startSpeedtest", start, PerformanceTracer.elapsedRealtime());
        }
    }

    @Override
    protected void onSkipped(SpeedTestListener.SkipReason reason) {
        if (listener != null) {
            listener.onSpeedTestDidNotStart(reason);
            logExtras("onSpeedTestDidNotStart", reason);
        }
    }

    /**
     * Cancels currently active Speedtest.
     */
    public void cancelSpeedtest() {
        PerformanceTracer.log("ROSpeedTest", "cancelSpeedtest", PerformanceTracer.elapsedRealtime());
        cancel();
    }

    private void cancelWithReason(SpeedTestListener.CancelReason cancelReason) {
        // Sets cancelled first so that a pending onTick stops. The engine is asked to send results
        // only when the cancel did not come from the user. The listener hears onSpeedtestDidCancel
        // once and is then cleared, so no further callbacks reach it.
        super.cancel();

        engine.sendResults = cancelReason != SpeedTestListener.CancelReason.CANCELED_BY_USER;
        engine.cancelTest();
        engine.unregisterListener();
        if (listener != null) {
            listener.onSpeedtestDidCancel(Long.toString(engine.getTestTimestamp()), cancelReason);
            logExtras("onSpeedtestDidCancel", engine.getTestTimestamp(), cancelReason.name());
        }
        listener = null;

        // Without the required permissions, finished is left unchanged and the engine's
        // cancelWithReason is not called; otherwise that call happens at most once, guarded by
        // finished.
        if (hasRequiredPermissions()) {
            if (!finished) {
                engine.cancelWithReason(cancelReason);
            }
            finished = true;
        }
    }

    @Override
    protected void onTick() {
        super.onTick();
        // The base class's check returns only from its own onTick: a cancelled test ends here.
        if (cancelled) {
            return;
        }

        // The first call only hands stage 0 to the engine, or reports NETWORK_NOT_CONNECTED; the
        // sequence continues when the engine's event 0 calls onTick again.
        if (stage >= 0) {
            /*
             * First pass: start the test sequence
             */
            if (NetworkHelper.isConnected()) {
                engine.onTaskStep(stage);
            } else {
                onSkipped(SpeedTestListener.SkipReason.NETWORK_NOT_CONNECTED);
            }
            stage = -1;
            return;
        }

        // Per-task state is reset so that an error or signal value from an earlier task does not
        // leak into the next result.
        errorCode = 0;
        instantMeasures[0] = Integer.MIN_VALUE;
        instantMeasures[1] = Integer.MIN_VALUE;
        instantIndex = 0;

        // Becomes the start environment of whichever result the next finish event fills.
        environmentStart = captureEnvironment();

        // Scans in ordinal order and starts only the first pending task: with upload and ICMP
        // enabled, one pass starts UPLOAD with step 3 and the next pass starts PING_ICMP with step
        // 4.
        for (int i = 0; i < taskCounts.length; i++) {
            if (taskCounts[i] > 0) {
                // This local shadows the stage field, which stays -1.
                int stage = taskCounts[i];
                taskCounts[i] = 0;

                if (NetworkHelper.isConnected()) {
                    if (listener != null) {
                        listener.onSpeedtestTaskDidStart(taskOrder[i]);
                        logExtras("onSpeedtestTaskDidStart", taskOrder[i].toString());
                    }
                    engine.onTaskStep(stage);
                } else {
                    // Losing the network in the middle of the sequence cancels the test, whereas
                    // at the initial step it only reports a skip.
                    cancelWithReason(SpeedTestListener.CancelReason.CANCELED_RADIO_OFF);
                }
                return;
            }
        }

        /*
         * Website
         */
        if (websiteSteps > 0) {
            if (NetworkHelper.isConnected()) {
                startWebsiteTask();
            } else {
                cancelWithReason(SpeedTestListener.CancelReason.CANCELED_RADIO_OFF);
            }
            return;
        }

        /*
         * Advanced Tasks
         */
        if (pendingMeasures > 0) {
            if (NetworkHelper.isConnected()) {
                startNextPhase();
            } else {
                cancelWithReason(SpeedTestListener.CancelReason.CANCELED_RADIO_OFF);
            }
            return;
        }

        // Reached once nothing is pending; finished keeps the engine from being told twice if
        // onTick runs again.
        if (!finished) {
            engine.cancelTestSequence();
        }
        finished = true;
    }

    /**
     * If the telephony calls throw, the remaining fields stay null, but the fresh location is
     * still fetched.
     */
    private SpeedTestEnvironment captureEnvironment() {
        SpeedTestEnvironment env = new SpeedTestEnvironment();

        env.wifi = NetworkHelper.isWifiConnected();

        try {
            TelephonyProvider tp = ServiceRegistry.getDataSubscription();
            String serviceProviderID = tp.getNetworkOperator2();
            // Falls back to the SIM operator when the network operator is missing or shorter than
            // three characters.
            if (serviceProviderID == null || serviceProviderID.length() < 3) {
                serviceProviderID = tp.getSimOperator();
            }
            // first three digits are the MCC, the rest is the MNC
            int length = serviceProviderID.length();
            // For example, "12345" gives MCC "123" and MNC "45", while a three-character code sets
            // only the MCC.
            if (length >= 3) {
                env.mcc = serviceProviderID.substring(0, 3);
                if (length > 3) {
                    env.mnc = serviceProviderID.substring(3);
                }
            }

            CellState radio = TMCoreMediator.getRadioSnapshot(tp);
            CellLocation loc = radio.getLocation();

            if (loc != null && loc instanceof GsmCellLocation) {
                GsmCellLocation gsmLoc = (GsmCellLocation) loc;
                // Only the low 16 bits of the cell id are kept, so 65537 becomes "1".
                env.cid = String.valueOf((gsmLoc.getCid()) & 0xFFFF);
                env.lac = String.valueOf(gsmLoc.getLac());
            }

            env.rat = NetworkTypes.getTypeNameForCode(radio.getRadioType());
        } catch (Exception ignored) {
        }

        // Overwrites the location on every capture, so getLocation returns the one from the latest
        // call.
        location = engine.getFreshLocation();
        return env;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void startWebsiteTask() {
        // The listener supplies the WebView. The engine's page monitor is installed as its
        // WebViewClient and the test page is loaded, and the engine's event 400 later ends the
        // task through onWebsiteFinished.
        WebView webview = null;
        if (listener != null) {
            listener.onSpeedtestTaskDidStart(TaskType.WEBSITE);
            webview = listener.getWebView();
        }

        if (webview != null) {
            // enable listener
            PageLoadMonitor pageTask = engine.createTaskStatus();
            webview.setWebViewClient(pageTask);
            webview.setOnTouchListener(null);
            webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            webview.clearCache(true);
            if (config.isJavaScriptEnabled()) {
                webview.getSettings().setJavaScriptEnabled(true);
            }

            // websiteSteps must be zeroed after it is passed on; otherwise the next onTick would
            // start the page load again.
            engine.onTaskStep(websiteSteps);
            // reset website test steps to skip
            // during the rest of the test sequence
            websiteSteps = 0;
            websiteState = 0;

            try {
                // A failure while loading is only reported; the task is not ended here.
                pageTask.startTimeout();
                webview.loadUrl(engine.getTestPageUrl());
            } catch (Exception e) {
                TMCoreMediator.reportError(e);
            }
        } else {
            // Without a WebView the task finishes at once with errorCode set, so its result is
            // marked invalid, and the onTick inside onWebsiteFinished moves the sequence on.
            reportMissingWebView();
            // reset website test steps and the counter
            websiteSteps = 0;
            websiteState = 0;
            onWebsiteFinished();
        }
    }

    private void reportMissingWebView() {
        errorCode = 508;
        NullPointerException rt = new NullPointerException("WebView is null");
        Log.e("ROSpeedTest", "ROSpeedTestListener#getWebView returns null!", rt);
        TMCoreMediator.reportError(rt);
    }

    /*
     * Public API
     */

    /**
     * Gets the unique test id.
     *
     * @return The unique test id, or <code>null</code> if NetPerform is disabled remotely.
     */
    public String getUniqueSpeedTestId() {
        // Each getter below returns null while NetPerform is disabled remotely, even if a value
        // was recorded.
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return engine != null ? engine.getTestUid() : null;
    }

    /**
     * @deprecated
     * Gets the measurement targeted speedtest server URL of the download test.<br>
     * Use {@link #getSpeedtestServerURL(TaskType)} instead.
     */
    @Deprecated
    public String getSpeedtestServerURL() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return engine != null ? engine.getResultText(TaskType.DOWNLOAD) : null;
    }

    /**
     * Gets the measurement targeted speedtest server URL for one of the performed tests.
     * @param taskType The test type of interest.
     * @return String with the configured server path.
     */
    public String getSpeedtestServerURL(TaskType taskType) {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return engine != null ? engine.getResultText(taskType) : null;
    }

    /**
     * Gets the ISO country code of the speedtest server.
     * @param taskType The test type of interest.
     * @return String with the ISO country code for the configured server path.
     */
    public String getSpeedtestServerIsoCountryCode(TaskType taskType) {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return engine != null ? engine.getResultDetail(taskType) : null;
    }

    /**
     * Gets the timestamp of the test.
     */
    public Long getTimestamp() {
        if (NetPerformContext.isDisabledRemotely() || engine == null || engine.getOrCreateResult() == null) {
            return null;
        }
        return engine.getOrCreateResult().getTestTimestamp();
    }

    /**
     * Gets the location captured during the test.
     * @return Location object, or <code>null</code> if no location is available.
     */
    public Location getLocation() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return location;
    }

    /**
     * Gets the download results.
     */
    public DataTransferResult getDLResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        // Null until event 102 or 103 arrives; each such event replaces it with a new object.
        return dlResult;
    }

    /**
     * Gets the upload results.
     */
    public DataTransferResult getULResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return ulResult;
    }

    /**
     * Gets the ICMP ping results.
     */
    public PingResult getPingResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return pingResult;
    }

    /**
     * Gets the HTTP ping results.
     */
    public PingResult getHttpPingResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return httpPingResult;
    }

    /**
     * Gets the website results.
     */
    public WebsiteResult getWebResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return webResult;
    }


    /*
     * Communication with SpeedTest Engine
     */

    // maps an engine event code to the task it belongs to
    private static TaskType taskForCode(int event) {
        // Lower bounds are exclusive. So 150 maps to DOWNLOAD, 311 and 312 map to PING_HTTP, and
        // 401 to 403 map to WEBSITE. Codes 100, 300, 310 and 400 map to nothing and get no
        // progress report.
        if (100 < event && event < 200) {
            return TaskType.DOWNLOAD;
        } else if (200 < event && event < 300) {
            return TaskType.UPLOAD;
        } else if (300 < event && event < 310) {
            return TaskType.PING_ICMP;
        } else if (310 < event && event <= 312) {
            return TaskType.PING_HTTP;
        } else if (400 < event && event <= 403) {
            return TaskType.WEBSITE;
        }
        return null;
    }

    private void onDownloadFinished(int event) {
        dlResult = new DataTransferResult();
        fillResult(dlResult);
        dlResult.setThroughput(engine.getDownloadSpeed());
        dlResult.setThroughputAverage(engine.getDownloadAverage());
        dlResult.setThroughputBest50(engine.getDownloadB50());

        if (listener != null) {
            listener.onSpeedtestTaskDidFinish(TaskType.DOWNLOAD, dlResult);
            logExtras("onSpeedtestTaskDidFinish", TaskType.DOWNLOAD + " " + dlResult.toString());
        }

        // Event 102 always advances the sequence; event 103 advances it only when intermediate
        // results are disabled, and otherwise onTick is not called here.
        if (event != 103 || !config.isIntermediateResultEnabled()) {
            onTick();
        }
    }

    private void onUploadFinished(int event) {
        ulResult = new DataTransferResult();
        fillResult(ulResult);
        ulResult.setThroughput(engine.getUploadSpeed());
        ulResult.setThroughputAverage(engine.getUploadAverage());
        ulResult.setThroughputBest50(engine.getUploadBest50());

        if (listener != null) {
            listener.onSpeedtestTaskDidFinish(TaskType.UPLOAD, ulResult);
            logExtras("onSpeedtestTaskDidFinish", TaskType.UPLOAD, ulResult);
        }

        if (event != 203 || !config.isIntermediateResultEnabled()) {
            onTick();
        }
    }

    private void onHttpPingFinished() {
        httpPingResult = new PingResult();
        fillResult(httpPingResult);
        httpPingResult.setMinDelayMillis(engine.getPingDelayMin());
        httpPingResult.setAverageDelayMillis(engine.getPingDelayMax());
        httpPingResult.setAverageDelayBest3of5Millis(engine.getJitter());

        if (listener != null) {
            listener.onSpeedtestTaskDidFinish(TaskType.PING_HTTP, httpPingResult);
            logExtras("onSpeedtestTaskDidFinish", TaskType.PING_HTTP, httpPingResult);
        }
        onTick();
    }

    private void onIcmpPingFinished() {
        pingResult = new PingResult();
        fillResult(pingResult);
        pingResult.setMinDelayMillis(engine.getLatencyMin());
        pingResult.setAverageDelayMillis(engine.getLatencyMax());
        pingResult.setAverageDelayBest3of5Millis(engine.getPingDelayAvg());

        if (listener != null) {
            listener.onSpeedtestTaskDidFinish(TaskType.PING_ICMP, pingResult);
            logExtras("onSpeedtestTaskDidFinish", TaskType.PING_ICMP, pingResult);

            // Ping details reach only listeners that also implement SpeedTestTaskListener, and
            // only when the engine has details.
            if (engine.getPingDetails() != null && listener instanceof SpeedTestTaskListener) {
                ((SpeedTestTaskListener) listener).onPingDetails(engine.getPingDetails());
            }
        }
        onTick();
    }

    private void onWebsiteFinished() {
        // websiteState is 0 only for the first completion after startWebsiteTask, so a repeated
        // event 400 neither builds a second result nor advances the sequence twice.
        if (websiteState == 0) {
            websiteState++;
            webResult = new WebsiteResult();
            fillResult(webResult);
            webResult.setDelay(engine.getLatencyAvg());

            if (listener != null) {
                WebView webView = listener.getWebView();
                if (webView != null) {
                    // Detaches the engine's page monitor so that later navigation in this WebView
                    // no longer goes through it.
                    webView.setWebViewClient(null);
                }
                listener.onSpeedtestTaskDidFinish(TaskType.WEBSITE, webResult);
                logExtras("onSpeedtestTaskDidFinish", TaskType.WEBSITE, webResult);
            }
            onTick();
        }
    }

    /**
     * The end environment is captured now, while the start environment is the one onTick took
     * before the task. A result is valid only if the test is not cancelled and no error was seen;
     * for example, event 505 arriving during upload makes the upload result invalid.
     */
    private void fillResult(TaskResult result) {
        result.setEnvironmentStart(environmentStart);
        result.setEnvironmentEnd(captureEnvironment());
        result.getEnvironmentStart().setSignalStrength(instantMeasures[0]);
        result.getEnvironmentEnd().setSignalStrength(instantMeasures[1]);
        result.setTimestamp(engine.getStartTime());
        result.setValid(!cancelled && errorCode <= 0);
    }

    /*
     * Start next execution phase
     */

    private void startNextPhase() {
        // pendingMeasures is cleared after it is handed to the engine, so the next onTick proceeds
        // to the end of the sequence.
        engine.onTaskStep(pendingMeasures);
        pendingMeasures = 0;
        if (listener instanceof SpeedTestTaskListener) {
            ((SpeedTestTaskListener) listener).onPhaseComplete();
        }
    }

    private void onAllTasksDone() {
        if (listener instanceof SpeedTestTaskListener) {
            ((SpeedTestTaskListener) listener).onTasksComplete();
        }
        // Event 602 notifies extended listeners and then advances the sequence.
        onTick();
    }

    private void notifyEnvironmentEvent() {
        if (listener instanceof SpeedTestTaskListener && engine.getDisclaimer() != null) {
            ((SpeedTestTaskListener) listener).onWebsiteDetails(engine.getDisclaimer());
        }
    }

    private final TestProgressListener engineCallback = new TestProgressListener() {

        @Override
        public void onEvent(int event, int payload, Bundle bundle) {
            // Progress is reported first for any event in a task's code range, then the event is
            // dispatched, and the error range is recorded last.
            onTaskProgress(event, payload, bundle);

            switch (event) {
                case 0:
                    // Event 0 marks the engine's start and triggers the onTick that launches the
                    // first enabled task.
                    if (listener != null) {
                        listener.onSpeedtestDidStart(Long.toString(engine.getTestTimestamp()));
                        logExtras("onSpeedtestDidStart", engine.getTestTimestamp());
                    }
                    onTick();
                    break;
                case 1:
                    onSpeedtestFinished(bundle);
                    break;
                /*
                 * Measurement: alternately stores the values for task start and task end
                 */
                case 24:
                    // onTick resets the index before each task, so the first reading of a task
                    // lands in the start slot.
                    if (bundle.containsKey("INSTANT_MEASURE")) {
                        instantMeasures[instantIndex] = bundle.getInt("INSTANT_MEASURE", 0);
                        instantIndex = (instantIndex + 1) % 2;
                    }
                    break;

                case 102:
                case 103:
                    onDownloadFinished(event);
                    break;

                case 202:
                case 203:
                    onUploadFinished(event);
                    break;

                case 300:
                    onIcmpPingFinished();
                    break;

                case 312:
                    onHttpPingFinished();
                    break;

                case 400:
                    onWebsiteFinished();
                    break;

                case 602:
                    onAllTasksDone();
                    break;

                case 1000:
                    if (listener != null) {
                        listener.onSpeedtestServerRequestDidFinish();
                        logExtras("onSpeedtestServerRequestDidFinish");
                    }
                    break;
                case 1001:
                    if (listener != null) {
                        listener.onSpeedtestServerRequestDidStart();
                        logExtras("onSpeedtestServerRequestDidStart");
                    }
                    break;
                case 1002:
                    // Skips reported here do not advance the sequence.
                    onSkipped(SpeedTestListener.SkipReason.SERVER_NOT_AVAILABLE);
                    break;
                case 1003:
                    onSkipped(SpeedTestListener.SkipReason.IN_ROAMING);
                    break;

                case 2000:
                    notifyEnvironmentEvent();
                    break;
            }

            // error events mark the results as invalid
            if (event >= 501 && event <= 509) {
                errorCode = event;
            }
        }
    };

    /**
     * Download and upload report the bundle's average measure, and other tasks report its instant
     * measure, with 0 for a missing key. The payload is divided by 100, so 4250 is passed on as
     * 42.5.
     */
    private void onTaskProgress(int event, double payload, Bundle bundle) {
        final TaskType task = taskForCode(event);
        if (task != null && listener != null) {
            long measure;
            if (task == TaskType.DOWNLOAD || task == TaskType.UPLOAD) {
                measure = bundle.getLong("AVERAGE_MEASURE", 0);
            } else {
                measure = bundle.getLong("INSTANT_MEASURE", 0);
            }
            double percent = payload / 100.0d;
            listener.onSpeedtestTask(task, percent, measure);
            logExtras("onSpeedtestTask", task, percent, measure);

            if (listener instanceof SpeedTestTaskListener) {
                // Extended listeners receive both measures together in one container.
                ValueContainer container = new ValueContainer();
                container.avgVal = bundle.getLong("AVERAGE_MEASURE", 0);
                container.instantVal = bundle.getLong("INSTANT_MEASURE", 0);
                ((SpeedTestTaskListener) listener).onTaskStats(task, percent, container);
            }
        }
    }

    /**
     * Event 1 ends the test. A CANCEL_REASON entry in the bundle turns it into a cancellation
     * notice, and otherwise it is a finish notice; both carry the engine's test timestamp as text.
     * The listener is cleared afterwards, so later events reach no one.
     */
    private void onSpeedtestFinished(Bundle bundle) {
        engine.unregisterListener();
        if (listener != null) {
            String speedtestUuid = Long.toString(engine.getTestTimestamp());
            if (bundle.containsKey("CANCEL_REASON")) {
                SpeedTestListener.CancelReason cancelReason =
                        SpeedTestListener.CancelReason.fromInteger(bundle.getInt("CANCEL_REASON"));
                listener.onSpeedtestDidCancel(speedtestUuid, cancelReason);
                logExtras("onSpeedtestDidCancel", speedtestUuid, cancelReason);
            } else {
                listener.onSpeedtestDidFinish(speedtestUuid);
                logExtras("onSpeedtestDidFinish", speedtestUuid);
            }
        }
        engine.registerListener();
        listener = null;
    }

}
