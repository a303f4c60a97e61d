/*
 * Holds the settings of an iBeacon column read from configuration XML by the Simple XML framework
 * and turns them into a settings map. The constructor passes the type name to the parent, and
 * getSettings builds a new map holding the not-editable flag, then lets the inherited
 * addUniqueInside add the unique-inside references.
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
 * With strict set to false, XML elements that match no field are ignored instead of failing the
 * read.
 */
@Root(strict = false)
public class IBeaconColumnType extends DefaultColumnType {

    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /**
     * Constructor.
     */
    public IBeaconColumnType() {
        super("iBeacon");
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

    /**
     * Returns notEditable. "False" is default value.
     * 
     * @return the notEditable
     */
    public boolean isNotEditable() {
        // Null, meaning the element was absent, yields false as well, with no unboxing exception.
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * Sets notEditable value
     * 
     * @param notEditable
     *            the notEditable to set
     */
    public void setNotEditable(final boolean notEditable) {
        this.notEditable = notEditable;
    }

    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration configuration) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("notEditable", isNotEditable());
        addUniqueInside(settings, getUniqueInsideList());
        return settings;
    }

}
