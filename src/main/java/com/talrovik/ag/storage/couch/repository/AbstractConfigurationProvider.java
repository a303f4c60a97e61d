/*
 * Reads the app-name attachment of a ConfigurationSet through the injected AttachmentStore, either
 * fully into memory or as an open stream. It returns null whenever the set has no such attachment
 * or the store finds nothing.
 */
package com.talrovik.ag.storage.couch.repository;

import com.talrovik.ag.storage.api.entity.ConfigurationSet;
import com.talrovik.ag.storage.api.entity.NamedInputStream;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * Abstract implementation of configuration provider.
 *
 */
public abstract class AbstractConfigurationProvider implements ConfigurationProvider {

    private final AttachmentStore attachmentStore;

    public AbstractConfigurationProvider(AttachmentStore attachmentStore) {
        this.attachmentStore = attachmentStore;
    }

    @Override
    public byte[] readAppNameBytes(ConfigurationSet configurationSet) throws IOException {
        if (configurationSet.getAppNameAttachment() != null) {
            NamedInputStream inputStream = attachmentStore.getAttachment(configurationSet, configurationSet.getAppNameAttachmentName());

            if (inputStream == null) {
                return null;
            } else {
                try {
                    // Every chunk of the attachment is buffered in memory, and the stream is
                    // closed here even when toByteArray throws.
                    return IOUtils.toByteArray(inputStream);
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            }
        } else {
            return null;
        }
    }

    @Override
    public NamedInputStream getAppNameAttachment(String companyId) {
        ConfigurationSet configurationSet = getConfiguration(companyId);

        if (configurationSet != null && configurationSet.getAppNameAttachment() != null) {
            String attachmentName = configurationSet.getAppNameAttachmentName();
            // Unlike readAppNameBytes, this returns the stream still open, so the caller must
            // close it.
            return attachmentStore.getAttachment(configurationSet, attachmentName);
        } else {
            return null;
        }
    }
}
