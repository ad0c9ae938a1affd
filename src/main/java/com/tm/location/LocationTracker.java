package com.tm.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.LocationHelper;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.LocationProvider;
import com.tm.thread.ThreadPools;

/**
 * Location fixes from the platform's location providers. A request with a location mode
 * ({@code mode.location.req.*}: bit 1 the network provider, bit 2 GPS) ends with the first fix as
 * accurate as {@code core.locations.crit.acc.min} metres; a provider requested by name is followed
 * until {@link #stopUpdates()}.
 */
public class LocationTracker implements LocationListener {

    private volatile Location location;
    private boolean untilAccurate;

    public LocationTracker(Context context) {
    }

    public void requestProvider(final String provider) {
        request(provider, false);
    }

    /**
     * One fix in the given mode (0: none).
     */
    public void requestFix(int mode) {
        if ((mode & 1) != 0) {
            request(LocationManager.NETWORK_PROVIDER, true);
        }
        if ((mode & 2) != 0) {
            request(LocationManager.GPS_PROVIDER, true);
        }
    }

    /**
     * Updates are asked for on the main thread, whose Looper delivers them.
     */
    private void request(final String provider, final boolean oneFix) {
        ThreadPools.getMainExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                LocationProvider locations = ServiceRegistry.getLocation();
                try {
                    if (locations != null && locations.isProviderEnabled(provider)) {
                        untilAccurate = oneFix;
                        locations.requestLocationUpdates(provider, 0, (float) TMCoreMediator.getConfig().getCritDist(),
                                LocationTracker.this);
                    }
                } catch (SecurityException e) {
                    TMCoreMediator.reportError(e);
                }
            }
        });
    }

    public void stopUpdates() {
        LocationProvider locations = ServiceRegistry.getLocation();
        if (locations != null) {
            locations.removeUpdates(this);
        }
    }

    /**
     * The newest fix received, or null.
     */
    @Nullable
    public Location getLocation() {
        return location;
    }

    @Nullable
    public Location getLastLocation() {
        return location;
    }

    @Override
    public void onLocationChanged(Location fix) {
        if (LocationHelper.isBetterLocation(fix, location)) {
            location = fix;
        }
        if (untilAccurate && fix.getAccuracy() <= TMCoreMediator.getConfig().getCritAccMin()) {
            stopUpdates();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
