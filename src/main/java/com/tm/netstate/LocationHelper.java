/*
 * Picks a device location and derives country and provider details from it. getBestLocation first
 * checks the feature flags. It then weighs the location tracker's fix against the newest
 * last-known fix from the location provider, using isBetterLocation, while isProviderEnabled
 * decides which providers' fixes count. getCountryCode reverse-geocodes that fix and falls back to
 * the telephony network country. All methods are static and hold no state, and errors are reported
 * through TMCoreMediator and turned into null or false.
 */
package com.tm.netstate;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.annotation.Nullable;

import com.tm.config.FeatureFlags;
import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.LocationProvider;
import com.tm.system.api.TelephonyProvider;
import com.tm.util.Logger;

import java.util.Date;
import java.util.List;

public class LocationHelper {

    /**
     * Get type of the location provider
     */
    public static byte getProviderType(Location location) {
        // Maps the provider name to a one-byte code: 1 when unnamed, 2 network, 3 GPS, 4 passive,
        // 5 fused, and 0 for any other name.
        if (location.getProvider() == null) {
            return 1;
        }
        if (location.getProvider().equals(android.location.LocationManager.NETWORK_PROVIDER)) {
            return 2;
        }
        if (location.getProvider().equals(android.location.LocationManager.GPS_PROVIDER)) {
            return 3;
        }
        if (location.getProvider().equals(android.location.LocationManager.PASSIVE_PROVIDER)) {
            return 4;
        }
        if (location.getProvider().equals("fused")) {
            return 5;
        }
        return 0;
    }

    /**
     * Prefers the reverse-geocoded country of the best location. A geocoder failure falls back to
     * the subscription's getNetworkCountryIso value. Returns null when no subscription is registered.
     */
    public static String getCountryCode() {
        String ccCode = null;

        // try location
        Location loc = getBestLocation();
        if (loc != null) {
            final double latitude = loc.getLatitude();
            final double longitude = loc.getLongitude();

            // Any exception from the geocoder leaves ccCode null, so the telephony fallback below
            // runs.
            try {
                Geocoder gcd = new Geocoder(TMCoreMediator.getContext());
                // Asks for at most one address; an empty or null list also leaves ccCode null.
                List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    if (address != null) {
                        ccCode = address.getCountryCode();
                    }
                }
            } catch (Exception e) {
                ccCode = null;
            }
        }

