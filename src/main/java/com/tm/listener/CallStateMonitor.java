/*
 * Subscribes to telephony call-state updates through PhoneStateObserver and forwards each state
 * and number to every CallStateListener. Activation and deactivation pass the same
 * LISTEN_CALL_STATE flag, so the subscription is added and removed symmetrically.
 */
package com.tm.listener;

import android.support.annotation.VisibleForTesting;
import android.telephony.PhoneStateListener;

import com.tm.util.Logger;

public class CallStateMonitor extends PhoneStateObserver<CallStateListener> {

	CallStateMonitor() {
	}

	@Override
	public void onCallStateChanged2(int state, String incomingNumber) {
		// The number is passed on as received, with no filtering or null check.
		notifyCallStateChanged(state, incomingNumber);
	}

	@VisibleForTesting
	protected void notifyCallStateChanged(int state, String incomingNumber) {
		for (CallStateListener listener : getListeners()) {
			listener.onCallStateChanged(state, incomingNumber);
		}
	}

	@Override
	void onActivate() {
		Logger.logInfo(tag, "Register ROCallStateChangedListener");
		registerSubscription(PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	void onDeactivate() {
		Logger.logInfo(tag, "Unregister ROCallStateChangedListener");
		unregisterSubscription(PhoneStateListener.LISTEN_CALL_STATE);
	}
}
