/*
 * Subscribes to LISTEN_DATA_ACTIVITY through PhoneStateObserver and forwards each reported
 * direction unchanged to every DataActivityListener. Deactivation removes the same flag.
 */
package com.tm.listener;

import android.support.annotation.VisibleForTesting;
import android.telephony.PhoneStateListener;

import com.tm.util.Logger;

public class DataActivityMonitor extends PhoneStateObserver<DataActivityListener> {

	DataActivityMonitor() {
	}

	@Override
	public void onDataActivity2(int direction) {
		// The base class handles the callback first, and only then are listeners notified.
		super.onDataActivity2(direction);
		notifyDataActivityChanged(direction);
	}

	@Override
	void onActivate() {
		Logger.logInfo(tag, "Register RODataActivityChangedListener");
		registerSubscription(PhoneStateListener.LISTEN_DATA_ACTIVITY);
	}

	@Override
	void onDeactivate() {
		Logger.logInfo(tag, "Unregister RODataActivityChangedListener");
		unregisterSubscription(PhoneStateListener.LISTEN_DATA_ACTIVITY);
	}

	@VisibleForTesting
	protected void notifyDataActivityChanged(int direction) {
		for (DataActivityListener listener : getListeners()) {
			listener.onDataActivityChanged(direction);
		}
	}
}
