/*
 * Callback for being told a location provider was enabled or disabled.
 */
package com.obrolio.android.gps.listeners;

public interface ProviderStateListener {
    void onProviderEnabled(String provider);

    void onProviderDisabled(String provider);
}
