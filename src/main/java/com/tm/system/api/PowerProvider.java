/*
 * Abstraction over power state: interactivity, screen, power-save and idle modes, and
 * battery-optimization exemption per package. It also creates wake locks, which may be null.
 */
package com.tm.system.api;

import android.os.PowerManager;
import android.support.annotation.Nullable;

public interface PowerProvider {

    boolean isInteractive();

    boolean isIgnoringBatteryOptimizations(String packagename);

    @Nullable PowerManager.WakeLock newWakeLock(int flags, String tag);

    boolean isScreenOn();

    boolean isPowerSaveMode();

    boolean isDeviceIdle();

    boolean isLightDeviceIdleMode();

}
