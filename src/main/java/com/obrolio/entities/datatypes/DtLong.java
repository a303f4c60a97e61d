/*
 * Wraps one long as a DtDataType value that the application's shared mapper converts to and from
 * JSON. toString gives its decimal form, for example -7 gives "-7".
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * Whole number held as a long, 0 by default.
 */
public class DtLong implements DtDataType {
    private long longNumber;

    public DtLong() {
    }

    public DtLong(Long longNumber) {
        // Unboxing throws when a null Long is passed.
        this.longNumber = longNumber;
    }

    public long getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(long longNumber) {
        this.longNumber = longNumber;
    }

    @Override
    public String toString() {
        try {
            return Long.toString(getLongNumber());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }

    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtLong.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
