package com.talrovik.ag.storage.api.entity.filter;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Defines rules for filtering records based on data filtering.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecordDataAccessFilter extends RecordAccessFilter {

    private FilterDataSourceTable filterDataSourceTable;
    /**
     * This match column is separate from the one on FilterDataSourceTable; the two are stored and
     * serialized independently.
     */
    private String matchColumn;

    /**
     * Sets the column to match the supported columns.
     *
     * @param matchColumn The supported column.
     */
    public void setMatchColumn(String matchColumn) {
        this.matchColumn = matchColumn;
    }

    /**
     * Gets the supported match column.
     *
     * @return The match column.
     */
    public String getMatchColumn() {
        return matchColumn;
    }

    /**
     * Represents the supported predicates.
     */
    public enum Predicate {
        /**
         * Lower-case constants match the predicate strings stored in the inherited predicate
         * field.
         */
        matches, noMatch
    }

    /**
     * Set filter data source table.
     *
     * @param filterDataSourceTable filter data source table.
     */
    public void setFilterDataSourceTable(FilterDataSourceTable filterDataSourceTable) {
        this.filterDataSourceTable = filterDataSourceTable;
    }

    /**
     * Get filter data source table.
     *
     * @return filter data source table.
     */
    public FilterDataSourceTable getFilterDataSourceTable() {
        return filterDataSourceTable;
    }
}
