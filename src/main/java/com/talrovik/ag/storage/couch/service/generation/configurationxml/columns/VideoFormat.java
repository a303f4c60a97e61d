package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.setting.enums.EnumValue;
import com.talrovik.ag.storage.api.setting.enums.EnumLookup;

/**
 * Video colum format enumeration definition.
 * 
 */
public enum VideoFormat implements EnumValue {

    /**
     * Format: MP4.
     */
    MP4("video/mp4");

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
    private VideoFormat(String value) {
        // Each constant keeps its MIME type string for storage.
        this.value = value;
    }

    /**
     * Get string representation of this enumeration value.
     * 
     * @return String representation of this enumeration value.
     */
    @Override
    public String value() {
        // This string is what gets stored in settings and matched by fromValue.
        return value;
    }

    /**
     * Find enumeration value from string representation of this value.
     * 
     * @param lookup
     *            String representation of enumeration value.
     * @return Enumeration matching string representation.
     */
    public static VideoFormat fromValue(String lookup) {
        // Lookup goes by the MIME string, not the constant name; the third argument's effect is
        // defined in EnumLookup.
        return EnumLookup.fromValue(VideoFormat.class, lookup, true);
    }
}
