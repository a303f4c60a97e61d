/*
 * Maps a frequency column's XML configuration onto CouchDB settings, where the only entry is the
 * notEditable flag.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Configuration model for column type {@code frequency}.
 */
@Root(strict = false)
public class FrequencyColumnType extends DefaultColumnType {
    /**
     * Kept as a Boolean, so a missing element stays null, and isNotEditable reads that as false.
     * getSettings therefore always stores true or false.
     */
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /**
     * Constructor.
     */
    public FrequencyColumnType() {
        super("frequency");
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration localizationProvider) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("notEditable", isNotEditable());

        return settings;
    }
}
