/*
 * Callback pair receiving uplink and downlink rates as long values.
 */
package com.tm.background;

public interface RateListener
{
	void onUplinkRate(long rate);
	void onDownlinkRate(long rate);
}
