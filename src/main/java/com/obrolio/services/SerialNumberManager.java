/*
 * Obtains a device serial from the server, stores it in the app preferences and hands it to a
 * single callback; requestSerial starts the fetch, and the fetcher reports back through
 * onSerialReceived.
 */
package com.obrolio.services;

import android.os.Bundle;

import com.obrolio.services.address.SerialFetcher;
import com.obrolio.services.async.BundleCallback;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.utils.AgPreferences;

/**
 * Keeps the device serial number the server assigned. The serial is requested from the server
 * (SerialFetcher), stored in the preferences and sent with every user fetch; the listener gets it
 * as "ASYNC_SERIAL" in a Bundle.
 */
public class SerialNumberManager {

    private static final String PREF_KEY_SERIAL_NUMBER = "PREF_KEY_SERIAL_NUMBER";

    private BundleCallback listener;

    public SerialNumberManager(BundleCallback listener) {
        this.listener = listener;
    }

    /**
     * The stored serial, or "" while the server has assigned none.
     */
    public static String getSerialNumber() {
        return AgPreferences.getString(PREF_KEY_SERIAL_NUMBER, "");
    }

    /**
     * A serial is a non-empty run of letters, digits and dashes.
     */
    public static boolean isValidSerial(String serial) {
        // For example "AB-12" passes and "AB_12" fails because of the underscore; null fails
        // before the match is tried.
        return serial != null && serial.matches("[A-Za-z0-9-]+");
    }

    public void requestSerial() {
        // The fetcher gets this manager so that it can report the result back to it.
        new SerialFetcher(UrlBuilder.create("api/serial").build(), this).fetchSerial();
    }

    public void onSerialReceived(String serial) {
        // The serial is stored before the listener runs, so getSerialNumber already returns the
        // new value inside processFinish.
        AgPreferences.putString(PREF_KEY_SERIAL_NUMBER, serial);
        Bundle bundle = new Bundle();
        bundle.putString("ASYNC_SERIAL", serial);
        listener.processFinish(bundle);
    }
}
