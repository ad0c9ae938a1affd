/*
 * Collects task snapshots and publishes each one twice: as a Base64 "LOGAT" metadata entry and as
 * a semicolon row in a dated radio log. A "v{5}" header entry comes before the first snapshot
 * after each flush. flushTo appends the current configuration text as ATCFG{...}, then empties the
 * list and re-arms the header. Call events reach the Android log only when a debug configuration
 * with logging enabled is set.
 */
package com.tm.autotest;

import android.util.Base64;
import android.util.Log;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import com.tm.netstate.SystemStats;

public class TaskLog {
	private List<TestSnapshot> tasks;
	AutoTestConfig debugConfig = null;
	/**
	 * clearTasks sets this again, so the next cycle after a flush begins with a new header entry.
	 */
	private boolean headerPending = true;
	TaskLog(){
		tasks = new ArrayList<TestSnapshot>();
	}
	
	void addTask(TestSnapshot task){
		if(tasks != null && task != null){
			if(headerPending)
				writeHeader();

			tasks.add(task);

			if(TMCoreMediator.getInstance() != null){
				TMCoreMediator.getInstance().addMetadata("LOGAT",
						"e"+(tasks.size()-1) + "{" +Base64.encodeToString(task.toPipeString().getBytes(), Base64.NO_WRAP)+"}");
			}

            List<String[]> data = new ArrayList<String[]>();
            data.add(new String[]{task.toSemicolonString()});
			// The date in the name gives one log per day, and buildHeader names the columns of
			// each row.
			Logger.sendRadioOptLog("AutoTestDump_" + new SimpleDateFormat("yyyy_MM_dd").format(SystemStats.getCurrentDate()), buildHeader(), data);
		}
	}

	private void writeHeader(){
		if(TMCoreMediator.getInstance() != null)
			TMCoreMediator.getInstance().addMetadata("LOGAT", "v{5}");
		headerPending = false;
	}

	private void clearTasks(){
		if(tasks != null)
			tasks.clear();
		headerPending = true ;
	}
	private String buildHeader(){
		String splitter =";";
        StringBuilder builder = new StringBuilder().
                append("TaskType").append(splitter).
                append("TaskID").append(splitter).
                append("TaskInit TS").append(splitter).
                append("TaskEnd TS").append(splitter).
                append("TaskFinished").append(splitter).
                append("TaskResult").append(splitter).
                append("BlockingTaskType").append(splitter).
                append("BlockingTaskID").append(splitter).
                append("BatteryLevel [%]").append(splitter).
                append("BatteryState").append(splitter).
                append("BatteryPluggedState").append(splitter).
                append("RadioOn").append(splitter).
                append("AppUpTimeSinceLastProfileTransmission [s]").append(splitter).
                append("AppRestartsSinceLastProfileTransmission [n]").append(splitter).
                append("DeviceRestartsSinceLastProfileTransmission [n]").append(splitter).
                append("AppUptime [s]").append(splitter).
                append("MemoryTotalPrivateDirty [kB]").append(splitter).
                append("MemoryTotalSharedDirty [kB]").append(splitter).
                append("MemoryTotalPss [kB]");
		return builder.toString();
	}
	public void flushTo(StringBuilder buffer){
		String thisPart = buildConfigLine();
		// Snapshots are not written into the buffer because they were already published as
		// metadata; only the config line is appended before the list is cleared.
		if(thisPart != null && thisPart.length()>0)
			buffer.append(thisPart);
		clearTasks();
	}
	
	private String buildConfigLine(){
		StringBuilder sb = new StringBuilder();
		// An empty configuration text yields an empty string, so nothing is appended.
		if(configText.length()>0)
			sb.append("ATCFG{").append(configText).append("}");
		return sb.toString();
	}
	private String configText = "";
	
	void setConfig(String config){
		this.configText = config;
	}
	void logEvent(CallEvent event){
		if(debugConfig != null && debugConfig.loggingEnabled)
			Log.i("RO_APCLog", event.toString());
	}
}
