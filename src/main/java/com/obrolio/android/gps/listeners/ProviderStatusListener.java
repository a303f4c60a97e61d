/*
 * Callback reporting a named provider's status code along with an extras bundle.
 */
package com.obrolio.android.gps.listeners;

import android.os.Bundle;

public interface ProviderStatusListener {
    void onProviderStatusChanged(String provider, int status, Bundle extras);
}
