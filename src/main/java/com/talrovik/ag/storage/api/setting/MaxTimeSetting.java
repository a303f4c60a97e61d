package com.talrovik.ag.storage.api.setting;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import com.talrovik.ag.storage.api.definition.DataField;

/**
 * The maximum time.
 *
 */
public class MaxTimeSetting extends ValidationSetting {

    /**
     * Default constructor.
     *
     * @param name name of the setting
     * @param enabled whether the setting is enabled
     * @param targetFields fields where the setting is applied
     * @param errorMessage error message to be displayed on incorrect data entry
     * @param type setting field type
     */
    public MaxTimeSetting(String name, boolean enabled, List<String> targetFields, String errorMessage, DataField.FieldType type) {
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

        // Only the UTC time of day is compared, and the date is dropped. 86400000 + 3600000 ms
        // becomes 3600000, which is 01:00.
        Long columnDate = (long)new DateTime(toLong(columnValue), DateTimeZone.UTC).getMillisOfDay();;
        Long settingDate = toLong(settingValue);

        return columnDate.compareTo(settingDate) <= 0;
    }

    /**
     * Adding a limit or moving it earlier is a violation. Moving it later or removing it is not.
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

        return toLong(oldValue).compareTo((toLong(newValue))) > 0;
    }

    @Override
    public String getId() {
        return "maxTime";
    }
}
