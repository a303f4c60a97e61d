/*
 * Lists the three thousands-delimiter options, each tied to the lowercase string that value
 * returns. fromValue maps that string back to a constant through EnumLookup.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.setting.enums.EnumLookup;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;

/**
 * Class which represents thousands delimiter usage configuration values
 * <p/>
 *
 */
public enum ThousandsDelimiter implements EnumValue {

    SHOW("show"), HIDE("hide"), ACCOUNT("account");

    private final String value;

    private ThousandsDelimiter(String value) {
        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }

    public static ThousandsDelimiter fromValue(String value) {
        return EnumLookup.fromValue(ThousandsDelimiter.class, value, true);
    }

}
