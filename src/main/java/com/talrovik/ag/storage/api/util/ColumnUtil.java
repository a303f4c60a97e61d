package com.talrovik.ag.storage.api.util;

import com.talrovik.ag.storage.api.builder.ColumnCatalog;
import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.definition.DataTypeDefinition;
import com.talrovik.ag.storage.api.setting.DefaultValueSetting;
import com.talrovik.ag.storage.api.setting.Setting;
import com.talrovik.ag.storage.api.setting.ValidationSetting;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Utility class for {@link Column}.
 *
 */
public class ColumnUtil {

    /**
     * Returns <b>true</b> if the passed setting is a root setting.
     *
     * @param setting    {@link Setting}
     * @return           true if the passed setting is  a root setting.
     * @throws           IllegalArgumentException.
     */
    public static boolean isRootSetting(Setting setting) {
        // A root setting has exactly one field, with id "_root"; two fields including "_root" do
        // not count.
        if (setting == null) {
            throw new IllegalArgumentException("setting is null");
        }
        if (setting.getFields() == null) {
            throw new IllegalArgumentException("setting.field is null");
        }
        return setting.getFields().size() == 1 && "_root".equals(setting.getFields().get(0).getName());
    }

    /**
     * Returns <b>true</b> if the passed setting is a root setting holding a boolean.
     *
     * @param setting    {@link Setting}
     * @return           true if the single root field of the setting is a boolean.
     */
    public static boolean isBooleanSetting(Setting setting) {
        return isRootSetting(setting) && DataField.FieldType.BOOLEAN.equals(setting.getFields().get(0).getType());
    }

    /**
     * Returns all group settings from {@code dataTypeDefinition}.
     *
     * @param dataTypeDefinition   data type definition
     * @return                     list of group settings
     * @throws                     IllegalArgumentException
     */
    public static List<ValidationSetting> getGroupSettings(DataTypeDefinition dataTypeDefinition) {
        if (dataTypeDefinition == null) {
            throw new IllegalArgumentException("dataTypeDefinition is null");
        }
        // Missing settings give an empty list rather than null.
        if (dataTypeDefinition.getSettings() == null) {
            return new ArrayList<>();
        }
        List<ValidationSetting> result = new ArrayList<>(dataTypeDefinition.getSettings().size());
        for (Setting setting : dataTypeDefinition.getSettings()) {
            if (setting.isValidation()) {
                // Every group setting is assumed to be a ValidationSetting; any other type throws
                // ClassCastException.
                result.add((ValidationSetting) setting);
            }
        }
        return result;
    }

    /**
     * Get default value setting from column.
     *
     * @param column  {@link Column}
     * @return        {@link DefaultValueSetting}
     */
    public static DefaultValueSetting getDefaultValueSetting(Column column) {
        // The definition is looked up without a null check, so an unknown id throws
        // NullPointerException. Only the first defaultValue setting is used, and an empty result
        // gives null.
        List<Setting> values =
            ColumnCatalog.getColumn(column.getDataTypeDefinitionId()).getSettingsByName("defaultValue");
        return CollectionUtils.isEmpty(values) ? null : (DefaultValueSetting) values.get(0);
    }

    /**
     * Performs specified action {@code action} for each column from {@code table} with specified field type
     * {@code fieldType}.
     *
     * @param entry       entry.
     * @param fieldType   {@link DataField.FieldType}
     * @param table       {@link Table}
     * @param action      action on entryes.
     * @throws            IllegalArgumentException.
     */
    public static void performOnEntry(
        Map<String, Object> entry,
        DataField.FieldType fieldType,
        Table table,
        Action action) {

        if (entry == null) {
            throw new IllegalArgumentException("entry is null");
        }
        if (fieldType == null) {
            throw new IllegalArgumentException("fieldType is null");
        }
        if (table == null || table.getColumns() == null) {
            throw new IllegalArgumentException("table or table columns is null");
        }
        if (action == null) {
            throw new IllegalArgumentException("action is null");
        }
        for (Column column : table.getColumns()) {
            // Columns that are absent from the entry or hold null are skipped. The entry is
            // modified in place.
            if (entry.get(column.getField()) != null) {
                entry.put(
                    column.getField(),
                    performOnColumn(entry.get(column.getField()), fieldType, column, action));
            }
        }
    }

