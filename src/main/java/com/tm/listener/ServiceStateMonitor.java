/*
 * Subscribes to LISTEN_SERVICE_STATE through PhoneStateObserver and hands each reported
 * ServiceState, unchanged, to every ServiceStateListener. Deactivation removes the same flag.
 */
package com.tm.listener;

import android.support.annotation.VisibleForTesting;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.tm.util.Logger;

public class ServiceStateMonitor extends PhoneStateObserver<ServiceStateListener> {

	ServiceStateMonitor() {
	}

	@Override
	public void onServiceStateChanged2(ServiceState serviceState) {
		// All listeners share the same ServiceState instance.
		notifyServiceStateChanged(serviceState);
	}

	@VisibleForTesting
	protected void notifyServiceStateChanged(ServiceState serviceState) {
		for (ServiceStateListener listener : getListeners()) {
			listener.onServiceStateChanged(serviceState);
		}
	}

	@Override
	void onActivate() {
		Logger.logInfo(tag, "Register ROServiceStateChangedListener");
		registerSubscription(PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	@Override
	void onDeactivate() {
		Logger.logInfo(tag, "Unregister ROServiceStateChangedListener");
		unregisterSubscription(PhoneStateListener.LISTEN_SERVICE_STATE);
	}
}
