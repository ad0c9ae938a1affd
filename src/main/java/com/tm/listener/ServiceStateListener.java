/*
 * Callback receiving the platform ServiceState each time telephony reports a service state change.
 */
package com.tm.listener;

import android.telephony.ServiceState;

public interface ServiceStateListener {

	void onServiceStateChanged(ServiceState serviceState);
}
