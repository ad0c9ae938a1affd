/*
 * Runs the automatic data-transfer task. run2 first checks a chain of preconditions; if all pass,
 * it sends the worker's trace and poll-timer text as an incidents report through the asynchronous
 * server client and reports start, abort and finish to the task listener. The transfer outcome
 * arrives through the TransmitListener callbacks, and success records the current time in
 * AppPrefs, which checkTransferDelay reads on the next run to space transfers apart. Settings come
 * from the task's DataConfig; when it is missing, each check falls back to its pass-through
 * default.
 */
package com.tm.autotest;

import android.os.BatteryManager;
import android.support.annotation.NonNull;

import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.battery.BatteryInfo;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.network.NetworkTypes;
import com.tm.prefs.AppPrefs;
import com.report.tools.ServerClient;
import com.report.tools.ServerMessage;
import com.report.tools.TransmitListener;
import com.report.tools.TransmitResult;

public class DataTransferTest implements TaskControl, TransmitListener {

    private TaskListener listener;
    private AutoTask task;
    private DataConfig dataConfig;

    DataTransferTest(TaskListener listener, AutoTask task){
        this.task = task;
        this.listener = listener;

        // With a null task or listener, dataConfig stays null and the checks use their -1 or empty
        // defaults.
        if(this.task == null || this.listener == null){
            return;
        }

        dataConfig = this.task.dataTask;
    }

    @Override
    public void run2() {
        AutoTestTypes.SkipReason result = checkConditions();
        if(result != AutoTestTypes.SkipReason.PASSED){
            if(task != null){
                task.state = AutoTestTypes.TaskStatus.RUN_CONDITION_FAILED;
                task.result = result;
                if(listener != null){
                    listener.onTaskAborted(task);
                }
            }
        } else{
            // If the core instance or its worker is missing, nothing is sent and the listener gets
            // no callback at all.
            if(TMCoreMediator.getInstance() != null){
                // Preallocated with room for 500000 characters for the combined trace and
                // poll-timer text.
                final StringBuilder builder = new StringBuilder(500000);
                final Monitor worker = TMCoreMediator.getWorker();
                if(worker != null){
                    if(listener != null){
                        listener.onTaskStarted(task);
                    }

                    worker.appendTrace(builder);
                    worker.getPollTimer().appendTo(builder);
                    ServerMessage msg = new ServerMessage(this)
                            .markIncidentsReport()
                            .setContent(builder.toString());

                    if(dataConfig != null){
                        // Without a config the message keeps whatever timeout ServerMessage sets
                        // by default.
                        msg.setTimeout(dataConfig.getTimeout());
                    }
                    ServerClient.sendAsync(msg);
                }
            }
        }
    }

    @Override
    public void reset() {
        //no specific task is running so there is nothing to reset.
    }

    @Override
    public void cancel() {
        //no specific task is running so there is nothing to finish.
    }

    private AutoTestTypes.SkipReason checkConditions(){
        AutoTestTypes.SkipReason result;

        // Checks run in a fixed order and the first failure is returned, so a disconnected device
        // reports the radio-off reason even when the battery is also low.
        if(!NetworkHelper.isConnected()){
            return AutoTestTypes.SkipReason.FAILED_REASON_RADIO_OFF;
        }
        result = checkBatteryLevel();
        if(result != AutoTestTypes.SkipReason.PASSED){
            return result;
        }

        result = checkNetworkSubtype();
        if(result != AutoTestTypes.SkipReason.PASSED){
            return result;
        }

        result = checkNetworkFamily();
        if(result != AutoTestTypes.SkipReason.PASSED){
            return result;
        }

        result = checkExcludedNetworks();
        if(result != AutoTestTypes.SkipReason.PASSED){
            return result;
        }

        result = checkTransferDelay();
        if(result != AutoTestTypes.SkipReason.PASSED){
            return result;
        }

        return AutoTestTypes.SkipReason.PASSED;
    }

    private AutoTestTypes.SkipReason checkExcludedNetworks(){
        int[] exlcudedNetworks = dataConfig != null ? dataConfig.getExcludedRats() : new int[0];

        if(exlcudedNetworks.length == 0){
            return AutoTestTypes.SkipReason.PASSED;
        }

        // Exclusions apply only while a mobile connection is active; otherwise this check passes
        // whatever the list holds.
        if(NetworkHelper.isMobileConnected()){
            int rat = NetworkTypes.getCurrentNetworkType();
            for(int current : exlcudedNetworks){
                if(current == rat){
                    return AutoTestTypes.SkipReason.FAILED_DATA_TRANS_NETWORK_TYPE;
                }
            }
        }

        return AutoTestTypes.SkipReason.PASSED;
    }

