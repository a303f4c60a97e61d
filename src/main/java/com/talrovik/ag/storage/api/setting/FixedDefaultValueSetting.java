package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.entity.Column;

/**
 * Default value setting with a fixed value.
 *
 */
public class FixedDefaultValueSetting extends DefaultValueSetting {

    private Object fixedValue;

    /**
     * Constructor.
     *
     * @param field - setting name.
     * @param fixedValue - fixed default value.
     * @param fields - data fields.
     */
    public FixedDefaultValueSetting(String field, Object fixedValue, DataField... fields) {
        // Neither required nor an array; the stored settings map is ignored in favor of the fixed
        // value.
        super(field, false, false, fields);
        this.fixedValue = fixedValue;
    }

    @Override
    public Object getDefaultValue(Column column) {
        return fixedValue;
    }

}
