/*
 * Records device-wide traffic counters as JSON metadata under the key "TotalTrafficTrace". The
 * constructor registers for WiFi and data-connection callbacks, logs one "init" snapshot and
 * starts a five-minute repeating task. Further snapshots are taken when WiFi becomes enabled or
 * disabled and when mobile data connects or disconnects. The other listener callbacks do nothing.
 */
package com.tm.telemetry;

import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.tm.json.JsonObject;
import com.tm.listener.DataConnectionListener;
import com.tm.listener.WifiListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.thread.ThreadPools;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class TotalTrafficTrace implements WifiListener, DataConnectionListener {

	public TotalTrafficTrace() {

		TMCoreMediator.getInstance().getListenerHub().addDataConnectionListener(this);
		TMCoreMediator.getInstance().getListenerHub().addWifiListener(this);

		// setup scheduler
		ThreadPools.getComputationExecutor().schedule(new Runnable() {
			@Override
			public void run() {
				logTrafficSnapshot("scheduler");
				ThreadPools.getComputationExecutor().schedule(this, 5, TimeUnit.MINUTES);
			}
		}, 5, TimeUnit.MINUTES);

		// send first snapshot
		logTrafficSnapshot("init");
	}

	@Override
	public void onWifiStateChanged(int state) {
		// Transitional states such as enabling or disabling are skipped, so only settled WiFi
		// states produce a snapshot.
		if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED) {
			logTrafficSnapshot("onWifiStateChanged");
		}
	}

	@Override
	public void onDataConnectionStateChanged(int newState, int networkType) {
		if (newState == TelephonyManager.DATA_CONNECTED || newState == TelephonyManager.DATA_DISCONNECTED) {
			logTrafficSnapshot("onDataConnectionStateChanged");
		}
	}

	@Override
	public void onNetworkStateChanged(NetworkInfo networkInfo) {
	}

	@Override
	public void onScanResultsAvailable(List<ScanResult> scanResults) {
	}

	@Override
	public void onRssiChanged(int newRssi) {
	}

	/**
	 * Builds {"entry":{ts,trigger,isMobile,totalRx,totalTx,mobileRx,mobileTx}}. The TrafficStats
	 * values are cumulative byte counts since boot, and ts is written through putEncodedLong.
	 */
	private void logTrafficSnapshot(String trigger) {
		JsonObject values = new JsonObject()
				.put("entry", (new JsonObject())
						.putEncodedLong("ts", SystemStats.getCurrentTimeMillis())
						.put("trigger", trigger).put("isMobile", NetworkHelper.isMobileConnected())
						.put("totalRx", TrafficStats.getTotalRxBytes())
						.put("totalTx", TrafficStats.getTotalTxBytes())
						.put("mobileRx", TrafficStats.getMobileRxBytes())
						.put("mobileTx", TrafficStats.getMobileTxBytes()));

		TMCoreMediator.getInstance().addMetadata("TotalTrafficTrace", values.toString());
	}
}
