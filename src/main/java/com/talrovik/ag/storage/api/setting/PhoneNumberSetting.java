package com.talrovik.ag.storage.api.setting;

import java.util.List;
import java.util.regex.Pattern;

import com.talrovik.ag.storage.api.definition.DataField;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Validates phone numbers. Either local or international format.
 *
 */
public class PhoneNumberSetting extends ValidationSetting {

    /**
     * Any letter, or any of , . * # ; / rejects the number, even if the earlier check accepted it.
     */
    private static final Pattern disallowedPattern = Pattern.compile("[A-Za-z,.*#;/]");

    /**
     * Default constructor.
     *
     * @param name name of the setting
     * @param enabled whether the setting is enabled
     * @param targetFields fields where the setting is applied
     * @param errorMessage error message to be displayed on incorrect data entry
     * @param fields fields to be used as values
     */
    public PhoneNumberSetting(String name, boolean enabled, List<String> targetFields, String errorMessage, List<DataField> fields) {
        super(name, enabled, false, fields, targetFields, errorMessage);
        setArray(true);
        // The setting value serves only as an enabling flag; matchesValue ignores it.
        setSettingValue(true);
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        // A null column value throws here from toString instead of failing the check.
        return isValidPhoneNumber(columnValue.toString());
    }

    /**
     * Checks if phone the number is a valid phone number, either local to Germany or international.
     *
     * @param number number to be checked
     * @return <code>true</code> if the number is correct; otherwise <code>false</code>
     */
    public static boolean isValidPhoneNumber(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // The input is checked with "DE" as the default region. A parse exception or a false result
        // gives false, and only then is the character check applied.
        try {
            if(!phoneUtil.isValidNumber(phoneUtil.parse(number, "DE"))) {
                return false;
            }

            return !disallowedPattern.matcher(number).find();
        } catch(NumberParseException e) {
            return false;
        }
    }

    @Override
    public String getId() {
        return "phoneNumber";
    }

    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        return false;
    }
}
