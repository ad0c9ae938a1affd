/*
 * Receives in-process broadcasts through LocalBroadcastManager and turns the VoLTE SSC action into
 * a timestamp and a string for VolteSscListeners. Unlike the other receiver monitors it does not
 * use registerReceiver3 or unregisterReceiver3, but it registers the same shared receiver
 * instance.
 */
package com.tm.listener;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.LocalBroadcastManager;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.Logger;

public class VolteSscMonitor extends BaseReceiverMonitor<VolteSscListener> {

	/**
	 * These are the action and extra keys, and senders must use these exact strings for an intent
	 * to be handled.
	 */
	private final String actionVolteSsc = "com.ro.tmc.volte.ssc";
	private final String extraVolteSsi = "EXTRA_VOLTE_SSI";
	private final String extraVolteTimestamp = "EXTRA_VOLTE_TIMESTAMP";

	private final String extraTestInfo = "EXTRA_TEST_INFO";
	private final String actionTc = "com.ro.tmc.tc";
	private final String extraExtendedApiAvailable = "EXTRA_EXTENDED_API_AVAILABLE";
	private final String extraExtendedApiRegistered = "EXTRA_EXTENDED_API_REGISTERED";

	public VolteSscMonitor(Context context) {
		super(context);
	}

	@Override
	public void onReceive2(Context context, Intent intent) {
		try {
			if (intent == null) {
				return;
			}

			final String mAction = intent.getAction();

			// Intents without an action, or without any extras, are dropped before the action is
			// checked.
			if (mAction == null) {
				return;
			}

			if (intent.getExtras() == null) {
				return;
			}

			if (mAction.equals(actionVolteSsc)) {
				// Both extras must be present, so an intent carrying only one of them is ignored.
				if (intent.hasExtra(extraVolteSsi) && intent.hasExtra(extraVolteTimestamp)) {
					String volteSsi = intent.getStringExtra(extraVolteSsi);
					if (volteSsi == null) {
						// A null SSI is passed on as the literal text "null", so listeners get a
						// non-null string from this path.
						volteSsi = "null";
					}
					// The default of 0 applies only when the timestamp extra is present but not
					// stored as a long.
					notifyVolteSsc(intent.getLongExtra(extraVolteTimestamp, 0), volteSsi);
				}
			}
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
	}

	@VisibleForTesting
	protected void notifyVolteSsc(long timestamp, String ssi) {
		for (VolteSscListener listener : getListeners()) {
			listener.onVolteSsc(timestamp, ssi);
		}
	}

	@Override
	void onActivate() {
		Logger.logInfo(tag, "Register ROVoLteServiceStateChangedListener");
		IntentFilter intentFilter = new IntentFilter();
		// Both actions are registered, but only actionVolteSsc leads to a notification.
		intentFilter.addAction(actionVolteSsc);
		intentFilter.addAction(actionTc);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
	}

	@Override
	void onDeactivate() {
		Logger.logInfo(tag, "Unregister ROVoLteServiceStateChangedListener");
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}
}
