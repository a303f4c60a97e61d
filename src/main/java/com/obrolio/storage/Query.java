/*
 * Holds the arguments of one view query so that it can be run again later; the constructor sets
 * every field, and there are no setters.
 */
package com.obrolio.storage;

import java.util.List;

/**
 * A view query kept with a QUERY transaction: the transaction fails when it finds no row. The
 * selection is the view name and its arguments are the keys; the columns are the light-query
 * column string (null for whole rows), the group-by is the key mode (null, or "SPLITKEYVALUES")
 * and the order-by the name of a QueryType (null for REGULAR).
 */
public class Query {

    private String databaseName;
    private String columns;
    private String selection;
    /**
     * The caller's list is stored as it is, not copied, so later changes to that list show up
     * here.
     */
    private List<Object> selectionArgs;
    private String groupBy;
    private String orderBy;
    private int limit;

    /**
     * The parameters follow the leading arguments of StorageManager.query in the same order,
     * except that query also takes a table name between the database name and the columns.
     */
    public Query(String databaseName, String columns, String selection, List<Object> selectionArgs, String groupBy, String orderBy, int limit) {
        this.databaseName = databaseName;
        this.columns = columns;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.groupBy = groupBy;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getColumns() {
        return columns;
    }

    public String getSelection() {
        return selection;
    }

    public List<Object> getSelectionArgs() {
        return selectionArgs;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public int getLimit() {
        return limit;
    }
}
