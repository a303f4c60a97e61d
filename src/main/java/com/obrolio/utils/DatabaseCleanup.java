/*
 * Runs maintenance passes over one Couchbase Lite database, each a separate static method that the
 * caller runs on its own. Every pass catches its exceptions and only prints the stack trace, so a
 * failure ends that pass early but never reaches the caller. The passes share no state; outside
 * the database they read only the serial from SerialNumberManager and write only a preference
 * flag.
 */
package com.obrolio.utils;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger2;
import com.obrolio.services.SerialNumberManager;
import com.obrolio.storage.couch.impl.CouchViewQueryExecutor;
import com.obrolio.storage.database.DatabaseManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Clean-up of a Couchbase Lite database after replication: processed modification requests,
 * entries of tables that are not replicated, mirror revisions, and compaction.
 */
public class DatabaseCleanup {

    private static final String TAG = DatabaseCleanup.class.getName();

    /**
     * Purges each request document whose entry has come back from the server with this device's
     * "$processedRequests" value at or past the request's processedRequests.
     */
    public static void executeModificationRequestsCleanup(Database database) {
        try {
            // Each row of this view has a key list whose first element is the entry's id, and a
            // value holding the request document's id.
            Query query = database.getView(ErrorCodes.couchDbTableType + "/" + "modificationRequestsByOriginalDocId").createQuery();
            // Map-only, so the rows are the emitted ones and any reduce is skipped.
            query.setMapOnly(true);
            for (Iterator<QueryRow> it = query.run(); it.hasNext(); ) {
                QueryRow row = it.next();
                Document request = database.getExistingDocument(row.getValue().toString());
                Document entry = database.getExistingDocument(((List) row.getKey()).get(0).toString());
                // Rows whose request or entry no longer exists are skipped, so a purge earlier in
                // the pass does not break later rows.
                if (request == null || entry == null || entry.getProperties() == null) {
                    continue;
                }
                Map<String, Object> processedRequests = (Map<String, Object>) entry.getProperties().get("$processedRequests");
                Object requestValue = request.getProperty(ModificationRequest.PARAM_PROCESSED_REQUESTS);
                if (processedRequests == null || requestValue == null) {
                    continue;
                }
                // The counter is looked up under this device's serial, so counts recorded for
                // other devices are ignored.
                Object entryValue = processedRequests.get(SerialNumberManager.getSerialNumber());
                // For example, an entry counter of 5 purges requests with 5 or less and keeps a
                // request with 6; both values may be any Number and are compared as long.
                if (entryValue != null && ((Number) entryValue).longValue() >= ((Number) requestValue).longValue()) {
                    Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "Purging processed request: " + request.getId());
                    request.purge();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Purges the entries of every table in the database whose data is not replicated.
     */
    public static void purgeNonReplicatedTables(Database database) {
        try {
            List<String> tableIds = new ArrayList<>();
            Query allDocs = database.createAllDocumentsQuery();
            // ALL_DOCS mode lists every current document, and each one's properties are then
            // checked for the table type.
            allDocs.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
            for (Iterator<QueryRow> it = allDocs.run(); it.hasNext(); ) {
                Map<String, Object> properties = it.next().getDocumentProperties();
                if (properties != null && "table".equals(properties.get("$type"))) {
                    // The properties are written to JSON and read back as a Table to get at the
                    // replication flag.
                    Table table = ObrolioLauncherApplication.config.readValue(ObrolioLauncherApplication.config.writeValueAsString(properties), Table.class);
                    if (!table.isAllowReplication()) {
                        tableIds.add(table.getId());
                    }
                }
            }
            // Purging starts only after the all-documents query has been read to the end, because
            // the table ids are gathered first.
            for (String tableId : tableIds) {
                Query query = database.getView(ErrorCodes.couchDbTableType + "/" + "documentsByTableId").createQuery();
                query.setMapOnly(true);
                // The keys restrict the view to the documents of this one table id.
                query.setKeys(CouchViewQueryExecutor.wrapKeys(tableId));
                for (Iterator<QueryRow> it = query.run(); it.hasNext(); ) {
                    Document document = database.getExistingDocument(it.next().getDocumentId());
                    if (document != null) {
                        Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "Purging entry of non replicated table " + tableId + ": " + document.getId());
                        document.purge();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The user id is only written to the log; compaction works on the whole database.
     */
    public static void compactDatabase(Database database, String userId) {
        try {
            Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "Compacting " + database.getName() + " for user " + userId);
            database.compact();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Purges the "0" revisions that mirror a request's content in every document that already has
     * a revision of its own, then records that the database has been cleaned.
     */
    public static void deleteMirrorDocuments(Database database) {
        try {
            Query allDocs = database.createAllDocumentsQuery();
            allDocs.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
            for (Iterator<QueryRow> it = allDocs.run(); it.hasNext(); ) {
                // The revision clean-up itself is done by DatabaseManager; this loop only feeds it
                // every document id.
                DatabaseManager.purgeOldRevisions(database, it.next().getDocumentId());
            }
            // The flag is set only when the whole loop has finished without an exception, since it
            // sits inside the try; its key is the database name prefixed with
            // "deleteMirrorDocuments_".
            AgPreferences.putBoolean("deleteMirrorDocuments_" + database.getName(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
