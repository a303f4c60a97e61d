package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.util.Lists;

/**
 * Value class for date constraint settings.
 *
 */
public class DateConstraintSetting extends Setting {

    /**
     * Constructs date constraint setting.
     *
     * @param name        setting name.
     * @param required    whether setting is required
     * @param firstField  referenced data field.
     * @param secondField referenced data field.
     */
    public DateConstraintSetting(String name, boolean required, DataField firstField, DataField secondField) {
        // This holds two referenced date fields, compared in the order given.
        super(name, required, false, Lists.listOf(firstField, secondField));
    }

    @Override
    public boolean isValidation() {
        return false;
    }

    @Override
    public String getId() {
        return "fieldComparisonDateConstraint";
    }
}
