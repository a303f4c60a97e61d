/*
 * Wraps one int as a DtDataType value that the application's shared mapper converts to and from
 * JSON. toString gives its decimal form, for example 42 gives "42".
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * Whole number held as an int, 0 by default.
 */
public class DtInteger implements DtDataType {
    private int integer;

    public DtInteger() {
    }

    public DtInteger(Integer integer) {
        // Unboxing throws when a null Integer is passed.
        this.integer = integer;
    }

    public int getInteger() {
        return integer;
    }

    public void setInteger(int integer) {
        this.integer = integer;
    }

    @Override
    public String toString() {
        try {
            return Integer.toString(getInteger());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }

    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtInteger.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
