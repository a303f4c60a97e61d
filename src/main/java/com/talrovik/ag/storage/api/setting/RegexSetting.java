/*
 * Checks the whole column value, target "_root", against a regular expression held as the setting
 * value. Any change of the pattern counts as a violation.
 */
package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;

import java.util.Collections;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;

public class RegexSetting extends ValidationSetting {

    /**
     * @param name setting name
     * @param required whether setting is required
     * @param array whether settings support array of filed settings
     * @param errorMessage error message
     */
    public RegexSetting(String name, boolean required, boolean array, String errorMessage) {
        super(
            name,
            required,
            array,
            Collections.singletonList(new DataField(DataField.FieldType.TEXT, "_root")),
            Collections.singletonList("_root"),
            errorMessage
        );
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        // A null pattern accepts every value, and any value that is not a String is rejected
        // before the pattern is applied.
        if (settingValue == null) {
            return true;
        }
        if (!(columnValue instanceof String)) {
            return false;
        }
        // The pattern is compiled on each call and must match the entire string: "[0-9]+" accepts
        // "123" but not "a123". An invalid pattern throws PatternSyntaxException.
        return Pattern.matches((String) settingValue, (String) columnValue);
    }

    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        // ObjectUtils.equals treats two nulls as equal, so only a real difference in the pattern
        // is a violation.
        return !ObjectUtils.equals(oldValue, newValue);
    }

    @Override
    public String getId() {
        return "regexPattern";
    }

}
