/*
 * Serves configuration set archives by passing the id straight to the provider's
 * getAppNameAttachment and returning its named stream unchanged.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.couch.repository.ConfigurationProvider;

public class ConfigurationSetServiceImpl implements ConfigurationSetService
{
    /**
     * Set once in the constructor and used for every lookup.
     */
    private final ConfigurationProvider configurationSetDao;


    public ConfigurationSetServiceImpl(final ConfigurationProvider configurationSetDao)
    {
        this.configurationSetDao = configurationSetDao;
    }


    @Override
    public NamedInputStream getConfigurationSetArchiveById(final String id)
    {
        // No checks on the id here, so a null or unknown id gives whatever the provider returns.
        return configurationSetDao.getAppNameAttachment(id);
    }
}
