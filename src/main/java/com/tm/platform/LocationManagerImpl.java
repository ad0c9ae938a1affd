/*
 * Forwards location queries, update requests and GPS status listener calls to the platform
 * LocationManager, which is fetched lazily from the Context and cached once non-null. Without a
 * manager, queries return an empty list, null or false, and registration calls do nothing. To
 * remove a listener given to requestLocationUpdates or addGpsStatusListener, pass the same object
 * to removeUpdates or removeGpsStatusListener. Permission lint is suppressed for the whole class,
 * so callers must hold location permission, or the platform raises a SecurityException.
 */
package com.tm.platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.tm.system.api.LocationProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link LocationProvider} for {@link ServiceRegistry}
 */
@SuppressLint("MissingPermission")
public class LocationManagerImpl implements LocationProvider {

    private Context context;
    private LocationManager locationManager;

    LocationManagerImpl(Context context) {
        this.context = context;
    }

    private LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        return locationManager;
    }

    @Override
    public List<String> getAllProviders() {
        if (getLocationManager() != null) {
            return locationManager.getAllProviders();
        }

        return new ArrayList<>();
    }

    @Override
    public Location getLastKnownLocation(String provider) {
        if (getLocationManager() != null) {
            return locationManager.getLastKnownLocation(provider);
        }

        return null;
    }

    @Override
    public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener locationListener) {
        if (getLocationManager() != null) {
            // Updates go to the listener until removeUpdates is called with the same listener.
            // This overload delivers on the calling thread's Looper, so that thread needs one.
            locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
        }
    }

    @Override
    public void addGpsStatusListener(GpsStatus.Listener listener) {
        if (getLocationManager() != null) {
            locationManager.addGpsStatusListener(listener);
        }
    }

    @Override
    public void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (getLocationManager() != null) {
            locationManager.removeGpsStatusListener(listener);
        }
    }

    @Override
    public void removeUpdates(LocationListener locationListener) {
        if (getLocationManager() != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public boolean isProviderEnabled(String provider) {
        // Short-circuit evaluation keeps the query off a null manager and reports false instead.
        return getLocationManager() != null && locationManager.isProviderEnabled(provider);
    }

    @Override
    public GpsStatus getGpsStatus(GpsStatus gpsStatus) {
        if (getLocationManager() != null) {
            // The passed GpsStatus may be null; the platform then returns a newly filled status
            // object.
            return locationManager.getGpsStatus(gpsStatus);
        }

        return null;
    }
}
