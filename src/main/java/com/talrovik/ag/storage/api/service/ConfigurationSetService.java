/*
 * Declares lookup of a configuration set archive stream by its id.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.NamedInputStream;

public interface ConfigurationSetService
{
    NamedInputStream getConfigurationSetArchiveById(final String id);
}
