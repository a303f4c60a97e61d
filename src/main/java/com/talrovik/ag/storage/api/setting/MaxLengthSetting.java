/*
 * Applies the same length check as LengthSetting, but a change of limit counts as a violation only
 * when it tightens. Adding a limit where there was none fails, removing one passes, and a numeric
 * change fails only when the new limit is smaller.
 */
package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;

import java.util.Collections;
import java.util.List;

/**
 * Maximal column length validation setting.
 *
 */
public class MaxLengthSetting extends ValidationSetting {

    public MaxLengthSetting(String name, boolean required, boolean array, List<String> targets, String settings) {
        super(name, required, array, Collections.singletonList(new DataField(DataField.FieldType.INTEGER, "_root")), targets, settings);
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }
        return columnValue.toString().length() <= toLong(settingValue);
    }

    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        if (oldValue == null && newValue == null) {
            return false;
        } else if (oldValue == null) {
            return true;
        } else if (newValue == null) {
            return false;
        } else {
            if (!isNumber(newValue)) {
                throw new IllegalArgumentException("new settingValue is not a number");
            }

            if (!isNumber(oldValue)) {
                throw new IllegalArgumentException("old settingValue is not a number");
            }

            // Old 20 and new 10 give a positive compareTo, which is a violation; old 10 and new 20
            // give a negative result, which passes.
            return toLong(oldValue).compareTo(toLong(newValue)) > 0;
        }
    }

    @Override
    public String getId() {
        return "maxLen";
    }

}
