/*
 * Callback that receives the raw battery broadcast intent unchanged.
 */
package com.tm.listener;

import android.content.Intent;

public interface BatteryListener {

	void onBatteryChanged(Intent intent);
}
