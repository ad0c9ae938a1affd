/*
 * Drives an automatic speed test as a sequence of steps on a looper thread. The constructor fills
 * one slot per SpeedTestType with the step code of each enabled test. run2 checks connectivity and
 * battery, takes a wake lock and posts message 9999, whose handler calls runNextStep. Each step
 * hands a code to the SpeedTestController, and the controller's completion events in onEvent call
 * runNextStep again, which starts the next non-empty slot until none remain. Event 1 then ends the
 * run through finishTest, while reset and cancel tear down the controller, pending messages and
 * wake lock.
 */
package com.tm.autotest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.battery.BatteryInfo;
import com.tm.netstate.NetworkHelper;
import com.tm.platform.ServiceRegistry;
import com.tm.speedtest.SpeedTestController;
import com.tm.speedtest.TestProgressListener;
import com.talravan.measure.PageLoadMonitor;
import com.tm.thread.ThreadPools;
import com.tm.util.Logger;

@SuppressWarnings({"unused"})
public class SpeedTestRunner implements Handler.Callback, TaskControl, TestProgressListener {

    @SuppressWarnings("unused")
    public enum SpeedTestType {
        ROSTTypeDownload,
        ROSTTypeUpload,
        ROSTTypePingHttp,
        ROSTTypePing,
        ROSTTypeWebsite,
        ROSTTypeVideo,
    }

    private SpeedTestController speedTester;
    private Context context;
    private AutoTask task;
    private TaskListener listener;
    private final Handler handler;
    private final Handler uiHandler;
    private PowerManager.WakeLock wakeLock;
    private AutomaticConfig config;

    private int pendingIndex;
    // Indexed by SpeedTestType ordinal. A zero slot is skipped; a non-zero slot holds the step
    // code passed to the controller and is cleared once started, so each enabled test runs once.
    private int[] typeCodes = {0, 0, 0, 0, 0, 0};
    private int webCounter;
    private boolean cancelled;

