package com.talrovik.ag.storage.api.setting;

import java.util.Collections;

import org.apache.commons.lang3.math.NumberUtils;

import com.talrovik.ag.storage.api.definition.DataField;

/**
 * Specifies whether data input should keep or discard leading zeroes.
 *
 */
public class KeepLeadingZeroesSetting extends ValidationSetting {

    /**
     * Always true, because only the constructor assigns it.
     */
    private final boolean keepZeroes;

    /**
     * Default constructor.
     *
     * @param errorMessage error message to be displayed on incorrect data entry
     */
    public KeepLeadingZeroesSetting(String errorMessage) {
        // Starts disabled and targets only the root field.
        super("keepLeadingZeroes", false, false, Collections.singletonList(new DataField(DataField.FieldType.INTEGER, "_root")), Collections.singletonList("_root"), errorMessage);
        this.keepZeroes = true;
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        // Null passes. Otherwise the text must be something NumberUtils can create: "007" and
        // "1.5e3" pass, "12a" fails.
        return columnValue == null ? true : NumberUtils.isCreatable(columnValue.toString());
    }

    @Override
    public String getId() {
        return "keepLeadingZeroes";
    }

    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        return false;
    }
}
