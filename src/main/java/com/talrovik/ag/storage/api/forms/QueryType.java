/*
 * Maps each query result type to the lowercase string it is known by, and back again.
 */
package com.talrovik.ag.storage.api.forms;

/**
 * Query result types, each with its string value.
 */
public enum QueryType {

    REGULAR("regular"), REVERSE("reverse"), SORT("sort"), SORTREVERSE("sortreverse"), SORTTOP("sorttop"),
            SORTREVERSETOP("sortreversetop"), PAGING("paging"), COUNT("count");

    private final String value;

    private QueryType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear scan with exact, case-sensitive matching. "sort" gives SORT, while "Sort", an unknown
     * string or null gives null, so callers must handle a null result.
     */
    public static QueryType getEnumByValue(String value) {
        for (QueryType type : QueryType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

}
