/*
 * Adapts a TableStore to the library's TableServiceImpl, which receives the store in its
 * constructor, and to the app's TableLookup interface, forwarding each lookup to the store.
 * Name-to-id and id-to-name lookups both go through the store's getTableName, so they return the
 * same derived name.
 */
package com.obrolio.storage.couch.impl;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.service.TableServiceImpl;
import com.obrolio.storage.couch.TableStore;
import com.obrolio.storage.lookup.TableLookup;

public class DelegatingTableService extends TableServiceImpl implements TableLookup {

    private final TableStore tableStore;

    public DelegatingTableService(TableStore tableStore) {
        super(tableStore);
        this.tableStore = tableStore;
    }

    @Override
    public String getTableIdByName(String name) {
        return tableStore.getTableName(name);
    }

    @Override
    public String getTableNameById(String tableId) {
        return tableStore.getTableName(tableId);
    }

    @Override
    public Table getTableById(String tableId) {
        return tableStore.getTable(tableId);
    }

    @Override
    public Table createTable(String db, String company, String appId, String name) {

        return tableStore.createTable(db, company, appId, name);
    }
}
