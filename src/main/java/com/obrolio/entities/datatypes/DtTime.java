/*
 * Wraps a single long time value, prints it as its decimal digits, and converts it to and from
 * JSON through the shared mapper.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

public class DtTime implements DtDataType {
    private long time;

    public DtTime() {
    }

    /**
     * A null argument throws NullPointerException when unboxed.
     */
    public DtTime(Long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * A time of 1500, for example, prints as "1500".
     */
    @Override
    public String toString() {
        try {
            return Long.toString(getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }

    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtTime.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
