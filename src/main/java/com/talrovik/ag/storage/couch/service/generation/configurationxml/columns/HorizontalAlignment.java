package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.setting.enums.EnumLookup;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;

public enum HorizontalAlignment implements EnumValue {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    private final String value;

    /**
     * Matches LEFT's value, but nothing in this enum ties the two together; change both if either
     * changes.
     */
    public static final String DEFAULT = "left"; //NOSONAR

    HorizontalAlignment(final String value) {
        this.value = value;
    }

    /**
     * Getter method for value.
     * 
     * @return the value
     */
    @Override
    public String value() {
        return value;
    }

    /**
     * Return object created from string value.
     * 
     * @param value
     *            string value.
     * @return object created from string value.
     */
    public static HorizontalAlignment fromValue(final String value) {
        // The third argument to EnumLookup.fromValue is true here, unlike NumberSign.fromValue,
        // which passes none.
        return EnumLookup.fromValue(HorizontalAlignment.class, value, true);
    }

}
