/*
 * Holds the selected key of an enumerated value together with a map of localized texts, and
 * round-trips itself through the shared JSON mapper. The localized text is looked up by the
 * application's current locale code, independently of which key is selected.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.HashMap;

public class DtEnum implements DtDataType {
    /**
     * Keyed by locale code, as read by getCurrentLocalizedValue.
     */
    private HashMap<String, String> enumList;
    private String currentKey;
    public static final String ENUM_VALUE = "value";
    public static final String ENUM_KEY = "key";
    public static final String ENUM_LIST = "valuesList";

    public DtEnum() {
    }

    public DtEnum(String value) {
        this.currentKey = value;
    }

    public String getCurrentKey() {
        return currentKey;
    }

    /**
     * Returns null when no list is set or the current locale code has no entry; with locale code
     * "de" it returns whatever is stored under "de".
     */
    public String getCurrentLocalizedValue() {
        String value = null;
        if (enumList != null) {
            value = enumList.get(ObrolioLauncherApplication.getLocaleCode());
        }
        return value;
    }

    public void setCurrentKey(String currentKey) {
        this.currentKey = currentKey;
    }

    public void setEnumList(HashMap<String, String> enumList) {
        this.enumList = enumList;
    }

    public HashMap<String, String> getEnumList() {
        return this.enumList;
    }

    /**
     * Returns the raw key, so an instance without a key returns null here.
     */
    @Override
    public String toString() {
        return getCurrentKey();
    }

    @SneakyThrows
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtEnum.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
