/*
 * Tracks whether the screen is on and reports the display resolution. setScreenState keeps the
 * last reported state in memory and also persists its code to preferences. isStateOn reads only
 * the persisted value, while isScreenOn prefers the in-memory state and falls back to asking the
 * power service. isScreenOnNow uses isInteractive from API 20 and isScreenOn below it.
 */
package com.tm.device;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Display;

import com.tm.listener.DisplayStateListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.PowerProvider;
import com.tm.prefs.AppPrefs;

/**
 * This class holds the information about the current display settings
 *
 */
public class DisplayInfo {

    private static final int sdkVersion = ServiceRegistry.getSdkVersion();

    private DisplayStateListener.DisplayState screenState;

    public void setScreenState(DisplayStateListener.DisplayState state) {
        screenState = state;
        // Persisting the code lets isStateOn answer from preferences, independent of this
        // instance's in-memory state.
        AppPrefs.setDisplayState(state.getCode());
    }

    public boolean isStateOn() {
        return (AppPrefs.getDisplayState() == DisplayStateListener.DisplayState.STATE_ON.getCode());
    }

    /**
     * Indicates the state of the screen.
     * Uses the last reported state if there is one, otherwise queries the system.
     *
     * @return True if the screen is on, false otherwise.
     */
    public boolean isScreenOn() {

        if (screenState != null) {
            return screenState == DisplayStateListener.DisplayState.STATE_ON;
        }

        return isScreenOnNow();
    }

    public static boolean isScreenOnNow() {

        boolean isOnScreen;
        PowerProvider powerState;

        try {

            powerState = ServiceRegistry.getPower();
            if (sdkVersion >= 20) {
                isOnScreen = isScreenOnApi20(powerState);
            }
            else {
                isOnScreen = powerState.isScreenOn();
            }

        } catch (Exception ex) {
            // Any failure, including a null power service, is reported and treated as screen off.
            TMCoreMediator.reportError(ex);
            isOnScreen = false;
        }

        return isOnScreen;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private static boolean isScreenOnApi20(@NonNull PowerProvider powerInfo) {
        return powerInfo.isInteractive();
    }

    public static String getResolution() {

        String resolution;

        Display display = ServiceRegistry.getWindowDisplay().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // Width and height are joined with '#', so for example a 1080 by 1920 display gives
        // "1080#1920".
        resolution = width + "#" + height;
        return resolution;
    }
}
