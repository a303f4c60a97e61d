/*
 * Names the two kinds of table a reference can point to, and converts table references to and from
 * a '$'-separated string. formatTableToReference writes 'type$table' or 'type$appId$table'.
 * readAppId and readTableName split such a string back into its parts.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.setting.enums.EnumLookup;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Class which represents reference table type configuration values
 * <p/>
 *
 */
public enum RefTableType implements EnumValue {

    APPLICATION("application"),
    SYSTEM("system");

    private final String value;

    private RefTableType(String value) {
        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }

    public static RefTableType fromValue(String value) {
        return EnumLookup.fromValue(RefTableType.class, value, true);
    }

    /**
     * Example: 'application$a1$orders' gives 'a1'. 'system$orders', any string with fewer than
     * three parts, and null or empty input all give null.
     */
    public static String readAppId(String mixedUpName) {
        if (StringUtils.isEmpty(mixedUpName)) {
            return null;
        }
        String[] split = mixedUpName.split("\\$");
        if (split.length > 2 && APPLICATION == RefTableType.fromValue(split[0])) {
            return split[1];
        }
        return null;
    }

    /**
     * Example: 'application$a1$orders' gives 'orders', and 'system$orders' gives 'orders' from its
     * second part; a string with no '$' gives null. The round trip holds only while names contain
     * no '$'.
     */
    public static String readTableName(String mixedUpName) {
        if (StringUtils.isEmpty(mixedUpName)) {
            return null;
        }
        String[] split = mixedUpName.split("\\$");
        if (split.length > 2 && APPLICATION == RefTableType.fromValue(split[0])) {
            return split[2];
        } else if (split.length > 1) {
            return split[1];
        }
        return null;
    }

    public String formatTableToReference(String tableName, String appId) {
        return this.value + "$" + appId + "$" + tableName;
    }

    public String formatTableToReference(String tableName) {
        return this.value + "$" + tableName;
    }
}
