/*
 * Maps each view type to its uppercase string value, and back again.
 */
package com.talrovik.ag.storage.api.forms;

/**
 * View types, each with its string value.
 */
public enum ViewType {

    AND("AND"), OR("OR"), INDEX("INDEX"), NFZEVENTCUSTOM("NFZEVENTCUSTOM");

    private final String value;

    private ViewType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive lookup: "OR" gives OR, while "or", an unknown value or null gives
     * null.
     */
    public static ViewType getEnumByValue(String value) {
        for (ViewType type : ViewType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

}