        // Reached with no location, a failed lookup or an address without a country code; an
        // exception here is reported and null is returned.
        if (ccCode == null) {
            try {
                TelephonyProvider subscription = ServiceRegistry.getTelephony();
                if (subscription == null) {
                    return null;
                }
                ccCode = subscription.getNetworkCountryIso();
            } catch (Exception e) {
                TMCoreMediator.reportError(e);
            }
        }
        return ccCode;
    }

    // Determine best location -----------------------------------------------------
    public static Location getBestLocation() {
        FeatureFlags flags = TMCoreMediator.getFeatureFlags();
        // With GPS, Wi-Fi and cell location all disabled, no location is returned at all, even if
        // one is cached.
        if (!flags.isLocationGps() && !flags.isLocationWifi() && !flags.isLocationCell()) {
            return null;
        }

        // The tracker's fix is the candidate and the newest enabled last-known fix is the
        // incumbent, so a tie or a rejected tracker fix yields the last-known one, which may
        // itself be null.
        Location lastLocation = TMCoreMediator.getInstance().getLocationTracker().getLocation();

        // get the last known location
        Location networkLocation = findLastKnownLocation();

        // determine the better location
        if (isBetterLocation(lastLocation, networkLocation)) {
            return lastLocation;
        } else {
            return networkLocation;
        }
    }

    /**
     * Age in whole seconds measured against SystemStats' clock; abs makes a fix stamped in the
     * future count as old too, and null gives 0. Example: now 1,000,000 ms and fix time 880,000 ms
     * give 120.
     */
    public static long getAgeSeconds(Location loc) {
        if (loc == null) {
            return 0;
        }
        return Math.abs(SystemStats.getCurrentTimeMillis() - loc.getTime()) / 1000;
    }

    /**
     * Scans every provider the LocationProvider lists and keeps the fix with the largest
     * timestamp, counting only fixes whose own provider passes isProviderEnabled; null when no
     * provider registry is available or no fix qualifies.
     */
    @Nullable
    private static Location findLastKnownLocation() {
        LocationProvider provider = ServiceRegistry.getLocation();
        if (provider == null) {
            return null;
        }

        String prv;
        Location location;
        Location bestLocation = null;

        for (String providerId : provider.getAllProviders()) {
            prv = providerId;
            try {
                location = provider.getLastKnownLocation(prv);
                if (location != null && isProviderEnabled(location.getProvider())) {
                    Logger.logForClass(LocationHelper.class,
                            "getLastKnownLocation[prv=" + prv + "]: " + new Date(location.getTime()));
                    // Strict greater-than keeps the earlier-listed fix when two share a timestamp.
                    if (bestLocation == null || location.getTime() > bestLocation.getTime()) {
                        bestLocation = location;
                    }
                } else {
                    Logger.logForClass(LocationHelper.class, "getLastKnownLocation[prv=" + prv + "]: null");
                }
            } catch (Exception e) {
                // A failure on one provider is reported and logged, and the scan moves on to the
                // next.
                TMCoreMediator.reportError(e);
                Logger.logForClass(LocationHelper.class, "getLastKnownLocation[prv=" + prv + "]: " + e.toString());
            }
        }
        return bestLocation;
    }

    /**
     * GPS needs the GPS flag, network needs the Wi-Fi flag, a null or passive name needs either,
     * and any other name such as fused passes. The cell flag is not consulted here.
     */
    public static boolean isProviderEnabled(String providerName) {
        FeatureFlags flags = TMCoreMediator.getFeatureFlags();
        Boolean gpsLoc = flags.isLocationGps();
        Boolean wifiLoc = flags.isLocationWifi();
        if (providerName == null || providerName.equals(android.location.LocationManager.PASSIVE_PROVIDER)) {
            return gpsLoc || wifiLoc;
        }
        if (providerName.equals(android.location.LocationManager.GPS_PROVIDER) && !gpsLoc) {
            return false;
        }

        if (providerName.equals(android.location.LocationManager.NETWORK_PROVIDER) && !wifiLoc) {
            return false;
        }
        return true;
    }

    /**
     * A null side loses. A fix more than 120000 ms newer wins, one more than 120000 ms older
     * loses, and within that window accuracy decides before time.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null && currentBestLocation == null) {
            return false;
        }

        if (location != null && currentBestLocation == null) {
            return true;
        }

        if (location == null && currentBestLocation != null) {
            return false;
        }

        try {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();

            if (timeDelta > 120000) {
                return true;
            }

            if (timeDelta < -120000) {
                return false;
            }

            // Check whether the new location fix is more or less accurate
            float accuracyDelta = location.getAccuracy();
            float accuracyPrevious = currentBestLocation.getAccuracy();

            // An accuracy counts only when reported and positive; a missing one is treated as
            // worse than any reported one.
            boolean curAccuracy = location.hasAccuracy() && accuracyDelta > 0;
            boolean prvAccuracy = currentBestLocation.hasAccuracy() && accuracyPrevious > 0;

            // no accuracy, use time
            if (!curAccuracy && !prvAccuracy) {
                return timeDelta > 0;
            }

            // one has accuracy
            if (curAccuracy && !prvAccuracy) {
                return true;
            }
            if (!curAccuracy) {
                return false;
            }

            // two has accuracy, compare
            int accuracyDiff = (int) ((accuracyDelta - accuracyPrevious) / 4);
            if (accuracyDiff < 0) {
                return true;
            }
            if (accuracyDiff != 0) {
                return false;
            }

            // Within the same accuracy band the strictly newer fix wins, and equal timestamps keep
            // the current one.
            return timeDelta > 0;
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
            return false;
        }
    }

}