    private AutoTestTypes.SkipReason checkTransferDelay(){
        long timeMark = AppPrefs.getAutoTestMsgTrans();
        // Example: a last success at 1000 ms, now 61000 ms and a delay of 60000 ms give a gap of
        // 60000, which is not greater than the delay, so the run is skipped. With the default -1,
        // any non-negative gap passes.
        long lastTest = SystemStats.getCurrentTimeMillis() - timeMark;
        long delay = dataConfig != null ? dataConfig.getTransDelay() : -1;
        if(lastTest > delay){
            return AutoTestTypes.SkipReason.PASSED;
        } else{
            return AutoTestTypes.SkipReason.FAILED_DATA_TRANS_DELAY;
        }
    }

    private AutoTestTypes.SkipReason checkNetworkSubtype(){
        // Reads the family setting and compares it with the ordinal of the network class for the
        // current type. When a value is configured, a connection that is not mobile fails.
        int requiredRat = dataConfig != null ? dataConfig.getRatFamily() : -1;
        if(requiredRat == -1){
            return AutoTestTypes.SkipReason.PASSED;
        }

        if(NetworkHelper.isMobileConnected()){
            if(NetworkTypes.getNetworkClassForCode(NetworkTypes.getCurrentNetworkType()).ordinal() == requiredRat) {
                return AutoTestTypes.SkipReason.PASSED;
            }
        }

        return AutoTestTypes.SkipReason.FAILED_DATA_TRANS_NETWORK_TYPE;
    }

    private AutoTestTypes.SkipReason checkNetworkFamily(){
        // Reads the subtype setting and compares it with the raw current network type code; here
        // too, when a value is set, no mobile connection means failure.
        int requiredRat = dataConfig != null ? dataConfig.getRatSubtype() : -1;
        if(requiredRat == -1){
            return AutoTestTypes.SkipReason.PASSED;
        }

        if(NetworkHelper.isMobileConnected()){
            if(NetworkTypes.getCurrentNetworkType() == requiredRat) {
                return AutoTestTypes.SkipReason.PASSED;
            }
        }

        return AutoTestTypes.SkipReason.FAILED_DATA_TRANS_NETWORK_TYPE;
    }

    private AutoTestTypes.SkipReason checkBatteryLevel(){
        int limit = dataConfig != null ? dataConfig.getBatteryLimit() : -1;
        if(limit == -1){
            return AutoTestTypes.SkipReason.PASSED;
        }

        BatteryInfo store = TMCoreMediator.getInstance().getBatteryInfo();

        int plugged = store.getPlugged();
        int currentLevel = store.getLevel();

        // Example: with limit 20, a level of 15 fails unless charging by AC, USB or wireless,
        // while a level of 20 or more passes whatever the plug state.
        if (currentLevel < limit) {
            if (plugged == BatteryManager.BATTERY_PLUGGED_AC
                    || plugged == BatteryManager.BATTERY_PLUGGED_USB
                    || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                return AutoTestTypes.SkipReason.PASSED;
            } else {
                return AutoTestTypes.SkipReason.FAILED_REASON_BATTERY_LEVEL;
            }
        }
        return AutoTestTypes.SkipReason.PASSED;
    }

    @Override
    public void onSend(@NonNull TransmitResult transmitResult) {
        // further progress of the data transfer is currently not used here
    }

    @Override
    public void onFailure(@NonNull TransmitResult transmitResult) {
        // The task is reported aborted without its state or result being changed here.
        if(listener != null){
            listener.onTaskAborted(task);
        }
    }

    @Override
    public void onSuccess(@NonNull TransmitResult transmitResult) {
        if(listener != null){
            listener.onTaskFinished(task);
        }

        // Stored after the listener call; this is the time mark checkTransferDelay measures from.
        AppPrefs.setAutoTestMsgTrans(SystemStats.getCurrentTimeMillis());
    }

    @Override
    public void onConfigReceived(long timestamp) {
        // at this point the data test does not need to receive the configuration update
    }

    @Override
    public void onTaskDefReceived(long requestId) {
        // at this point the data test does not receiver any additional information
    }
}
