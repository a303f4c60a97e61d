/*
 * Pairs a value with a present flag and compares and hashes instances by both, so equal instances
 * get equal hashes.
 */
package com.talrovik.ag.storage.couch.changelog;

public class OptionalValue {
    private boolean present;
    private Object value;

    public boolean isPresent() {
        return present;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OptionalValue)) return false;

        OptionalValue that = (OptionalValue) o;

        boolean result;

        // If either value is null, values compare by reference, so they match only when both are
        // null; otherwise the values' own equals decides.
        if (that.getValue() == null || getValue() == null)
          result = (that.isPresent() == isPresent()) &&
                   (that.getValue() == getValue());
        else
          result = (that.isPresent() == isPresent()) &&
                   (that.getValue().equals(getValue()));

        return result;
    }

    @Override
    public int hashCode() {
        int result;

        // Example: null value with present true gives 0 + 1003 + 1003 + 1 = 2007.
        result = (getValue()!= null)? getValue().hashCode(): 0;
        result = 1003 + result;
        result = 1003 + result;
        result = (isPresent()?1:0) + result;
        return result;
    }
}
