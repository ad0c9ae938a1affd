/*
 * Callback receiving the data activity direction value reported by telephony.
 */
package com.tm.listener;

public interface DataActivityListener {

	void onDataActivityChanged(int direction);
}
