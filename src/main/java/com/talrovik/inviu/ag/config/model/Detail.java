/*
 * Holds one attribute as a mutable bean of three strings (a key, its value and a unit), which the
 * setters store and the getters return unchanged, with no checks or defaults.
 */
package com.talrovik.inviu.ag.config.model;

public class Detail {

    private String key;
    private String value;
    private String unit;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

}
