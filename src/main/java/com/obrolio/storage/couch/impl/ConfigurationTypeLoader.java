/*
 * Builds the ConfigurationType for an application from a zipped bundle. The bundle bytes come from
 * the stored configuration set when one is found for the application. Otherwise they come from an
 * app asset named after the application with a .zip suffix. The bytes are then read as a zip and
 * parsed by ArchiveReader, and any failure along the way is printed and turns into a null result.
 */
package com.obrolio.storage.couch.impl;

import com.talrovik.ag.storage.api.entity.ConfigurationSet;
import com.talrovik.ag.storage.api.service.ConfigurationSetServiceImpl;
import com.talrovik.ag.storage.couch.service.generation.ArchiveReader;
import com.talrovik.ag.storage.couch.service.generation.GenerationLoader;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.talrovik.ag.storage.couch.service.generation.bundle.entry.ZipEntrySource;
import com.obrolio.ObrolioLauncherApplication;
import org.apache.commons.io.IOUtils;
import com.obrolio.storage.couch.ConfigurationSetStore;
import com.obrolio.storage.lookup.ConfigurationSetLookup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Loader for configuration Type
 *
 */
public class ConfigurationTypeLoader extends ConfigurationSetServiceImpl implements ConfigurationSetLookup {
    /**
     * The same store handed to the superclass, kept here so the configuration-set lookups can be
     * called directly.
     */
    ConfigurationSetStore configurationSetStore  = null;
    public ConfigurationTypeLoader(ConfigurationSetStore configurationStore) {
        super(configurationStore);
        configurationSetStore = configurationStore;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConfigurationSetId(String appName) {
        // Passes the call to the store without change.
        return configurationSetStore.getConfigurationSetId(appName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigurationType getConfigurationType(String appName) {
        ConfigurationType configurationType = null;
        try {
            ConfigurationSet configurationSet = configurationSetStore.getConfigurationById(appName);
            byte[] appBytes;
            InputStream inputStream;
            if (configurationSet != null) {
                appBytes = configurationSetStore.readAppNameBytes(configurationSet);
            }else{
                // Fallback for applications with no stored configuration set: for example, appName
                // "demo" opens the asset "demo.zip".
                inputStream = ObrolioLauncherApplication.getInstance().getApplicationContext().getAssets().open(
                        appName+".zip");
                appBytes =  IOUtils.toByteArray(inputStream) ;
            }
            GenerationLoader generationLoader = new ArchiveReader();
            ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(appBytes));

            // Only the configuration part of the loaded bundle is returned.
            configurationType = generationLoader.load(new ZipEntrySource(zipInputStream), false).getConfiguration();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return configurationType;
    }
}
