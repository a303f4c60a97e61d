/*
 * Fills derived values into row maps in place, one table column at a time. A column whose data
 * type id is dateTimeDiff gets the difference of two numeric row fields minus excluded spans. Any
 * other column gets its default value, but only where the row holds null or nothing.
 */
package com.talrovik.ag.storage.couch.service.enrich;

import com.talrovik.ag.storage.api.builder.ColumnCatalog;
import com.talrovik.ag.storage.api.setting.DefaultValueSetting;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.util.ColumnUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class DefaultRowEnricher implements RowEnricher {
    @Override
    public void enrich(Map<String, Object> row, Table table) {
        // Wraps the row so that one loop serves both a single row and many rows.
        enrichTable(Collections.singletonList(row), table);
    }

    public void enrichTable(Collection<Map<String, Object>> rows, Table table) {
        // Columns run in table order, so a diff column can read a field that an earlier column's
        // default has just filled.
        for (Column column : table.getColumns())
            enrichColumn(rows, column);
    }

    public void enrichColumn(Collection<Map<String, Object>> rows, Column column) {
        if ("dateTimeDiff".equals(column.getDataTypeDefinitionId())) {
            String fieldStart = (String) column.getSettings().get("fieldStart");
            String fieldEnd = (String) column.getSettings().get("fieldEnd");
            List exclude = (List) column.getSettings().get("exclude");
            for (Map<String, Object> row : rows) {
                Long value = dateTimeDiff(row.get(fieldStart), row.get(fieldEnd));
                if (value != null) {
                    // Each map entry in exclude names its own start and end fields, and its span
                    // is subtracted only when both are numbers. For example, start 1000, end 5000
                    // and a pause from 2000 to 2500 store 3500.
                    for (Object excludeItem : CollectionUtils.emptyIfNull(exclude))
                        if (excludeItem instanceof Map) {
                            Map excludeMap = (Map) excludeItem;
                            String xStart = (String) excludeMap.get("fieldStart");
                            String xEnd = (String) excludeMap.get("fieldEnd");
                            Long xValue = dateTimeDiff(row.get(xStart), row.get(xEnd));
                            if (xValue != null)
                                value -= xValue;
                        }
                }
                // Written even when null, so a missing or non-numeric start or end overwrites the
                // target field with null.
                row.put(column.getField(), value);
            }
        } else {
            Object defaultValue = computeColumnValue(column);
            if (defaultValue != null) {
                for (Map<String, Object> row : rows) {
                    //Is value null value will computed before save
                    if (row.get(column.getField()) == null) {
                        row.put(column.getField(), defaultValue);
                    }
                }
            }
        }
    }

    private Long dateTimeDiff(Object start, Object end) {
        if (start instanceof Number && end instanceof Number)
            return ((Number) end).longValue() - ((Number) start).longValue();
        else
            return null;
    }

    /**
     * Returns null when the catalog marks the data type as calculated or no default setting
     * exists, and enrichColumn then leaves the column untouched.
     */
    public Object computeColumnValue(Column column) {
        //Calculated columns will be computed before storing
        if (!ColumnCatalog.getColumn(column.getDataTypeDefinitionId()).isCalculated()) {
            DefaultValueSetting defaultValueSetting = ColumnUtil.getDefaultValueSetting(column);
            if (defaultValueSetting != null) {
                return defaultValueSetting.getDefaultValue(column);
            }
        }
        return null;
    }
}
