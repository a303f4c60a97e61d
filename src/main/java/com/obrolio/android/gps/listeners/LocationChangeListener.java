package com.obrolio.android.gps.listeners;

import android.location.Location;

/**
 * Callback receiving each new location; implementations get the Location object itself.
 */
public interface LocationChangeListener {
    /**
     * Called to let listeners know that the location has been changed.
     * 
     * @param location the new location
     */
    void onLocationChanged(Location location);
}
