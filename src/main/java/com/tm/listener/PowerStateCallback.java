/*
 * Doze states arrive via onCellInfoChanged, power-save states via onPowerSaveStateChanged.
 */
package com.tm.listener;

import com.tm.monitor.battery.BatteryStates;

public interface PowerStateCallback {
    void onCellInfoChanged(BatteryStates.DozeState state);

    void onPowerSaveStateChanged(BatteryStates.PowerSaveState state);
}