    // Two-slot ring of the latest instant measurements from event 24, reset to Integer.MIN_VALUE
    // before each test step.
    private int[] instantResults = {Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int instantIndex = 0;

    private int batteryLimit;

    SpeedTestRunner(TaskListener listener, AutoTask task, Looper looper){
        this.task = task;
        this.context = TMCoreMediator.getContext();
        this.listener = listener;
        this.handler = new Handler(looper, this);
        this.uiHandler = ThreadPools.getMainExecutor().getHandler();

        config = task != null ? task.speedTest : null;
        // Stays -1 when no config is present; checkRunConditions compares the battery level
        // against it.
        batteryLimit = config != null ? config.getBatteryLimit() : -1;
        speedTester = SpeedTestController.newInstance(context, config);
        speedTester.setListener(this);

        int index = SpeedTestType.ROSTTypeDownload.ordinal();
        if(config.isDownloadEnabled()){
            typeCodes[index] = 2;
        }
        if(config.isUploadEnabled()){
            index = SpeedTestType.ROSTTypeUpload.ordinal();
            typeCodes[index] = 3;
        }
        if(config.isPingHttpEnabled()){
            index = SpeedTestType.ROSTTypePingHttp.ordinal();
            typeCodes[index] = 6;
        }
        if(config.isPingIcmpEnabled()){
            index = SpeedTestType.ROSTTypePing.ordinal();
            typeCodes[index] = 4;
        }
        if(config.isWebPageTestEnabled()){
            index = SpeedTestType.ROSTTypeWebsite.ordinal();
            typeCodes[index] = 5;
        }
        if(config.isVideoEnabled()){
            index = SpeedTestType.ROSTTypeVideo.ordinal();
            typeCodes[index] = 8;
        }

        // step that runs once before the configured tests
        pendingIndex = 0;
    }

    private AutoTestTypes.SkipReason checkRunConditions(){
        AutoTestTypes.SkipReason result = null;
        BatteryInfo store = TMCoreMediator.getInstance().getBatteryInfo();

        int plugged = store.getPlugged();
        int currentLevel = store.getLevel();

        if(NetworkHelper.isConnected()){
            // With the default limit of -1, a non-negative level is never below it, so only the
            // connection decides. Example: with limit 30, a level of 25 passes only while plugged
            // into AC, USB or wireless power.
            if (currentLevel < batteryLimit) {
                if (plugged == BatteryManager.BATTERY_PLUGGED_AC
                        || plugged == BatteryManager.BATTERY_PLUGGED_USB
                        || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                    result = AutoTestTypes.SkipReason.PASSED;
                } else{
                    result = AutoTestTypes.SkipReason.FAILED_REASON_BATTERY_LEVEL;
                }
            } else{
                result = AutoTestTypes.SkipReason.PASSED;
            }
        } else{
            result = AutoTestTypes.SkipReason.FAILED_REASON_RADIO_OFF;
        }

        return result;
    }

    @Override
    public void run2() {
        Logger.logInfo("RO.AutoTest.SpeedTest", "start speedtest");

        AutoTestTypes.SkipReason result = checkRunConditions();
        if(result != AutoTestTypes.SkipReason.PASSED){
            if(task != null){
                task.state = AutoTestTypes.TaskStatus.RUN_CONDITION_FAILED;
                task.result = result;
                if(listener != null){
                    listener.onTaskAborted(task);
                }

                reset();
            }
        } else{
            cancelled = false;

            acquireWakeLock();

            // The listener is registered before message 9999 is posted, so the events of the first
            // step reach onEvent.
            speedTester.registerListener();
            handler.sendEmptyMessage(9999);

            if(listener != null){
                listener.onTaskStarted(task);
            }


            Logger.logInfo("RO.AutoTest.SpeedTest", "speedtest started");
        }
    }

    private void finishTest(){
        releaseWakeLock();
        // A cancelled run is not reported as successful, but it is still torn down.
        if (!cancelled) {
            task.state = AutoTestTypes.TaskStatus.SUCCESS;
            if (listener != null) {
                listener.onTaskFinished(task);
            }
        }

        cancel();
    }

    @Override
    public void reset() {
        // Set first so that runNextStep ignores any completion event that arrives while the
        // controller is being cancelled.
        cancelled = true;
        try{
            if(null != speedTester){
                speedTester.cancelTest();
                speedTester.cancelTestSequence();
            }
            cancel();
        } catch (Exception such){
            TMCoreMediator.reportError(such);
        }
    }

    @Override
    public void cancel() {
        if(null != speedTester){
            speedTester.clearTask();
            speedTester.unregisterListener();
            speedTester.removeCallbacks();
            // Dropping the controller makes later calls skip this block, while pending handler
            // messages and the wake lock are still cleared on each call.
            speedTester = null;
        }
        handler.removeCallbacksAndMessages(null);
        releaseWakeLock();
    }

    private void runNextStep() {
        if (cancelled) {
            return;
        }

        // The first call sends step code 0 to the controller and then disables this branch by
        // setting pendingIndex to -1.
        if (pendingIndex >= 0) {
            speedTester.onTaskStep(pendingIndex);
            pendingIndex = -1;
            return;
        }

        instantResults[0] = Integer.MIN_VALUE;
        instantResults[1] = Integer.MIN_VALUE;
        instantIndex = 0;

        int code;
        for(int i = 0; i < typeCodes.length; i++){
            if(typeCodes[i] > 0){
                code = typeCodes[i];
                typeCodes[i] = 0;
                if (NetworkHelper.isConnected()) {
                    // Stores the slot index, 0 for download up to 5 for video, in the task's
                    // batteryLevel field before reporting progress.
                    task.batteryLevel = i;
                    if(listener != null) {
                        listener.onTaskProgress(task);
                    }

                    // The website test needs a WebView, which loadWebPage sets up on the main
                    // thread; every other code goes straight to the controller.
                    if (code == 5) {
                        loadWebPage();
                    } else {
                        speedTester.onTaskStep(code);
                    }
                } else {
                    // Losing the connection mid-run aborts the whole task with the radio-off
                    // reason instead of skipping just this step.
                    task.state = AutoTestTypes.TaskStatus.RUN_CONDITION_FAILED;
                    task.result = AutoTestTypes.SkipReason.FAILED_REASON_RADIO_OFF;
                    if(listener != null) {
                        listener.onTaskAborted(task);
                    }
                    reset();
                }

                // Only one slot is started per call; the next one starts when its completion event
                // arrives.
                return;
            }
        }

        // No pending slots remain. The run finishes when message 1 arrives in onEvent.
        speedTester.cancelTestSequence();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage() {
        // WebView objects must be created and used on the main thread, so the work is posted to
        // the UI handler.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RelativeLayout layout = new RelativeLayout(context);
                    WebView webView = new WebView(context);
                    layout.addView(webView);
                    if(webView == null) {
                        throw new NullPointerException("ROSpeedTestListener#getWebView returns null!");
                    }

                    PageLoadMonitor taskStatus = speedTester.createTaskStatus();
                    webView.setOnTouchListener(null);
                    webView.setWebViewClient(taskStatus);
                    webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                    webView.clearCache(true);
                    // The website step is announced to the controller before the page load starts.
                    speedTester.onTaskStep(5);
                    if (speedTester.getOrCreateResult() != null && config.isJavaScriptEnabled()) {
                        webView.getSettings().setJavaScriptEnabled(true);
                    }
                    // Reset before each page load so that handleWebsiteDone advances the sequence
                    // on the first completion event only.
                    webCounter = 0;
                    webView.loadUrl(speedTester.getTestPageUrl());
                } catch(Throwable th) {
                    TMCoreMediator.reportError(th);
                    // On any failure, message 9999 moves on to the next slot so the run does not
                    // wait for a page event that will not come.
                    handler.sendEmptyMessage(9999);
                }
            }
        });
    }

    private static SpeedTestType typeForCode(int code) {
        // Open ranges: 101 to 199 is download, 201 to 299 upload, 301 to 311 ping, 313 to 399 HTTP
        // ping, and 401 to 403 website. The boundary codes 100, 200, 300, 312 and 400 give null.
        if (100 < code && code < 200) {
            return SpeedTestType.ROSTTypeDownload;
        }
        if (200 < code && code < 300) {
            return SpeedTestType.ROSTTypeUpload;
        }
        if (300 < code && code < 312) {
            return SpeedTestType.ROSTTypePing;
        }
        if (312 < code && code < 400) {
            return SpeedTestType.ROSTTypePingHttp;
        }
        if (400 < code && code <= 403) {
            return SpeedTestType.ROSTTypeWebsite;
        }
        return null;
    }

    private void handleDownloadDone() {
        runNextStep();
    }

    private void handleUploadDone() {
        runNextStep();
    }

    private void handlePingHttpDone() {
        runNextStep();
    }

    private void handlePingDone() {
        runNextStep();
    }

    private void handleWebsiteDone() {
        // Example: two website events after one page load advance the sequence once, since the
        // first raises webCounter to 1 and the second is ignored.
        if (webCounter == 0) {
            webCounter++;
            runNextStep();
        }
    }

    private void handleVideoDone() {
        runNextStep();
    }

    @Override
    public void onEvent(int what, int i2, Bundle b) {
        switch (what) {
            case 24:
                instantResults[instantIndex] = b.getInt("INSTANT_MEASURE", 0);
                // Alternates the write position: 0 becomes 1 and 1 becomes 0.
                instantIndex = ++instantIndex % 2;
                break;
            case 102:
                handleDownloadDone();
                break;
            case 202:
                handleUploadDone();
                break;
            case 300:
                handlePingDone();
                break;
            case 312:
                handlePingHttpDone();
                break;
            case 400:
                handleWebsiteDone();
                break;
            case 709:
                handleVideoDone();
                break;
            case 1000:
                runNextStep();
                break;
            default:
                break;
        }
        // codes 501 to 507 are not handled here
        if (what < 501 || what > 507) {
            SpeedTestType type = (what == 1) ? null : typeForCode(what);
            // Event 1 marks the end of the whole sequence and finishes the run.
            if(what == 1){
                speedTester.unregisterListener();
                finishTest();
            } else if (type != null) {
                double percentage = i2 / 100.0;
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // Only message 9999 is acted on, and exceptions from a step are reported rather than
            // thrown on the looper thread.
            if (msg.what == 9999){
                runNextStep();
            }
        }
        catch (Exception such){
            TMCoreMediator.reportError(such);
        }

        // Returning false lets the Handler also run its own handleMessage.
        return false;
    }

    @SuppressLint("Wakelock")
    private void acquireWakeLock() {
        try{
            // Any lock still held is released first, so this runner holds at most one.
            if (wakeLock != null)
                wakeLock.release();
            // The flags keep the screen fully on, wake the device on acquire and keep the screen
            // on for a while after release.
            wakeLock = ServiceRegistry.getPower().newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "AutoSpeedTest Wakelock");
            if (wakeLock != null){
                wakeLock.acquire();
            }
        }
        catch(Exception e){
            TMCoreMediator.reportError(e);
        }
    }

    private void releaseWakeLock(){
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
            wakeLock = null;
        }
        catch(Exception e){
            TMCoreMediator.reportError(e);
        }
    }
}
