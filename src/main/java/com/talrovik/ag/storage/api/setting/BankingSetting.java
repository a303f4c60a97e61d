package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;

import java.util.List;

import org.iban4j.BicUtil;
import org.iban4j.Iban4jException;

public class BankingSetting extends ValidationSetting {

    /**
     * Constructs setting.
     *
     * @param name        setting name.
     * @param required    is setting requiring filled settings entry.
     * @param targets     targets fields.
     * @param errorMessage   error message.
     * @param fieldsCount filled settings entry data fields.
     */
    public BankingSetting(String name, boolean required, List<String> targets, String errorMessage, List<DataField> fieldsCount) {
        // Enabled is set to true so the change restriction is skipped, and the setting value is
        // fixed at TRUE so matches never fails its null check.
        super(name, required, false, fieldsCount, targets, errorMessage);
        setEnabled(true);
        setSettingValue(Boolean.TRUE);
    }

    public static boolean isValidBic(String bic) {
        try 
        {
            // Whitespace is stripped before validation, so "DEUT DE FF" is checked as "DEUTDEFF".
            // A null bic would throw.
            BicUtil.validate(bic.replaceAll("\\s+", ""));
        }
        catch (Iban4jException ex)
        {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        // Changes are never restricted.
        return false;
    }

    @Override
    public String getId() {
        return "banking";
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        // A null value becomes an empty string and fails validation.
        String bic = columnValue != null ? columnValue.toString() : "";
        return isValidBic(bic);
    }

}
