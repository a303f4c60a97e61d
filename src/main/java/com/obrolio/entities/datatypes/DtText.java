/*
 * Wraps one String as a DtDataType value that the application's shared mapper converts to and from
 * JSON. Unlike the numeric wrappers, its default is null rather than an empty value.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * Plain text value, null by default.
 */
public class DtText implements DtDataType {
    private String text = null;

    public DtText() {
    }

    public DtText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Gives the text itself, so it may return null.
        return getText();
    }

    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtText.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
