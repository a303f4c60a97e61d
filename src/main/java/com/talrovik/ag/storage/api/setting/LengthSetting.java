/*
 * Checks that the text form of a column value has no more characters than the numeric limit held
 * in the setting value, which is described by a single INTEGER field named "_root". Any change of
 * that limit counts as a violation, whether it is raised, lowered, added or removed. Checks reach
 * matchesValue through ValidationSetting.matches, which rejects null inputs first.
 */
package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;

import java.util.Collections;
import java.util.List;

/**
 * Length setting.
 *
 */
public class LengthSetting extends ValidationSetting {

    /**
     * Length setting constructor.
     *
     * @param name     setting name.
     * @param required whether setting is required.
     * @param array     whether settings support array of filed settings
     * @param targets  target fields.
     * @param settings error message.
     */
    public LengthSetting(String name, boolean required, boolean array, List<String> targets, String settings) {
        super(name, required, array, Collections.singletonList(new DataField(DataField.FieldType.INTEGER, "_root")), targets, settings);
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }
        // The limit is compared as a long against the length of toString(); with limit 5, the
        // value "abcdef" gives 6 <= 5, which is false.
        return columnValue.toString().length() <= toLong(settingValue);
    }

    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        // Two nulls mean no limit before or after, so nothing changed; exactly one null means a
        // limit was added or removed, which counts as a change.
        if (oldValue == null && newValue == null) {
            return false;
        } else if (oldValue == null || newValue == null) {
            return true;
        } else {
            if (!isNumber(newValue)) {
                throw new IllegalArgumentException("new settingValue is not a number");
            }

            if (!isNumber(oldValue)) {
                throw new IllegalArgumentException("old settingValue is not a number");
            }

            // Any difference counts, so 10 to 20 is a violation here, while MaxLengthSetting flags
            // only decreases.
            return toLong(oldValue).compareTo(toLong(newValue)) != 0;
        }
    }

    @Override
    public String getId() {
        return "len";
    }

}
