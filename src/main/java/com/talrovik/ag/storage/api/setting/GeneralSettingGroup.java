package com.talrovik.ag.storage.api.setting;

import java.util.Arrays;
import java.util.List;

import com.talrovik.ag.storage.api.definition.DataField;

/**
 * General setting group holding a list of {@link DataField}s.
 *
 */
public class GeneralSettingGroup extends Setting {

    /**
     * Default constructor.
     *
     * @param name name of the group
     * @param enabled whether the group is enabled
     * @param applyLastValue whether the last value is applied
     * @param fields group fields
     */
    public GeneralSettingGroup(String name, boolean enabled, boolean applyLastValue, List<DataField> fields) {
        super(name, enabled, applyLastValue, fields);
    }

    /**
     * Default constructor.
     *
     * @param name name of the group
     * @param enabled whether the group is enabled
     * @param applyLastValue whether the last value is applied
     * @param fields group fields
     */
    public GeneralSettingGroup(String name, boolean enabled, boolean applyLastValue, DataField... fields) {
        // The varargs form wraps the array in a fixed-size list backed by that array.
        this(name, enabled, applyLastValue, Arrays.asList(fields));
    }

    @Override
    public String getId() {
        return "general";
    }

    /**
     * The group brings its own fields, so the column does not need to supply any.
     */
    @Override
    public boolean requiresFields() {
        return false;
    }
}
