/*
 * Checks that a column value keeps to a set number of decimal places by handing the check to
 * EntryValidator and turning its exceptions into a failed match. isViolated decides whether a
 * change of the limit itself is refused: lowering it, or setting one where none existed, counts as
 * a violation, while removing it does not.
 */
package com.talrovik.ag.storage.api.setting;

import java.util.Collections;

import com.talrovik.ag.storage.api.error.FailureException;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.validation.EntryValidator;

/**
 * Defined number of decimals in float fields.
 *
 */
public class DecimalPlacesSetting extends ValidationSetting {

    /**
     * Default constructor.
     *
     * @param errorMessage error message to be displayed on incorrect data entry
     */
    public DecimalPlacesSetting(String errorMessage) {
        super("decimalPlaces", false,false,  Collections.singletonList(new DataField(DataField.FieldType.INTEGER, "_root")), Collections.singletonList("_root"), errorMessage);
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        try {
            // The first target field is passed as text; any FailureException or StorageException
            // from the validator means the value does not fit the limit.
            EntryValidator.validateDecimal(getTargetFields().get(0).toString(), columnValue, settingValue);
        } catch (FailureException|StorageException e) {
            return false;
        }

        return true;
    }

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

        // A lower new limit is a violation: old 3, new 2 gives 3.compareTo(2) = 1, so true;
        // raising or keeping the limit is allowed.
        return toInteger(oldValue).compareTo(toInteger(newValue)) > 0;
    }

    @Override
    public String getId() {
        return "decimalPlaces";
    }
}
