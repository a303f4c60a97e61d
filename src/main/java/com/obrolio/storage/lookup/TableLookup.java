package com.obrolio.storage.lookup;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.service.TableService;

/**
 * API for table management.
 *
 */
public interface TableLookup extends TableService {

    /**
     * Retrieves table by id.
     *
     * @param id table id
     * @return table or null if table is not found
     */
    @Override
    Table getTableById(String id);

    /**
     * Create table in different DB.
     *
     * @param newDb new db
     * @param originalDb existing db
     * @param tableId table id
     * @param tableCode table code
     * @return created table
     */
    Table createTable(String newDb, String originalDb, String tableId, String tableCode);

    /**
     * Retrieves table id by table name.
     *
     * @param name table name
     * @return table id
     */
    String getTableIdByName(String name);

    /**
     * Retrieves table name by table id.
     *
     * @param tableId table id
     * @return table name
     */
    String getTableNameById(String tableId);
}
