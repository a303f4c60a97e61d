/*
 * Base receiver for Wi-Fi scan results: a subclass registers itself with the filter from
 * getIntentFilter and implements onWiFiStateReceived, which runs once for each scan-results
 * broadcast.
 */
package com.obrolio.android.wifilocationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/**
 * Reports each finished Wi-Fi scan.
 */
public abstract class WiFiBroadcastReceiver extends BroadcastReceiver {
    protected abstract void onWiFiStateReceived();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparing from the constant's side means an intent without an action just fails to
        // match; the intent's extras are not passed on to the callback.
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            onWiFiStateReceived();
        }
    }

    public IntentFilter getIntentFilter() {
        return new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    }
}
