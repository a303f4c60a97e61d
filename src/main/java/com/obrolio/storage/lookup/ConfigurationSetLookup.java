package com.obrolio.storage.lookup;

import com.talrovik.ag.storage.api.service.ConfigurationSetService;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;

/**
 * API to create and save configuration set for provided application.
 *
 * @see ConfigurationSetService
 */
public interface ConfigurationSetLookup extends ConfigurationSetService {

    /**
     * Retrieves ConfigurationType by passed application id.
     *
     * @param appId application id
     * @return ConfigurationType object or null if configuration with specified id not found
     */
    ConfigurationType getConfigurationType(String appId);

    /**
     * Retrieves ConfigurationSet id for provided application name.
     *
     * @param appName application name
     * @return retrieved configuration set id
     */
    String getConfigurationSetId(String appName);
}
