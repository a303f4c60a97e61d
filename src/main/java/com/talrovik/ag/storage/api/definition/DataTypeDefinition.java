/*
 * Holds a data type's id, fields and settings, plus a persistence flag fixed at construction and
 * an array flag. The query methods filter the field and setting lists into new lists and leave the
 * stored ones unchanged.
 */
package com.talrovik.ag.storage.api.definition;

import com.talrovik.ag.storage.api.setting.Setting;
import com.talrovik.ag.storage.api.setting.ValidationSetting;

import java.util.ArrayList;
import java.util.List;

public class DataTypeDefinition {

    private boolean array;
    private String id;
    /**
     * fields and settings start null and must be set before any of the query methods below is
     * called, as DataTypeBuilder does, because those methods iterate them without a null check.
     */
    private List<DataField> fields;
    private List<Setting> settings;
    private final boolean persistent;

    public DataTypeDefinition(boolean persistent) {
        this.persistent = persistent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<DataField> getFields() {
        return fields;
    }

    public void setFields(List<DataField> fields) {
        this.fields = fields;
    }

    public List<Setting> getSettings() {
        return settings;
    }

    public void setSettings(List<Setting> settings) {
        this.settings = settings;
    }

    /**
     * Types that are not persistent are calculated.
     */
    public boolean isCalculated() {
        return !persistent;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public List<DataField> getFieldsOfType(DataField.FieldType type) {
        List<DataField> list = new ArrayList<>();
        for (DataField field : fields) {
            if (field.getType() == type) {
                list.add(field);
            }
        }
        return list;
    }

    public List<String> getFieldNamesOfType(DataField.FieldType type) {
        List<String> list = new ArrayList<>();
        // Reuses getFieldsOfType, so names come back in field order and repeat if two fields of
        // the type share a name.
        for (DataField field : getFieldsOfType(type)) {
            list.add(field.getName());
        }
        return list;
    }

    public List<Setting> getSettingsByName(String name) {
        List<Setting> list = new ArrayList<>();
        for (Setting setting : settings) {
            // Matches on the setting's id and needs every setting to have a non-null id.
            if (setting.getId().equals(name)) {
                list.add(setting);
            }
        }
        return list;
    }

    public List<ValidationSetting> getFieldSettings() {
        // Sized to all settings as an upper bound, since at most that many can be validation
        // settings.
        List<ValidationSetting> list = new ArrayList<>(settings.size());
        for (Setting setting : settings) {
            if (setting instanceof ValidationSetting) {
                list.add((ValidationSetting) setting);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return "DataTypeDefinition{" + "id='" + id + '\'' + ", fields=" + fields + ", settings=" + settings + ", array=" + array + '}';
    }

}
