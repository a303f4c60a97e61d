/*
 * A mutable record of one declared preference, filled field by field after construction. isVisible
 * is a Boolean object, so it stays null until setIsVisible is called, and unboxing it before then
 * throws.
 */
package com.obrolio.entities;

import android.content.Context;

/**
 * One preference declared in a configuration set's preferences file: its key, its element type and
 * whether it is shown.
 */
public class GnPreference {
    private Context context;
    private String key;
    private String type;
    private Boolean isVisible;

    public GnPreference(Context context) {
        this.context = context;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getIsVisible() {
        return isVisible;
    }

    public void setIsVisible(Boolean isVisible) {
        this.isVisible = isVisible;
    }
}
