/*
 * Keeps a list of rows, each a map from column name to GnValue, and serializes it with the shared
 * JSON mapper. Lists passed to the constructor or setter are copied into a new ArrayList, while
 * the getter hands back the internal list itself.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DtRows implements DtDataType {
    private List<Map<String, GnValue>> rows = new ArrayList<>();

    public DtRows() {
    }

    public DtRows(List<Map<String, GnValue>> rows) {
        this.rows = new ArrayList<>(rows);
    }

    /**
     * Recreates an empty list if the field is null, so callers never get null; changes to the
     * returned list change this object.
     */
    public List<Map<String, GnValue>> getRows() {
        if (rows == null) {
            rows = new ArrayList<>();
        }
        return rows;
    }

    public void setRows(List<Map<String, GnValue>> rows) {
        this.rows = new ArrayList<>(rows);
    }

    public void addRow(Map<String, GnValue> row) {
        if (rows == null) {
            rows = new ArrayList<>();
        }
        this.rows.add(row);
    }

    public void addRows(List<Map<String, GnValue>> newRows) {
        this.rows.addAll(newRows);
    }

    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtRows.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
