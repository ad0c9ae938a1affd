/*
 * Package-internal callback receiving a converted SignalStrength2 on each signal update.
 */
package com.tm.listener;

import com.tm.signal.SignalStrength2;

interface SignalStrengthListener {

	void onSignalStrengthChanged3(SignalStrength2 signal);
}
