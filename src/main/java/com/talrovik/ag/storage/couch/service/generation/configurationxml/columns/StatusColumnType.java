/*
 * Reads the XML configuration of a status column and builds its two-entry settings map.
 * notEditable reads as false when absent. preset is passed on as a nullable Boolean, so the map
 * can hold true, false or null for it.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Class which represents status column type configuration
 * <p/>
 *
 */
@Root(strict = false)
public class StatusColumnType extends DefaultColumnType {

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "preset", required = false)
    private Boolean preset;

    /**
     * Passes the key 'status' to DefaultColumnType.
     */
    public StatusColumnType() {
        super("status");
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    /**
     * Returns a new map on each call; its two keys match the XML element names.
     */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration config) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("notEditable", isNotEditable());
        settings.put("preset", getPreset());
        return settings;
    }

    public Boolean getPreset() {
        return preset;
    }

    public void setPreset(Boolean preset) {
        this.preset = preset;
    }

}
