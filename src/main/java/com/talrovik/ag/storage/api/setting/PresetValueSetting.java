package com.talrovik.ag.storage.api.setting;

import java.util.Collections;

import com.talrovik.ag.storage.api.definition.DataField;

/**
 * Presets the value of a target field.
 *
 */
public class PresetValueSetting extends Setting {

    /**
     * Stored for toString. The field that receives the preset.
     */
    private String targetField;

    /**
     * Default constructor.
     *
     * @param name name of the setting
     * @param enabled whether the setting is enabled
     * @param targetField field where the setting is applied
     * @param field field to be used as values
     */
    public PresetValueSetting(String name, boolean enabled, String targetField, DataField field) {
        // The single value field becomes the setting's only field.
        super(name, enabled, false, Collections.singletonList(field));
        this.targetField = targetField;
    }

    @Override
    public String toString() {
        return "PresetValueSetting{" +
                "targetField='" + targetField + '\'' +
                '}';
    }

    @Override
    public String getId() {
        return "presetValue";
    }

    @Override
    /**
     * Gets indicator, whether the setting requires fields.
     *
     * @return <code>true</code> if the setting requires fields; otherwise <code>false</code>
     */
    public boolean requiresFields() {
        return false;
    }
}
