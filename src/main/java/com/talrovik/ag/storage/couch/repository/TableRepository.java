/*
 * Looks up tables by id or by company, app and table name, and lists all tables of an app.
 */
package com.talrovik.ag.storage.couch.repository;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.List;

/**
 * Repository entity which presents storage of tables.
 *
 */
public interface TableRepository {

    Table getTable(String tableId);

    Table findTable(String companyId, String appId, String tableName);

    List<Table> getTables(String companyId, String appId);

}
