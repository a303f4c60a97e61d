/*
 * Assembles a DataTypeDefinition step by step. The constructor fixes its id, persistence and array
 * flag and installs empty lists. Each add method appends to those lists and returns the builder so
 * that calls can be chained.
 */
package com.talrovik.ag.storage.api.builder;

import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.definition.DataTypeDefinition;
import com.talrovik.ag.storage.api.setting.Setting;

import java.util.ArrayList;
import java.util.List;

public class DataTypeBuilder {

    private DataTypeDefinition definition;

    public DataTypeBuilder(boolean persistent, String id, boolean array) {
        definition = new DataTypeDefinition(persistent);
        definition.setId(id);
        // The lists must exist before any addField or addSetting call, since those append to them
        // directly through the definition's getters.
        definition.setFields(new ArrayList<DataField>());
        definition.setSettings(new ArrayList<Setting>());
        definition.setArray(array);
    }

    public DataTypeBuilder(boolean persistent, String id) {
        this(persistent, id, false);
    }

    public DataTypeBuilder addField(DataField field) {
        definition.getFields().add(field);
        return this;
    }

    public DataTypeBuilder addField(DataField.FieldType type, String name) {
        // Fields added this way are mandatory, because the flag becomes DataField's mandatory
        // value.
        return addField(type, name, true);
    }

    public DataTypeBuilder addField(DataField.FieldType type, String name, boolean validationRequired) {
        return addField(new DataField(type, name, validationRequired));
    }

    public DataTypeBuilder addSelectField(String name, List<String> options) {
        DataField field = new DataField(DataField.FieldType.SELECT, name);
        field.setOptions(options);
        return addField(field);
    }

    public DataTypeBuilder addSetting(Setting setting) {
        definition.getSettings().add(setting);
        return this;
    }

    /**
     * Returns the same live definition, so builder calls made after this still change it.
     */
    public DataTypeDefinition getDefinition() {
        return definition;
    }

}
