/*
 * Maps an enum column's XML configuration onto CouchDB settings, storing each allowed key with its
 * localised labels. valuesToMap asks the GenerationConfiguration passed into getSettings for the
 * labels of each value's resource id. The edit flag and the unique-inside references are added
 * beside those labels.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Configuration model for column type {@code enum}.
 */
@Root(strict = false)
public class EnumColumnType extends DefaultColumnType {
    /**
     * Each entry pairs a stored key with the resource id used to look up its translations.
     */
    @ElementList(name = "valuesList", entry = "value", required = false)
    protected List<EnumKeyValue> valuesList;
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    @ElementList(name = "uniqueInsideList", entry = "reference", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    /**
     * Constructor.
     */
    public EnumColumnType() {
        super("enum");
    }

    public List<EnumKeyValue> getValuesList() {
        return valuesList;
    }

    public void setValuesList(List<EnumKeyValue> valuesList) {
        this.valuesList = valuesList;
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
        // valuesToMap never returns null, so this key always holds a map, which is empty when no
        // values are configured.
        settings.put("valuesList", valuesToMap(localizationProvider));
        settings.put("notEditable", isNotEditable());
        addUniqueInside(settings, getUniqueInsideList());

        return settings;
    }

    /**
     * Returns map of values (and their translations) for provided key.
     *
     * @param localizationProvider localization provider
     * @return map of values (and their translations) for provided key
     */
    private Map<String, Map<String, String>> valuesToMap(GenerationConfiguration localizationProvider) {
        Map<String, Map<String, String>> result = new HashMap<>();
        // An absent valuesList element gives an empty map.
        if (valuesList == null) {
            return result;
        }
        for (EnumKeyValue keyValue : valuesList) {
            // Because HashMap.put replaces earlier entries, a key that appears twice keeps the
            // labels of its last entry, and the order of the XML list is not kept. The provider's
            // labels map is stored as returned.
            result.put(keyValue.getKey(), localizationProvider.getLocalizedValues(keyValue.getResourceId()));
        }

        return result;
    }
}
