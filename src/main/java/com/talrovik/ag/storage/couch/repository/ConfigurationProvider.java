/*
 * Looks up configuration sets by company id or by their own id, and reads a set's app-name
 * attachment either as bytes or as an open stream.
 */
package com.talrovik.ag.storage.couch.repository;

import com.talrovik.ag.storage.api.entity.ConfigurationSet;
import com.talrovik.ag.storage.api.entity.NamedInputStream;

import java.io.IOException;

/**
 * Interface which presents configuration provider.
 *
 */
public interface ConfigurationProvider {

    ConfigurationSet getConfiguration(String companyId);

    byte[] readAppNameBytes(ConfigurationSet configurationSet) throws IOException;

    ConfigurationSet getConfigurationById(String id);

    NamedInputStream getAppNameAttachment(String id);
}
