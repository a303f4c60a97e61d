package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.util.Lists;

/**
 * Logical constraint between a start and an end date field.
 *
 */
public class LogicalDateConstraintSetting extends Setting {

    /**
     * Default constructor.
     *
     * @param name name of the group
     * @param enabled whether the group is enabled
     * @param start field which indicates start
     * @param end field which indicates end
     */
    public LogicalDateConstraintSetting(String name, boolean enabled, DataField start, DataField end) {
        // The start field comes first and the end field second.
        super(name, enabled, false, Lists.listOf(start, end));
    }

    @Override
    public String getId() {
        return "logicalDateConstraint";
    }

    @Override
    /**
     * Gets indicator, whether the setting requires fields.
     *
     * @return <code>true</code> if the setting requires fields; otherwise <code>false</code>
     */
    public boolean requiresFields() {
        // The start and end fields come from the constructor, so the column need not supply any.
        return false;
    }
}
