/*
 * Records the state of an automatic test task and of the device at one point and formats it as a
 * delimited line. A task snapshot stores the task's type and taskId, the start time, battery data,
 * connection state, session counters and memory figures. captureState can be called again later to
 * refresh the end time, status and device data. A raw snapshot just joins a given head and tail.
 * Two formats exist: pipe-separated with numeric codes and human-readable times, and
 * semicolon-separated with enum names and epoch milliseconds.
 */
package com.tm.autotest;

import com.tm.monitor.SessionStats;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.battery.BatteryInfo;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.util.DateUtils;

@SuppressWarnings("unused")
public class TestSnapshot {

    private AutoTestTypes.TaskType startState = AutoTestTypes.TaskType.UNDEFINED;
    private long queueTime = 0;
    /* package */ long startTime = 0;
    private long endTime = 0;
    public boolean finished = false;
    private AutoTestTypes.TaskStatus resultStatus = AutoTestTypes.TaskStatus.INIT;
    /* package */ AutoTestTypes.TaskType networkState = AutoTestTypes.TaskType.UNDEFINED;
    /* package */ long duration = 0;

    private int batteryLevel = -1;
    private int batteryHealth = -1;
    private int chargeState = -1;
    /**
     * Evaluated at construction for both kinds of snapshot, including raw ones, whose output never
     * uses it.
     */
    private boolean radioOn = NetworkHelper.isConnected();
    private long primaryMetric = 0;
    private int secondaryMetric = 0;
    private int tertiaryMetric = 0;

    private int signalLevel = 0;
    private int signalQuality = 0;
    private int signalStrength = 0;
    private long uptime = 0;

    private String rawHead = "";
    private String rawTail = "";
    private boolean isRaw = false;

    /**
     * A raw snapshot skips all state capture, and buildString then emits only the head, the
     * separator and the tail.
     */
    TestSnapshot(String head, String tail){
        isRaw = true;
        rawHead = head;
        rawTail = tail;
    }

    TestSnapshot(AutoTask task){
        startTime = SystemStats.getCurrentTimeMillis();
        if(task != null){
            startState = task.type;
            queueTime = task.taskId;
        }

        // Battery is read here and again inside captureState, so the stored values are the later
        // reading.
        readBatteryState();

        // adds network and device state to the state snapshot.
        captureState(task);
    }

    private void readBatteryState(){
        BatteryInfo store = TMCoreMediator.getInstance().getBatteryInfo();
        chargeState = store.getPlugged();
        batteryLevel = store.getLevel();
        batteryHealth = store.getStatus();
    }

    void captureState(AutoTask task){
        if(task != null){
            // With a null task only the device state is refreshed, and the end time stays 0.
            finished = task.ended;
            endTime = SystemStats.getCurrentTimeMillis();
            resultStatus = task.state;
        }

        captureDeviceState();
    }

    private void captureDeviceState(){
        readBatteryState();
        radioOn = NetworkHelper.isConnected();
        SessionStats settings = TMCoreMediator.getSessionStats();
        if(settings != null){
            // The session stats are ticked before the three counters are read.
            settings.tick();
            primaryMetric = settings.getAutoSeconds();
            secondaryMetric = settings.getResumeCount();
            tertiaryMetric = settings.getDataRequests();
        }

        // The three signal fields receive the privateDirty, sharedDirty and pss figures of the
        // current memory usage.
        signalLevel = SystemStats.getMemoryUsage().privateDirty;
        signalQuality = SystemStats.getMemoryUsage().sharedDirty;
        signalStrength = SystemStats.getMemoryUsage().pss;
        uptime = TMCoreMediator.getSessionDuration();
    }

    StringBuilder pipeBuilder(){
        return buildString("|", false, true);
    }

    StringBuilder semicolonBuilder(){
        return buildString(";", true, false);
    }

    private StringBuilder buildString(String separator, boolean useStringTypes, boolean useHumanTimeFormat){
        StringBuilder result = new StringBuilder();
        if(isRaw){
            result.append(rawHead).append(separator).append(rawTail);
        } else{
            // Each snapshot yields 19 fields in this fixed order. Example: a finished task is
            // written as 1 in the pipe form and as true in the semicolon form, and its times as
            // formatted dates in the first and raw milliseconds in the second.
            if(useStringTypes){
                result.append(startState.toString());
            } else{
                result.append(startState.getValue());
            }
            result.append(separator).append(String.valueOf(queueTime));
            result.append(separator).append(formatTime(startTime, useHumanTimeFormat));
            result.append(separator).append(formatTime(endTime, useHumanTimeFormat));

            if(useStringTypes){
                result.append(separator).append(String.valueOf(finished));
                result.append(separator).append(resultStatus.toString());
                result.append(separator).append(networkState.toString());
            } else{
                result.append(separator).append(finished ? "1" : "0");
                result.append(separator).append(resultStatus.getValue());
                result.append(separator).append(networkState.getValue());
            }
            // duration and networkState are not set in this class, so they stay 0 and UNDEFINED
            // unless package code assigns them.
            result.append(separator).append(duration);

            result.append(separator).append(batteryLevel);
            result.append(separator).append(batteryHealth);
            result.append(separator).append(chargeState);

            if(useStringTypes) {
                result.append(separator).append(String.valueOf(radioOn));
            } else{
                result.append(separator).append(radioOn ? "1" : "0");
            }
            result.append(separator).append(primaryMetric);
            result.append(separator).append(secondaryMetric);
            result.append(separator).append(tertiaryMetric);

            result.append(separator).append(uptime);
            result.append(separator).append(signalLevel);
            result.append(separator).append(signalQuality);
            result.append(separator).append(signalStrength);
        }
        return result;
    }

    private String formatTime(long value, boolean useHumanTimeFormat){
        // Epoch milliseconds are written unchanged when the human format is off.
        if(useHumanTimeFormat == false){
            return String.valueOf(value);
        } else{
            return  DateUtils.formatTimeWithOffset(value);
        }
    }

    String toPipeString(){
        StringBuilder builder = pipeBuilder();
        return builder.toString();
    }

    String toSemicolonString(){
        StringBuilder builder = semicolonBuilder();
        return builder.toString();
    }
}
