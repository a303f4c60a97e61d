package com.obrolio.android.gps.listeners;

import android.location.Location;

/**
 * Callback receiving each updated location; implementations get the Location object itself.
 */
public interface LocationUpdateListener {
    /**
     * Called to let listeners know that the location has been updated.
     * 
     * @param location the updated location
     */
    void onLocationUpdated(Location location);
}
