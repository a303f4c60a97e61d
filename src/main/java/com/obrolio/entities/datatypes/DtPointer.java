/*
 * Represents a reference to another record as a map with an id entry and a value entry, plus the
 * referenced table and column kept in ordinary fields. The getters read the map entries, and
 * toString joins id and value for display.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.HashMap;

public class DtPointer extends HashMap<String, Object> implements DtDataType {
    private static final long serialVersionUID = -6223501037001153206L;

    public static final String ID = "id";
    public static final String VALUE = "value";

    /**
     * Held outside the map, so they are not among its entries.
     */
    private String referencedTable = null;
    private String referencedColumn = null;

    /**
     * Any stored object is converted with toString, so a numeric id 42 comes back as "42"; a
     * missing key gives null.
     */
    public String getId() {
        if (get(ID) != null) {
            return get(ID).toString();
        } else {
            return null;
        }
    }

    public void setId(String id) {
        put(ID, id);
    }

    public String getValueAsString() {
        if (get(VALUE) != null) {
            return get(VALUE).toString();
        } else {
            return null;
        }
    }

    /**
     * Returns the raw stored object, or null when there is no value entry.
     */
    public Object getObjectValue() {
        if (get(VALUE) != null) {
            return get(VALUE);
        } else {
            return null;
        }
    }

    public void setValue(Object value) {
        put(VALUE, value);
    }

    public String getReferencedTable() {
        return referencedTable;
    }

    public void setReferencedTable(String referencedTable) {
        this.referencedTable = referencedTable;
    }

    public String getReferencedColumn() {
        return referencedColumn;
    }

    public void setReferencedColumn(String referencedColumn) {
        this.referencedColumn = referencedColumn;
    }

    /**
     * An id of 7 and a value "Berlin" give "7 : Berlin"; a missing entry appears as the word null.
     */
    @Override
    public String toString() {
        try {
            return getId() + " : " + getValueAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }

    @SneakyThrows
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtPointer.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
