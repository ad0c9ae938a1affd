package com.tm.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.LocationHelper;
import com.tm.platform.ServiceRegistry;

/**
 * Keeps the best location that the providers it was asked for have reported. Must be asked on a
 * thread with a Looper: the updates arrive on it.
 */
public class LocationTracker implements LocationListener {

    private Location location;

    public LocationTracker(Context context) {
    }

    /**
     * Asks the provider ("gps", "network") for updates until {@link #stopUpdates()}.
     */
    public void requestProvider(String provider) {
        try {
            ServiceRegistry.getLocation().requestLocationUpdates(provider, 0L, 0f, this);
        } catch (Exception e) {
            // no permission or no such provider: the tracker keeps what it has
            TMCoreMediator.reportError(e);
        }
    }

    public void stopUpdates() {
        ServiceRegistry.getLocation().removeUpdates(this);
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public void onLocationChanged(Location update) {
        if (LocationHelper.isBetterLocation(update, location)) {
            location = update;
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
