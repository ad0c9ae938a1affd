package com.tm.listener;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.VisibleForTesting;

import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.battery.BatteryStates.DozeState;
import com.tm.monitor.battery.BatteryStates.PowerSaveState;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.PowerProvider;
import com.tm.util.Logger;

/**
 * This class registers for power-related state change broadcasts (doze mode, light doze
 * mode and power save mode changes) and forwards the resulting states to its listeners.
 */
public class PowerManagerListener extends BaseReceiverMonitor<PowerStateCallback> {
    /**
     * Each broadcast only triggers a fresh read from powerManager; intent extras are never used.
     */
    private final String deviceIdleAction = "android.os.action.DEVICE_IDLE_MODE_CHANGED";
    private final String lightDeviceIdleAction = "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED";
    private final String powerSaveModeAction = "android.os.action.POWER_SAVE_MODE_CHANGED";

    private PowerProvider powerManager;

    PowerManagerListener(Context context) {
        super(context);
        // The provider may be null, in which case all three handlers do nothing.
        powerManager = ServiceRegistry.getPower();
    }

    @Override
    public void onReceive2(Context context, final Intent intent) {
        try {
            if (intent == null) return;

            // Listeners are called directly on the thread running onReceive2, with no executor
            // hop. The three action strings differ, so at most one handler runs per intent.
            if (intent.getAction().equals(deviceIdleAction)) onDeviceIdleChanged();
            if (intent.getAction().equals(lightDeviceIdleAction)) onLightDeviceIdleChanged();
            if (intent.getAction().equals(powerSaveModeAction)) onPowerSaveModeChanged();
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    /**
     * Sets the power save state to either active or inactive, on api version 21+.
     */
    private void onPowerSaveModeChanged() {
        // Below API 21, this broadcast dispatches nothing.
        if (powerManager != null && Build.VERSION.SDK_INT >= 21) {
            if (powerManager.isPowerSaveMode()) {
                dispatchPowerSaveState(PowerSaveState.ACTIVE);
            } else {
                dispatchPowerSaveState(PowerSaveState.INACTIVE);
            }
        }
    }

    /**
     * Dozing is only checked on api version 23+ and can turn doze on or off accordingly.
     */
    private void onDeviceIdleChanged() {
        // Below API 23, nothing is dispatched and listeners keep whatever state they last
        // received.
        if (powerManager != null && Build.VERSION.SDK_INT >= 23) {
            if (powerManager.isDeviceIdle()) {
                dispatchIdleState(DozeState.ACTIVE);
            } else {
                dispatchIdleState(DozeState.INACTIVE);
            }
        }
    }

    /**
     * The idling change is only checked for api version 24+ and utilizes the same dispatch
     * feature as the normal idle check.
     */
    private void onLightDeviceIdleChanged() {
        // Both idle broadcasts report through dispatchIdleState, so listeners cannot tell which
        // broadcast produced a state.
        if (powerManager != null && Build.VERSION.SDK_INT >= 24) {
            if (powerManager.isLightDeviceIdleMode()) {
                dispatchIdleState(DozeState.ACTIVE);
            } else {
                dispatchIdleState(DozeState.INACTIVE);
            }
        }
    }

    @Override
    void onActivate() {
        Logger.logInfo(tag, "Register ROPowerManagerChangedListener");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(deviceIdleAction);
        intentFilter.addAction(lightDeviceIdleAction);
        intentFilter.addAction(powerSaveModeAction);
        // Called by ListenerRegistry when the first callback is added; onDeactivate runs once the
        // list is empty again.
        registerReceiver3(intentFilter);
    }

    @Override
    void onDeactivate() {
        Logger.logInfo(tag, "Unregister ROPowerManagerChangedListener");
        unregisterReceiver3();
    }

    @VisibleForTesting
    protected void dispatchIdleState(DozeState state) {
        // Iterates a copy, so callbacks may add or remove listeners without affecting this pass.
        for (PowerStateCallback m : getListeners()) {
            m.onCellInfoChanged(state);
        }
    }

    @VisibleForTesting
    protected void dispatchPowerSaveState(PowerSaveState state) {
        for (PowerStateCallback m : getListeners()) {
            m.onPowerSaveStateChanged(state);
        }
    }
}
