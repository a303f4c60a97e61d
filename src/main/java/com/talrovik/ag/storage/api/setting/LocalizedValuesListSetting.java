package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Localized values list validation setting.
 *
 */
public class LocalizedValuesListSetting extends ValidationSetting {

    /**
     * Localized values list setting constructor.
     * @param name setting name
     * @param required   whether data field is required
     * @param filedSettings list of settings
     * @param targets    targets
     * @param settings error message
     */
    public LocalizedValuesListSetting(String name, boolean required, List<DataField> filedSettings, List<String> targets, String settings) {
        // A localized list is a map keyed by value to its label; it is never an array setting.
        super(name, required, false, filedSettings, targets, settings);
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        Map<Object, String> map = (Map<Object, String>) settingValue;
        // An empty or missing map accepts every value, as ValuesListSetting does in that case.
        // The cast throws if the value is not a Map.
        return map == null || map.isEmpty() || map.containsKey(columnValue);
    }

    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        if (isEmptyMap(oldValue) && isEmptyMap(newValue)) {
            return false;
        } else if (isEmptyMap(oldValue)) {
            return true;
        } else if (isEmptyMap(newValue)) {
            return false;
        } else {
            if (!(newValue instanceof Map)) {
                throw new IllegalArgumentException("new settingValue is not a list");
            }

            if (!(oldValue instanceof Map)) {
                throw new IllegalArgumentException("old settingValue is not a list");
            }

            Set<Object> oldSet = ((Map<Object, String>)oldValue).keySet();
            Set<Object> newSet = ((Map<Object, String>)newValue).keySet();

            // Only the keys matter. A violation occurs when any old key is dropped, so adding keys
            // or changing labels is allowed.
            return !newSet.containsAll(oldSet);
        }
    }

    private boolean isEmptyMap(Object o) {
        // Non-map, non-null values are not counted as empty and reach the type checks below.
        return o == null || (o instanceof Map ? ((Map) o).isEmpty() : false);
    }

    @Override
    public String getId() {
        return "valuesListLocalized";
    }

}
