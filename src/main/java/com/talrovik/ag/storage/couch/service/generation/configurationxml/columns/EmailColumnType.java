/*
 * Maps an email column's XML configuration onto CouchDB settings: an optional item limit, an
 * optional preset address, an edit flag and unique-inside references. The preset is normalised
 * before storage. The limit is copied as it is, and the references go to the inherited
 * addUniqueInside.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Configuration model for column type {@code email}.
 */
@Root(strict = false)
public class EmailColumnType extends DefaultColumnType {
    /**
     * Null when the element is absent, and stored as null.
     */
    @Element(name = "maxItems", required = false)
    protected Integer maxItems;
    @Element(name = "presetEmail", required = false)
    protected String presetEmail;
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    @ElementList(name = "uniqueInsideList", entry = "reference", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    /**
     * Constructor.
     */
    public EmailColumnType() {
        super("email");
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public String getPresetEmail() {
        return presetEmail;
    }

    public void setPresetEmail(String presetEmail) {
        this.presetEmail = presetEmail;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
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
        settings.put("maxItems", getMaxItems());
        // A null or blank preset becomes null; any other preset loses its leading and trailing
        // whitespace. For example, "  x  " becomes "x", and "   " becomes null.
        settings.put("presetEmail", StringUtils.isNotBlank(getPresetEmail()) ? getPresetEmail().trim() : null);
        // A missing element reads as false, so this key always holds true or false.
        settings.put("notEditable", isNotEditable());
        addUniqueInside(settings, getUniqueInsideList());

        return settings;
    }
}
