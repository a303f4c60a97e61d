/*
 * Lists the picture formats a column may accept, each tied to its MIME type string. value returns
 * that string, and fromValue maps it back to a constant through EnumLookup.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.setting.enums.EnumLookup;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;

/**
 * Class which represents picture column type configuration stored mime types
 * <p/>
 *
 */
public enum PictureFormat implements EnumValue {

    JPEG("image/jpeg"),
    PNG("image/png");

    private final String value;

    private PictureFormat(String value) {
        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }

    public static PictureFormat fromValue(String value) {
        return EnumLookup.fromValue(PictureFormat.class, value, true);
    }

}
