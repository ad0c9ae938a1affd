package com.tm.wifi;

/**
 * Provides the current byte counters on the WiFi interface.
 *
 */
public interface WifiStatsSource {
	/**
	 * @return byte counter on the WiFi interface 
	 */
	public long getTxBytes();

	/**
	 * @return byte counter on the WiFi interface
	 */
	public long getRxBytes();
}
