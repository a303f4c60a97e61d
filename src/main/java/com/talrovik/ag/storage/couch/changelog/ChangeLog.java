package com.talrovik.ag.storage.couch.changelog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Records serialized values, keyed by field name, table name and the field's value. Values for one
 * key are kept in the order they were added.
 */
public class ChangeLog {

    private static final ObjectMapper mapper = new ObjectMapper();

    private boolean enabled;
    /**
     * Lists are created with putIfAbsent, so concurrent adders for one key share a single list.
     * Each ArrayList is wrapped with Collections.synchronizedList, so concurrent adds are safe.
     */
    protected final ConcurrentMap<LogKey, List<String>> entries = new ConcurrentHashMap<LogKey, List<String>>();
    private UniqueChangeLog uniqueLog = null;

    public  ChangeLog(boolean whetherEnabled) {
        setEnabled(whetherEnabled);
    }

    public  ChangeLog() {
        this(false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enabling always creates a fresh, empty unique log, and disabling drops it. Calling this
     * again therefore discards everything the unique log held.
     */
    public void setEnabled(boolean whetherEnabled) {
        this.enabled = whetherEnabled;
        if (whetherEnabled)
          this.uniqueLog = new UniqueChangeLog();
        else
          this.uniqueLog = null;
    }

    /**
     * Keys whose values serialize to the same JSON share one list. For example, 3.0 and 3L both
     * become "3".
     */
    public void addValue(String fieldName, String tableName, Object fieldValue, String valueJson) {
        LogKey key = new LogKey(fieldName, tableName, fieldValue);
        entries.putIfAbsent(key, Collections.synchronizedList(new ArrayList<String>()));
        entries.get(key).add(valueJson);
    }

    /**
     * Returns a read-only view of the live list, so later adds show through. Returns null, not an
     * empty list, when nothing was recorded for the key.
     */
    public List<String> lookup(String fieldName, String tableName, Object fieldValue) {
        LogKey key = new LogKey(fieldName, tableName, fieldValue);
        List<String> ls = entries.get(key);
        return (ls != null) ? Collections.unmodifiableList(ls) : null;
    }

    public UniqueChangeLog getUniqueLog() {
        return uniqueLog;
    }

    /**
     * Keeps only the first value per key; later values for the same key are ignored. It is built
     * with the default constructor, so it is disabled and has no unique log of its own.
     */
    public static class UniqueChangeLog extends ChangeLog {
        /**
         * Only the value inside fieldValue is part of the key. Two OptionalValues with equal
         * values but different presence flags therefore collide. Returns true only when this call
         * stored the value.
         */
        public synchronized boolean addIfAbsent(String fieldName, String tableName, OptionalValue fieldValue, String valueJson) {
            if (super.lookup(fieldName,tableName,fieldValue.getValue()) == null) {
                storeValue(fieldName, tableName, fieldValue, valueJson);
                return true;
            }
            else
                return false;
        }

        private void storeValue(String fieldName, String tableName, OptionalValue fieldValue, String valueJson) {
            super.addValue(fieldName, tableName, fieldValue.getValue(), valueJson);
        }
    }

    // This class encapsulates the key used in entries.
    // Values can contain doubles. A double holding a whole number
    // should have the same valueJson as the equal long, but does not.
    // We want equals to work between two instances of the LogKey with
    // the same value, so that the key is properly added to the map and
    // found later, so such doubles are converted to longs before
    // serializing, and keys with the same valueJson string
    // are considered the same one.
    private static class LogKey {
        private final String group;
        private final String key;
        private final String valueJson;

        /**
         * group and key must not be null, because equals and hashCode dereference them.
         */
        private LogKey(String fieldName, String tableName, Object fieldValue) {
            group = fieldName;
            key = tableName;
            try {
                // A double with a whole value, such as 5.0, becomes 5L, so it matches the long 5.
                // NaN, infinities and values beyond the long range keep their double JSON, since
                // the comparison fails for them.
                if ( (fieldValue instanceof Double) &&
                        (((Double) fieldValue).doubleValue() ==
                         ((Double) fieldValue).longValue())) {
                    fieldValue = ((Double) fieldValue).longValue();
                }
                valueJson = mapper.writeValueAsString(fieldValue);
            } catch (JsonProcessingException e) {
                // Serialization failures are rethrown unchecked, so addValue and lookup declare no
                // checked exception.
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LogKey logKey = (LogKey) o;

            if (!group.equals(logKey.group)) return false;
            if (!key.equals(logKey.key)) return false;
            if (valueJson != null ? !valueJson.equals(logKey.valueJson) : logKey.valueJson != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = group.hashCode();
            result = 31 * result + key.hashCode();
            result = 31 * result + (valueJson != null ? valueJson.hashCode() : 0);
            return result;
        }

    }

}
