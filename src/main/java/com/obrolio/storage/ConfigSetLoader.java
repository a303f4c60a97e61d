/*
 * Switches the app over to a new configuration set by dropping everything in the resource cache,
 * then logs the app id under the database group.
 */
package com.obrolio.storage;

import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.resources.ResourceCache;

/**
 * Makes a freshly deployed configuration set the one that is read.
 */
public class ConfigSetLoader {

    private static final String LOG_TAG = ConfigSetLoader.class.getName();

    /**
     * Called once the set is unzipped into its app folder: the cached strings, drawables and
     * styles are dropped, so the app's resources are read again from the new files.
     */
    public static void load(String appId) {
        ResourceCache.getInstance().clearExcept(null);
        // The app id is used only in this log line.
        Logger2.logGroup(LogGroup.DATABASE, LOG_TAG, "Configuration set loaded: " + appId);
    }
}