    /**
     * Performs specified action {@code action} for each field from {@code column} which has specified field type
     * {@code fieldType}.
     *
     * @param columnValue  column value
     * @param fieldType    {@link DataField.FieldType}
     * @param column       {@link Column}
     * @param action       {@link Action}
     * @return             value
     * @throws             IllegalArgumentException.
     */
    public static Object performOnColumn(
        Object columnValue,
        DataField.FieldType fieldType,
        Column column,
        Action action) {

        if (columnValue == null) {
            throw new IllegalArgumentException("columnValue is null");
        }
        if (fieldType == null) {
            throw new IllegalArgumentException("fieldType is null");
        }
        if (column == null) {
            throw new IllegalArgumentException("column is null");
        }
        if (action == null) {
            throw new IllegalArgumentException("action is null");
        }
        DataTypeDefinition definition = ColumnCatalog.getColumn(column.getDataTypeDefinitionId());
        if (definition == null) {
            throw new IllegalArgumentException(
                "there is no data type definition with id = " + column.getDataTypeDefinitionId());
        }
        // Array columns must hold a List. Null elements are kept at their positions without an
        // action, so indexes stay aligned; for example [a, null, b] calls the action with index 0
        // and index 2 only.
        if (definition.isArray()) {
            if (!(columnValue instanceof List)) {
                throw new IllegalArgumentException("column value is not a list");
            }
            List<?> values = (List<?>) columnValue;
            List<Object> resultValues = new ArrayList<>(values.size());
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) != null) {
                    resultValues.add(performOnValue(
                        values.get(i),
                        fieldType,
                        definition,
                        column.getField(),
                        (long) i,
                        action));
                } else {
                    resultValues.add(null);
                }
            }
            return resultValues;
        } else {
            // Scalar columns pass a null index to the action.
            return performOnValue(columnValue, fieldType, definition, column.getField(), null, action);
        }
    }

    /**
     * Return unique keys. Time complexity is linear.
     * 
     * @param table   {@link Table}
     * @return        list of unique key groups.
     */
    public static Map<String, List<Column>> groupByUniqueKeys(Table table) {

        Map<String, List<Column>> uniqutKeysMap = new HashMap<>();
        for (Column column : table.getColumns()) {

            // Empty check 
            if (column.getUniqueKeys().isEmpty()) {
                continue;
            }

            // Check unique keys
            for (String uniqueKey : column.getUniqueKeys()) {

                // Check exists
                if (!uniqutKeysMap.containsKey(uniqueKey)) {
                    uniqutKeysMap.put(uniqueKey, new ArrayList<Column>());
                }

                // Add column
                uniqutKeysMap.get(uniqueKey).add(column);
            }
        }

        // Sort entities by field name      
        Map<String, List<Column>> result = new HashMap<>();
        for (Map.Entry<String, List<Column>> entry : uniqutKeysMap.entrySet()) {
            result.put(entry.getKey(), sortByField(entry.getValue()));
        }

        return result;
    }

    private static List<Column> sortByField(List<Column> columns) {
        // The list is sorted in place, so the grouping lists are reordered. A null field throws
        // NullPointerException.
        Collections.sort(columns, new Comparator<Object>() {

            @Override
            public int compare(Object o1, Object o2) {
                return compareColumns((Column) o1, (Column) o2);
            }

            public int compareColumns(Column left, Column right) {
                return left.getField().compareTo(right.getField());
            }
        });

        return columns;
    }

    @SuppressWarnings("unchecked")
    private static Object performOnValue(
        Object value,
        DataField.FieldType fieldType,
        DataTypeDefinition definition,
        String columnId,
        Long index,
        Action action) {

        List<String> fieldIds = definition.getFieldNamesOfType(fieldType);
        // A "_root" field type gives the whole value to the action, and its return value replaces
        // the value.
        if (fieldIds.size() == 1 && "_root".equals(fieldIds.get(0))) {
            return action.perform(value, columnId, index, "_root");
        }
        // For complex values the action results are discarded, and the original object is
        // returned, possibly changed by the action. A non-map value still calls the action once
        // per field with null.
        if (value instanceof Map) {
            Map<String, Object> complexValue = (Map<String, Object>) value;
            for (String fieldId : fieldIds) {
                action.perform(complexValue.get(fieldId), columnId, index, fieldId);
            }
        } else {
            for (String fieldId : fieldIds) {
                action.perform(null, columnId, index, fieldId);
            }
        }
        return value;
    }

    /**
     * Interface action performs some action on column value.
     */
    public interface Action {

        /**
         * Performs an action on column value.
         * 
         * @param fieldValue   field value to use in action
         * @param columnId     column id
         * @param index        index of array
         * @param fieldId      field id
         * @return             result of action, should usually be fieldValue.
         */
        Object perform(Object fieldValue, String columnId, Long index, String fieldId);
    }
}
