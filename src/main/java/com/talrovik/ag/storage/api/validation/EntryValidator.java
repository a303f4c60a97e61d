/*
 * Validates an entry map against a table's columns before it is stored, and normalises some values
 * in place. For each column, validateEntry checks presence, then validateColumnValue looks up the
 * column's data type definition and walks the value (list items, nested map keys, file objects)
 * down to per-field-type checks. It then applies the data type's validation settings and converts
 * numeric strings in number columns. Low-level type mismatches are signalled with FailureException
 * and wrapped into a StorageException that names the table and column; setting and decimal-place
 * violations raise StorageException directly. The entry map is changed: empty optional values are
 * removed and numeric strings become Doubles.
 */
package com.talrovik.ag.storage.api.validation;

import com.talrovik.ag.storage.api.builder.ColumnCatalog;
import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.definition.DataTypeDefinition;
import com.talrovik.ag.storage.api.setting.Setting;
import com.talrovik.ag.storage.api.setting.ValidationSetting;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.error.FailureException;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.error.StorageException.ErrorType;
import com.talrovik.ag.storage.api.error.message.FormattedMessage;
import com.talrovik.ag.storage.api.util.ColumnUtil;
import com.talrovik.ag.storage.couch.stream.AttachmentSource;
import com.talrovik.ag.storage.couch.service.generation.GenerationUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless; every member is static and the only shared field is the logger.
 */
public class EntryValidator {

    /** Logger used for this class. */
    protected static final Logger log = LoggerFactory.getLogger(EntryValidator.class);

    /**
     * Validates entry data against table.
     * 
     * @param entry
     *            entry data.
     * @param table
     *            table definition.
     * @param columns
     *            columns to validate.
     * @throws StorageException
     *             on validation error.
     */
    public static void validateEntry(Map<String, Object> entry, Table table, List<Column> columns) throws StorageException {
        // A null entry or table is a caller error and raises IllegalArgumentException instead of a
        // StorageException.
        if (entry == null) {
            throw new IllegalArgumentException("entry is null");
        }
        if (table == null) {
            throw new IllegalArgumentException("table is null");
        }
        // Only the columns passed in are visited, so entry keys with no matching column stay in
        // the map untouched.
        for (Column column : columns) {
            Object value = entry.get(column.getField());
            // Type and setting checks run before validateNumberColumn, so a numeric string has
            // already passed the type check when it is converted to a Double there.
            if (!isEmptyValue(value)) {
                validateColumnValue(value, column, table);
                validateNumberColumn(entry, column, table);
            } else if (column.isRequired()) {
                // The error carries the column field and the table id as extra pairs besides the
                // message.
                throw new StorageException(
                	ErrorType.ENTRY_COLUMN_VALUE_MISSED,
                	new FormattedMessage("Empty value in required column. Table: {0}, column: {1}", tableLabel(table), column.getField()),
                	Pair.of("column", column.getField()), Pair.of("tableId", table.getId())
                );
            } else {
                // Removing value of optional column
                entry.remove(column.getField());
            }
        }
    }

    /**
     * Null, whitespace-only strings, empty lists and empty maps count as empty; Boolean false and
     * 0 are not empty, so they satisfy a required column.
     */
    public static boolean isEmptyValue(Object value) {
        return value == null ||
                (value instanceof String && StringUtils.isBlank((String) value)) ||
                (value instanceof List && ((List<?>) value).isEmpty()) ||
                (value instanceof Map && ((Map<?, ?>) value).isEmpty());
    }

    /**
     * Validates value accepted by column data type and settings.
     * 
     * @param value
     *            column value.
     * @param column
     *            column definition.
     * @param table
     *            table definition.
     * @throws StorageException
     *             on validation error.
     */
    public static void validateColumnValue(Object value, Column column, Table table) throws StorageException {
        // The type check comes first, so a setting's matches only sees values of the right shape.
        validateValueType(value, column, table);
        validateSettings(value, column, table.getId());
    }

    private static void validateValueType(Object value, Column column, Table table) throws StorageException {
        // A missing definition means the column refers to an unknown data type id, a schema
        // problem, so it raises IllegalStateException instead of an entry error.
        DataTypeDefinition dataType = ColumnCatalog.getColumn(column.getDataTypeDefinitionId());
        if (dataType == null) {
            throw new IllegalStateException("there is no data type with id=" + column.getDataTypeDefinitionId());
        }
        try {
            validateMultiValue(
        	    value, column.isRequired(), dataType, dataType.getFields(), dataType.isArray(), column.getSettings()
            );
        } catch (FailureException exc) {
            // Any FailureException from the walk becomes one ENTRY_COLUMN_VALUE_INVALID error
            // naming the table, column and whole value; a StorageException from the decimal-places
            // check passes through unchanged.
            throw new StorageException(
        	    exc, ErrorType.ENTRY_COLUMN_VALUE_INVALID,
        	    new FormattedMessage(
        		    "Invalid column value. Table: {0}, column: {1}, value: {2}", tableLabel(table), column.getField(), value
        	    ), "column", column.getField()
            );
        }
    }

