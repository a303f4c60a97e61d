package com.talrovik.ag.storage.api.entity.filter;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Filter data source table.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FilterDataSourceTable extends RecordAccessFilterTranslatable {
    /**
     * All four fields are plain strings with no validation; any of them may be null, and NON_NULL
     * leaves null ones out of the JSON.
     */
    private String joinMethod;
    private String joinColumn;
    private String matchColumn;
    private String table;

    /**
     * Sets match column.
     *
     * @param matchColumn Match column.
     */
    public void setMatchColumn(String matchColumn) {
        this.matchColumn = matchColumn;
    }

    /**
     * Gets match column.
     *
     * @return Match column
     */
    public String getMatchColumn() {
        return matchColumn;
    }

    /**
     * Get table.
     *
     * @return table
     */
    public String getTable() {
        return table;
    }

    /**
     * Set table.
     *
     * @param table Table.
     */
    public void setTable(String table) {
        this.table = table;
    }

    /**
     * Sets the joinColumn option.
     *
     * @param joinColumn the join column to use in the query.
     */
    public void setJoinColumn(String joinColumn) {
        this.joinColumn = joinColumn;
    }

    /**
     * Sets the joinMethods option.
     *
     * @param joinMethods the join method to use in the query
     */
    public void setJoinMethod(String joinMethods) {
        // The parameter is named joinMethods but it fills the single joinMethod field.
        this.joinMethod = joinMethods;
    }

    /**
     * Gets the joinColumn option.
     *
     * @return the joinColumn option
     */
    public String getJoinColumn() {
        return joinColumn;
    }

    /**
     * Gets the joinMethod option.
     *
     * @return the joinMethod
     */
    public String getJoinMethod() {
        return joinMethod;
    }
}
