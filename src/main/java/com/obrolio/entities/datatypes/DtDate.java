/*
 * Holds a date as milliseconds in a primitive long, which converts to and from JSON with the
 * shared mapper; toString gives the raw milliseconds, not a formatted date.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * Date in milliseconds, 0 by default; converted dates carry their local day fields in GMT (see
 * DateUtils2.toTimeZone).
 */
public class DtDate implements DtDataType {
    /**
     * Primitive, so an unset date reads as 0 rather than null.
     */
    private long date;

    public DtDate() {
    }

    public DtDate(Long date) {
        // Unboxing throws when a null Long is passed.
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public String toString() {
        try {
            // For example, one day stored as 86400000 prints as "86400000".
            return Long.toString(getDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }

    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        // Returns a new DtDate built from the JSON; this instance is left unchanged.
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtDate.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
