package com.obrolio.storage.couch;

import com.talrovik.ag.storage.couch.repository.ConfigurationProvider;

/**
 * Store functions for {@link ConfigurationSet} objects.
 *
 * @see AbstractConfigurationProvider
 */
public interface ConfigurationSetStore extends ConfigurationProvider {

    /**
     * Returns the configuration set id for an application name, or null when none is stored.
     */
    String getConfigurationSetId(String appName);
}
