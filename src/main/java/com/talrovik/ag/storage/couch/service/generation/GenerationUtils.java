/*
 * Static helpers used during generation. They provide a three-way merge of string settings maps,
 * in-place remapping of category ids held in column settings, a check of whether a data type's
 * setting group refers to another definition, and a check of whether a table belongs to the main
 * user. The merge calls MergeContext.beforeMerge with all three maps before it reads
 * MergeContext.current() for its options.
 */
package com.talrovik.ag.storage.couch.service.generation;

import com.talrovik.ag.storage.api.definition.DataTypeDefinition;
import com.talrovik.ag.storage.api.setting.Setting;
import com.talrovik.ag.storage.api.context.MergeContext;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.util.Transformer2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class GenerationUtils {

    /**
     * Starts from a copy of left, or an empty map if left is null. For each key of right it writes
     * right's value, or center's value when right's is empty. A non-empty left value that differs
     * is kept only when the context preserves local values, and an equal one is left alone. Keys
     * that exist only in center are not added. Example with preserve-local off: left a=1, center
     * a=2 and right a empty gives a=2.
     */
    public static Map<String, String> mergeSettings(Map<String, String> left, Map<String, String> center,
        Map<String, String> right) {
        MergeContext.beforeMerge(left, center, right);

        Map<String, String> result = left != null ? new HashMap<>(left) : new HashMap<>();
        Map<String, String> centerValues = MapUtils.emptyIfNull(center);
        Map<String, String> rightValues = MapUtils.emptyIfNull(right);

        for (Map.Entry<String, String> item : rightValues.entrySet()) {
            String key = item.getKey();
            String leftValue = result.get(key);
            String centerValue = centerValues.get(key);
            // An empty right value becomes null, so the step below falls back to center.
            String rightValue = StringUtils.defaultIfEmpty(item.getValue(), null);

            // an existing value is replaced only when it differs and the context does not preserve it
            boolean replace = true;
            if (!StringUtils.isEmpty(leftValue)) {
                if (!leftValue.equals(rightValue)) {
                    MergeContext.Options options = MergeContext.current();
                    if (options != null && options.isPreserveLocal()) {
                        replace = false;
                    }
                } else {
                    replace = false;
                }
            }

            if (replace) {
                String value = StringUtils.isEmpty(rightValue) ? centerValue : rightValue;

                // If both right and center are empty, the key keeps whatever left had, so the
                // merge never clears a value.
                if (!StringUtils.isEmpty(value)) {
                    result.put(key, value);
                }
            }
        }

        for (Map.Entry<String, String> item : centerValues.entrySet()) {
            String key = item.getKey();
            String leftValue = result.get(key);
            String rightValue = rightValues.get(key);
        }

        return result;
    }

    /**
     * Re-map categories referenced by columns through the given mapper.
     *
     * @param columns columns whose reference settings are remapped
     * @param mapper  maps old category identifiers to new category identifiers
     */
    public static void remapCategories(List<Column> columns, Transformer2<String, String> mapper) {
        // Settings are changed in place, and a category is overwritten only when the mapper
        // returns a non-empty id, so an unmapped id stays as it was. Pointer columns keep the id
        // in the reference map, and assignment columns keep it in tableId.
        for (Column column : columns) {
            if ("pointer".equals(column.getDataTypeDefinitionId())) {
                @SuppressWarnings("unchecked")
                Map<String, String> reference = (Map<String, String>) column.getSettings().get("reference");

                String category = mapper.apply(reference.get("category"));
                if (StringUtils.isNotEmpty(category)) {
                    reference.put("category", category);
                }
            } else if ("assignment".equals(column.getDataTypeDefinitionId())) {
                String category = mapper.apply((String) column.getSettings().get("tableId"));

                if (StringUtils.isNotEmpty(category)) {
                    column.getSettings().put("tableId", category);
                }
            }

            // A uniqueInside that is null or empty skips this step; otherwise each of its entries
            // has its category remapped by the same rule.
            if (CollectionUtils.sizeIsEmpty(column.getSettings().get("uniqueInside"))) {
                continue;
            }

            @SuppressWarnings("unchecked")
            List<Map<String, String>> list = (List<Map<String, String>>) column.getSettings().get("uniqueInside");
            for (Map<String, String> item : list) {
                String category = mapper.apply(item.get("category"));

                if (StringUtils.isNotEmpty(category)) {
                    item.put("category", category);
                }
            }
        }
    }

    /**
     * Returns true only for pointer or assignment with the dataType group, or for counter with the
     * counterId group; any other pair, including an unknown type, gives false.
     */
    public static boolean isDataTypeReference(DataTypeDefinition dataType, Setting group) {
        if ("pointer".equals(dataType.getId())) {
            if ("dataType".equals(group.getName())) {
                return true;
            }
        } else if ("assignment".equals(dataType.getId())) {
            if ("dataType".equals(group.getName())) {
                return true;
            }
        } else if ("counter".equals(dataType.getId())) {
            if ("counterId".equals(group.getName())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isMainUserTable(Table table) {
        // A null company is treated as empty and gives false; the prefix check is case-sensitive.
        return org.apache.commons.lang3.StringUtils.defaultString(table.getCompany())
            .startsWith("mainUser");
    }
}
