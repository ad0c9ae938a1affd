/*
 * Subscribes to LISTEN_DATA_CONNECTION_STATE through PhoneStateObserver. Each state change arrives
 * with its network type, and both values are forwarded unchanged to every DataConnectionListener.
 */
package com.tm.listener;

import android.support.annotation.VisibleForTesting;
import android.telephony.PhoneStateListener;

import com.tm.util.Logger;

public class DataConnectionMonitor extends PhoneStateObserver<DataConnectionListener> {

	DataConnectionMonitor() {
	}

	@Override
	public void onDataConnectionStateChangedWithType(int state, int networkType) {
		// Overriding the type-aware callback means listeners here receive the network type
		// alongside every state.
		notifyDataConnectionStateChanged(state, networkType);
	}

	@Override
	void onActivate() {
		Logger.logInfo(tag, "Register RODataConnectionStateChangedListener");
		registerSubscription(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	@Override
	void onDeactivate() {
		Logger.logInfo(tag, "Unregister RODataConnectionStateChangedListener");
		unregisterSubscription(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	@VisibleForTesting
	protected void notifyDataConnectionStateChanged(int newState, int networkType) {
		for (DataConnectionListener listener : getListeners()) {
			listener.onDataConnectionStateChanged(newState, networkType);
		}
	}
}
