/*
 * A mutable bean for one drop-down entry. The empty constructor leaves every field null and
 * checked false; the key-value constructor sets only those two fields, and the table, string
 * resource id and checked flag are set afterwards. toString supplies the text that list adapters
 * show.
 */
package com.obrolio.entities;

/**
 * One entry of a drop-down: the key (a row id, pointer id or list key), the shown value, the table
 * the row came from, the string resource the value was read from, and the checked flag of
 * multiple selection. Stored as JSON with the widget's state.
 */
public class DropdownData {
    private String key;
    /**
     * Object rather than String, so the shown value may be of any type; toString turns it into
     * text.
     */
    private Object value;
    private String table;
    private String stringResourceId;
    private boolean checked;

    public DropdownData() {
    }

    /**
     * The table and string resource id stay null and checked stays false.
     */
    public DropdownData(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getStringResourceId() {
        return stringResourceId;
    }

    public void setStringResourceId(String stringResourceId) {
        this.stringResourceId = stringResourceId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The shown text, as adapters that list the entries read it; an entry without value shows "".
     */
    @Override
    public String toString() {
        // A null value gives an empty string instead of "null", so an entry without a value shows
        // as a blank row.
        return value != null ? value.toString() : "";
    }
}
