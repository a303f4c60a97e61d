package com.talrovik.ag.storage.couch.service.filter2;

/**
 * Represents a logical comparison value type in filter parsing process
 */
public class NodeValues {

    private String stringValue;

    /**
     * Epoch milliseconds recorded from the left side of a date comparison.
     */
    private Long longValue;

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public void setLongValue(Long longValue) {
        this.longValue = longValue;
    }
}
