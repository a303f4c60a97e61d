/*
 * Maps a banking column definition read from XML into the settings map for the generated column.
 * getSettings writes maxItems (possibly null) and notEditable (false when absent). It then
 * delegates the uniqueInside entry to BaseColumnType.addUniqueInside, which turns each configured
 * reference into a category/item pair.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Banking column type.
 * 
 */
@Root(strict = false)
public class BankingColumnType extends DefaultColumnType {

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /**
     * Null when the element is absent; addUniqueInside then stores null under "uniqueInside"
     * rather than an empty list.
     */
    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    /** Default constructor. */
    public BankingColumnType() {
        super("banking");
    }

    /**
     * @return the uniqueInsideList
     */
    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    /**
     * @param uniqueInsideList
     *            the uniqueInsideList to set
     */
    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

    /**
     * @return the notEditable
     */
    public boolean isNotEditable() {
        return BooleanUtils.toBoolean(notEditable);
    }

    /**
     * @param notEditable
     *            the notEditable to set
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    /**
     * Max item count for column. 
     * @return the maxItems
     */
    public Integer getMaxItems() {
        return maxItems;
    }

    /**
     * @param maxItems
     *            the maxItems to set
     */
    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    /** {@inheritDoc} */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration config) {
        Map<String, Object> settings = new HashMap<String, Object>();
        // maxItems has no default, so an absent element puts null into the map.
        settings.put("maxItems", getMaxItems());
        settings.put("notEditable", isNotEditable());
        // For example, one reference with table T and column C becomes a list holding one map.
        // That map has "category" set to T formatted as an APPLICATION reference and "item" set to
        // C. A null or empty list stores null instead.
        addUniqueInside(settings, getUniqueInsideList());
        return settings;

    }

}
