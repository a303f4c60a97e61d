/*
 * Holds two string-list paths plus a table name and a column name, with plain getters and setters
 * and no checks. Every field is null until set, because no constructor fills them.
 */
package com.talrovik.ag.storage.api.entity;

import java.util.List;

public class Holidays extends DbDocument {

    private List<String> path;
    private String holidaysTable;
    private String holidaysColumn;
    private List<String> holidaysPath;

    public List<String> getPath() {
        return path;
    }

    public void setPath(List<String> path) {
        this.path = path;
    }

    public String getHolidaysTable() {
        return holidaysTable;
    }

    public void setHolidaysTable(String holidaysTable) {
        this.holidaysTable = holidaysTable;
    }

    public String getHolidaysColumn() {
        return holidaysColumn;
    }

    public void setHolidaysColumn(String holidaysColumn) {
        this.holidaysColumn = holidaysColumn;
    }

    public List<String> getHolidaysPath() {
        return holidaysPath;
    }

    public void setHolidaysPath(List<String> holidaysPath) {
        this.holidaysPath = holidaysPath;
    }
}
