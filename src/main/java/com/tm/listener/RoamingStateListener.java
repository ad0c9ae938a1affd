package com.tm.listener;

/**
 * Implemented by RoamingStateMonitor, which re-reads the roaming state only on entry.
 */
public interface RoamingStateListener {

	void onRoamingEntered(DisplayState displayState);

	void onRoamingExited(DisplayState displayState);
}
