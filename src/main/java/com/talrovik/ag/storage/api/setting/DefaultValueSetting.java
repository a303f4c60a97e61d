package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.entity.Column;

import java.util.Arrays;

/**
 * Value class for default value settings.
 *
 */
public class DefaultValueSetting extends Setting {


    /**
     * Constructor.
     *
     * @param field setting name.
     * @param fieldSettingRequired whether setting is required
     * @param array whether setting array of filed settings
     * @param fields fields.
     */
    public DefaultValueSetting(String field, boolean fieldSettingRequired, boolean array, DataField... fields) {
        // The varargs are wrapped in a fixed-size list that writes through to the array.
        super(field, fieldSettingRequired, array, Arrays.asList(fields));
    }

    /**
     * Get default setting value.
     *
     * @param column table column for which value should be retrieved.
     * @return settings value.
     */
    public Object getDefaultValue(Column column) {
        // The value is looked up under the setting's name; it is null when the key is absent.
        return column.getSettings().get(getName());
    }

    @Override
    public boolean isValidation() {
        return false;
    }

    @Override
    public String getId() {
        return "defaultValue";
    }

}
