/*
 * Wraps one millisecond count as a DtDataType value that converts to and from JSON through the
 * application's shared mapper. The no-argument constructor and the setter let the mapper rebuild
 * an instance, and toString gives the bare number, for example 1500 gives "1500".
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * Date and time in milliseconds, 0 by default.
 */
public class DtDateTime implements DtDataType {
    private long dateTime;

    public DtDateTime() {
    }

    public DtDateTime(Long dateTime) {
        // Unboxing throws when a null Long is passed.
        this.dateTime = dateTime;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public String toString() {
        try {
            return Long.toString(getDateTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }

    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtDateTime.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
