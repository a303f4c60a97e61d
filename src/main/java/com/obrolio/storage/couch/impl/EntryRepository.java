/*
 * Stores and reads entry documents in Couchbase Lite for the abstract document repository. Writes
 * always go to the user database named at construction: new entries get generated ids, and updates
 * replace the user properties of an existing document found by id. Single lookups read one given
 * database, while batch lookups search the current app's databases and then the "system" database.
 * Numbers read back pass through convertNumbersInMap and convertNumbersInList, which turn doubles
 * holding whole values into longs and recurse into nested maps and lists.
 */
package com.obrolio.storage.couch.impl;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.internal.RevisionInternal;
import com.talrovik.ag.storage.couch.changelog.ChangeOrigin;
import com.talrovik.ag.storage.couch.repository.AbstractDocumentRepository;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.logging.Logger2;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database.DatabaseManager;
import com.obrolio.storage.couch.EntryStore;
import com.obrolio.storage.couch.QueryStore;
import com.obrolio.storage.replication.ReplicatorController;
import com.obrolio.utils.ErrorCodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Couchbase Lite access API. All operations are synchronous.
 *
 * @see AbstractDocumentRepository
 */
public class EntryRepository extends AbstractDocumentRepository implements EntryStore {

    private static final String LOG_TAG = "com.obrolio.storage.couch.impl.EntryRepository";

    private DatabaseManager databaseManager;
    /**
     * User database for all writes, for getDocument2 and for the attachment-referral query.
     */
    private String databaseName;

    /**
     * Creates the repository.
     *
     * @param userDatabaseName user database
     * @param databaseManager database manager
     */
    public EntryRepository(String userDatabaseName, DatabaseManager databaseManager) {
        super(ChangeOrigin.LAUNCHER);
        this.databaseManager = databaseManager;
        this.databaseName = userDatabaseName;
    }

