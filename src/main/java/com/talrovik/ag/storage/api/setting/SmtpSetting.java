package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.builder.ColumnCatalog;
import com.talrovik.ag.storage.api.definition.DataField;

import java.util.List;

/**
 * Validation setting for smtp object.
 *
 */
public class SmtpSetting extends ValidationSetting {

    /**
     * Constructs smtp setting.
     *
     * @param name        setting name.
     * @param required    is setting requiring data fields.
     * @param targets     targets fields.
     * @param settings    error message.
     * @param fieldsCount filled settings entry data fields.
     */
    public SmtpSetting(String name, boolean required, List<String> targets, String settings, List<DataField> fieldsCount) {
        // SMTP settings are never arrays; the setting name selects which catalog is checked in
        // matchesValue.
        super(name, required, false, fieldsCount, targets, settings);
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        // The value is checked against the catalog chosen by the setting name, not against
        // settingValue, which is ignored.
        String name = getName();
        if ("port".equals(name)) {
            return ColumnCatalog.smtpPorts.contains(columnValue);
        }
        if ("ssl".equals(name)) {
            return ColumnCatalog.sslModes.contains(columnValue);
        }
        if ("auth".equals(name)) {
            return ColumnCatalog.smtpAuthModes.contains(columnValue);
        }
        // Any other setting name rejects every value.
        return false;
    }

    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        // Changes are never restricted, so both validateChange and isEquivalent always accept
        // them.
        return false;
    }

    @Override
    public String getId() {
        return "smtp";
    }

}
