/*
 * Records service lifecycle events as short labelled lines that go both to the info log and to the
 * mediator's metadata under the key "TMS". Setup is lazy: the first traceEvent call reads the
 * trace feature flag and registers this object as a battery listener, and events are recorded only
 * while that flag is on. The first battery callback after construction logs an init event, the
 * construction time and the stored service-off timestamp, then clears the start marker so this
 * block runs once per instance. Each battery callback also moves the stored off timestamp to the
 * current time when it has drifted too far.
 */
package com.tm.telemetry;

import android.content.Intent;

import com.tm.config.FeatureFlags;
import com.tm.listener.BatteryListener;
import com.tm.listener.ListenerHub;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.prefs.AppPrefs;
import com.tm.util.DateUtils;
import com.tm.util.Logger;

/**
 * This class allows to trace service lifecycle.
 * 
 */
public class ServiceTrace implements BatteryListener {

	/**
	 * Each event carries a numeric index and a short label; recordEvent uses the label as the
	 * prefix of its log line.
	 */
	public enum ServiceEvent {
		OnStartFromRebootIntent(0, "srb"), @Deprecated OnStartFromAlarmManager(1, "sam"),
		OnStartFromUserInteraction(2, "sui"), OnStartFromConfigUpdate(3, "scu"), OnStartFromHeartBeatService(4, "shb"),
		OnStartFromAndroidSystem(5, "sas"), OnFinishByROContext(6, "frc"), OnFinishByStopSelf(7, "fss"),
		OnFinishByConfigUpdate(8, "fcu"), OnFinishByHeartBeatService(9, "fhb"), OnCreate(10, "oc"),
		OnStartCommand(11, "osc"), OnLowMemory(12, "olm"), OnTrimMemory(13, "otm"), OnTaskRemoved(14, "otr"),
		OnDestroy(15, "od"), OnNewMessagePeriod(16, "nmp"), OnInitializeTMServiceTrace(17, "its"),
		OnStartFromScheduler(18, "sfs"), OnStartScheduledAfterReboot(19, "ssar");

		private final int index;
		private final String label;

		ServiceEvent(int index, String label) {
			this.index = index;
			this.label = label;
		}
	}

	private final static String TAG = "RO.TMServiceTrace";

	private long sessionStartTime = -1;
	private long sessionEndTime = -1;

	private boolean traceEnabled = false;
	private boolean configLoaded = false;

	private ListenerHub eventListener = null;

	public ServiceTrace() {
		// The start time stays set until the first battery callback consumes it; -1 means already
		// reported.
		sessionStartTime = SystemStats.getCurrentTimeMillis();
		configLoaded = false;
	}

	@Override
	public void onBatteryChanged(Intent intent) {
		// Check initialization of service tracing
		if (sessionStartTime != -1) {
			traceEvent(ServiceEvent.OnInitializeTMServiceTrace);

			// ton{ts}
			writeLog("ton{" + DateUtils.formatTimeWithOffset(sessionStartTime) + "}");

			// Check if there is last timestamp after service stopped
			sessionEndTime = AppPrefs.getServiceOffTimestamp();
			// toff{ts}
			writeLog("toff{" + DateUtils.formatTimeWithOffset(sessionEndTime) + "}");

			// Resetting the marker to -1 keeps the ton/toff block from running again on later
			// battery callbacks.
			sessionStartTime = -1;
			sessionEndTime = sessionStartTime + 1000;

			AppPrefs.setServiceOffTimestamp(sessionEndTime);
		}

		// Check for large time difference between sessionEndTime and current time stamp
		long timeStamp = SystemStats.getCurrentTimeMillis();
		// 300000 ms is five minutes: a stored off time six minutes away from now is replaced by
		// now and persisted, while one two minutes away is kept.
		if (Math.abs(sessionEndTime - timeStamp) > 300000L) {
			sessionEndTime = timeStamp;
			AppPrefs.setServiceOffTimestamp(sessionEndTime);
		}
	}

	/**
	 * Trace a service event
	 * 
	 * @param event
	 */
	public void traceEvent(ServiceEvent event) {
		// initialize sets configLoaded before reading the flags, so it runs at most once; if the
		// flags are null, traceEnabled stays false and no events are recorded.
		if (!configLoaded) {
			initialize();
		}

		/*
		 * We can add service trace events if TraceService Flag is true.
		 */
		if (traceEnabled) {
			recordEvent(event);
		}
	}

	/**
	 * Reads the trace flag and registers this object for battery callbacks, which then drive
	 * onBatteryChanged.
	 */
	private void initialize() {
		configLoaded = true;

		FeatureFlags featureFlags = TMCoreMediator.getFeatureFlags();
		if (featureFlags != null) {
			traceEnabled = featureFlags.isTmsTrace();
		}

		eventListener = TMCoreMediator.getInstance().getListenerHub();
		if (eventListener != null) {
			eventListener.addBatteryListener(this);
		}
	}

	/**
	 * The line has the form label{formatted wall time|elapsed realtime|session duration}, for
	 * example osc{...|...|...} for OnStartCommand.
	 */
	private void recordEvent(ServiceEvent event) {
		if (event != null) {
			// label{formatted time|time stamp|session duration}
			String toLog = event.label + "{" + DateUtils.formatTimeWithOffset(SystemStats.getCurrentTimeMillis()) + "|"
					+ SystemStats.getElapsedRealtime() + "|" + TMCoreMediator.getSessionDuration() + "}";
			writeLog(toLog);
		}
	}

	/**
	 * Every message goes to the info log when non-null and is attached to the mediator metadata
	 * under the key "TMS".
	 */
	private void writeLog(String message) {
		if (message != null) {
			Logger.logInfo(TAG, message);
		}

		TMCoreMediator.getInstance().addMetadata("TMS", message);
	}
}
