/*
 * Callback receiving a telephony call state together with the incoming number.
 */
package com.tm.listener;

public interface CallStateListener {

	void onCallStateChanged(int state, String incomingNumber);
}
