/*
 * Wraps a single boolean flag, renders it as "true" or "false", and converts it to and from JSON
 * through the shared mapper.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

public class DtStatus implements DtDataType {
    /**
     * False until set, including after the no-argument constructor.
     */
    private boolean status;

    public DtStatus() {
    }

    public DtStatus(boolean status) {
        this.status = status;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public String toString() {
        try {
            return Boolean.toString(getStatus());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }

    /**
     * Returns a new instance parsed from the text; this object keeps its flag.
     */
    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtStatus.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
