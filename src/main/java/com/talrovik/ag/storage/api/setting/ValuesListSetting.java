/*
 * Restricts column values to the entries of a list held as the setting value, and a null or empty
 * list allows any value. Numbers are compared by double value, so 1, 1L and 1.0 all match one
 * another. A change of the list is a violation when the new list drops an old entry, or when an
 * unrestricted list becomes restricted.
 */
package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;

import java.util.Collection;
import java.util.List;

/**
 * Value list validation setting.
 *
 */
public class ValuesListSetting extends ValidationSetting {

    /**
     * Values list setting constructor.

     * @param name setting name
     * @param required   whether data field is required
     *
     * @param filedSettings list of settings
     * @param targets    targets
     * @param settings error message
     */
    public ValuesListSetting(String name, boolean required, List<DataField> filedSettings, List<String> targets, String settings) {
        super(name, required, true, filedSettings, targets, settings);
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        // A setting value that is not a List throws ClassCastException here.
        List<Object> list = (List<Object>) settingValue;
        if (list == null || list.isEmpty()) {
            return true;
        }
        for (Object object : list) {
            if(valuesMatch(object, columnValue)){
                return true;
            }
        }
        return false;
    }

    private boolean valuesMatch(Object value1, Object value2) {
        // Comparing as doubles lets an Integer entry 2 match a Long column value 2L, which equals
        // alone would reject.
        if(value1 instanceof Number && value2 instanceof Number) {
            double v1 = ((Number) value1).doubleValue();
            double v2 =  ((Number) value2).doubleValue();
            return v1 == v2;
        }
        // Values that are not both numbers use the list entry's equals, so the text "1" does not
        // match the number 1.
        return value1.equals(value2);
    }

    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        // An empty old list meant no restriction, so any non-empty new list narrows what is
        // allowed; an empty new list lifts the restriction and never narrows it.
        if (isEmptyCollection(oldValue) && isEmptyCollection(newValue)) {
            return false;
        } else if (isEmptyCollection(oldValue)) {
            return true;
        } else if (isEmptyCollection(newValue)) {
            return false;
        } else {
            // Values that are neither null nor empty collections reach these checks, so a
            // non-collection value such as a String throws here.
            if (!(newValue instanceof Collection)) {
                throw new IllegalArgumentException("new settingValue is not a list");
            }

            if (!(oldValue instanceof Collection)) {
                throw new IllegalArgumentException("old settingValue is not a list");
            }

            Collection<Object> oldList = (Collection<Object>) oldValue;
            Collection<Object> newList = (Collection<Object>) newValue;

            // Every old entry must match some new entry: old [1, 2] and new [1.0, 3] leave 2
            // unmatched, which is a violation.
            for (Object oldItem : oldList) {
                boolean contains = false;
                for (Object newItem : newList) {
                    if (valuesMatch(oldItem, newItem)) {
                        contains = true;
                        break;
                    }
                }

                if (!contains) {
                    return true;
                }
            }

            return false;
        }
    }

    private boolean isEmptyCollection(Object o) {
        // A non-null value that is not a Collection counts as non-empty, which sends it on to the
        // type checks in isViolated.
        return (o == null) || (o instanceof Collection ? ((Collection) o).isEmpty() : false);
    }

    @Override
    public String getId() {
        return "valuesList";
    }

}
