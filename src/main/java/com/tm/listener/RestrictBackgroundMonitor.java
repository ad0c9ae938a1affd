/*
 * Relays ConnectivityManager's restrict-background broadcast to RestrictBackgroundListeners as a
 * bare signal that carries no data. Registration depends on a feature flag from TMCoreMediator,
 * and when that flag is off no receiver is attached.
 */
package com.tm.listener;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.Logger;

public class RestrictBackgroundMonitor extends BaseReceiverMonitor<RestrictBackgroundListener> {

	RestrictBackgroundMonitor(Context context) {
		super(context);
		tag = tag + this.getClass().getName();
	}

	@Override
	public void onReceive2(Context context, Intent intent) {

		try {

			if (intent == null) {
				return;
			}

			String action = intent.getAction();

			Logger.logInfo(tag, "onReceive: " + action);


			// Only the restrict-background action notifies. A null action throws here, and the
			// exception is reported below.
			switch (action) {
				case ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED:
					notifyRestrictBackgroundChanged();
					break;
			}

		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
	}

	@Override
	void onActivate() {
		if (TMCoreMediator.getFeatureFlags().isRestrictBackgroundSupported()) {
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
			registerReceiver3(intentFilter);
		}
	}

	@Override
	void onDeactivate() {
		// If activation skipped registration, unregistering throws IllegalArgumentException, which
		// the base class ignores.
		unregisterReceiver3();
	}

	private synchronized void notifyRestrictBackgroundChanged() {
		for (RestrictBackgroundListener listener : getListeners()) {
			listener.onRestrictBackgroundChanged();
		}
	}

}
