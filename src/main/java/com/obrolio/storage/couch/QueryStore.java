package com.obrolio.storage.couch;

import com.couchbase.lite.QueryEnumerator;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.entities.datatypes.DtRows;

import java.util.List;

/**
 * API for Couch query operations.
 *
 */
public interface QueryStore {

    /**
     * Runs the named view over the given keys and returns the raw enumerator.
     */
    QueryEnumerator queryEnumerator(final String designId, final List<Object> keys);

    /**
     * Runs the named view over the given keys and returns the view rows.
     */
    DtRows queryRows(final String designId, final List<Object> keys);

    /**
     * Runs the named view over the given keys and returns the referenced documents as rows.
     */
    DtRows queryDocuments(final String designId, final List<Object> keys);

    /**
     * Queries database documents - retrieves entire entry data, along with attachments.
     *
     * @param designName name of design
     * @param keys startKeys
     * @param endKeys endKeys
     * @param queryType type of grouping for dtText objects that exceed key length
     * @param skip how many items to skip
     * @param limit maximum number of items to retrieve
     * @param sortField field to sort by
     * @param sortOrder order of sorting
     * @return document set containing retrieved data
     */
    DtRows queryDocumentsPaged(String designName, List<Object> keys, List<Object> endKeys, QueryType queryType, int skip, int limit, String sortField, String sortOrder);
}
