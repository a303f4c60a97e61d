package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import com.talrovik.ag.storage.api.setting.enums.EnumValue;
import com.talrovik.ag.storage.api.setting.enums.EnumLookup;

/**
 * Replication options for filters action.
 * 
 */
public enum ReplicateFromServer implements EnumValue {

    /** Replicate all from server. */
    ALL("all"),
    /** Replicate none from server. */
    NONE("none"),
    /** Replicate filtered by table. */
    TABLE("table");

    /**
     * String representation of this enumeration value.
     */
    private final String value;

    /**
     * Initialize enumeration with string representation of this enumeration value.
     * 
     * @param value
     *            String representation of this enumeration value.
     */
    private ReplicateFromServer(String value) {
        // Each constant keeps the lowercase string used in configuration.
        this.value = value;
    }

    /**
     * Get string representation of this enumeration value.
     * 
     * @return String representation of this enumeration value.
     */
    @Override
    public String value() {
        return value;
    }

    /**
     * Find enumeration value from string representation of this value.
     * 
     * @param lookup
     *            String representation of enumeration value.
     * @return Enumeration matching string representation.
     */
    public static ReplicateFromServer fromValue(String lookup) {
        // Lookup goes by the lowercase string such as "table", not the constant name.
        return EnumLookup.fromValue(ReplicateFromServer.class, lookup, true);
    }
}