    /**
     * Returns a new top-level HashMap. A Double with a whole value such as 3.0 becomes the Long 3,
     * while 2.5, NaN or 1e19 stays a Double because the cast back does not compare equal. Nested
     * maps are replaced by converted copies, but nested lists are converted in place by
     * convertNumbersInList, so those lists are shared with the input.
     */
    public static Map<String, Object> convertNumbersInMap(Map<String, Object> input) {
        Map<String, Object> map = new HashMap<>();
        map.putAll(input);
        // Only values of existing keys are replaced, so the key set does not change during
        // iteration.
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value instanceof Double) {
                double d = (Double) value;
                long lng = (long) d;
                if (d == lng) {
                    map.put(key, lng);
                }
            } else if (value instanceof List) {
                List list = (List) value;
                list = convertNumbersInList(list);
                map.put(key, list);
            } else if (value instanceof Map) {
                Map<String, Object> map2 = (Map<String, Object>) value;
                map.put(key, convertNumbersInMap(map2));
            }
        }
        return map;
    }

    /**
     * Works in place and returns the same list: each converted element is removed and re-inserted
     * at the same index, so order and size are kept. The list must therefore be modifiable.
     */
    public static List convertNumbersInList(List list) {
        for (int i = 0; i < list.size(); i++) {
            Object value = list.get(i);
            if (value instanceof Double) {
                double d = (Double) value;
                long lng = (long) d;
                if (d == lng) {
                    list.remove(i);
                    list.add(i, lng);
                }

            } else if (value instanceof Map) {
                Map<String, Object> map2 = (Map<String, Object>) value;
                list.remove(i);
                list.add(i, convertNumbersInMap(map2));
            } else if (value instanceof List) {
                List list2 = (List) value;
                list.remove(i);
                list.add(i, convertNumbersInList(list2));
            }
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<String> persistDocuments(List<Map<String, Object>> propertyList, final boolean isNewDocument) {
        // Collects ids of documents whose save failed with a CouchbaseLiteException; other
        // exceptions are not caught and end the whole batch.
        List<String> errorList = new ArrayList<>();
        for (final Map<String, Object> properties : propertyList) {
            Document document = null;
            try {
                if (isNewDocument) {
                    Database database = databaseManager.getDatabase(databaseName);
                    // The database assigns a fresh id to each new document.
                    document = database.createDocument();
                    Logger2.logGroup(Logger2.LogGroup.DATABASE, LOG_TAG, "Creating entry: " + document.getId());
                    document.putProperties(properties);
                } else {
                    if (properties.get("_id") == null) {
                        // This exception is not of the caught type, so a missing _id aborts the
                        // loop and no later documents are saved.
                        throw new RuntimeException("Document that is being updated needs to have id");
                    } else {
                        if (properties.get("_rev") != null) {
                            // The _rev is removed from the caller's map; the update below builds
                            // on the document's current revision instead.
                            properties.remove("_rev");
                        }
                        Logger2.logGroup(Logger2.LogGroup.DATABASE, LOG_TAG, "Updating entry: " + properties.get("_id"));

                        Database database = databaseManager.getDatabase(databaseName);
                        document = database.getDocument(properties.get("_id").toString());

                        // The updater may run again if the save conflicts, and each run sets the
                        // same user properties on the fresh revision.
                        document.update(new Document.DocumentUpdater() {
                            @Override
                            public boolean update(UnsavedRevision newRevision) {
                                newRevision.setUserProperties(properties);
                                return true;
                            }
                        });
                    }
                }
            } catch (CouchbaseLiteException e) {
                // No id is recorded when the failure happened before a document existed.
                if (document != null && document.getId() != null) {
                    errorList.add(document.getId());
                }
                e.printStackTrace();
                Logger2.logGroup(Logger2.LogGroup.DATABASE, LOG_TAG, "Save/update entry failed: " + properties);
            }
        }
        return errorList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getDocument2(String id) {
        // Looks only in this repository's user database, unlike getDocuments.
        return getEntryById3(databaseManager.getDatabase(databaseName), id);
    }

    @Override
    public List<Map<String, Object>> getDocuments(Collection<String> documentIds) {
        List<Map<String, Object>> entitiesByIds = new ArrayList<>();
        // An empty input returns an immutable empty list.
        if (documentIds.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, Object> convertedProperties;
        for (String id : documentIds) {
            if (id == null) {
                continue;
            }
            RevisionInternal revision = isFileType(id);
            // Ids found in no searched database are logged and skipped, so the result can be
            // shorter than the input and positions need not line up.
            if (revision == null) {
                Logger2.logGroup(Logger2.LogGroup.DATABASE, LOG_TAG, "getDocuments(): Unable to find entry for " + id);
                continue;
            }
            convertedProperties = new HashMap<>(revision.getProperties());
            entitiesByIds.add(convertedProperties);
        }
        // Each map in the list is replaced by its converted copy, so whole-number doubles come
        // back as longs.
        return convertNumbersInList(entitiesByIds);
    }

    /**
     * Searches the current app's databases in order and stops at the first one holding the id,
     * then falls back to the "system" database. Returns null if none has it.
     */
    private RevisionInternal isFileType(String containerId) {
        RevisionInternal result = null;
        for (String dbName : ReplicatorController.collectAppDatabaseNames(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) {
            Database db = databaseManager.getDatabase(dbName);
            // This check comes before the fetch, so the loop ends right after the first database
            // that returns a revision.
            if (result != null) {
                break;
            }
            result = db.getDocument(containerId, null, true);
        }
        if (result == null) {
            Database db = databaseManager.getDatabase("system");
            if (result == null) {
                result = db.getDocument(containerId, null, true);
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getAttachmentIds(String entryId) {
        Set<String> attachmentIds = new HashSet<>();
        final String DOCUMENT_REFERRALS_VIEW_NAME = ErrorCodes.couchDbTableType + "/documentReferrals";
        QueryStore queryStore = StorageManager.getInstance().getQueryStore(databaseName);
        // query list of attachments referred by this document
        List<Object> docIds = new ArrayList<>();
        docIds.add(entryId);
        // The view is queried with the entry id as its only key; each returned document's _id is
        // added, and repeats collapse in the set.
        DtRows documents = queryStore.queryDocuments(DOCUMENT_REFERRALS_VIEW_NAME, docIds);
        for (Map<String, GnValue> document : documents.getRows()) {
            String id = document.get("_id").getValue(DtText.class).getText();
            attachmentIds.add(id);
        }

        return attachmentIds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getEntryById3(Database selectedDb, String id) {
        Map<String, Object> entry;

        // Null when the id does not exist in the given database, so the caller gets null rather
        // than an exception.
        RevisionInternal revision = selectedDb.getDocument(id, null, true);

        if (revision != null) {
            entry = convertNumbersInMap(revision.getProperties());
        } else {
            Logger2.logGroup(Logger2.LogGroup.DATABASE, LOG_TAG, "getEntryById(): Unable to find entry for " + id);
            entry = null;
        }
        return entry;
    }
}
