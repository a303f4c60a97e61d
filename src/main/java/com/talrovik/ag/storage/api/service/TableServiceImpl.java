/*
 * Checks arguments and passes table lookups on to the table repository, which is its only state; a
 * null argument gives IllegalArgumentException before the repository is called.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.repository.TableRepository;

import java.util.List;

public class TableServiceImpl implements TableService {

    private final TableRepository tableDao;

    public TableServiceImpl(TableRepository tableDao) {
        this.tableDao = tableDao;
    }

    @Override
    public Table getTableById(String id) {

        // Only null is rejected; an empty id goes on to the repository.
        if (id == null) {
            throw new IllegalArgumentException("tableId is null");
        }

        return tableDao.getTable(id);
    }

    @Override
    public Table getTableByCompanyAndAppIdAndName(String company, String appId, String tableName) {

        // appId is not checked here and may be null, unlike in getTablesByCompanyAndAppId.
        if (company == null) {
            throw new IllegalArgumentException("company is null");
        }

        if (tableName == null) {
            throw new IllegalArgumentException("table name is null");
        }
        return tableDao.findTable(company, appId, tableName);
    }

    @Override
    public List<Table> getTablesByCompanyAndAppId(String company, String appId) {

        if (company == null) {
            throw new IllegalArgumentException("company is null");
        }

        // Both company and appId must be non-null here.
        if (appId == null) {
            throw new IllegalArgumentException("appId name is null");
        }

        return tableDao.getTables(company, appId);
    }

}
