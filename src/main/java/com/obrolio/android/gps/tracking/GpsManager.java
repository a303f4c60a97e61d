/*
 * Wraps the platform LocationManager. Callers set listeners, providers and request options, then
 * call startTracking. Every fix the system delivers on the main looper goes to the update listener
 * and then to the change listener. Options take effect only at the next startTracking, because
 * they are read when the request is made. release drops the listeners and the manager, after which
 * start and stop no longer reach the system.
 */
package com.obrolio.android.gps.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.obrolio.android.gps.listeners.LocationChangeListener;
import com.obrolio.android.gps.listeners.LocationUpdateListener;

/**
 * Requests locations from the LocationManager for the configured providers and hands every fix
 * to the update and change listeners that are set.
 */
public class GpsManager implements LocationListener {
    private static final String logTag = "com.obrolio.android.gps.tracking.GpsManager";

    private LocationManager locationManager;
    private LocationUpdateListener updateListener;
    private LocationChangeListener changeListener;
    /**
     * GPS only by default; setProviders replaces the whole array rather than adding to it.
     */
    private String[] providers = { LocationManager.GPS_PROVIDER };
    /**
     * Used only in the debug log text, to tell which request failed.
     */
    private String requestTag;
    private long minInterval = 0;
    private float minDistance = 0;
    private boolean disableMinDistanceCheck = false;
    private boolean tracking = false;

    public GpsManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setUpdateListener(LocationUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public void setChangeListener(LocationChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setProviders(String[] providers) {
        this.providers = providers;
    }

    /**
     * Null values keep the defaults: every fix, whatever the distance or time since the last.
     */
    public void setRequestOptions(String requestTag, Integer minDistance, Long minInterval) {
        this.requestTag = requestTag;
        // Example: setRequestOptions("x", 50, null) asks for fixes at least 50 meters apart, with
        // no minimum time between them.
        this.minDistance = minDistance != null ? minDistance : 0;
        this.minInterval = minInterval != null ? minInterval : 0;
    }

    /**
     * The services' "single update" is gn:disableMinDistanceCheck: every fix is taken, whatever
     * the distance from the last; tracking goes on.
     */
    public void setSingleUpdate(boolean singleUpdate) {
        this.disableMinDistanceCheck = singleUpdate;
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * Providers that are missing or switched off are skipped; without permission nothing is
     * requested and tracking stays off.
     */
    @SuppressLint("MissingPermission")
    public void startTracking() {
        if (locationManager == null) {
            return;
        }
        for (String provider : providers) {
            try {
                // Each provider gets its own request with this same listener, so a single
                // removeUpdates in stopTracking cancels all of them.
                locationManager.requestLocationUpdates(provider, minInterval, disableMinDistanceCheck ? 0 : minDistance, this, Looper.getMainLooper());
                // Set once any one provider succeeds, so with providers [gps, network] and only
                // network accepted, isTracking still returns true.
                tracking = true;
            } catch (IllegalArgumentException | SecurityException e) {
                Log.d(logTag, "Cannot track " + provider + " (" + requestTag + "): " + e.getMessage());
            }
        }
    }

    public void stopTracking() {
        if (locationManager != null) {
            // removeUpdates drops every request made with this listener, whichever provider it was
            // for.
            locationManager.removeUpdates(this);
        }
        // Cleared even when release has already nulled the manager, so isTracking reads false
        // afterwards.
        tracking = false;
    }

    public void release() {
        // Nothing is removed from the system here; only stopTracking calls removeUpdates, and it
        // does nothing once the manager is null.
        updateListener = null;
        changeListener = null;
        locationManager = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Both listeners get the same Location object, the update listener first, and either may
        // be unset.
        if (updateListener != null) {
            updateListener.onLocationUpdated(location);
        }
        if (changeListener != null) {
            changeListener.onLocationChanged(location);
        }
    }

    /**
     * Status and enable or disable callbacks are ignored, so nothing here restarts tracking when a
     * provider comes back on.
     */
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