    public static void validateMultiValue(
            Object value, boolean required, DataTypeDefinition dataType, List<DataField> fields, boolean array, Map<String, Object> settings
    ) throws StorageException, FailureException {
        // Array types need a List, and each item is checked against the same field list. An empty
        // list passes here because the loop never runs, although validateEntry treats it as empty
        // before this point.
        if (array) {
            if (!(value instanceof List)) {
                throw new FailureException();
            }
            for (Object item: (List<?>) value) {
                validateNestedValue(item, required, dataType, fields, settings);
            }
        } else {
            validateNestedValue(value, required, dataType, fields, settings);
        }
    }

    private static void validateNestedValue(Object value, boolean required, DataTypeDefinition dataType, List<DataField> fields, Map<String, Object> settings)
            throws StorageException, FailureException {

        // A single field named _root means the type holds one plain value, so the value is checked
        // directly against that field; for a text type, "abc" is checked as TEXT.
        if (fields.size() == 1 && "_root".equals(fields.get(0).getName())) {
            validateNodeValue(value, required, fields.get(0), settings);
        } else if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;

            Pair<Boolean, DataField> fileNode = resolveFileNode(dataType, map, fields);
            // For audio and video the whole map is one file object, checked against the root FILE
            // field instead of key by key; if no such field exists, the value fails.
            if (fileNode.getLeft()) {
                DataField field = fileNode.getRight();
                if (field == null) {
                    throw new FailureException();
                }
                validateNodeValue(map, required, field, settings);
            } else {
                // Only keys present in the map are visited. A key that is not among the fields
                // fails, and a field with no key is not checked.
                for (String key: map.keySet()) {
                    DataField field = findNodeByName(key, fields);
                    if (field == null) {
                        throw new FailureException();
                    }
                    validateNodeValue(map.get(key), required, field, settings);
                }
            }
        } else {
            throw new FailureException();
        }
    }

    /**
     * The left value is true only for the audio and video data type ids. The right value is their
     * root FILE field or null, and it is always null when the left value is false.
     */
    private static Pair<Boolean, DataField> resolveFileNode(
            DataTypeDefinition dataType, Map<String, Object> map, List<DataField> fields
    ) {
        Boolean extendedFile = false;
        DataField field = null;
        String dataTypeId = dataType.getId();
        if ("audio".equals(dataTypeId) || "video".equals(dataTypeId)) {
            extendedFile = true;
            field = findRootFileNode(map, fields);
        }
        return Pair.of(extendedFile, field);
    }

    private static DataField findRootFileNode(Map<String, Object> map, List<DataField> fields) {
        for (DataField dataField: fields) {
            if ("_root".equals(dataField.getName()) && DataField.FieldType.FILE.equals(dataField.getType())) {
                return dataField;
            }
        }
        return null;
    }

    /**
     * Matches names exactly, case included, and returns the first match.
     */
    private static DataField findNodeByName(String name, Collection<DataField> fields) {
        for (DataField field: fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Validates value in node.
     * 
     * @param value
     *            current value.
     * @param required
     *            is required value for column.
     * @param node
     *            node definition.
     * @param settings
     *            column settings.
     * @throws StorageException
     *             if a decimal value violates the decimal places setting.
     * @throws FailureException
     *             if the value does not fit the node type.
     */
    private static void validateNodeValue(Object value, boolean required, DataField node, Map<String, Object> settings)
            throws StorageException, FailureException {
        // Blankness is judged on toString. A blank value fails only when the column is required
        // and the node is mandatory; otherwise it is accepted without any type check.
        if (value == null || StringUtils.isBlank(value.toString())) {
            if (required && node.isMandatory()) {
                throw new FailureException();
            }
        } else {
            // ANY and UNIT_PRESENTATION accept any non-blank value, and a field type not listed
            // here reaches default and raises IllegalStateException.
            switch (node.getType()) {
                case BOOLEAN: {
                    validateBoolean(value);
                    break;
                }
                case FILE: {
                    validateFile(value);
                    break;
                }
                case INTEGER: {
                    validateInteger(value);
                    break;
                }
                case MULTIPLE_SELECT: {
                    validateMultipleSelect(value, node);
                    break;
                }
                case DATE: {
                    validateDate(value);
                    break;
                }
                case TIME: {
                    validateTime(value);
                    break;
                }
                case SELECT: {
                    validateSingleSelect(value, node);
                    break;
                }
                case PASSWORD:
                case TEXT: {
                    requireString(value);
                    break;
                }
                case TWO_LEVEL_SELECT: {
                    validateTwoLevelSelect(value);
                    break;
                }
                case TIMESTAMP: {
                    validateTimestamp(value);
                    break;
                }
                case ANY:
                case UNIT_PRESENTATION: {
                    break;
                }
                case MAP: {
                    validateMap(value);
                    break;
                }
                case DECIMAL: {
                    // The node's toString serves as the field name in error messages, and the
                    // column's decimalPlaces setting, if present, limits the number of fraction
                    // digits.
                    validateDecimal(node.toString(), value, (settings == null) ? null : settings.get("decimalPlaces"));
                    break;
                }
                default: {
                    throw new IllegalStateException("unsupported field type: " + node.getType());
                }
            }
        }
    }

    /**
     * A two-level select must be a map whose category and item are both strings; other keys are
     * ignored.
     */
    private static void validateTwoLevelSelect(Object value) throws FailureException {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            requireString(map.get("category"));
            requireString(map.get("item"));
        } else {
            throw new FailureException();
        }
    }

    private static void validateFile(Object value) throws FailureException {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // A map with an id refers to a stored file and needs only a string id. Without an id
            // it is a new upload: it needs an Integer or Long timestamp, string filename and
            // uploadedBy, and an AttachmentSource under file.
            if (map.get("id") != null) {
                requireString(map.get("id"));
            } else {
                if (!(map.get("timestamp") instanceof Long) && !(map.get("timestamp") instanceof Integer)) {
                    throw new FailureException();
                }
                requireString(map.get("filename"));
                requireString(map.get("uploadedBy"));
                if (!(map.get("file") instanceof AttachmentSource)) {
                    throw new FailureException();
                }
            }
        } else {
            throw new FailureException();
        }
    }

    private static void validateMultipleSelect(Object value, DataField node) throws FailureException {
        if (value instanceof List) {
            for (Object item: (List<?>) value) {
                String str = toStringValue(item);
                // An empty option list accepts any string; otherwise each item, unwrapped if it is
                // an EnumValue, must equal one of the options.
                if (!node.getOptions().isEmpty() && !node.getOptions().contains(str)) {
                    throw new FailureException();
                }
            }
        } else {
            throw new FailureException();
        }
    }

    private static void validateTime(Object value) throws FailureException {
        // validateInteger runs first, so toLongValue never reaches its IllegalArgumentException.
        validateInteger(value);
        long val = toLongValue(value);
        // time of day in milliseconds must lie within one day
        if (val < 0 || 86400000L <= val) {
            throw new FailureException();
        }
    }

    private static void validateDate(Object value) throws FailureException {
        validateInteger(value);
        // The value is in epoch milliseconds and must fall on midnight UTC: 86400000 is
        // 1970-01-02T00:00Z and passes, while 86400001 fails.
        DateTime date = new DateTime(toLongValue(value), DateTimeZone.UTC);
        if (!date.equals(date.withTimeAtStartOfDay())) {
            throw new FailureException();
        }
    }

    /**
     * Any Integer or Long is accepted, with no range check.
     */
    private static void validateTimestamp(Object value) throws FailureException {
        validateInteger(value);
    }

    private static void validateSingleSelect(Object value, DataField node) throws FailureException {
        // Uses the same option rule as multiple select, applied to one value.
        String str = toStringValue(value);
        if (!node.getOptions().isEmpty() && !node.getOptions().contains(str)) {
            throw new FailureException();
        }
    }

    private static String toStringValue(Object value) throws FailureException {
        // An enum option is compared by its value() string, not by toString.
        if (value instanceof EnumValue) {
            return ((EnumValue) value).value();
        }
        return requireString(value);
    }

    /**
     * Returns the string so callers can compare it; any other type, null included, fails.
     */
    private static String requireString(Object value) throws FailureException {
        if (value instanceof String) {
            return value.toString();
        }
        throw new FailureException();
    }

    private static void validateMap(Object value) throws FailureException {
        if (!(value instanceof Map)) {
            throw new FailureException();
        }
    }

    private static void validateBoolean(Object value) throws FailureException {
        if (!(value instanceof Boolean)) {
            throw new FailureException();
        }
    }

    /**
     * Validates a decimal value, optionally against the decimal places setting.
     * 
     * @param decimalField name of the field that is being validated
     * @param value the value to validate
     * @param settingValue the decimal places setting, or null
     * @throws StorageException if the value has more decimal places than allowed
     * @throws FailureException if the value is not a valid decimal
     */
    public static void validateDecimal(String decimalField, Object value, Object settingValue) throws StorageException, FailureException {

	// Null and Number values count as decimal here. Any other value, such as a String, must look
	// numeric. The
	// pattern allows repeated minus signs and needs a signed exponent, so "1e5" fails while "1e+5"
	// passes.
	boolean valueIsTypeDecimal = value == null || value instanceof Number
                || value.toString().matches("[-]*[0-9]+(\\.[0-9]+)?([Ee][+-][0-9]+)?");

        // A null value skips both the decimal-places check and the length check and passes.
        if (valueIsTypeDecimal && value != null) {
            Double dValue = (value instanceof Number) ? ((Number) value).doubleValue() : Double.valueOf(value.toString());

            if (settingValue != null) {
                // The decimal-places limit is checked before the digit count, so a value that
                // breaks both reports the places error.
                validateDecimalPlaces(decimalField, value, settingValue, dValue);
            }

            // Digits are counted without sign or point, keeping at most 15 fraction digits. For
            // example, 123.45 gives "12345", which has length 5 and passes. A value below 1 is
            // allowed one extra digit for its leading 0, so 0.123456789012345, which gives 16
            // digits, still passes.
            String valueStr = new DecimalFormat("#.###############").format(Math.abs(dValue));
            int length = valueStr.replace(".", "").length();
            valueIsTypeDecimal = length <= 15 ||
                    (length == 16 && (Math.abs(dValue) < 1.0));
        }

        if (!valueIsTypeDecimal) {
            throw new FailureException();
        }
    }

    private static void validateDecimalPlaces(String decimalField, Object value, Object settingValue, Double dValue)
            throws StorageException {
        try {
            // A setting that is not an integer string throws NumberFormatException; this is logged
            // and the places check is skipped instead of failed.
            int decimalPlaces = Integer.parseInt(settingValue.toString());
            String str = value.toString();

            /* convert scientific notation to decimal for counting decimal places */
            if (str.toUpperCase().contains("E")) {
                // Text such as 1.0E-5 becomes 0.00001, so the digits after the point can be
                // counted.
                str = new DecimalFormat("#.###############").format(dValue);
            }

            // With a limit of 0 the text must contain no point at all, so Integer 5 passes while
            // Double 5.0, whose text is "5.0", is rejected.
            if (decimalPlaces == 0) {
                if (str.contains(".")) {
                    throw new StorageException(ErrorType.ENTRY_COLUMN_VALUE_INVALID,
                            new FormattedMessage("Column value is not accepted by the setting: SETTING_NAME_NUMBER_DECIMAL_PLACES, value: {0}, setting value: {1}",
                                    dValue.toString(), settingValue));
                }
            } else {
                // countDecimalPlaces returns the number of digits after the point, so "1.234"
                // gives 3 and fails a limit of 2. Text with no point gives 0 because
                // DecimalFormatting's strategy is fixed to DoesNotExceed.
                if (DecimalFormatting.countDecimalPlaces(settingValue, dValue, str) > decimalPlaces) {
                    throw new StorageException(ErrorType.ENTRY_COLUMN_VALUE_INVALID,
                            new FormattedMessage(
                                    "Column value is not accepted for field {0} by the setting: SETTING_NAME_NUMBER_DECIMAL_PLACES, value: {1}, setting value: {2}",
                                    decimalField.toString(), dValue.toString(), settingValue));
                }
            }
        } catch (NumberFormatException nfe) {
            // The error is only logged, so the entry is accepted without the places check.
            log.error("Decimal Setting Validation Was Invalid:" + nfe.getMessage());
        }
    }

    private static void validateInteger(Object value) throws FailureException {
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new FailureException();
        }
    }

    /**
     * Widens Integer to Long; every caller checks with validateInteger first.
     */
    private static Long toLongValue(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (!(value instanceof Long)) {
            throw new IllegalArgumentException("value is not integer or long");
        }
        return (Long) value;
    }

    /**
     * Checks the settings of the data type's group. A setting's own fixed value takes precedence
     * over the column's value stored under the setting name.
     */
    public static void validateSettings(Object value, Column column, String tableId) throws StorageException {
        DataTypeDefinition dataType = ColumnCatalog.getColumn(column.getDataTypeDefinitionId());
        Map<String, Object> columnSettings = column.getSettings();
        List<ValidationSetting> settings = ColumnUtil.getGroupSettings(dataType);
        // Check values in setting groups
        for (ValidationSetting setting: settings) {
            Object settingValue;
            if (setting.getSettingValue() != null) {
                settingValue = setting.getSettingValue();
            } else {
                settingValue = columnSettings.get(setting.getName());
            }
            // An empty setting value is skipped unless the setting is required, which is a schema
            // error and raises IllegalStateException.
            if (!isEmptyValue(settingValue)) {
                // A boolean setting set to false counts as switched off and is not evaluated.
                if (!isFalseBooleanSetting(settingValue, setting)) {
                    validateSettingValue(value, setting, settingValue, column.getField(), tableId);
                }
            } else if (setting.isRequired()) {
                throw new IllegalStateException(String.format("no value for required setting with name '%s' related to column '%s'", setting.getName(), column.getField()));
            }
        }
    }

    private static boolean isFalseBooleanSetting(Object value, Setting setting) {
        return ColumnUtil.isBooleanSetting(setting) && Boolean.FALSE.equals(value);
    }

    private static void validateSettingValue(Object value, ValidationSetting setting, Object settingValue, String field, String tableId) throws StorageException {
        // The error carries the setting name, the setting value and the column value as pairs, so
        // callers can report which rule rejected the value.
        if (!setting.matches(value, settingValue)) {
            throw new StorageException(
            	ErrorType.ENTRY_COLUMN_VALUE_INVALID,
            	new FormattedMessage(
            		"Column value is not accepted by the setting. Table: {0}, column: {1}, setting: {2}, value: {3}, setting value: {4}",
            		tableId, field, setting.getName(), value, settingValue
            	), Pair.of("column", field), Pair.of("setting", setting.getName()),
            	Pair.of("settingValue", settingValue), Pair.of("columnValue", value)
            );
        }
    }

    private static String tableLabel(Table table) {
        // Main user tables are labelled by id, other tables by name.
        return GenerationUtils.isMainUserTable(table) ? table.getId() : table.getName();
    }

    /**
     * Validates the value of <code>number</code> column entry.
     */
    private static void validateNumberColumn(Map<String, Object> entry, Column column, Table table) throws StorageException {
        // Only columns of the number data type are normalised; all other columns return at once.
        if (column.getDataTypeDefinitionId().equals("number")) {
            Object value = entry.get(column.getField());
            // Columns whose natural setting is true keep their value as it is, whatever its type.
            if (column.getSettings() != null && Boolean.TRUE.equals(column.getSettings().get("natural"))) {
                return;
            }
            try {
                // BigDecimal parses strings such as "12.50" and "1e5" and throws on "abc". "1e400"
                // parses but becomes infinite as a double and is rejected.
                if (value instanceof String) {
                    Double numberValue = new BigDecimal(value.toString()).doubleValue();
                    if (numberValue.isInfinite() || numberValue.isNaN()) {                    
            		throw new NumberFormatException();
                    }
                    // The Double replaces the string in the entry. With DecimalFormatting.strategy
                    // fixed to DoesNotExceed, isExactStrategy is false, so the Double is the value
                    // that stays stored.
                    entry.put(column.getField(), numberValue);
                    if (DecimalFormatting.isExactStrategy()) {
            		Object newValue = DecimalFormatting.formatValue(table, column.getField(), numberValue);
            		entry.put(column.getField(), newValue);		
                    }
                } else if (value instanceof Double) {
                    // A Double is checked but kept unchanged; Integer, Long and other types pass
                    // untouched.
                    Double numberValue = (Double) value;
                    if (numberValue.isInfinite() || numberValue.isNaN()) {
            		throw new NumberFormatException();
                    }
                }
            } catch (NumberFormatException nfe) {
                // NumberFormatException, whether thrown by BigDecimal or for an infinite result,
                // becomes ENTRY_COLUMN_VALUE_INVALID with the column and the original value.
                throw new StorageException(
                	nfe, ErrorType.ENTRY_COLUMN_VALUE_INVALID,
                	new FormattedMessage(
                		"Value is not a number. Table: {0}, column: {1}, value: {2}",
                		tableLabel(table), column.getField(), value
                	), Pair.of("column", column.getField()), Pair.of("value", value)
                );
            }
        }
    }

}
