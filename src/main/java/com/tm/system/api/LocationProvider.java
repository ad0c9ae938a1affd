/*
 * Abstraction over location queries, update requests and GPS status listeners. Listeners added
 * through requestLocationUpdates or addGpsStatusListener are removed with removeUpdates or
 * removeGpsStatusListener. The last known location and the GPS status may both be null.
 */
package com.tm.system.api;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.support.annotation.Nullable;

import java.util.List;

public interface LocationProvider {

    List<String> getAllProviders();

    @Nullable Location getLastKnownLocation(String provider);

    void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener);

    void addGpsStatusListener(GpsStatus.Listener listener);

    void removeGpsStatusListener(GpsStatus.Listener listener);

    void removeUpdates(LocationListener listener);

    boolean isProviderEnabled(String provider);

    @Nullable GpsStatus getGpsStatus(GpsStatus status);


}
