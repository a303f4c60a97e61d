package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.Collections;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.error.message.FormattedMessage;
import com.talrovik.ag.storage.api.definition.DataField;

/**
 * Column setting for excluding values based on a reference column. The setting value cannot be changed on a non-empty table.
 *
 */
public class RefExcludeSetting extends ValidationSetting {

    /**
     * Stored only. The check below does not read it.
     */
    private String refColumn;

    /**
     * Default constructor.
     *
     * @param refColumn reference column
     * @param name name of the setting
     * @param enabled whether the setting is enabled
     * @param field data field to apply the setting on
     */
    public RefExcludeSetting(String refColumn, String name, boolean enabled, DataField field) {
        // Unlike the other settings here, the third constructor argument is true.
        super(name, enabled, true, Collections.singletonList(field), Collections.singletonList("_root"), null);
        this.refColumn = refColumn;
        setEnabled(enabled);
    }

    @Override
    public void validateChange(Table table, Column column, Object oldOptions, Object newOptions, boolean tableEmpty) throws StorageException {
        // On a non-empty table, any change of value throws, compared with equals, where two nulls
        // count as equal. An empty table, or enabled set to true, allows any change.
        if(!isEnabled() && !tableEmpty && isViolated(oldOptions, newOptions)) {
            throw new StorageException(StorageException.ErrorType.COLUMN_SETTING_UNMODIFIED,
                    new FormattedMessage("It is not possible to change setting value of non-empty table. Table: {0}, column: {1}, setting: {2}",
                    table.getId(), column.getField(), getName()), Pair.of("column", column.getField()), Pair.of("setting", getName()));
        }
    }

    /**
     * Any difference between the old and new value counts as a violation.
     */
    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        return !isEquivalent(oldValue, newValue);
    }

    @Override
    public boolean isEquivalent(Object firstObject, Object secondObject) {
        return ObjectUtils.equals(firstObject, secondObject);
    }

    @Override
    public String getId() {
        return "refExclude";
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        // Entry values are never rejected here. Only changes to the setting itself are restricted.
        return true;
    }
}
