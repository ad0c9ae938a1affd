/*
 * Callback pair for entering and leaving roaming, each carrying the current DisplayState.
 */
package com.tm.listener;

import com.tm.listener.DisplayStateListener.DisplayState;

public interface RoamingStateListener {

	void onRoamingEntered(DisplayState displayState);

	void onRoamingExited(DisplayState displayState);
}
