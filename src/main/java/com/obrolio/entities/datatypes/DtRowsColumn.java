/*
 * Holds the values of one column as a list of GnValue and serializes it with the shared JSON
 * mapper.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.List;

public class DtRowsColumn implements DtDataType {
    private List<GnValue> rowsColumn = new ArrayList<>();

    public DtRowsColumn() {
    }

    /**
     * Stores the caller's list without copying, unlike DtRows, so both share the same list and
     * addRow appends to it.
     */
    public DtRowsColumn(List<GnValue> data) {
        this.rowsColumn = data;
    }

    public List<GnValue> getRowsColumn() {
        return rowsColumn;
    }

    public void setRowsColumn(List<GnValue> data) {
        this.rowsColumn = data;
    }

    /**
     * Appends to the current list in place.
     */
    public void addRow(GnValue gnValue) {
        this.rowsColumn.add(gnValue);
    }

    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtRowsColumn.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
