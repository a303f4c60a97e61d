package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.List;

/**
 * Read-only lookup of table definitions.
 */
public interface TableService {

    /**
     * Get table data by id
     * 
     * @param tableId
     *            table Id
     * @return table
     */
    Table getTableById(String tableId);

    /**
     * Get table data by namespace and name
     * 
     * @param company
     *            company namespace
     * @param appId
     *            app id
     * @param tableName
     *            name of table
     * @return found table
     */
    Table getTableByCompanyAndAppIdAndName(String company, String appId, String tableName);

    /**
     * Get tables in namespace
     * 
     * @param company
     *            company namespace
     * @param appId
     *            app id
     * @return list of tables matching the criteria
     */
    List<Table> getTablesByCompanyAndAppId(String company, String appId);

}
