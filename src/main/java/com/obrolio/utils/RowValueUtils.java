package com.obrolio.utils;

import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class RowValueUtils {

    /**
     * Get column value of specified row from table.
     * 
     * @param pos
     *            Row position in table.
     * 
     * @param rv
     *            Row values.
     * 
     * @param columnId
     *            Column Id to get value.
     * 
     * @return GnValue
     */
    public static GnValue getRowValue(int pos, DtRows rv, String columnId) {
        // An empty row list returns null rather than throwing. A pos outside the range still
        // throws.
        if (rv.getRows().size() == 0) {
            return null;
        }
        Map<String, GnValue> columns = rv.getRows().get(pos);

        if (columns != null) {
            GnValue result = null;

            // Compares keys one by one instead of using get, so null keys are skipped. The first
            // matching entry wins.
            for (Entry<String, GnValue> column : columns.entrySet()) {
                if (column.getKey() != null) {
                    if (column.getKey().equals(columnId)) {
                        result = column.getValue();
                        break;
                    }
                }
            }
            return result;
        }
        return null;

    }

    /**
     * Linear lookup of key in columnValues. Returns null when the map is null or has no matching
     * key, and the same when the key maps to null.
     */
    public static GnValue findValueByKey(Map<String, GnValue> columnValues, String key) {

        if (columnValues != null) {
            GnValue result = null;

            for (Entry<String, GnValue> column : columnValues.entrySet()) {
                if (column.getKey() != null) {
                    if (column.getKey().equals(key)) {
                        result = column.getValue();
                        break;
                    }
                }
            }
            return result;
        }
        return null;

    }

    /**
     * Set column value of specified row from table.
     * 
     * @param tableId
     *            Table Id.
     * 
     * @param rv
     *            Row values.
     * 
     * @param value
     *            Value to set to row.
     * 
     * @param addNewColumn
     *            Add new column to row if it not exist.
     * 
     * @return DtRows
     */
    public static DtRows setRowValue(String tableId, DtRows rv, GnValue value, boolean addNewColumn) {
        if (rv.getRows().size() == 0) {
            return rv;
        }
        // Rows are matched by the text value of their "_id" or "$tableId" column.
        Map<String, GnValue> columns = findRowByTableId(rv, tableId);
        if (columns == null) {
            return rv;
        }

        Iterator<Entry<String, GnValue>> iter = columns.entrySet().iterator();

        while (iter.hasNext()) {
            Entry<String, GnValue> column = iter.next();
            if (column.getKey().equals(value.getColumn_Id())) {
                // Replaces the value inside the existing entry, so the row map is changed in place
                // and rv is returned as the same object.
                column.setValue(value);
                return rv;
            }
        }
        // A new column is added only on request, and only when the value is non-null.
        if (addNewColumn && value.getValue() != null) {
            columns.put(value.getColumn_Id(), value);
        }
        return rv;
    }

    /**
     * Find row by table Id.
     * 
     * @param rv
     *            Row values.
     * 
     * @param tableId
     *            Table Id to find.
     * 
     * @return Map<String, GnValue>
     */
    public static Map<String, GnValue> findRowByTableId(DtRows rv, String tableId) {
        Map<String, GnValue> columns = null;

        Iterator<Map<String, GnValue>> rvIter = rv.getRows().iterator();

        while (rvIter.hasNext()) {
            columns = rvIter.next();
            Iterator<Entry<String, GnValue>> iter = columns.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, GnValue> column = iter.next();
                if (column.getKey().equals("_id")
                        || column.getKey().equals("$tableId")) {
                    // A column whose value is null is skipped before it is read as DtText.
                    if (column.getValue().getValue() != null) {
                        if (column.getValue().getValue(DtText.class).getText().equals(tableId)) {
                            return columns;
                        }
                    }
                }
            }
        }

        // Also returns null when there are no rows.
        return null;
    }
}
