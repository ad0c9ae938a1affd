/*
 * Callback receiving a data connection state together with the current network type.
 */
package com.tm.listener;

public interface DataConnectionListener {

	void onDataConnectionStateChanged(int state, int networkType);
}
