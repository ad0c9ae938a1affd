/*
 * Relays battery broadcasts to BatteryListeners. Activation registers for ACTION_BATTERY_CHANGED,
 * each matching intent is passed through unchanged, and deactivation unregisters.
 */
package com.tm.listener;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.monitor.TMCoreMediator;

public class BatteryMonitor extends BaseReceiverMonitor<BatteryListener> {

	BatteryMonitor(Context context) {
		super(context);
	}

	@Override
	public void onReceive2(Context context, Intent intent) {
		try {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();

			// A null action throws here, and the exception is reported through reportError instead
			// of reaching the caller.
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				notifyBatteryChanged(intent);
			}
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
	}

	@Override
	void onActivate() {
		IntentFilter intentFilter = new IntentFilter();
		// Android keeps this broadcast sticky, so registering also delivers the latest battery
		// state right away.
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver3(intentFilter);
	}

	@Override
	void onDeactivate() {
		unregisterReceiver3();
	}

	/**
	 * Synchronized so that two deliveries cannot interleave their listener loops on this monitor.
	 */
	private synchronized void notifyBatteryChanged(Intent intent) {
		for (BatteryListener listener : getListeners()) {
			listener.onBatteryChanged(intent);
		}
	}
}
