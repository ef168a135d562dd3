/*
 * Tracks the device's GPS position for the shared location interface and reports the latest fix as
 * a longitude/latitude pair. The outer class keeps the on/off state and the last Location under
 * its own lock. A nested LocationManager listener does the platform work and pushes fixes back
 * through handleLocationUpdated, including the last known one when tracking starts. Fixes are kept
 * only while tracking is on, and turning tracking off discards the stored one.
 */
package com.raltelin.up.ua.android.platform;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.common.platform.UaGeoLocationProvider;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.util.location.WlLngLat;

public final class AndroidUaGeoLocationProvider extends UaGeoLocationProvider {

    //-------------------------------------------------------------------------
    private interface DeviceLocationApi {

        void setLocationTrackingEnablement(final boolean enable);

    }

    //-------------------------------------------------------------------------
    private final class StandardLocationProvider implements DeviceLocationApi, LocationListener {

        private final LocationManager locationManager;

        public StandardLocationProvider() {
            Log.debug("Using standard location APIs.");
            // Reads the enclosing mainApp, so the outer constructor must assign that field before
            // it builds this provider.
            locationManager = (LocationManager)
                    mainApp.getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public void setLocationTrackingEnablement(final boolean enable) {
            if (enable) {
                // Asks for GPS fixes at most every 5000 ms with no minimum distance. The last
                // known fix, which may be null, is stored at once so a position can be available
                // before the first callback.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0.0f, this);
                handleLocationUpdated(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            } else {
                locationManager.removeUpdates(this);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.debug("Location updated.");
            handleLocationUpdated(location);
        }

        @Override
        public void onProviderDisabled(final String provider) {
            Log.debug("Location provider disabled.");
        }

        @Override
        public void onProviderEnabled(final String provider) {
            Log.debug("Location provider enabled.");
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            Log.debug("Location provider status changed.");
        }
    }

    //-------------------------------------------------------------------------
    private final AbstractMainApplication mainApp;

    private final DeviceLocationApi lowLevelProvider;

    private boolean isListeningToUpdates = false;

    private Location lastLocationIfAny;

    //-------------------------------------------------------------------------
    public AndroidUaGeoLocationProvider(final AbstractMainApplication mainApp) {
        if (mainApp == null) {
            throw new IllegalArgumentException();
        }
        this.mainApp = mainApp;

        // The low-level location API is pluggable:
        lowLevelProvider = new StandardLocationProvider();
    }

    //-------------------------------------------------------------------------
    @Override
    public WlLngLat getLngLatIfAny() {
        WlLngLat returnValue = null;

        // Reads the field once, so a concurrent disable cannot null it between the check and the
        // conversion; coordinates are narrowed to float, longitude first.
        final Location location = lastLocationIfAny;
        if (location != null) {
            returnValue = new WlLngLat(
                    (float) location.getLongitude(), (float) location.getLatitude());
        }

        return returnValue;
    }

    //-------------------------------------------------------------------------
    @Override
    public synchronized void setLocationTrackingEnablement(final boolean enable) {
        Log.trace((enable ? "Enabling" : "Disabling") + " location updates.");
        if (isListeningToUpdates == enable) {
            Log.trace("Location updates already " + (enable ? "Enabled" : "Disabled") + ".");
        } else {
            // The flag is set before the low-level call. On enable, the immediate last-known fix
            // then passes the check in handleLocationUpdated, since the lock is reentrant on this
            // thread. On disable, any later fix is dropped before the stored one is cleared.
            isListeningToUpdates = enable;
            lowLevelProvider.setLocationTrackingEnablement(enable);
            if (!enable) {
                lastLocationIfAny = null;
            }
        }
    }

    //-------------------------------------------------------------------------
    private synchronized void handleLocationUpdated(final Location location) {
        if (isListeningToUpdates) {
            lastLocationIfAny = location;
        }
    }

}
