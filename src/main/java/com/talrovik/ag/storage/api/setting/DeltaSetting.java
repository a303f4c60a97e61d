package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;

import java.util.List;

/**
 * Value class for delta settings.
 *
 */
public class DeltaSetting extends Setting {

    /**
     * Constructs setting with name, fields and required flag.
     *
     * @param name     setting name.
     * @param required is setting requiring filled settings entry.
     * @param array whether setting array of filed settings
     * @param fields   filled settings entry data fields.
     */
    public DeltaSetting(String name, boolean required, boolean array, List<DataField> fields) {
        // This is a plain descriptor with no validation logic.
        super(name, required, array, fields);
    }

    @Override
    public boolean isValidation() {
        return false;
    }

    @Override
    public String getId() {
        return "delta";
    }
}
