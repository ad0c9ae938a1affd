/*
 * Drives a test from start to end on an Android Handler. start() checks opt-in, remote disabling
 * and permissions, and reports the first failure through onSkipped; otherwise it posts message
 * 9999, and handling that message calls onTick. Subclasses override onTick to advance their
 * sequence one step per call, and they read the cancelled and finished flags that cancel and their
 * own code set. logExtras writes formatted diagnostics to the SDK log and also to a buffer that
 * subclasses hand to their engine.
 */
package com.ixvoza.netperform.speedtest;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.tm.monitor.TMCoreMediator;
import com.tm.speedtest.AppSettings;
import com.tm.speedtest.SpeedTestController;
import com.tm.util.SdkInitializer;
import com.tm.y.log.SpeedTestEvent;
import com.tm.y.log.SpeedTestLog;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

/**
 * Base class for performance-related measurements.
 */
public abstract class PerformanceTest implements Handler.Callback {

    protected Context context;
    protected AppSettings config;

    boolean cancelled = false;
    /** Set by the subclass when the test sequence has ended. */
    boolean finished = false;

    /**
     * new Handler(this) uses the Looper of the constructing thread, so the constructor must run on
     * a thread that has one, and every onTick then runs on that thread.
     */
    private final Handler handler = new Handler(this);
    private SpeedTestLog logBuffer = new SpeedTestLog();

    protected PerformanceTest(Context context, AppSettings stConfig) {
        if (TMCoreMediator.getInstance() == null) {
            throw new NetPerformException("NetPerform is not initialized!");
        }

        this.context = context;
        config = stConfig;
    }

    protected boolean start() {
        if (!checkPreconditions()) {
            return false;
        }
        // Reset before posting so a test that was cancelled can be started again; subclass onTick
        // implementations return early while it is true.
        cancelled = false;
        handler.obtainMessage(9999)
               .sendToTarget();
        return true;
    }

    protected void cancel() {
        cancelled = true;
        if (!NetPerformContext.isDisabledRemotely() && !finished) {
            return;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so a user who is not opted in
     * gets DATA_COLLECTION_INACTIVE even if the SDK is also disabled remotely.
     */
    private boolean checkPreconditions() {
        if (!NetPerformContext.isOptedIn()) {
            onSkipped(SpeedTestListener.SkipReason.DATA_COLLECTION_INACTIVE);
            return false;
        }
        if (NetPerformContext.isDisabledRemotely()) {
            onSkipped(SpeedTestListener.SkipReason.DEACTIVATED_REMOTELY);
            return false;
        }
        if (!hasRequiredPermissions()) {
            onSkipped(SpeedTestListener.SkipReason.MISSING_PERMISSIONS);
            return false;
        }
        return true;
    }

    protected abstract void onSkipped(SpeedTestListener.SkipReason reason);

    protected boolean hasRequiredPermissions() {
        // Runtime permissions exist only from API 23, so older devices pass without consulting the
        // permission checker.
        return Build.VERSION.SDK_INT < 23 || TMCoreMediator.getPermissionChecker().hasRequiredPermissions();
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // While disabled remotely, queued messages are dropped without calling onTick; every
            // path returns false, so the Handler's own handleMessage also runs.
            if (NetPerformContext.isDisabledRemotely()) {
                return false;
            }

            switch (msg.what) {
                case 9999:
                    onTick();
                    break;
            }
        } catch (Exception e) {
            // An exception from any step is reported instead of escaping onto the looper thread.
            TMCoreMediator.reportError(e);
        }
        return false;
    }

    protected void onTick() {
        if (cancelled) {
            return;
        }
    }

    protected static AppSettings getConfig() { return SpeedTestController.createInstance(); }

    SpeedTestLog getLogBuffer() {
        return logBuffer;
    }

    /**
     * Builds the text "extras = [a, b]" from the extras' string forms: logExtras("x", 1, "y") logs
     * "x: extras = [1, y]" and buffers an event with context x and that text, and no extras give
     * "extras = []". Nothing happens while the SDK is not enabled.
     */
    void logExtras(String context, Object... extras) {
        if (SdkInitializer.isEnabled()) {
            try {
                StringBuilder sb = new StringBuilder("extras = [");
                for (int i = 0; i < extras.length; i++) {
                    Object extra = extras[i];
                    sb.append(extra);
                    if (i < extras.length - 1) {
                        sb.append(", ");
                    }
                }
                sb.append("]");

                SdkInitializer.LogHelper.log(SdkInitializer.LogHelper.LogCategory.SPEEDTEST, context + ": " + sb.toString());
                logBuffer.add(new SpeedTestEvent(System.currentTimeMillis(), context, sb.toString()));
            } catch (Exception e) {
                TMCoreMediator.reportError(e);
            }
        }
    }

}
