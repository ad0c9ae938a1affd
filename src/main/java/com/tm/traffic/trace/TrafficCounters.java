package com.tm.traffic.trace;

/**
 * Rx/tx volumes for mobile and Wi-Fi traffic
 *
 */
public class TrafficCounters {
	/**
	 * Public fields with no checks; all four start at 0.
	 */
	public long mobileRx;
	public long mobileTx;
	public long wifiRx;
	public long wifiTx;
}
