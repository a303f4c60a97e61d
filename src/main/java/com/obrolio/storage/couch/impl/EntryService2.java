/*
 * Adds a timed single-entry lookup to the inherited entry service, reading through the entry
 * store's getEntryById3 against a database chosen by the caller.
 */
package com.obrolio.storage.couch.impl;

import com.couchbase.lite.Database;
import com.talrovik.ag.storage.api.service.EntryServiceImpl;
import com.talrovik.ag.storage.api.service.FileService;
import com.talrovik.ag.storage.couch.repository.CouchValueMapper;
import com.talrovik.ag.storage.couch.repository.TableRepository;
import com.talrovik.ag.storage.couch.service.enrich.RowEnricher;
import com.talrovik.ag.storage.couch.service.enrich.ValueResolver;
import com.obrolio.storage.couch.EntryStore;
import com.obrolio.storage.lookup.EntryLookup;

import java.util.Map;

/**
 * API for entry management.
 *
 *
 */
public class EntryService2 extends EntryServiceImpl implements EntryLookup {

    /**
     * The same object passed to the superclass as the document repository, held with its
     * EntryStore type so that getEntryById3 can be called.
     */
    EntryStore entryStore;

    public EntryService2(EntryStore documentRepository, FileService fileService, TableRepository tableRepository, CouchValueMapper valueMapper, ValueResolver bindackRefsProcessor, RowEnricher entryRowEnricher) {
        super(documentRepository, fileService, tableRepository, valueMapper, bindackRefsProcessor, entryRowEnricher);
        this.entryStore = documentRepository;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object>  getEntryById2(Database selectedDb, String entryId) {
        // Rejects null and empty ids before any database access.
        if (entryId == null || entryId.isEmpty()) {
            throw new IllegalArgumentException("entryId is null or empty");
        }
        long t1 = System.currentTimeMillis();
        Map<String, Object> result = entryStore.getEntryById3(selectedDb, entryId);
        long t2 = System.currentTimeMillis();
        // Logs the elapsed milliseconds and the entry's $tableId, or an empty string when nothing
        // was found; a missing entry still returns null.
        logger.trace("getEntryById time: {}ms ({})", (t2 - t1), result != null ? result.get("$tableId") : "");
        return result;
    }
}
