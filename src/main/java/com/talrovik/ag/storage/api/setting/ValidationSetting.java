package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.error.message.FormattedMessage;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Base validation setting.
 *
 */
public abstract class ValidationSetting extends Setting {

    /**
     * setting values.
     */
    protected Object settingValue;

    /**
     * Targets.
     */
    protected List<String> targetFields;

    /**
     * Error message.
     */
    protected String errorMessage;

    /**
     * Constructs setting.
     *
     * @param settings    setting name.
     * @param field    whether setting is required.
     * @param array     whether setting array of filed settings
     * @param fields filled settings entry data fields.
     * @param targets targets fields.
     * @param errorMessage   error message.
     */
    public ValidationSetting(String settings, boolean field, boolean array, List<DataField> fields, List<String> targets, String errorMessage) {
        // Despite the parameter names, the first two arguments are the name and the required flag.
        super(settings, field, array, fields);

        this.targetFields = targets;
        this.errorMessage = errorMessage;
    }

    /**
     * Creates setting for serialization.
     */
    protected ValidationSetting() {
        // Used when settings are deserialized; targetFields stays null until it is populated.
        super();
    }
    /**
     * Check or migration changes.
     *
     * @param settingDiff setting migration to check
     */
    public void checkMigration(TableTemplate.SettingMigrationCheck settingDiff) throws StorageException {
        Column columnFrom = settingDiff._columnFrom;
        Object oldValue = settingDiff._settingFrom;
        Object newValue = settingDiff._settingTo;
        Table table = settingDiff._table;
        boolean emptyTable = settingDiff._emptyTable;

        // The forward direction is always checked. Some migrations also check the reverse
        // direction, which effectively demands equivalence.
        this.validateChange(table, columnFrom, oldValue, newValue, emptyTable);

        if (settingDiff._checkBothDirections) {
            this.validateChange(table, columnFrom, newValue, oldValue, emptyTable);
        }
    }

    /**
     * Check changes.
     *
     * @param table table
     * @param column column
     * @param oldValue settings old
     * @param newValue settings new
     * @param emptyTable empty Table
     */
    public void validateChange(Table table, Column column, Object oldValue, Object newValue, boolean emptyTable) throws StorageException {
        // Changes are restricted only when the table has data and the enabled flag is off.
        // setEnabled(true) bypasses the check entirely.
        if (!emptyTable && !isEnabled() && isViolated(oldValue, newValue)) {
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
    }

    /**
     * Are settings equivalent.
     *
     * @param oldValue old settings
     * @param newValue new settings
     */
    public boolean isEquivalent(Object oldValue, Object newValue) {
        // Two values are equivalent when neither direction tightens the setting. For a maximum
        // length, 10 versus 10 is equivalent, while 10 versus 20 is not.
        return !isViolated(oldValue, newValue) && !isViolated(newValue, oldValue);
    }

    /**
     * Whether changing the setting from the old to the new value violates its limits.
     *
     * @param oldValue old settings
     * @param newValue new settings
     */
    protected abstract boolean isViolated(Object oldValue, Object newValue);

    /**
     * Check whether the value matches the setting.
     *
     * @param columnValue column value.
     * @param settingValue setting value
     * @return matches or not.
     */
    protected abstract boolean matchesValue(Object columnValue, Object settingValue);

    /**
     * Getter for targetFields.
     *
     * @return value of targetFields
     */
    public List<String> getTargetFields() {
        return targetFields;
    }

    /**
     * Getter for settingValue.
     *
     * @return value of settingValue
     */
    public Object getSettingValue() {
        return settingValue;
    }

    /**
     * Setter for settingValue.
     *
     * @param settingValue setting values
     */
    public void setSettingValue(Object settingValue) {
        this.settingValue = settingValue;
    }

    /**
     * Tests whether the value matches the setting.
     *
     * @param columnValue column value.
     * @param settingValue setting value
     * @return matching result.
     */
    public boolean matches(Object columnValue, Object settingValue) {

        // Null values are rejected up front, so matchesValue never sees a null top-level value,
        // although map entries can still be null.
        if (columnValue == null) {
            throw new IllegalArgumentException("columnValue is null");
        }

        if (settingValue == null) {
            throw new IllegalArgumentException("settingValue is null");
        }

        // For list-valued columns, every element must match; an empty list passes.
        if (columnValue instanceof List) {
            for (Object value : ((List) columnValue)) {
                if (!matchesTarget(value, settingValue)) {
                    return false;
                }
            }
            return true;
        }

        return matchesTarget(columnValue, settingValue);
    }

    private boolean matchesTarget(Object value, Object settingValue) {
        // check if target is only root
        if (targetFields.size() == 1 && "_root".equals(targetFields.get(0))) {
            return matchesValue(value, settingValue);
        }

        if (!(value instanceof Map)) {
            return false; // column is not complex
        }

        Map<String, Object> map = (Map<String, Object>) value;
        // Every named target must match. A missing key passes null into matchesValue, and some
        // implementations throw on null.
        for (String tagetField : targetFields) {
            if (!matchesValue(map.get(tagetField), settingValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the object is a number.
     *
     * @param o object.
     * @return whether the object is a number.
     */
    protected boolean isNumber(Object o) {
        return o instanceof Number;
    }

    /**
     * Convert object to double.
     *
     * @param o object.
     * @return value as double, null otherwise.
     */
    protected Double toDouble(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : null;
    }

    /**
     * Like toLong, this truncates the value, and it may also overflow int for large values.
     */
    protected Integer toInteger(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : null;
    }

    @Override
    public boolean isValidation() {
        return true;
    }

    @Override
    public String toString() {
        return "AbstractValidationSetting{" +
                "targetFields=" + targetFields +
                ", errorMessage='" + errorMessage + '\'' +
                ", settingValue=" + settingValue +
                ", type=" + getId() +
                '}';
    }
}
