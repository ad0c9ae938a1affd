/*
 * Subscribes to platform signal-strength updates and wraps each SignalStrength in a
 * SignalStrength2. It logs the dBm value and then passes the wrapped signal to every
 * SignalStrengthListener.
 */
package com.tm.listener;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.tm.monitor.TMCoreMediator;
import com.tm.signal.SignalStrength2;
import com.tm.util.Logger;

public class SignalStrengthMonitor extends PhoneStateObserver<SignalStrengthListener> {

	SignalStrengthMonitor() {
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onSignalStrengthsChanged2(SignalStrength signalStrength) {
		// Base-class handling runs before the conversion, so it still happens if the conversion
		// below fails.
		super.onSignalStrengthsChanged2(signalStrength);

		// Failures in the conversion or in any listener are reported rather than thrown back into
		// the telephony callback. When a listener fails, the listeners after it are skipped for
		// that update.
		try {
			final SignalStrength2 signal = new SignalStrength2(signalStrength);
			Logger.logInfo(tag, "update signal level: " + signal.getDbm() + " dBm");
			notifySignalStrengthChanged(signal);
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
	}

	@Override
	void onActivate() {
		Logger.logInfo(tag, "Register ROSignalStrengthChangedListener");
		registerSubscription(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	@Override
	void onDeactivate() {
		Logger.logInfo(tag, "Unregister ROSignalStrengthChangedListener");
		unregisterSubscription(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	@VisibleForTesting
	protected void notifySignalStrengthChanged(SignalStrength2 signal) {
		for (SignalStrengthListener listener : getListeners()) {
			listener.onSignalStrengthChanged3(signal);
		}
	}
}
