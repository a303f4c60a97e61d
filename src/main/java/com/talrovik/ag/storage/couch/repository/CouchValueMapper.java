package com.talrovik.ag.storage.couch.repository;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.changelog.ChangeLog;
import com.talrovik.ag.storage.couch.changelog.OptionalValue;

import java.util.List;
import java.util.Map;

/**
 * Couch custom value mapper for manipulating couch values
 *
 */
public interface CouchValueMapper {

    /**
     * Retrieves couch record optional value by column and value
     *
     * @param column the {@link Column} object
     * @param value  the object representing value of the column
     * @return the optional couch record value wrapper
     */
    OptionalValue toCouchValue(Column column, Object value);

    /**
     * Retrieves couch record optional value by list of columns and a map of values
     *
     * @param updateColumns the list of {@link Column} objects
     * @param operationData map of couch doc values
     * @return optional couch record value wrapper
     */
    OptionalValue toCouchValues(List<Column> updateColumns, Map<String, Object> operationData);

    /**
     * Updates a column of a document by its value
     *
     * @param table            the table object reference
     * @param doc              the document
     * @param column           reference to table column
     * @param optionalValue    wrapper value for generically handle access to couch record
     * @param historyChangeLog history log structure
     */
    boolean updateColumn(Table table, String doc, Column column, OptionalValue optionalValue, ChangeLog historyChangeLog);

    /**
     * Updates a column of a document, given by its name, by its value
     *
     * @param table            the table object reference
     * @param doc              the document
     * @param key              the column name
     * @param optionalValue    wrapper value for generically handle access to couch record
     * @param historyChangeLog history log structure
     */
    boolean updateColumnByName(Table table, String doc, String key, OptionalValue optionalValue, ChangeLog historyChangeLog);
}
