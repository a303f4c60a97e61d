/*
 * Limits how many elements a list column value may hold. The check lives in the overridden
 * matches, while matchesValue always answers true; isViolated refuses a change that lowers the
 * limit or sets one where there was none. Unlike most settings here, the target field list is
 * empty.
 */
package com.talrovik.ag.storage.api.setting;

import java.util.Collections;
import java.util.List;

import com.talrovik.ag.storage.api.definition.DataField;

/**
 * Maximum number of array elements.
 *
 */
public class MaxItemsSetting extends ValidationSetting {

    /**
     * Default constructor.
     *
     * @param name name of the setting
     * @param enabled whether the setting is enabled
     * @param errorMessage error message to be displayed on incorrect data entry
     */
    public MaxItemsSetting(String name, boolean enabled, String errorMessage) {
        super(name, enabled, false, Collections.singletonList(new DataField(DataField.FieldType.INTEGER, "_root")),  Collections.emptyList(), errorMessage);
    }

    @Override
    public boolean matches(Object columnValue, Object settingValue) {
        // Null column or setting values throw rather than fail to match, so callers must handle
        // them before calling.
        if(columnValue == null) {
            throw new IllegalArgumentException("columnValue is null");
        }

        if(settingValue == null) {
            throw new IllegalArgumentException("settingValue is null");
        }

        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }

        // Any value that is not a List, an array included, never matches.
        if (!(columnValue instanceof List<?>)) {
            return false;
        }

        // Example: a three-element list with limit 3 gives 3 <= 3, true; a four-element list
        // fails.
        return ((List)columnValue).size() <= toLong(settingValue);
    }

    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        if(oldValue == null && newValue == null) {
            return false;
        }

        if(oldValue == null) {
            return true;
        }

        if(newValue == null) {
            return false;
        }

        if(!isNumber(newValue)) {
            throw new IllegalArgumentException("new settingValue is not a number");
        }

        if(!isNumber(oldValue)) {
            throw new IllegalArgumentException("old settingValue is not a number");
        }

        // Example: old 5, new 3 gives a positive compare, so the tighter limit is refused.
        return toLong(oldValue).compareTo(toLong(newValue)) > 0;
    }

    @Override
    public String getId() {
        return "maxItems";
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        return true;
    }
}
