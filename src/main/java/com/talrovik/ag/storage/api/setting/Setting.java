package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;

import java.util.List;

/**
 * Abstract class for all settings.
 *
 */
public abstract class Setting {

    /**
     * Get unique setting identification string.
     */
    public abstract String getId();

    /**
     * Flag that disables the check of restricting changes.
     */
    private boolean enabled;

    /**
     * Name of setting.
     */
    private String name;

    /**
     * Data field of setting entry if present.
     */
    private List<DataField> fields;

    /**
     * Whether setting is required.
     */
    private boolean required;

    /**
     * Whether setting supports array of filed settings.
     */
    private boolean array;

    /**
     * Getter for name.
     *
     * @return value of name
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for fields.
     *
     * @return value of fields
     */
    public List<DataField> getFields() {
        return fields;
    }

    /**
     * Whether this is a validation setting.
     *
     * @return whether this is a validation setting.
     */
    public boolean isValidation() {
        return false;
    }

    /**
     * Getter for required.
     *
     * @return value of required
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * Constructs setting with name, fields and 'required' flag.
     *
     * @param name     setting name.
     * @param required is setting requiring data fields.
     * @param array     whether settings support array of filed settings
     * @param fields   filled settings entry data fields.
     */
    protected Setting(String name, boolean required, boolean array, List<DataField> fields) {
        // The array flag is stored but never read by toString or by any getter shown here.
        this.name = name;
        this.fields = fields;
        this.required = required;
        this.array = array;
    }

    /**
     * Creates setting for serialization.
     */
    protected Setting() {
    }

    @Override
    public String toString() {
        // The fields are printed through getFields so that a subclass override of that getter is
        // reflected.
        return "AbstractSetting{"
                       + "name='" + name + '\''
                       + ", fields=" + getFields()
                       + ", required=" + required
                       + '}';
    }

    /**
     * Convert object to long.
     *
     * @param o object.
     * @return value as long, null otherwise.
     */
    protected Long toLong(Object o) {
        // Any Number subtype is truncated toward zero, so 2.9 becomes 2. Non-numbers and null both
        // yield null, so callers must check isNumber first or risk unboxing a null.
        return o instanceof Number ? ((Number) o).longValue() : null;
    }

    /**
     * Whether the check of restricting changes is disabled.
     *
     * @return whether the check of restricting changes is disabled
     */
    public boolean isEnabled() {
        // Subclasses read this flag in validateChange; when true, the non-empty-table restriction
        // is skipped.
        return enabled;
    }

    /**
     * Sets whether the check of restricting changes is disabled.
     *
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    /**
     * Whether the column must supply the fields of this setting; settings that bring their own
     * fields return false.
     */
    public boolean requiresFields() {
        return true;
    }


}
