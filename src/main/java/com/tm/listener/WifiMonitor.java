/*
 * Registers one receiver for four Wi-Fi broadcasts and routes each one to a matching listener
 * callback. Scan results are pulled from the WifiProvider when the broadcast arrives, while
 * network info, RSSI and Wi-Fi state are read from the intent's extras. Each branch runs inside a
 * try, so exceptions are reported through reportError instead of propagating to the platform.
 */
package com.tm.listener;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.WifiProvider;
import com.tm.util.Logger;

import java.util.List;

public class WifiMonitor extends BaseReceiverMonitor<WifiListener> {
	/**
	 * When this is null, scan-result broadcasts are ignored while the other three actions still
	 * work.
	 */
	private WifiProvider wifiStatus = ServiceRegistry.getWifi();

	WifiMonitor(Context context) {
		super(context);
	}

	@Override
	public void onReceive2(Context context, Intent intent) {
		try {
			final Bundle extras = intent.getExtras();
			String action = intent.getAction();
			// Covers both a null action and an empty one.
			if (TextUtils.isEmpty(action)) {
				return;
			}

			switch (action) {
				case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
					if (wifiStatus != null) {
						// The broadcast itself carries no list, so results are fetched from the
						// provider at delivery time.
						notifyScanResults(wifiStatus.getScanResults());
					}
					break;
				case WifiManager.NETWORK_STATE_CHANGED_ACTION:
					if (extras != null) {
						notifyNetworkStateChanged((NetworkInfo) extras.get(WifiManager.EXTRA_NETWORK_INFO));
					}
					break;
				case WifiManager.RSSI_CHANGED_ACTION:
					if (extras != null) {
						// A missing RSSI extra yields null, whose unboxing throws, and the
						// exception is reported below.
						notifyRssiChanged((Integer) extras.get(WifiManager.EXTRA_NEW_RSSI));
					}
					break;
				case WifiManager.WIFI_STATE_CHANGED_ACTION:
					if (extras != null) {
						// The extra is unboxed to int here too, so a missing value also ends in
						// reportError.
						notifyWifiStateChanged((int) extras.get(WifiManager.EXTRA_WIFI_STATE));
					}
					break;
			}
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
	}

	@Override
	void onActivate() {
		Logger.logInfo(tag, "Register ROWifiChangedListener");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver3(intentFilter);
	}

	@Override
	void onDeactivate() {
		Logger.logInfo(tag, "Unregister ROWifiChangedListener");

		unregisterReceiver3();
	}

	@VisibleForTesting
	protected void notifyNetworkStateChanged(NetworkInfo networkInfo) {
		for (WifiListener listener : getListeners()) {
			listener.onNetworkStateChanged(networkInfo);
		}
	}

	@VisibleForTesting
	protected void notifyScanResults(List<ScanResult> scanResults) {
		// All listeners receive the same list instance.
		for (WifiListener listener : getListeners()) {
			listener.onScanResultsAvailable(scanResults);
		}
	}

	@VisibleForTesting
	protected void notifyRssiChanged(int rssi) {
		for (WifiListener listener : getListeners()) {
			listener.onRssiChanged(rssi);
		}
	}

	@VisibleForTesting
	protected void notifyWifiStateChanged(int state) {
		for (WifiListener listener : getListeners()) {
			listener.onWifiStateChanged(state);
		}
	}

}
