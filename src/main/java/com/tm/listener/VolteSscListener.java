/*
 * Callback receiving a timestamp and the SSI string taken from a VoLTE broadcast.
 */
package com.tm.listener;

public interface VolteSscListener {

	void onVolteSsc(long timeStamp, String volteSsi);
}
