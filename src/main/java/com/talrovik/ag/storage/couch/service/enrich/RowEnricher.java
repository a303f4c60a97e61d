package com.talrovik.ag.storage.couch.service.enrich;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.Map;

/**
 * Fills calculated or default values into a row map in place, driven by the table's columns.
 */
public interface RowEnricher {

    /**
     * Enrich Map data with complex values depends on columns type.
     * @param row Map with data.
     * @param table Table entity where row values are stored.
     */
    void enrich(final Map<String, Object> row, final Table table);
}
