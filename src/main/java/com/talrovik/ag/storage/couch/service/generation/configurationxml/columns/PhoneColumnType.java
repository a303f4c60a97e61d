/*
 * Reads the XML configuration of a phone-number column and turns it into the settings map for that
 * column. Every element is optional. A missing notEditable reads as false through isNotEditable,
 * while missing strings, the list and the count stay null. getSettings copies the values into a
 * new map under fixed keys and adds the unique-inside references through the inherited
 * addUniqueInside.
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
 * Class which represents phone column type configuration
 * <p/>
 *
 */
@Root(strict = false)
public class PhoneColumnType extends DefaultColumnType {

    @Element(name = "presetName", required = false)
    private String presetName;

    @Element(name = "presetNumber", required = false)
    private String presetNumber;

    /**
     * Kept as a Boolean so an absent element stays null; isNotEditable maps both null and false to
     * false.
     */
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    @Element(name = "presetInfo", required = false)
    private String presetInfo;

    /**
     * Passes the key 'phoneNumbers' to DefaultColumnType for every phone column.
     */
    public PhoneColumnType() {
        super("phoneNumbers");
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

    public Integer getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * Builds a fresh map on each call. Nulls from absent elements are stored as values rather than
     * left out. presetNumber goes out under the key 'presetPhone', not under its element name.
     */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration config) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("notEditable", isNotEditable());
        addUniqueInside(settings, getUniqueInsideList());
        settings.put("maxItems", getMaxItems());
        settings.put("presetInfo", getPresetInfo());
        settings.put("presetName", getPresetName());
        settings.put("presetPhone", getPresetNumber());

        return settings;
    }

    public String getPresetInfo() {
        return presetInfo;
    }

    public void setPresetInfo(String presetInfo) {
        this.presetInfo = presetInfo;
    }

    public String getPresetName() {
        return presetName;
    }

    public void setPresetName(String presetName) {
        this.presetName = presetName;
    }

    public String getPresetNumber() {
        return presetNumber;
    }

    public void setPresetNumber(String presetNumber) {
        this.presetNumber = presetNumber;
    }

}
