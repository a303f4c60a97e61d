package com.talrovik.ag.storage.api.setting;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import com.talrovik.ag.storage.api.definition.DataField;

/**
 * The minimum date.
 *
 */
public class MinDateSetting extends ValidationSetting {

    /**
     * Default constructor.
     *
     * @param name name of the setting
     * @param enabled whether the setting is enabled
     * @param targetFields fields where the setting is applied
     * @param errorMessage error message to be displayed on incorrect data entry
     * @param type setting field type
     */
    public MinDateSetting(String name, boolean enabled, List<String> targetFields, String errorMessage, DataField.FieldType type) {
        super(name, enabled, false, Collections.singletonList(new DataField(type, "_root")), targetFields, errorMessage);
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        if(!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }

        if (!isNumber(columnValue)) {
            return false;
        }

        // The column value is cut to midnight UTC, so any time on the limit day passes. 1 Jan
        // 23:59 UTC becomes 1 Jan 00:00, which meets a limit of 1 Jan 00:00.
        Long columnDate = new DateTime(toLong(columnValue).longValue(), DateTimeZone.UTC).withTimeAtStartOfDay().getMillis();
        Long settingDate = toLong(settingValue);

        return settingDate.compareTo(columnDate) <= 0;
    }

    /**
     * Adding a limit or moving the minimum later is a violation, because it tightens it. Moving it
     * earlier or removing it is not.
     */
    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        if(oldValue == null && newValue == null) {
            return false;
        }

        if(oldValue == null) {
            return true;
        }

        if(newValue == null) {
            return false;
        }

        if(!isNumber(newValue)) {
            throw new IllegalArgumentException("new settingValue is not a number");
        }

        if(!isNumber(oldValue)) {
            throw new IllegalArgumentException("old settingValue is not a number");
        }

        return toLong(oldValue).compareTo(toLong(newValue)) < 0;
    }

    @Override
    public String getId() {
        return "minDate";
    }
}
