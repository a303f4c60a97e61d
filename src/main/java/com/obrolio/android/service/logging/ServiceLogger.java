/*
 * Writes service messages to the Android log with the app's package name as a prefix, but only
 * after initialize has been called; earlier messages are dropped, not buffered.
 */
package com.obrolio.android.service.logging;

import android.content.Context;
import android.util.Log;

/**
 * Log of the device services. Messages are written to the Android log once initialized, tagged
 * with the app's package.
 */
public class ServiceLogger {
    private final String packageName;
    private boolean initialized = false;

    public ServiceLogger(Context context) {
        // The package name is read once here, so the logger keeps no reference to the context.
        this.packageName = context.getPackageName();
    }

    public void initialize() {
        initialized = true;
    }

    public void log(int priority, String tag, String msg) {
        if (initialized) {
            Log.println(priority, tag, packageName + ": " + msg);
        }
    }
}
