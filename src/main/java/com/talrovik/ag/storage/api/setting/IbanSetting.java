package com.talrovik.ag.storage.api.setting;

import java.util.List;

import org.iban4j.Iban4jException;
import org.iban4j.IbanUtil;

import com.talrovik.ag.storage.api.definition.DataField;

/**
 * Validates bank numbers based on IBAN.
 *
 */
public class IbanSetting extends ValidationSetting {

    /**
     * Default constructor.
     *
     * @param name name of the setting
     * @param enabled whether the setting is enabled
     * @param targetFields fields where the setting is applied
     * @param errorMessage error message to be displayed on incorrect data entry
     * @param fields fields to be used as values
     */
    public IbanSetting(String name, boolean enabled, List<String> targetFields, String errorMessage, List<DataField> fields) {
        super(name, enabled,false, fields, targetFields, errorMessage);
        setArray(true);
        // The setting value serves only as an enabling flag; matchesValue ignores it.
        setSettingValue(true);
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        // A null column value throws here from toString instead of failing the check.
        return isValidIban(columnValue.toString());
    }

    /**
     * Check if the IBAN is a valid IBAN.
     *
     * @param iban IBAN to be checked
     * @return <code>true</code>if the IBAN is valid; otherwise <code>false</code>
     */
    public static boolean isValidIban(String iban) {
        // All whitespace is removed first, so grouped input with spaces is judged the same as the
        // compact form. Any Iban4jException means the IBAN is invalid.
        try {
            // Replace all whitespace to check for validity of the IBAN
            IbanUtil.validate(iban.replaceAll("\\s+", ""));
            return true;
        } catch (Iban4jException e) {
            return false;
        }
    }

    @Override
    public String getId() {
        return "banking";
    }

    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        return false;
    }
}
