/*
 * Reads the XML configuration of a signature column and builds its settings map from three
 * optional elements. The two Boolean elements read as false when absent, through
 * Boolean.TRUE.equals. maxItems stays null when absent and goes into the map as null.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Signature column configuration representation.
 * <p/>
 * 
 */
@Root(strict = false)
public class SignatureColumnType extends DefaultColumnType {

    @Element(name = "replicate", required = false)
    protected Boolean replicate;

    /**
     * Kept as a Boolean so an absent element stays null; the getter still folds null and false
     * into false.
     */
    @Element(name = "remoteConfirmationEnabled", required = false)
    protected Boolean remoteConfirmationEnabled;

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    /**
     * Passes the key 'signature' to DefaultColumnType.
     */
    public SignatureColumnType() {
        super("signature");
    }

    public boolean isReplicate() {
        return Boolean.TRUE.equals(replicate);
    }

    public void setReplicate(boolean replicate) {
        this.replicate = replicate;
    }

    public boolean isRemoteConfirmationEnabled() {
        return Boolean.TRUE.equals(remoteConfirmationEnabled);
    }

    public void setRemoteConfirmationEnabled(boolean remoteConfirmationEnabled) {
        this.remoteConfirmationEnabled = remoteConfirmationEnabled;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * Each call returns a new map with exactly three entries, whose keys match the XML element
     * names.
     */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration config) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("replicate", isReplicate());
        settings.put("remoteConfirmationEnabled", isRemoteConfirmationEnabled());
        settings.put("maxItems", getMaxItems());

        return settings;
    }

}
