package com.talrovik.ag.storage.api.setting;

import java.util.Collections;
import java.util.List;

import com.talrovik.ag.storage.api.definition.DataField;

/**
 * Maximum value of a numeric field.
 *
 */
public class MaxValueSetting extends ValidationSetting {

    /**
     * Default constructor.
     *
     * @param name name of the setting
     * @param enabled whether the setting is enabled
     * @param targetFields list of fields where the setting is applied
     * @param errorMessage error message to be displayed on incorrect data entry
     * @param type type of the field to set the setting on
     *
     */
    public MaxValueSetting(String name, boolean enabled, List<String> targetFields, String errorMessage, DataField.FieldType type) {
        super(name, enabled, false, Collections.singletonList(new DataField(type, "_root")), targetFields, errorMessage);
    }

    /**
     * Sets the value to be checked against.
     *
     * @param value maximum value to be checked
     * @return this setting
     */
    public MaxValueSetting withValue(double value) {
        // Marks the value as a scalar before storing the double limit.
        setArray(false);
        setSettingValue(value);
        return this;
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        if(!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }

        // The threshold is parsed from its string form, so any numeric type is accepted.
        Double thresh = Double.valueOf(settingValue.toString());

        // A non-numeric column value fails the check. A value equal to the threshold passes.
        return isNumber(columnValue)
                && thresh >= Double.valueOf(columnValue.toString());
    }

    /**
     * Adding a limit or lowering the maximum is a violation. Raising or removing it is not.
     */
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

        return toDouble(oldValue).compareTo(toDouble(newValue)) > 0;
    }

    @Override
    public String getId() {
        return "maxValue";
    }
}
