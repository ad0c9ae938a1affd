/*
 * Tracks the system's background data restriction status and combines it with whether the active
 * network is metered. The constructor registers the instance with the listener hub and reads the
 * initial status, and each later change callback refreshes the cached state. When ServiceRegistry
 * reports an SDK version below N, the status is never read, so state stays UNKNOWN and both checks
 * return false.
 */
package com.tm.device;

import android.annotation.TargetApi;
import android.os.Build;

import com.tm.listener.RestrictBackgroundListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ConnectivityImpl;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.NetworkProvider;

public class PowerSaveMonitor implements RestrictBackgroundListener {

    private ConnectivityImpl.RestrictBackgroundStatus state = ConnectivityImpl.RestrictBackgroundStatus.UNKNOWN;

    public PowerSaveMonitor() {
        // Reading the status right after registering gives an initial value without waiting for
        // the first change.
        register();
        onRestrictBackgroundChanged();
    }

    private void register() {
        TMCoreMediator.getInstance().getListenerHub().addRestrictBackgroundListener(this);
    }

    public int getState() {
        return state.getValue();
    }

    @TargetApi(Build.VERSION_CODES.N)
    public boolean isEnabled() {
        int version;
        boolean isMetered;
        boolean featureOn;
        boolean active = false;
        try {

            version = ServiceRegistry.getSdkVersion();
            // The result is true only when the active network is metered and the cached status is
            // ENABLED. Any exception, including a null provider, leaves it false.
            if (version < Build.VERSION_CODES.N) return false;

            NetworkProvider cm = ServiceRegistry.getConnectivity();
            isMetered = cm.isActiveNetworkMetered();
            featureOn = state == ConnectivityImpl.RestrictBackgroundStatus.ENABLED;

            active = isMetered && featureOn;
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }

        return active;
    }

    /**
     * @return true if active network is metered otherwise false
     */
    @TargetApi(Build.VERSION_CODES.N)
    public boolean isRestricted() {
        int version;
        boolean isRestricted = false;
        try {

            version = ServiceRegistry.getSdkVersion();
            if (version < Build.VERSION_CODES.N) return false;

            final NetworkProvider cm = ServiceRegistry.getConnectivity();
            if (cm == null)
                return false;

            // Only the metered flag is checked here; the cached restriction status is not
            // consulted.
            isRestricted = cm.isActiveNetworkMetered();

        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }

        return isRestricted;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onRestrictBackgroundChanged() {
        int version;
        NetworkProvider cm;
        try {

            version = ServiceRegistry.getSdkVersion();
            if (version < Build.VERSION_CODES.N) return;

            cm = ServiceRegistry.getConnectivity();
            // A null provider leaves the previous state in place.
            if (cm != null) {
                state = cm.getRestrictBackgroundStatus();
            }
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }
}
