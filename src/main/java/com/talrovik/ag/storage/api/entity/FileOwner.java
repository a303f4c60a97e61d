/*
 * Holds four strings: a column field, a row id, a table id and an app id. FileContainer stores an
 * instance of this class as its fileOwner. tableId and appId are serialized under the key
 * constants declared below.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FileOwner extends DbDocument {

    public static final String TABLE_ID = "tableId";
    public static final String APP_ID = "appId";

    private String columnField;
    private String rowId;
    @JsonProperty(TABLE_ID)
    private String tableId;
    @JsonProperty(APP_ID)
    private String appId;

    public FileOwner() {
    }

    /**
     * Fills all four fields in one step. The no-argument constructor leaves them null for the
     * setters to fill.
     */
    public FileOwner(final String columnField, final String rowId, final String tableId, final String appId) {
        this.columnField = columnField;
        this.rowId = rowId;
        this.tableId = tableId;
        this.appId = appId;
    }

    public String getColumnField() {
        return columnField;
    }

    public void setColumnField(final String columnField) {
        this.columnField = columnField;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(final String rowId) {
        this.rowId = rowId;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(final String tableId) {
        this.tableId = tableId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(final String appId) {
        this.appId = appId;
    }

    /**
     * Lists all four fields, so this text fully shows the owner wherever FileContainer.toString
     * prints it.
     */
    @Override
    public String toString() {
        return "FileOwner{" +
                "columnField='" + columnField + '\'' +
                ", rowId='" + rowId + '\'' +
                ", tableId='" + tableId + '\'' +
                ", appId='" + appId + '\'' +
                '}';
    }
}
