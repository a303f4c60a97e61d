package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.util.Lists;

/**
 * Value class for auto enter settings.
 *
 */
public class AutoEnterSetting extends Setting {

    /**
     * Constructs autoenter setting.
     *
     * @param name        setting name.
     * @param required    whether setting is required
     * @param firstField  referenced datafield.
     * @param secondField referenced datafield.
     */
    public AutoEnterSetting(String name, boolean required, DataField firstField, DataField secondField) {
        // This holds two referenced fields in order; Lists.listOf is assumed to keep the given
        // order.
        super(name, required, false, Lists.<DataField>listOf(firstField, secondField));
    }

    @Override
    public boolean isValidation() {
        return false;
    }

    @Override
    public String getId() {
        return "autoEnter";
    }
}
