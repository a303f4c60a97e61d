/*
 * Wraps a single beacon identifier string and converts it to and from JSON with the shared mapper.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

public class DtIBeacon implements DtDataType{
    private String iBeacon = null;

    public DtIBeacon () { }

    public DtIBeacon (String iBeacon) {
        this.iBeacon = iBeacon;
    }

    public String getIBeacon() {
        return iBeacon;
    }

    public void setIBeacon(String iBeacon) {
        this.iBeacon = iBeacon;
    }

    /**
     * Returns the stored identifier itself, which is null for an instance built with no argument.
     */
    @Override
    public String toString() {
        try {
            return getIBeacon();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }

    /**
     * Builds and returns a new instance from the JSON text without changing this one; parse errors
     * propagate unchecked through SneakyThrows.
     */
    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtIBeacon.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
