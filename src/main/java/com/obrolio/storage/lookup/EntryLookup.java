package com.obrolio.storage.lookup;

import com.couchbase.lite.Database;
import com.talrovik.ag.storage.api.service.EntryService;

import java.util.Map;

/**
 * API for entry manipulation.
 *
 */
public interface EntryLookup extends EntryService {

    /**
     * Retrieves entry by id.
     *
     * @param selectedDb database
     * @param id entry id
     * @return entry values map or null if entry not found
     */
    Map<String, Object> getEntryById2(Database selectedDb, String id);
}
