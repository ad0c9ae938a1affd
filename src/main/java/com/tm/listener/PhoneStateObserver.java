package com.tm.listener;

import android.annotation.TargetApi;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.TelephonyProvider;
import com.tm.thread.ThreadPools;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for monitors fed by one shared PhoneStateListener. Each telephony callback is queued on the
 * computation executor and then reaches an overridable no-op hook.
 */
public abstract class PhoneStateObserver<Listener> extends ListenerRegistry<Listener> {
    /**
     * These values are combined into one mask for TelephonyProvider.listen, and unregisterSubscription
     * uses them to rebuild the registration.
     */
    private final List<Integer> subscriptions = new ArrayList<>();

    /**
     * Each override calls super first and then only queues the work, so hook code never runs on
     * the telephony callback thread.
     */
    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallForwardingIndicatorChanged(final boolean cfi) {
            super.onCallForwardingIndicatorChanged(cfi);
            dispatchToExecutor(new Runnable() {
                @Override
                public void run() {
                    onCallForwardingChanged(cfi);
                }
            });
        }

        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            // incomingNumber is passed to the hook unchanged, including when it is null or empty.
            super.onCallStateChanged(state, incomingNumber);
            dispatchToExecutor(new Runnable() {
                @Override
                public void run() {
                    onCallStateChanged2(state, incomingNumber);
                }
            });
        }

        @Override
        @TargetApi(17)
        public void onCellInfoChanged(final List<CellInfo> cellInfo) {
            // The hook gets the same list reference the platform passed in, not a copy.
            super.onCellInfoChanged(cellInfo);
            dispatchToExecutor(new Runnable() {
                @Override
                public void run() {
                    onCellInfoChanged2(cellInfo);
                }
            });
        }

        @Override
        public void onCellLocationChanged(final CellLocation location) {
            super.onCellLocationChanged(location);
            dispatchToExecutor(new Runnable() {
                @Override
                public void run() {
                    onCellLocationChanged2(location);
                }
            });
        }

        @Override
        public void onDataActivity(final int direction) {
            super.onDataActivity(direction);
            dispatchToExecutor(new Runnable() {
                @Override
                public void run() {
                    onDataActivity2(direction);
                }
            });
        }

        @Override
        public void onDataConnectionStateChanged(final int state) {
            super.onDataConnectionStateChanged(state);
            dispatchToExecutor(new Runnable() {
                @Override
                public void run() {
                    onDataConnectionStateChanged2(state);
                }
            });
        }

        @Override
        public void onDataConnectionStateChanged(final int state, final int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
            dispatchToExecutor(new Runnable() {
                @Override
                public void run() {
                    onDataConnectionStateChangedWithType(state, networkType);
                }
            });
        }

        @Override
        public void onMessageWaitingIndicatorChanged(final boolean mwi) {
            super.onMessageWaitingIndicatorChanged(mwi);
            dispatchToExecutor(new Runnable() {
                @Override
                public void run() {
                    onMessageWaitingChanged(mwi);
                }
            });
        }

        @Override
        public void onServiceStateChanged(final ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            dispatchToExecutor(new Runnable() {
                @Override
                public void run() {
                    onServiceStateChanged2(serviceState);
                }
            });
        }

        @Override
        public void onSignalStrengthChanged(final int asu) {
            // asu goes through as received; the hook's doc gives 0 to 31 or 99 for unknown.
            super.onSignalStrengthChanged(asu);
            dispatchToExecutor(new Runnable() {
                @Override
                public void run() {
                    onSignalStrengthChanged2(asu);
                }
            });
        }

        @Override
        @TargetApi(17)
        public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            dispatchToExecutor(new Runnable() {
                @Override
                public void run() {
                    onSignalStrengthsChanged2(signalStrength);
                }
            });
        }
    };

    PhoneStateObserver() {
    }

    final void registerSubscription(final Integer subscription) {
        // A repeated value is logged and ignored. A null value is stored in the list but is never
        // passed to listen.
        if (subscriptions.indexOf(subscription) > -1) {
            Logger.logInfo(tag, "Listener already registered");
            return;
        }
        subscriptions.add(subscription);
        if (phoneListener != null && subscription != null) {
            TelephonyProvider telephonyManager = ServiceRegistry.getTelephony();
            if (telephonyManager != null) {
                telephonyManager.listen(phoneListener, combinedSubscriptions());
                Logger.logInfo(tag, "Register listener successful");
            }
        }
    }

    final void unregisterSubscription(final Integer subscription) {
        if (subscriptions.indexOf(subscription) > -1) {
            // With an Integer argument, remove picks the Object overload, so it removes this value
            // rather than an index.
            subscriptions.remove(subscription);
        } else {
            return;
        }
        TelephonyProvider telephonyManager = ServiceRegistry.getTelephony();
        // With no provider, the value is still dropped from the list but the telephony
        // registration stays as it was.
        if (telephonyManager != null) {
            // stop listening entirely, then re-register the remaining subscriptions
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            // The remaining values go to listen together as one combined mask.
            telephonyManager.listen(phoneListener, combinedSubscriptions());
            Logger.logInfo(tag, "Unregister listener successful");
        }
    }

    private int combinedSubscriptions() {
        int events = PhoneStateListener.LISTEN_NONE;
        for (Integer i : subscriptions) {
            if (i != null) {
                events |= i;
            }
        }
        return events;
    }

    /**
     * Callback invoked when the indication for call forwarding changes.
     *
     * @param cfi
     *            true if there is an active call forwarding
     *            or false otherwise
     */
    public void onCallForwardingChanged(boolean cfi) {
    }

    /**
     * Callback invoked when device call state changes
     *
     * @param state
     *            the call state
     * @param number
     *            the incoming phone number
     */
    public void onCallStateChanged2(int state, String number) {
    }

    /**
     * Provides information on the current cells from which we
     * can receive signals.
     *
     * @param cellInfo the current information for all observed cells.
     * @see CellInfo
     */
    public void onCellInfoChanged2(List<CellInfo> cellInfo) {
    }

    /**
     * Callback invoked when network activity state changes
     *
     * @param direction the current data connection activity type
     */
    public void onDataActivity2(int direction) {
    }

    /**
     * Callback invoked when device data connection state changes
     *
     * @param state
     *            data connection state
     */
    public void onDataConnectionStateChanged2(int state) {
    }

    /**
     * Callback invoked when device data connection state or network type changes.
     *
     * @param state
     *            data connection state
     * @param networkType
     *            the network type
     */
    public void onDataConnectionStateChangedWithType(int state, int networkType) {
    }

    /**
     * Callback invoked when network message state changes
     *
     * @param mwi true if there is a message waiting indication active
     *            or false otherwise
     */
    public void onMessageWaitingChanged(boolean mwi) {
    }

    /**
     * Callback invoked when network service state changes.
     *
     * @param serviceState the new service state
     */
    public void onServiceStateChanged2(ServiceState serviceState) {
    }

    /**
     * Callback invoked when network signal strength changes.
     *
     * @param asu
     *            a signal strength from 0 to 31
     *            or 99 (unknown)
     */
    public void onSignalStrengthChanged2(int asu) {
    }

    /**
     * Callback invoked when network signal strengths change.
     *
     * @param signalStrength signal strength
     */
    public void onSignalStrengthsChanged2(SignalStrength signalStrength) {
    }

    /**
     * Callback invoked when device cell location changes.
     *
     * @param location
     *            the new cell location
     */
    public void onCellLocationChanged2(CellLocation location) {
    }

    /**
     * Only failures to hand the task to the executor are reported. An exception thrown later by a
     * hook is not caught here.
     */
    private void dispatchToExecutor(final Runnable runnable) {
        try {
            ThreadPools.getComputationExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

}
