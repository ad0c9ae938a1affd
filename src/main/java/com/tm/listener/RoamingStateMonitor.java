/*
 * Turns several unrelated events into roaming-state notifications. Cell location changes, battery
 * broadcasts and roaming-entered events each make it re-read the state from the RoamingDetector.
 * Listeners are told only when that state differs from the cached one. Activation seeds the cache
 * and subscribes to the ListenerHub, and deactivation removes those subscriptions.
 */
package com.tm.listener;

import android.content.Intent;
import android.support.annotation.VisibleForTesting;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.listener.DisplayStateListener.DisplayState;
import com.tm.monitor.TMCoreMediator;
import com.tm.roaming.RoamingDetector.RoamingState;
import com.tm.signal.SignalStrength2;
import com.tm.util.Logger;

public class RoamingStateMonitor extends ListenerRegistry<RoamingListener> implements BatteryListener, CellInfoListener,
		RoamingStateListener {

	/**
	 * Every refresh compares against this cached value, and only a different value is reported.
	 */
	private RoamingState roamingState = RoamingState.UNKNOWN;

	RoamingStateMonitor() {
	}

	@Override
	public void onCellLocationChanged(CellState cellState) {
		refreshRoamingState();
	}

	/**
	 * Signal updates do not trigger a refresh.
	 */
	@Override
	public void onSignalStrengthChanged(SignalStrength2 signal) {

	}

	@Override
	public void onCellInfoChanged(CellRecord current) {

	}

	@Override
	public void onBatteryChanged(Intent intent) {
		refreshRoamingState();
	}

	@Override
	public void onRoamingEntered(DisplayState displayState) {
		refreshRoamingState();
	}

	/**
	 * Leaving roaming does not trigger a refresh. Only the location, battery and roaming-entered
	 * events do.
	 */
	@Override
	public void onRoamingExited(DisplayState displayState) {

	}

	@Override
	void onActivate() {
		Logger.logInfo(tag, "Register RORoamingStateChangedListener");

		// Seeding from the detector means an event arriving right after activation reports nothing
		// unless the state has really changed.
		roamingState = TMCoreMediator.getInstance().getRoamingDetector().getRoamingState();

		ListenerHub listenerHub = TMCoreMediator.getInstance().getListenerHub();
		// With no hub, the monitor receives no events and never notifies.
		if (listenerHub != null) {
			listenerHub.addCellInfoListener(this);
			listenerHub.addBatteryListener(this);
			listenerHub.addRoamingStateListener(this);
		}
	}

	@Override
	void onDeactivate() {
		Logger.logInfo(tag, "Unregister RORoamingStateChangedListener");

		ListenerHub listenerHub = TMCoreMediator.getInstance().getListenerHub();
		if (listenerHub != null) {
			listenerHub.removeCellInfoListener(this);
			listenerHub.removeBatteryListener(this);
			listenerHub.removeRoamingStateListener(this);
		}
	}

	private void refreshRoamingState() {
		try {
			// Example: the cache holds UNKNOWN and the detector returns another state, so the
			// cache is updated and listeners are notified. A second refresh that returns that same
			// state does nothing.
			RoamingState roamingState = TMCoreMediator.getInstance().getRoamingDetector().getRoamingState();
			if (this.roamingState != roamingState) {
				// The cache is written before listeners run, so it already holds the new state
				// during notification.
				this.roamingState = roamingState;
				notifyRoamingStateChanged(roamingState);
			}
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
	}

	@VisibleForTesting
	protected void notifyRoamingStateChanged(RoamingState roamingState) {
		for (RoamingListener listener : getListeners()) {
			listener.onRoamingStateChanged(roamingState);
		}
	}
}
