package com.obrolio.storage.couch;

import com.couchbase.lite.Database;
import com.talrovik.ag.storage.couch.repository.DocumentRepository;

import java.util.Map;

/**
 * Couchbase Lite access API. All operations are synchronous.
 *
 * @see AbstractDocumentRepository
 */
public interface EntryStore extends DocumentRepository {

    /**
     * Reads an entry from the given database rather than the repository's own, returning its
     * properties or null.
     */
    Map<String, Object> getEntryById3(Database selectedDb, String id);
}
