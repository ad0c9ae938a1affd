/*
 * Callbacks for Wi-Fi network state, scan results, signal level (RSSI) and adapter state changes.
 */
package com.tm.listener;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import java.util.List;

public interface WifiListener {

	void onNetworkStateChanged(NetworkInfo networkInfo);

	void onScanResultsAvailable(List<ScanResult> scanResults);

	void onRssiChanged(int rssi);

	void onWifiStateChanged(int wifiState);
}
