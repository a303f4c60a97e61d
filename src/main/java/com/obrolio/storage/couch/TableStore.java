/*
 * Declares table storage operations, narrowing the inherited getTable to an application id and
 * adding table creation and name lookup by id.
 */
package com.obrolio.storage.couch;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.repository.TableRepository;

/**
 * Interface for table store.
 *
 * @see AbstractTableRepository
 */
public interface TableStore extends TableRepository {

    @Override
    Table getTable(String appId);

    Table createTable(String database, String tableId, String tableCode, String appId);

    String getTableName(String tableId);
}
