/*
 * TableMenuItem subclass adding the array of table names to export, stored and returned as given.
 */
package com.talrovik.ag.storage.api.entity;

/**
 * Menu item that exports the listed tables.
 */
public class ExportTableMenuItem extends TableDataMenuItem {

    private String[] tables;

    public String[] getTables() {
        return tables;
    }

    public void setTables(String[] tables) {
        this.tables = tables;
    }
}
