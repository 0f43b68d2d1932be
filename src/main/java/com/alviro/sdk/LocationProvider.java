/*
 * Returns a recent, reasonably accurate last-known location and prefers GPS over the network
 * provider. The constructor records once which location permissions the app holds and fetches the
 * system LocationManager. getLocation then reads only the providers those permissions allow. A fix
 * is kept only if it reports accuracy under 100 and its time is less than two minutes from now.
 * Otherwise the next source is tried, and null is returned when neither qualifies.
 */
package com.alviro.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Wrapper for {@link android.location.LocationManager} class, that takes into account applications manifest permissions
 * and includes useful configuration parameters.
 */
public class LocationProvider {

    /**
     * Two minutes in milliseconds (120000), compared against the absolute gap between now and the
     * fix time.
     */
    private static final long MINIMAL_TIME_FROM_FIX = 2 * 60 * 1000;
    /**
     * Strict upper bound on Location.getAccuracy(), which is in meters. A fix reporting exactly
     * 100, or reporting no accuracy at all, is rejected.
     */
    private static final float MINIMAL_ACCURACY = 100;

    private LocationManager locationManager = null;
    private boolean hasFineLocationPermission = false;
    private boolean hasCoarseLocationPermission = false;

    public LocationProvider(Context context) {
        // Permissions are checked only here, so a later grant or revoke is not seen by this
        // instance. Fine permission also counts as coarse, so both flags are set.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) {
            hasFineLocationPermission = true;
            hasCoarseLocationPermission = true;
        } else if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) {
            hasCoarseLocationPermission = true;
        }

        // May be null, in which case getLocation() logs at ASSERT level and returns null.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Gets best last location based on permissions granted and configuration constants.
     * @return Last location or null if location couldn't be determined.
     */
    public Location getLocation() {
        if (locationManager == null) {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(LocationProvider.class, "Location manager should be initialized.");
            }
        }

        Location lastGpsLocation = null;
        Location lastNetworkLocation = null;

        if (locationManager != null && hasFineLocationPermission) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lastGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastGpsLocation != null) {
                    if (lastGpsLocation.hasAccuracy() && lastGpsLocation.getAccuracy() < MINIMAL_ACCURACY) {
                        // Example: a GPS fix with accuracy 20 taken 150 s ago gives 150000 ≥
                        // 120000, so it is dropped and the network provider is tried. Math.abs
                        // makes a fix stamped in the future count by its distance too.
                        final long timeFromFix = Math.abs(System.currentTimeMillis() - lastGpsLocation.getTime());
                        if (timeFromFix < MINIMAL_TIME_FROM_FIX) {
                        } else {
                            // GPS last location is too old.
                            lastGpsLocation = null;
                        }
                    } else {
                        // GPS last location has too bad accuracy.
                        lastGpsLocation = null;
                    }
                }
            }
        }

        // The network provider is consulted only when GPS gave nothing usable, and it needs only
        // coarse permission.
        if (lastGpsLocation == null && locationManager != null && hasCoarseLocationPermission) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastNetworkLocation != null) {
                    // The same accuracy and age rules as for GPS apply here.
                    if (lastNetworkLocation.hasAccuracy() && lastNetworkLocation.getAccuracy() < MINIMAL_ACCURACY) {
                        final long timeFromFix = Math.abs(System.currentTimeMillis() - lastNetworkLocation.getTime());
                        if (timeFromFix < MINIMAL_TIME_FROM_FIX) {
                        } else {
                            // Network last location is too old.
                            lastNetworkLocation = null;
                        }
                    } else {
                        // Network last location has too bad accuracy.
                        lastNetworkLocation = null;
                    }
                }
            }
        }

        // Null when neither provider yielded a fix that passed both checks.
        Location result = (lastGpsLocation != null) ? lastGpsLocation : lastNetworkLocation;
        return result;
    }

}
