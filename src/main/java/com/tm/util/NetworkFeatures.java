package com.tm.util;

import android.annotation.TargetApi;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.PowerProvider;

/**
 * This class provides device-specific features.
 *
 *
 */
public class NetworkFeatures {

    /**
     * This method returns true, if the device is in Doze (idle) mode.
     * Note: The method returns always false prior to Marshmallow (Android 6.0, API 23).
     *
     * @return true, if the device is idle, otherwise false
     */
    @TargetApi(23)
    public static boolean isDozeModeOn() {
        try {
            // The version is checked before the call, so older devices never reach the API-23
            // method. Any exception is reported and gives false.
            if (ServiceRegistry.getSdkVersion() < 23) {
                return false;
            }
            return ServiceRegistry.getPower().isDeviceIdle();
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
            return false;
        }
    }

    /**
     * This method returns true, if data saver is enabled on the current device.
     * Note: The method returns always false prior to API 24 (Android 7.0).
     *
     * @return true, if data saver is enabled, otherwise false
     */
    public static boolean isDataSaverOn() {
        try {
            // Below API 24 this returns false without querying the provider.
            if (ServiceRegistry.getSdkVersion() < 24) {
                return false;
            }
            return ServiceRegistry.getPower().isLightDeviceIdleMode();
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
            return false;
        }
    }

    /**
     * This method returns true, if the screen is on and interactive.
     * Note: The methods returns always false, prior to Lollipop (Android 5.0 API 21)
     * @return true, if the screen is enabled and interactive, otherwise false.
     */
    @TargetApi(21)
    public static boolean isFeatureEnabledApi21() {
        try {
            if (ServiceRegistry.getSdkVersion() < 21) {
                return false;
            }
            // Same pattern: below API 21 the provider is never queried.
            return ServiceRegistry.getPower().isPowerSaveMode();
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
            return false;
        }
    }

    /**
     * Returns true if the package is white listed for battery optimization.
     *
     * <p>Devices with Android prior to API 23 (Android 6.0, Marshmallow) always return false
     *
     * @return true, if the package is white listed for battery optimization, otherwise false.
     */
    @TargetApi(23)
    public static boolean isPackageWhitelisted() {
        // This version check sits outside the try, so an exception from getSdkVersion propagates
        // here, unlike in the other methods.
        if (ServiceRegistry.getSdkVersion() < 23) {
            return false;
        }
        try {
            String packageName = TMCoreMediator.getAppChannel();
            // A null or empty channel gives false without querying the provider.
            if (packageName != null && packageName.length() > 0) {
                return ServiceRegistry.getPower().isIgnoringBatteryOptimizations(packageName);
            }
            return false;
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
            return false;
        }
    }

    /**
     * Current battery power source.
     *
     * @return true if the battery power source is charging, otherwise false.
     */
    @TargetApi(20)
    public static boolean isProviderEnabled() {
        try {
            PowerProvider provider = ServiceRegistry.getPower();
            // The meaning of true depends on the version: power connected on API 20 and later,
            // screen on below it.
            if (ServiceRegistry.getSdkVersion() >= 20) {
                return provider.isInteractive();
            } else {
                /*
                 * Below API 20 the screen state is used instead.
                 */
                return provider.isScreenOn();
            }
        } catch (Exception ex) {
            // Every failure is reported and gives false.
            TMCoreMediator.reportError(ex);
            return false;
        }
    }

}
