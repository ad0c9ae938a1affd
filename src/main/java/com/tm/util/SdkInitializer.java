/*
 * Provides debug logging for the SDK's startup, lifecycle and message transmission. init sets a
 * shared static flag that is true only for an extended request in a debuggable app. LogHelper.log
 * checks that flag on each call, so nothing is written before init runs or after it stores false.
 * When the flag is set and the core mediator is already initialized, init also registers a state
 * listener and a transmission listener, which turn callbacks into log lines. logInitialState
 * writes configuration, opt-in states and permission status through the same helper.
 */
package com.tm.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.tm.monitor.StateMachine;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.report.tools.ServerClient;
import com.report.tools.TransmitListener;
import com.report.tools.TransmitResult;
import com.ixvoza.netperform.NetPerformContext;

import java.util.List;

public class SdkInitializer
{

    private static boolean enabled = false;

    /**
     * Initializes the logging.
     *
     * @param context  an application context
     * @param extended set true to activate development extension of the NetPerform SDK. This parameter only takes
     *                 effect if {@link SystemStats#isDebuggable(Context)} holds.
     */
    public static void init(Context context, boolean extended)
    {
        // Each call overwrites the flag, so a later init with extended false turns logging off
        // again. Listeners already registered stay in place, but their log calls then write
        // nothing.
        enabled = extended && SystemStats.isDebuggable(context);

        // If the mediator is not yet initialized, the flag is still set but no listeners are
        // added, so lifecycle and transmission events are not logged.
        if (enabled && TMCoreMediator.isInitialized()) {
            TMCoreMediator.getStateController().addListener(new LifecycleListener());
            ServerClient.addListener(new TransmissionListener());
        }
    }

    public static void logInitialState()
    {
        // application metadata
        LogHelper.log(LogHelper.LogCategory.CONFIGURATION, " \n" +
                "#############################################\n" +
                "## Initializing NetPerform SDK 5.1.0 ##\n" +
                "#############################################\n" +
                "## configuration file:   " +
                (TMCoreMediator.getConfig().isProduction() ? "production" : "pre-production") + "\n" +
                "## anonymized opt-in:    " + NetPerformContext.isOptedIn() + "\n" +
                "## personalized opt-in:  " + NetPerformContext.isPersonalized() + "\n" +
                "#############################################"
        );

        // check all required "runtime" permissions
        LogHelper.log(LogHelper.LogCategory.PERMISSIONS, "Checking required permissions");
        // The boolean result is discarded; only the list of missing permissions read next is
        // logged.
        TMCoreMediator.getPermissionChecker().hasRequiredPermissions();
        final List<String> permissionsRequired = TMCoreMediator.getPermissionChecker().getMissingPermissions();
        // With no missing permissions the builder stays empty and an empty message is logged. With
        // two, a header line is followed by two "   -> name" lines.
        StringBuilder missingPermissionInfo = permissionsRequired.isEmpty() ? new StringBuilder() : new StringBuilder("Permissions required but not granted: \n");
        for (String s : permissionsRequired)
            missingPermissionInfo.append("   -> ").append(s).append(" \n");
        LogHelper.log(LogHelper.LogCategory.PERMISSIONS, missingPermissionInfo.toString());


        LogHelper.log(LogHelper.LogCategory.PERMISSIONS, "Checking \"usage access\" permission");
        NetPerformContext.Permissions.UsageAccessState usageAccessState = NetPerformContext.Permissions.getUsageAccessState();
        String message = "";
        // A state without a case here keeps the empty string, and an empty message is logged.
        switch (usageAccessState) {
            case GRANTED:
                message = "\"Usage access\" is granted.";
                break;
            case MISSING_MANIFEST_DECLARATION:
                message = "\"Usage access\" not granted due to missing manifest declaration.";
                break;
            case PERMISSION_NOT_GRANTED:
                message = "\"Usage access\" not granted by the user.";
                break;
        }
        LogHelper.log(LogHelper.LogCategory.PERMISSIONS, message);
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static class LogHelper
    {
        public enum LogCategory
        {
            LIFECYCLE,
            PERMISSIONS,
            CONFIGURATION,
            TRANSMISSION,
            SPEEDTEST
        }

        public static void log(LogCategory category, String message)
        {
            // Callers still build the message string when logging is off; only the write is
            // skipped.
            if (enabled) {
                // The tag joins a fixed prefix with the category name, so each category can be
                // filtered separately in logcat.
                Log.d("NetPerform." + category.name(), message);
            }
        }
    }

    private static class TransmissionListener implements TransmitListener
    {

        @Override
        public void onSuccess(@NonNull TransmitResult result)
        {
            // The host comes from the TransmitResult. onSend, onSuccess and onFailure differ only
            // in the closing word.
            LogHelper.log(
                    LogHelper.LogCategory.TRANSMISSION,
                    "Message transmission to: " + result.getHost() + "  successful!"
            );
        }

        @Override
        public void onFailure(@NonNull TransmitResult result)
        {
            LogHelper.log(
                    LogHelper.LogCategory.TRANSMISSION,
                    "Message transmission to: " + result.getHost() + " failed!"
            );
        }

        @Override
        public void onSend(@NonNull TransmitResult result)
        {
            LogHelper.log(
                    LogHelper.LogCategory.TRANSMISSION,
                    "Message transmission to: " + result.getHost() + " started!"
            );
        }

        @Override
        public void onConfigReceived(long taskDefID)
        {
            // not logged
        }

        @Override
        public void onTaskDefReceived(long taskDefId)
        {
            // not logged
        }
    }

    private static class LifecycleListener implements StateMachine.StateListener
    {

        @Override
        public void onEnter(StateMachine.State state)
        {
            String message = "";
            // INACTIVE and HEARTBEAT share one message, so the log cannot tell them apart.
            switch (state) {
                case UNKNOWN:
                    message = "unknown";
                    break;
                case WAITING_FOR_PERMISSIONS:
                    message = "waiting for permissions";
                    break;
                case INACTIVE:
                case HEARTBEAT:
                    message = "inactive";
                    break;
                case ACTIVE:
                    message = "active";
                    break;
            }
            // Only entering a state is logged; onNoTransition and onExit do nothing.
            LogHelper.log(LogHelper.LogCategory.LIFECYCLE, "NetPerform is now " + message);
        }

        @Override
        public void onNoTransition()
        {
        }

        @Override
        public void onExit(StateMachine.State state)
        {
        }
    }
}
