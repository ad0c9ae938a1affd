/*
 * Wraps a ServiceState that may be null; getStateOrDefault then returns the caller's fallback, for
 * example -1 in QosTracker.
 */
package com.tm.stats;

import android.telephony.ServiceState;

public class ServiceStateHolder {

    private ServiceState serviceState;

    public ServiceStateHolder() {
        serviceState = null;
    }

    public ServiceStateHolder(ServiceState serviceState) {
        this.serviceState = serviceState;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    public int getStateOrDefault(int def) {
        if (serviceState == null)
            return def;
        return serviceState.getState();
    }
}
