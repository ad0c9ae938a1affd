/*
 * Wraps one AutoTestController session. Starting applies a configuration, launches its sequence
 * and attaches a fresh TaskCounters as its listener. Stopping halts its tasks and wipes the stored
 * counters. A boolean flag on start and stop mirrors into AppPrefs whether a sequence is active.
 */
package com.tm.autotest;

import android.support.annotation.NonNull;

import com.tm.prefs.AppPrefs;
import com.tm.monitor.TMCoreMediator;

public class AutoTestController2 {
	private AutoTestController  session = new AutoTestController();
	private TaskCounters counters;
	public void start(){
		start(false);
	}
	public void start(boolean restoreState){
		// Nothing starts when no stored configuration loads.
		AutoTestConfig cfg = new AutoTestConfig();
		if(cfg.load())
			start(cfg, restoreState);
	}
	public void start(AutoTestConfig cfg){
		start(cfg, false);
	}
	public void start(AutoTestConfig cfg, boolean persistState){
		if(session == null)
			session = new AutoTestController();
		session.applyConfig(cfg);
		// A sequence that fails to start has its configuration cleared, but the persisted flag and
		// the counters below are still set.
		if(!session.startSequence())
			session.clearConfig();
		if(persistState)
			AppPrefs.setAutotestSequenceActive(true);
		counters = new TaskCounters();
		session.setListener(counters);
	}
	public void stop(){
		stop(false);
	}
	public void stop(boolean saveState){
		if(session != null)
			session.stopTasks(true);
		if(counters != null)
			counters.clear();
		if(saveState)
			AppPrefs.setAutotestSequenceActive(false);
	}
	public void appendTo(StringBuilder buffer){
		if(session != null && session.getLogger() != null)
			session.getLogger().flushTo(buffer);
	}
	public void logEvent(CallEvent evt){
		if(session != null && session.getLogger() != null)
			session.getLogger().logEvent(evt);
	}
	public AutoTestConfig getCurrentTask(){
		if(session == null)
			return null;
		return session.config;
	}
	public void updateTaskIfNewer(@NonNull AutoTestConfig config) {
		AutoTestConfig currentTask = getCurrentTask();
		// Only a strictly higher configId replaces the running task, so resending the same
		// configuration does nothing; with no current task, any configuration is accepted.
		if (currentTask == null || config.configId > currentTask.configId) {
			TMCoreMediator.getWorker().getTaskQueue().start(config, true);
		}
	}
	public AutoTestController.ControllerState getState(){
		if(session == null)
			return AutoTestController.ControllerState.NOT_INITIATED;
		return session.getState();
	}
}
