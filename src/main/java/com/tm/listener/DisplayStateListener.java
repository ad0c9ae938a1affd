/*
 * Turns screen-on and screen-off broadcasts into callbacks on RoamingStateListener objects, each
 * carrying the default display's current DisplayState. The broadcast filter is registered when the
 * first listener is added and removed when the last one leaves, through the ListenerRegistry hooks
 * onActivate and onDeactivate. onReceive2 moves the work onto the computation executor, where
 * dispatchScreenState calls onRoamingEntered for screen on or onRoamingExited for screen off on a
 * copy of the listener list.
 */
package com.tm.listener;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.VisibleForTesting;
import android.view.Display;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.DisplayByIdProvider;
import com.tm.thread.ThreadPools;
import com.tm.util.Logger;

import java.util.List;

public class DisplayStateListener extends BaseReceiverMonitor<RoamingStateListener> {
    /**
     * The codes match the values returned by Display.getState, which is what lets fromCode
     * translate them.
     */
    public enum DisplayState {
        /**
         * the dispaly state is yet unknown
         */
        STATE_UNKNOWN(0),
        /**
         * the display is off
         */
        STATE_OFF(1),
        /**
         * the display is on
         */
        STATE_ON(2),
        /**
         * the display is dozing in a low power state
         */
        STATE_DOZE(3),
        /**
         * the display is dozing in a suspended low power state
         */
        STATE_DOZE_SUSPEND(4);

        private final int stateCode;

        DisplayState(int code) {
            stateCode = code;
        }

        public int getCode() {
            return stateCode;
        }

        /**
         * Any code outside 0 to 4 falls back to STATE_UNKNOWN, so an unlisted state such as 5 is
         * reported as unknown rather than failing.
         */
        public static DisplayState fromCode(int code) {
            switch (code) {
                case 0:
                    return STATE_UNKNOWN;
                case 1:
                    return STATE_OFF;
                case 2:
                    return STATE_ON;
                case 3:
                    return STATE_DOZE;
                case 4:
                    return STATE_DOZE_SUSPEND;
                default:
                    return STATE_UNKNOWN;
            }
        }
    }

    /**
     * Stays null below SDK 17, and getDisplayState then always yields STATE_UNKNOWN.
     */
    private DisplayByIdProvider displayManager;

    DisplayStateListener(Context context) {
        super(context);
        if (ServiceRegistry.getSdkVersion() >= 17) {
            displayManager = ServiceRegistry.getDisplay();
        }
    }

    @Override
    public void onReceive2(Context context, final Intent intent) {
        try {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            // Null intents and actions are rejected before scheduling, so the runnable can call
            // getAction unchecked; any other action is dropped silently inside it.
            ThreadPools.getComputationExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        dispatchScreenState(true);
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        dispatchScreenState(false);
                    }
                }
            });
        } catch (Exception e) {
            // Only failures while scheduling land here; an exception thrown later inside the
            // runnable does not.
            TMCoreMediator.reportError(e);
        }
    }

    @Override
    void onActivate() {
        Logger.logInfo(tag, "Register RODisplayStateChangedListener");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver3(intentFilter);
    }

    @Override
    void onDeactivate() {
        Logger.logInfo(tag, "Unregister RODisplayStateChangedListener");
        unregisterReceiver3();
    }

    @VisibleForTesting
    protected void dispatchScreenState(boolean isScreenOn) {
        List<RoamingStateListener> listeners = getListeners();
        // Read once per broadcast, so every listener in the loop gets the same value.
        DisplayState state = getDisplayState();
        for (RoamingStateListener l : listeners) {
            if (isScreenOn) l.onRoamingEntered(state);
            else l.onRoamingExited(state);
        }
    }

    @TargetApi(20)
    private DisplayState getDisplayState() {
        // Needs SDK 20 for Display.getState as well as a provider from construction, so on SDK 19
        // the result is STATE_UNKNOWN even though the provider exists.
        if (ServiceRegistry.getSdkVersion() >= 20 && displayManager != null) {
            Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if (display != null) {
                return DisplayState.fromCode(display.getState());
            }
        }
        return DisplayState.STATE_UNKNOWN;
    }
}
