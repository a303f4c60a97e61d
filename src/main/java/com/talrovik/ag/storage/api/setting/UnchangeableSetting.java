/*
 * Guards a setting against being changed, and never rejects a column value itself. The canInc flag
 * picks the mode. When it is false, any change throws COLUMN_SETTING_UNMODIFIED whether or not the
 * table is empty. When it is true, changes are allowed on an empty table and rejected with
 * DECREASE_SETTINGS_IN_NON_EMPTY_TABLE otherwise. A change means the old and new values are not
 * equal.
 */
package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.error.message.FormattedMessage;

import java.util.Collections;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Settings which should not be changed.
 *
 */
public class UnchangeableSetting extends ValidationSetting {

    private boolean canInc;

    /**
     * The single given field and the fixed "_root" target describe the whole setting value, and no
     * error message is set.
     */
    public UnchangeableSetting(boolean canInc, String name, boolean required, boolean array, DataField field) {
        super(
            name,
            required,
            array,
            Collections.singletonList(field),
            Collections.singletonList("_root"),
            null
        );
        this.canInc = canInc;
    }

    @Override
    public void validateChange(Table table, Column column, Object oldValue, Object newValue, boolean emptyTable) throws StorageException {
        // This check ignores isEnabled; and because isViolated is plain inequality, in a non-empty
        // table a raise is rejected just like a decrease.
        if (canInc && !emptyTable) {
            if (isViolated(oldValue, newValue)) {
                throw new StorageException(
                    StorageException.ErrorType.DECREASE_SETTINGS_IN_NON_EMPTY_TABLE,
                    new FormattedMessage(
                        "It is not possible to decrease setting limits of non-empty table. Table: {0}, column: {1}, setting: {2}",
                        table.getId(),
                        column.getField(),
                        getName()
                    ),
                    Pair.of("column", column.getField()),
                    Pair.of("setting", getName())
                );
            }
        } else if (!canInc && isViolated(oldValue, newValue)) {
            // Reached when canInc is false and the values differ; this holds for an empty table
            // too.
            throw new StorageException(
                StorageException.ErrorType.COLUMN_SETTING_UNMODIFIED,
                new FormattedMessage(
                    "It is not possible to change setting value. Table: {0}, column: {1}, setting: {2}",
                    table.getId(),
                    column.getField(),
                    getName()
                ),
                Pair.of("column", column.getField()),
                Pair.of("setting", getName())
            );
        }
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        return true; //column is not validated by this setting itself
    }

    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        // isEquivalent is overridden below to use plain equality, so this delegation does not loop
        // back through the base isEquivalent, which calls isViolated itself.
        return !isEquivalent(oldValue, newValue);
    }

    @Override
    public boolean isEquivalent(Object oldValue, Object newValue) {
        return ObjectUtils.equals(oldValue, newValue);
    }

    @Override
    public String getId() {
        return "unchangeable";
    }
}
